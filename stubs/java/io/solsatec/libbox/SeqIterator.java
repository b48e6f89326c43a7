package io.solsatec.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the engine's list types, each walked once. */
public class SeqIterator<T> {
    private final Iterator<T> it;

    SeqIterator(List<T> values) {
        it = values.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public T next() {
        return it.next();
    }
}
