package com.jalvibex.library.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ParseUtils {

    /**
     * Characters of a lower-case decimal or hex number, e.g. "42" or "0x1f".
     */
    public static final Collection<Character> NUMBER_CHARS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'x')));

    private ParseUtils() {}
}
