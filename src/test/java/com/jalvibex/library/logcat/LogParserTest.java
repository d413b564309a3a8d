/*
 * Checks how LogParser's header helpers behave when they reach the end of the char array and when
 * a number is written in hex. skipSpaces and parseNumber are called directly, and parseNumber's
 * result is read back from the value and position fields of a LogNumber.
 */
package com.jalvibex.library.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The header parser at the end of its input and with hex numbers.
 */
public class LogParserTest {

    /**
     * One LogNumber is reused by every call in a test, so a later call must overwrite what an
     * earlier one left in it.
     */
    private final LogNumber number = new LogNumber();

    @Test
    public void levelLetterAtTheEndIsFoundAndTrailingSpacesGiveNull() {
        assertEquals(Character.valueOf('i'), LogParser.skipSpaces("5678 i".toCharArray(), 4));
        assertNull(LogParser.skipSpaces("5678   ".toCharArray(), 4));
    }

    @Test
    public void numberAtTheEndIsReadAndNoNumberLeavesNull() {
        LogParser.parseNumber("  7".toCharArray(), 0, number);
        assertEquals(Integer.valueOf(7), number.value);
        assertEquals(3, number.position);

        // Value still holds 7 from the call above, so null here shows that a failed parse clears
        // it.
        LogParser.parseNumber("  ]".toCharArray(), 0, number);
        assertNull(number.value);
    }

    @Test
    public void hexNumbersAreRead() {
        LogParser.parseNumber("[ 0x1f:".toCharArray(), 0, number);
        assertEquals(Integer.valueOf(31), number.value);

        LogParser.parseNumber("[ 0x ".toCharArray(), 0, number);
        assertNull(number.value);
    }
}
