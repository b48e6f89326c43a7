package io.solsatec.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the engine's string list, walked once. */
public final class StringIterator {
    private final Iterator<String> it;

    StringIterator(List<String> values) {
        it = values.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public String next() {
        return it.next();
    }
}
