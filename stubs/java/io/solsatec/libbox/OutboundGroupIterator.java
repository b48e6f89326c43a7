package io.solsatec.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the engine's group list, walked once. */
public final class OutboundGroupIterator {
    private final Iterator<OutboundGroup> it;

    OutboundGroupIterator(List<OutboundGroup> values) {
        it = values.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public OutboundGroup next() {
        return it.next();
    }
}
