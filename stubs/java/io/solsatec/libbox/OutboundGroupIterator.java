package io.solsatec.libbox;

import java.util.List;

/** Stand-in for the engine's group list. */
public final class OutboundGroupIterator extends SeqIterator<OutboundGroup> {
    OutboundGroupIterator(List<OutboundGroup> values) {
        super(values);
    }
}
