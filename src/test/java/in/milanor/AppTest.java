package in.milanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.LogSource;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.Location_Package.GetCurrentLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppServer;

/**
 * Base of the app's job tests: one stand-in server for the JVM, and every outside host the app
 * calls pointed at it before any app class loads; the steps the job tests share (accounts on the
 * server, login, screens, the Firebase tree).
 */
public abstract class AppTest {

    protected static final AppServer server = AppServer.start(0);

    static {
        String base = "http://127.0.0.1:" + server.port() + "/";
        setIfUnset("milanor.api.url", base + "gogo_app/");
        setIfUnset("milanor.google.url", base);
        setIfUnset("milanor.push.url", base + "fcm/send");
        setIfUnset("jalvibex.server", base);
    }

    private static void setIfUnset(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void saveCrashHandler() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Stops the library's core that the test launched (Splashscreen launches it), so the next test starts without one. */
    @After
    public void stopLibraryCore() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core != null) {
            core.getScheduler().shutdownNow();
            core.getExecutor().shutdownNow();
            ((LogSource) coreField("logcatCollector").get(core)).stop();
            coreField("instance").set(null, null);
        }
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Drops the app's process-wide singletons and running screens before each test, as a start in a
     * new process has none (before, not after, so that one made by a task the previous test left
     * running goes too).
     */
    @Before
    public void dropAppSingletons() throws Exception {
        singleTasks.clear();
        Object[][] singletons = {{ParentDBHelper.class, "mInstance"}, {DriverDBHelper.class, "mInstance"},
                {GetCurrentLocation.class, "getCurrentLocation"}, {StoreAndFetchImageFromFile.class, "storeAndFetchImageFromFile"},
                {Singleton_LatLong.class, "instance"}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    private static Field coreField(String name) throws NoSuchFieldException {
        Field field = JalvibexCore.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper for two seconds, time for what must not come, such as a second push, to turn up. */
    static void idleTwoSeconds() throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Holds back the app's AsyncTasks started from now on, as a slow network does, until the latch counts down. */
    static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    private static final AtomicInteger numbers = new AtomicInteger();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The server lives for the whole JVM, so each test takes its own numbers. */
    static String newPhone() {
        return String.format("9%09d", numbers.incrementAndGet());
    }

    static String post(String endpoint, String... keysAndValues) {
        HashMap<String, String> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return APIHandler.sendPostRequest(endpoint, fields);
    }

    static String result(String reply, String key) throws Exception {
        return new JSONObject(reply).getJSONObject("result").getString(key);
    }

    /** An account as sign-up leaves it (password pw1234); gives its user_id. */
    static String signUp(String phone, String selection) throws Exception {
        return signUp(phone, "pw1234", selection);
    }

    static String signUp(String phone, String password, String selection) throws Exception {
        return result(post("register.php", "email", phone, "password", password, "name", "Test " + selection,
                "selection", selection), "user_id");
    }

    /** A driver with the details the driver registration stores. */
    static String driver(String phone) throws Exception {
        String id = signUp(phone, "driver");
        post("api.php?action=storeDriverDetails", "user_id", id, "name", "Kumar", "father_name", "Raj",
                "address", "MG Road", "contact_number", phone, "blood_group", "O+", "license_number", "KA01",
                "aadhar_number", "123412341234", "image", "", "registration_number", "KA01AB1234",
                "type_of_vehicle", "Van", "ac_available", "Yes");
        return id;
    }

    /** Types the phone on the login screen and signs in; opens the screen the app goes to next. */
    <T extends Activity> T logIn(String phone, String password, boolean rememberMe, Class<T> next) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.signin_email, phone);
        type(login, R.id.signin_pass, password);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(rememberMe);
        login.findViewById(R.id.btnSignIn).performClick();
        return open(next);
    }

    static void drawer(Activity home, int navigationViewId, int itemId) {
        ((NavigationView) home.findViewById(navigationViewId)).getMenu().performIdentifierAction(itemId, 0);
    }

    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The running instance of each single-task screen, which a start reaches as on a device. */
    private static final Map<Class<?>, ActivityController<?>> singleTasks = new HashMap<>();

    /** Waits for the app to start cls and opens it with the app's intent, as a device does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> running = (ActivityController<T>) singleTasks.get(cls);
        if (running != null && !running.get().isFinishing()) {
            return running.newIntent(intent).get();
        }
        running = Robolectric.buildActivity(cls, intent).setup();
        if (app().getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            singleTasks.put(cls, running);
        }
        return running.get();
    }

    /** Waits for the list to hold rows; gives row i as the adapter draws it. */
    static android.view.View row(ListView list, int i) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        return list.getAdapter().getView(i, null, list);
    }

    static void tap(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    /** The alert dialog the screen shows once its progress dialog is gone. */
    static Dialog alert() {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The last thing the server logged that matches regex, as its first group. */
    static String logged(String regex) {
        Matcher m = Pattern.compile(regex).matcher("");
        String[] found = new String[1];
        waitFor(() -> {
            m.reset(server.log());
            while (m.find()) {
                found[0] = m.group(1);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static DatabaseReference ref(String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        return ref;
    }

    /** The value at a path of the Firebase stand-in tree, read as the app reads it. */
    static Object firebase(String... path) {
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return value[0];
    }

    /** A location fix as the driver's phone writes it. */
    static void fix(String driver, String day, long ts, String lat, String lng) {
        ref("gogoapp_driver", driver, day, String.valueOf(ts)).setValue(ParentSteps.map("latitude", lat, "longitude", lng,
                "directionTowards", "0.0", "driver_speed", "8.0", "time", "8:0:0"));
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
    }

    /** Picks a picture from the gallery through the photo button's dialog and crops it. */
    static void photo(Activity screen, int button) throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        File picture = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gallery).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = nextStarted();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        click(crop, "Crop");
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    static void click(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
