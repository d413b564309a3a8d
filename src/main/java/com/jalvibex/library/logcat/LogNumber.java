package com.jalvibex.library.logcat;

/**
 * Result of LogParser.parseNumber: the number read (null if none) and the position after it.
 */
class LogNumber {
    Integer value;
    int position;
}
