package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.jalvibex.library.capture.frame.FrameData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Writes one fragment's frames to its MP4 file: the platform's H.264 encoder (MediaCodec) takes
 * NV12 frames (YUV420SemiPlanar), the platform's muxer (MediaMuxer) stores what it gives out.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class FragmentEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000;
    /**
     * How many empty waits for the end of the stream before giving up on it.
     */
    private static final int END_OF_STREAM_WAITS = 50;
    private static final byte BLACK_Y = 16;
    private static final byte NEUTRAL_UV = (byte) 128;

    private final String path;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int track = -1;
    private boolean muxerStarted;
    private long lastPresentationTimeUs = -1;

    /**
     * Throws IOException when the device has no H.264 encoder or the file cannot be opened.
     */
    FragmentEncoder(String path, VideoParams params) throws IOException {
        this.path = path;
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, params.width, params.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, params.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            codec.release();
            throw e;
        }
    }

    String getPath() {
        return path;
    }

    /**
     * A frame the encoder has no room for is left out. Times must grow; a time not after the
     * previous one is moved just after it.
     */
    void encode(byte[] frame, long presentationTimeUs) {
        presentationTimeUs = Math.max(presentationTimeUs, lastPresentationTimeUs + 1);

        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            drain(false);
            return;
        }

        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        if (input.remaining() < frame.length) {
            throw new IllegalStateException("The encoder's input buffer holds " + input.remaining() + " bytes, a frame has " + frame.length);
        }
        input.put(frame);
        codec.queueInputBuffer(index, 0, frame.length, presentationTimeUs, 0);
        lastPresentationTimeUs = presentationTimeUs;

        drain(false);
    }

    /**
     * Ends the stream, completes the file and frees the encoder, also after a failure.
     */
    void finish() {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, lastPresentationTimeUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            if (muxerStarted) {
                muxer.stop();
            }
        } finally {
            release();
        }
    }

    void release() {
        try {
            codec.release();
        } finally {
            muxer.release();
        }
    }

    /**
     * Moves what the encoder gave out into the file; at the end of the stream, until the encoder
     * marks it.
     */
    private void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > END_OF_STREAM_WAITS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format with the codec's own data comes once, before the first frame.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Already in the track's format.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * A frame of width x height in NV12: the luma plane, then U and V interleaved at half
     * resolution (BT.601, video range). With mask null the frame is black; else the mask's rects
     * are blacked out.
     */
    static byte[] toNv12(ByteBuffer pixels, FrameData data, int width, int height, List<Rect> mask) {
        int lumaSize = width * height;
        byte[] yuv = new byte[lumaSize * 3 / 2];
        if (mask == null) {
            Arrays.fill(yuv, 0, lumaSize, BLACK_Y);
            Arrays.fill(yuv, lumaSize, yuv.length, NEUTRAL_UV);
            return yuv;
        }

        int rowBytes = data.getRowBytes();
        int bytesPerPixel = data.getBytesPerPixel();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * rowBytes + x * bytesPerPixel;
                int r = pixels.get(p) & 0xff;
                int g = pixels.get(p + 1) & 0xff;
                int b = pixels.get(p + 2) & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = lumaSize + (y / 2) * width + x;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }

        for (Rect rect : mask) {
            blank(yuv, width, height, rect);
        }
        return yuv;
    }

    private static void blank(byte[] yuv, int width, int height, Rect rect) {
        int left = Math.max(0, rect.left);
        int top = Math.max(0, rect.top);
        int right = Math.min(width, rect.right);
        int bottom = Math.min(height, rect.bottom);
        if (left >= right || top >= bottom) {
            return;
        }

        for (int y = top; y < bottom; y++) {
            Arrays.fill(yuv, y * width + left, y * width + right, BLACK_Y);
        }
        int lumaSize = width * height;
        for (int y = top / 2; y < (bottom + 1) / 2; y++) {
            Arrays.fill(yuv, lumaSize + y * width + left / 2 * 2, lumaSize + y * width + Math.min(width, (right + 1) / 2 * 2), NEUTRAL_UV);
        }
    }
}
