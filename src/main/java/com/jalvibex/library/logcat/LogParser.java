/*
 * Character-level helpers that read logcat record header lines. They find the header among a
 * record's lines, read successive numbers from it through a shared LogNumber cursor, and find the
 * next non-space character.
 */
package com.jalvibex.library.logcat;

import com.jalvibex.library.util.ParseUtils;

import java.util.List;

class LogParser {

    /**
     * Keeps the first character and appends everything from position on: for "[ 01-02" and
     * position 2 the result is "[01-02". input[0] is read before anything else, so source must not
     * be empty.
     */
    static String substringFrom(String source, int position) {
        char[] input = source.toCharArray();

        StringBuilder builder = new StringBuilder();

        builder.append(input[0]);

        for (int i = position; i < input.length; i++) {
            builder.append(input[i]);
        }

        return builder.toString();
    }

    static Character skipSpaces(char chars[], int startPosition) {
        int i = startPosition;

        while (i < chars.length && chars[i] == ' ') {
            i++;
        }

        // Returns null when only spaces remain up to the end of the array.
        return i == chars.length ? null : chars[i];
    }

    /**
     * When no number character follows, value is null and position is left unchanged, so chained
     * calls keep reading from the last position found. A run starting with "0x" is read as hex;
     * "0x" alone leaves value null but still advances position.
     */
    static void parseNumber(char chars[], int startPosition, LogNumber logNumber) {
        logNumber.value = null;
        int i = startPosition;

        while (i < chars.length && !ParseUtils.NUMBER_CHARS.contains(chars[i])) {
            i++;
        }

        if (i == chars.length) {
            return;
        }

        String numberString = "";

        while (i < chars.length && ParseUtils.NUMBER_CHARS.contains(chars[i])) {
            numberString += chars[i];
            i++;
        }

        if (numberString.startsWith("0x")) {
            if (numberString.length() > "0x".length()) {
                logNumber.value = Integer.valueOf(numberString.substring("0x".length()), 16);
            }
        } else {
            logNumber.value = Integer.valueOf(numberString);
        }

        logNumber.position = i;
    }

    static int findBracketedLine(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s.startsWith("[") && s.endsWith("]")) {
                return i;
            }
        }

        return -1;
    }
}
