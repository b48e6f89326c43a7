package io.solsatec.libbox;

import java.util.List;

/** Stand-in for the engine's string list. */
public final class StringIterator extends SeqIterator<String> {
    StringIterator(List<String> values) {
        super(values);
    }
}
