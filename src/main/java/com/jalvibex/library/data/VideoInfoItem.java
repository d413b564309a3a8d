/*
 * Describes one video fragment and turns it into the JSON object that is saved beside its video
 * file. Its start time, size, rates and capture mode are fixed at construction; only the duration
 * and the finished flag change afterwards.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.capture.CaptureMode;
import com.jalvibex.library.capture.VideoParams;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * One video fragment: when it starts, how long it runs (set when the next one starts) and whether
 * its file is complete.
 */
public class VideoInfoItem implements JsonSerializable {
    private static final String TAG = VideoInfoItem.class.getSimpleName();

    public final long StartTime;
    /**
     * Starts at 0 until it is set from outside.
     */
    public long DurationMs;
    public boolean Finished;
    /**
     * Width, height, frame rate and bit rate are copied into the JSON as separate top-level
     * fields.
     */
    public final VideoParams Params;
    public final CaptureMode Mode;

    public VideoInfoItem(long startTime, boolean finished, VideoParams params, CaptureMode mode) {
        this.StartTime = startTime;
        this.Finished = finished;
        this.Params = params;
        this.Mode = mode;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        // A failed put is logged, and the fields put before it are still returned, so the result
        // may be partial.
        try {
            json.put("startTime", StartTime);
            json.put("durationMs", DurationMs);
            json.put("finished", Finished);
            json.put("width", Params.width);
            json.put("height", Params.height);
            json.put("frameRate", Params.frameRate);
            json.put("bitRate", Params.bitRate);
            json.put("captureMode", Mode.toString());
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e, Scope.Generation);
        }

        return json;
    }
}
