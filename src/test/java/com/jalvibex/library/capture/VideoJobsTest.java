package com.jalvibex.library.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.LibraryTest;
import com.jalvibex.library.view.MaskType;
import com.jalvibex.library.view.SensitiveView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import in.milanor.LoginActivity;
import in.milanor.R;

/**
 * The video jobs as Jalvibex.launch with VideoEnabled starts them, on the app's login screen.
 *
 * Under Robolectric the platform's encoder is ShadowMediaCodec, which copies each input buffer to
 * an output buffer, and MediaMuxer's shadow appends each sample to the file. So with an encoder
 * whose buffers hold a frame, a fragment's "video" is its NV12 frames one after the other, and the
 * tests read the pixels the library wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends LibraryTest {

    private static final int BLACK = 16;

    @After
    public void tearDownCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void screenIsRecordedIntoAFragmentVideoWithItsInfoAndEvents() throws Exception {
        JalvibexCore core = launchWithVideo(true);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        File video = recordFrames(core, 2);

        // The fragment's events are stored under the video's name, and sent when it ends.
        core.getEventsCollector().log("during the video");
        waitFor(() -> count(fragmentFile(core, "logs"), "during the video") == 1);
        assertEquals(video.getName() + ".logs", fragmentFile(core, "logs").getName());

        JSONObject info = stopAndReadInfo(login, video);
        assertTrue(info.getLong("durationMs") > 0);
        int frames = (int) (video.length() / frameBytes(core));
        assertEquals(frames * frameBytes(core), video.length()); // whole frames only
        assertTrue(serverLog(), serverLog().contains("jalvibex upload /jalvibex/events/logs "));

        // The login screen's light background, drawn by FrameRenderer.
        byte[] lastFrame = frame(core, video, frames - 1);
        assertTrue(luma(lastFrame, core, 160, 20) > 200);
    }

    @Test
    public void focusedPasswordFieldIsBlankedUntilItLeaves() throws Exception {
        JalvibexCore core = launchWithVideo(true);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        EditText password = login.get().findViewById(R.id.signin_pass);
        password.requestFocus();
        Rect field = screenRect(password);

        File video = recordFrames(core, 2);
        int withField = (int) (video.length() / frameBytes(core));
        password.setVisibility(View.GONE);
        recordFrames(core, withField + 3);
        stopAndReadInfo(login, video);
        int frames = (int) (video.length() / frameBytes(core));

        byte[] focused = frame(core, video, withField - 1);
        assertEquals(BLACK, luma(focused, core, field.centerX(), field.centerY()));
        assertNotEquals(BLACK, luma(focused, core, field.centerX(), field.top - 30));

        byte[] gone = frame(core, video, frames - 1);
        assertNotEquals(BLACK, luma(gone, core, field.centerX(), field.centerY()));
    }

    @Test
    public void focusedPasswordFieldInLandscapeHidesTheWholeScreen() {
        JalvibexCore core = launchWithVideo(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View password = login.findViewById(R.id.signin_pass);
        password.requestFocus();

        long now = System.currentTimeMillis();
        assertEquals(MaskType.WholeScreen, core.getViewStateTracker().collectViewStates(now - 100, now, Configuration.ORIENTATION_LANDSCAPE).getType());
        // In portrait the field itself is blanked.
        List<SensitiveView> portrait = core.getViewStateTracker().collectViewStates(now - 100, now, Configuration.ORIENTATION_PORTRAIT).getViews();
        assertEquals(screenRect(password), portrait.get(0).rect);
    }

    @Test
    public void fragmentWhoseEncoderFailsKeepsItsEventsAndSaysWhy() throws Exception {
        // The default shadow encoder's 512-byte buffers cannot take a frame.
        JalvibexCore core = launchWithVideo(false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        File videos = new File(app.getFilesDir(), "jalvibex/videos");
        waitFor(() -> videos.list() != null && videos.list().length == 1);
        pumpUntil(() -> ShadowLog.getLogsForTag("VideoRecorder").size() > 0);

        core.getEventsCollector().log("kept anyway");
        login.pause().stop();
        waitFor(() -> serverLog().contains("jalvibex upload /jalvibex/events/logs "));

        assertEquals(1, ShadowLog.getLogsForTag("VideoRecorder").size());
        assertTrue(ShadowLog.getLogsForTag("VideoRecorder").get(0).msg.contains("no frames are written"));
        assertEquals(0, videos.listFiles((dir, name) -> name.endsWith(".mp4"))[0].length());
    }

    // ---- helpers

    private JalvibexCore launchWithVideo(boolean encoderTakesFrames) {
        if (encoderTakesFrames) {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(200000, 200000, (in, out) -> out.put(in)));
        }
        HashMap<String, Object> options = new HashMap<>();
        options.put("CrashReport", true);
        options.put("VideoEnabled", true);
        Jalvibex.launch(app, "test-token", options);
        return JalvibexCore.getInstance();
    }

    /** Lets the frame loop run until the fragment's video holds this many frames. */
    private File recordFrames(JalvibexCore core, int frames) {
        File videos = new File(app.getFilesDir(), "jalvibex/videos");
        waitFor(() -> videos.list() != null && videos.list().length > 0);
        File video = videos.listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        pumpUntil(() -> video.length() >= frames * frameBytes(core));
        return video;
    }

    /** The frame loop waits on the main looper's clock, which only the test moves. */
    private static void pumpUntil(Callable<Boolean> condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The app leaves the screen: the recording stops and the fragment is completed. */
    private static JSONObject stopAndReadInfo(ActivityController<LoginActivity> login, File video) {
        login.pause().stop();
        File info = new File(video.getPath().replace(".mp4", ".json"));
        JSONObject[] json = new JSONObject[1];
        waitFor(() -> {
            try {
                return (json[0] = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8))).getBoolean("finished");
            } catch (IOException | JSONException e) {
                return false; // not there yet, or still being written
            }
        });
        return json[0];
    }

    private static int frameBytes(JalvibexCore core) {
        VideoParams params = core.getSession().getVideoParams();
        return params.width * params.height * 3 / 2;
    }

    private static byte[] frame(JalvibexCore core, File video, int index) throws Exception {
        byte[] all = Files.readAllBytes(video.toPath());
        byte[] frame = new byte[frameBytes(core)];
        System.arraycopy(all, index * frame.length, frame, 0, frame.length);
        return frame;
    }

    /** The luma where a screen point lands in a frame: scaled by long side over frame width, moved right by the status bar. */
    private int luma(byte[] frame, JalvibexCore core, int screenX, int screenY) {
        int width = core.getSession().getVideoParams().width;
        float scale = 470f / width;
        int statusBar = core.getDeviceInfoProvider().getStatusBarHeight(app);
        return frame[(int) (screenY / scale) * width + (int) (screenX / scale) + statusBar] & 0xff;
    }

    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
