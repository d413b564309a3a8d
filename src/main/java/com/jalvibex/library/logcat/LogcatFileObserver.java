/*
 * Parses the logcat file each time it is modified and forwards records not yet reported to the
 * events collector. Each pass reads the file backwards and groups lines into records split by
 * blank lines. It parses each bracketed header into a timestamp and a level. The pass stops at the
 * first record older than startTime or equal to the newest record from the previous pass. A
 * SimpleFuture is created when each pass begins and completed when it ends, so
 * LogcatCollector.waitForWatcher can block until the pass is done.
 */
package com.jalvibex.library.logcat;

import android.os.FileObserver;
import android.text.TextUtils;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.SimpleFuture;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ReversedLinesFileReader;

class LogcatFileObserver extends FileObserver {
    private static final String TAG = LogcatFileObserver.class.getSimpleName();

    private final Object lock = new Object();
    private final String filePath;
    private final long startTime;

    private LogEvent lastEvent;
    /**
     * The last record parsed, with or without a header; a record without a header takes its
     * timestamp.
     */
    private LogEvent lastValidEvent;

    /**
     * Shared cursor for LogParser.parseNumber: value holds the last number read, and position is
     * where the next read starts.
     */
    private final LogNumber parseState = new LogNumber();

    private SimpleFuture<Void> future;

    private boolean stripPrefixes;

    LogcatFileObserver(String path, int mask, long startTime) throws IOException {
        super(path, mask);
        this.filePath = path;
        this.startTime = startTime;
    }

    void setStripPrefixes(boolean stripPrefixes) {
        this.stripPrefixes = stripPrefixes;
    }

    @Override
    public void onEvent(int event, String path) {
        synchronized (lock) {
            future = new SimpleFuture<>();
        }

        try {
            ArrayList<String> linesBuffer = new ArrayList<>();
            ArrayList<LogEvent> events = new ArrayList<>();
            LogEvent newestEvent = null;
            // The header gives month and day but no year, so the current year is used.
            int year = Calendar.getInstance().get(Calendar.YEAR);

            ReversedLinesFileReader reader =  null;

            try {
                File file = new File(filePath);

                if (file.exists()) {
                    reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"));
                    String line;

                    // Lines arrive newest first; adding each at index 0 keeps a record's lines in
                    // file order.
                    while ((line = reader.readLine()) != null) {

                        if (line.isEmpty()) {
                            if (linesBuffer.size() > 0) {
                                int index = LogParser.findBracketedLine(linesBuffer);

                                // A blank line read before any header is buffered lies inside a
                                // message, so it is kept as part of the record.
                                if (index == -1) {
                                    linesBuffer.add(0, line);
                                } else {
                                    LogEvent logEvent = parseEvent(linesBuffer, year);

                                    if (logEvent != null) {
                                        boolean shouldContinue = isNewerEvent(logEvent);

                                        // The first record parsed is the newest in the file; it
                                        // becomes lastEvent after the pass, even when it is not
                                        // forwarded.
                                        if (newestEvent == null) {
                                            newestEvent = logEvent;
                                        }

                                        if (shouldContinue) {
                                            events.add(logEvent);
                                        } else {
                                            // Reaching an old or already reported record ends the
                                            // pass, since records further up the file were written
                                            // earlier.
                                            linesBuffer.clear();
                                            break;
                                        }
                                    }

                                    linesBuffer.clear();
                                }
                            }
                        } else {
                            linesBuffer.add(0, line);
                        }
                    }
                } else {
                    Logger.error(TAG, "File doesn't exist: " + filePath, Scope.Generation);
                    resetFuture();
                    return;
                }

            } catch (Exception | OutOfMemoryError e) {
                // Ignore
            } finally {
                FileUtils.closeQuietly(reader);
            }

            // Parse trailing lines
            if (linesBuffer.size() > 0) {
                LogEvent logEvent = parseAndCollect(linesBuffer, events, year);
                if (logEvent != null && newestEvent == null) {
                    newestEvent = logEvent;
                }
            }

            if (newestEvent != null) {
                lastEvent = newestEvent;
            }

            // Events were gathered newest first; reversing hands them on oldest first.
            Collections.reverse(events);
            JalvibexCore.getInstance().getEventsCollector().addLogs(events);
        } finally {
            resetFuture();
        }
    }

    Future<?> getFuture() {
        synchronized (lock) {
            return future;
        }
    }

    /**
     * Completes the future of the current pass, which releases a waiting waitForWatcher.
     */
    private void resetFuture() {
        synchronized (lock) {
            future.set(null);
        }
    }

    private LogEvent parseAndCollect(ArrayList<String> linesBuffer, ArrayList<LogEvent> events, int year) {
        LogEvent event = parseEvent(linesBuffer, year);

        if (event != null) {
            if (isNewerEvent(event)) {
                events.add(event);
            } else {
                event = null;
            }
        }

        return event;
    }

    private LogEvent parseEvent(ArrayList<String> linesBuffer, int year) {
        int index = LogParser.findBracketedLine(linesBuffer);
        LogEvent event;
        if (index == -1) {
            logInvalidRecord("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), linesBuffer) + "]");

            if (lastValidEvent == null) {
                return null;
            }
            // Reuse the timestamp of the last valid record
            event = new LogEvent(lastValidEvent.timestamp);
        } else {
            // Lower-cased so the level letter is read in one case. The header's first six numbers
            // are month, day, hour, minute, second and millisecond, read in that order.
            char[] chars = linesBuffer.get(index).toLowerCase(Locale.ENGLISH).toCharArray();

            LogParser.parseNumber(chars, 0, parseState);
            Integer month = parseState.value;
            LogParser.parseNumber(chars, parseState.position, parseState);
            Integer day = parseState.value;
            LogParser.parseNumber(chars, parseState.position, parseState);
            Integer hour = parseState.value;
            LogParser.parseNumber(chars, parseState.position, parseState);
            Integer minute = parseState.value;
            LogParser.parseNumber(chars, parseState.position, parseState);
            Integer second = parseState.value;
            LogParser.parseNumber(chars, parseState.position, parseState);
            Integer millisecond = parseState.value;

            if (month == null || day == null || hour == null || minute == null || second == null || millisecond == null) {
                logInvalidRecord("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), linesBuffer) + "]");
                return null;
            }

            long timestamp = TimeUtils.toTimestamp(year, month - 1, day, hour, minute, second, millisecond);

            event = new LogEvent(timestamp);

            if (stripPrefixes) {
                // Drops the date and time from the stored header line and keeps its first
                // character. With position just past the milliseconds, "[ 01-02 12:34:56.789
                // 1234: 5678 D/Tag ]" becomes "[  1234: 5678 D/Tag ]".
                linesBuffer.set(index, LogParser.substringFrom(linesBuffer.get(index), parseState.position));
            }

            // Skips the two numbers after the time, which are the process and thread ids in the
            // long format, so that the next non-space character is the level letter.
            LogParser.parseNumber(chars, parseState.position, parseState);
            LogParser.parseNumber(chars, parseState.position, parseState);
            Character level = LogParser.skipSpaces(chars, parseState.position);
            event.level = JalvibexLogLevel.fromLogcatSymbol(level).getIntValue();
        }

        event.message = TextUtils.join(StringUtils.getLineSeparator(), linesBuffer);

        // Also set for records without a header, so consecutive records without headers share one
        // timestamp.
        lastValidEvent = event;

        return event;
    }

    private void logInvalidRecord(String message) {
    }

    /**
     * A record counts as new when it is not older than startTime and does not equal lastEvent by
     * LogEvent.equals. On the first pass lastEvent is null, so only the time is checked.
     */
    private boolean isNewerEvent(LogEvent event) {
        return event.timestamp >= startTime && (lastEvent == null || !lastEvent.equals(event));
    }
}
