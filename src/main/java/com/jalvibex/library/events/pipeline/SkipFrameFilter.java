/*
 * Drops touch events that fall inside skipped-frame intervals. The constructor reshapes the given
 * list in place into alternating Start and End records and removes zero-length pairs. process then
 * walks the list as Start/End pairs, treating a leading End and a trailing Start as open-ended
 * intervals. Each bound is pulled 50 timestamp units inward before the comparison.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.CollectionUtils;

import java.util.List;

public class SkipFrameFilter implements Processor<TouchEvent> {

    private List<SkipFrameEvent> skipFrames;

    public SkipFrameFilter(List<SkipFrameEvent> skipFrames) {

        this.skipFrames = skipFrames;
        // Order matters: removeEmptyPairs only recognizes adjacent Start/End records, and
        // normalize produces that layout by collapsing runs of the same type.
        if (this.skipFrames != null) {
            normalize();
            removeEmptyPairs();
        }
    }

    @Override
    public TouchEvent process(TouchEvent event) {
        if (CollectionUtils.isEmpty(skipFrames) || event == null) {
            return event;
        }

        // With a Start at 1000 and its End at 2000, events at 1051 through 1949 are dropped, while
        // events at 1050 and 1950 are kept.
        final long SKIP_FRAMES_OFFSET = 50L;

        int i = 0;
        while (i < skipFrames.size()) {
            final SkipFrameEvent skipFrame = skipFrames.get(i);

            // First record is end and timestamp is earlier than it.
            if (i == 0 && skipFrame.type == SkipFrameEvent.Type.End && event.timestamp < skipFrame.timestamp - SKIP_FRAMES_OFFSET) {
                return null;
            }

            // last record is start and timestamp is later than it.
            if (i == skipFrames.size() - 1 && skipFrame.type == SkipFrameEvent.Type.Start && event.timestamp > skipFrame.timestamp + SKIP_FRAMES_OFFSET) {
                return null;
            }

            // A Start that has a following record consumes both records, so i moves by two; any
            // other record moves i by one.
            if ((i + 1) < skipFrames.size() && skipFrame.type == SkipFrameEvent.Type.Start) {
                final SkipFrameEvent nextFrame = skipFrames.get(i + 1);
                if (event.timestamp > skipFrame.timestamp + SKIP_FRAMES_OFFSET &&
                        event.timestamp < nextFrame.timestamp - SKIP_FRAMES_OFFSET) {
                    return null;
                }

                i += 2;
            }
            else {
                i++;
            }
        }

        return event;
    }

    // it should be called once on processor construction
    private void normalize() {
        // Walks the list while tracking the current run of same-type records from startIndex. When
        // the type changes or the list ends, all but one record of the run is removed, and i is
        // moved back by the number removed.
        SkipFrameEvent.Type expectedType = null;
        int startIndex = 0;
        int endIndex = 0;
        int removeCount = 0;

        for (int i = 0; i < skipFrames.size(); i++) {
            final SkipFrameEvent skipFrame = skipFrames.get(i);

            if (skipFrame.type != expectedType && expectedType != null) {
                endIndex = i - 1;
                removeCount = i - startIndex - 1;
            }
            else if (i == skipFrames.size() - 1) {
                endIndex = i;
                removeCount = i - startIndex;
            } else {
                endIndex = 0;
                removeCount = 0;
            }

            for (int j = 0; j < removeCount; j++) {
                // Keeps the first Start and the last End of a run, which widens the interval:
                // S1,S2,E1 becomes S1,E1, and E1,E2,S1 becomes E2,S1.
                if (expectedType == SkipFrameEvent.Type.Start) {
                    skipFrames.remove(endIndex--);
                }
                else {
                    skipFrames.remove(startIndex);
                }

                i--;
            }

            if (skipFrame.type != expectedType) {
                expectedType = skipFrame.type;
                startIndex = i;
            }
        }
    }

    // it should be called once on processor construction
    private void removeEmptyPairs() {
        // Removes adjacent Start/End pairs whose timestamps are equal; both removals use index i
        // because the End shifts down into i after the first removal.
        int i = 0;
        while (i < skipFrames.size()) {
            if (skipFrames.get(i).type == SkipFrameEvent.Type.Start &&
                    i + 1 < skipFrames.size() &&
                    skipFrames.get(i + 1).type == SkipFrameEvent.Type.End) {

                if (skipFrames.get(i).timestamp == skipFrames.get(i + 1).timestamp) {
                    skipFrames.remove(i);
                    skipFrames.remove(i);
                }
                else {
                    i += 2;
                }
            }
            else {
                i++;
            }
        }
    }
}
