package io.solsatec.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the engine's group member list, walked once. */
public final class OutboundGroupItemIterator {
    private final Iterator<OutboundGroupItem> it;

    OutboundGroupItemIterator(List<OutboundGroupItem> values) {
        it = values.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public OutboundGroupItem next() {
        return it.next();
    }
}
