package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.ImportJob;
import com.Allabex.UI.IntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app's start (README, "The start"): what Android does when the user taps
 * the launcher icon, or opens a file or link with the app. Robolectric creates the Application
 * from the manifest; this starts the manifest's launcher activity (or, given -Dallabex.open=FILE|URL,
 * the activity whose VIEW intent filter takes it), follows the activities that it starts, lets
 * start-up finish, then prints the activity and the visible texts of its screen and saves a
 * picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The activities that the last launch started, in order. */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Starts the app as Android would and returns the activity that it settles on. */
    public static Activity launch(String open) {
        Application app = RuntimeEnvironment.getApplication();
        // A new process starts with no local broadcast receivers (the support library keeps them
        // in a static instance, which outlives an earlier test's activities).
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // A new Android process starts with all static state fresh; here only this one static
            // field is cleared, so any other static state left by an earlier launch in the same
            // JVM stays.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent;
        if (open == null || open.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            Uri uri = open.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(app.getPackageName());
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(intent, 0);
            if (handlers.isEmpty()) {
                throw new IllegalStateException("No activity of the app opens " + uri);
            }
            // Where several activities of the app take a VIEW intent, Android lets the user choose
            // among them; here the first one that queryIntentActivities lists is always started,
            // with no chooser.
            intent.setComponent(new ComponentName(app.getPackageName(), handlers.get(0).activityInfo.name));
        }
        Activity current = null;
        started.clear();
        while (intent != null) {
            current = start(intent);
            settle();
            if (open != null && !open.isEmpty()) {
                // Android shows the permission dialog and waits for the user's answer; here, when
                // a file or link is opened, every permission of the last request is granted at
                // once with no dialog.
                allowPermissionPrompt(current);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            intent = next;
        }
        finishStartUp();
        // On a first run the main screen puts its introduction in front of the opened file: the
        // user who came to open it taps Done.
        if (open != null && !open.isEmpty() && current instanceof IntroductionActivity) {
            ((IntroductionActivity) current).onIntroDoneClicked(null);
            settle();
            current = started.get(started.size() - 2).get();
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity not in the build: " + intent.getComponent().getClassName(), e);
        }
    }

    /**
     * Runs the main looper until start-up is over: it has completed and the first run's Getting
     * Started map has been imported (no import job is under way).
     */
    public static void finishStartUp() {
        long end = System.currentTimeMillis() + 60000;
        // The app's main looper runs only while settle drives it, unlike on a device where it runs
        // on; start-up is given at most 60 seconds, and the loop then ends without failing.
        while ((!AllabexMaps.getCurrentInstance().hasStartupCompleted() || importing()) && System.currentTimeMillis() < end) {
            settle();
        }
    }

    /** Whether an import job is under way (downloading, unzipping or processing a map). */
    public static boolean importing() {
        for (ImportJob job : ImportJob.getAllJobs()) {
            if (job.state == ImportJob.EJobState.eJobStateDownloading
                    || job.state == ImportJob.EJobState.eJobStateUnzipping
                    || job.state == ImportJob.EJobState.eJobStateProcessing) {
                return true;
            }
        }
        try {
            Field step = JobProcessor.class.getDeclaredField("currentStep");
            step.setAccessible(true);
            return step.get(JobProcessor.instance()) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user who opens a file with the app allows the permission that its activity asks for. */
    private static void allowPermissionPrompt(Activity activity) {
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * Runs the main looper until the background start-up work and its messages are done. Android's
     * clock moves with the wall clock, so messages posted with a delay fall due as time passes.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // The loop stops after 1 second with no work due, or after 20 seconds in all, even if
        // messages are still queued.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (!looper.isIdle() || (next > 0 && next <= SystemClock.uptimeMillis() + 20)) {
                quietSince = System.currentTimeMillis();
            }
            looper.idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void savePicture(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(System.getProperty("allabex.open"));
        System.out.println("Activity: " + (activity == null ? "none" : activity.getClass().getName()));
        if (activity != null) {
            System.out.println("Screen texts:");
            for (String text : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text.replace('\n', ' '));
            }
            File picture = new File("target/start.png");
            savePicture(activity, picture);
            System.out.println("Picture: " + picture.getAbsolutePath());
        }
    }
}
