package io.solsatec.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the engine's prefix list, walked once. */
public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> it;

    RoutePrefixIterator(List<RoutePrefix> values) {
        it = values.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public RoutePrefix next() {
        return it.next();
    }
}
