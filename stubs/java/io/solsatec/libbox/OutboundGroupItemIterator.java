package io.solsatec.libbox;

import java.util.List;

/** Stand-in for the engine's group member list. */
public final class OutboundGroupItemIterator extends SeqIterator<OutboundGroupItem> {
    OutboundGroupItemIterator(List<OutboundGroupItem> values) {
        super(values);
    }
}
