package io.solsatec.libbox;

import java.util.List;

/** Stand-in for the engine's prefix list. */
public final class RoutePrefixIterator extends SeqIterator<RoutePrefix> {
    RoutePrefixIterator(List<RoutePrefix> values) {
        super(values);
    }
}
