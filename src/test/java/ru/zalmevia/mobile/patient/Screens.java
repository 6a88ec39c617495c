package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests do on the app's screens: wait for its calls, follow the activities it starts, find views. */
final class Screens {

    /**
     * Runs the main looper, its clock moving on with it, until the condition holds: the app's HTTP calls
     * run on background threads and post their results to it. Fails after 60 seconds, for a loaded machine.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Waits until no call of the app's RHS stack (AsyncTask) runs and the main looper has handled their results,
     * three polls in a row: a task handed to a new pool thread counts as active only once that thread runs it.
     */
    static void waitForCalls() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                ? ++quiet[0] : (quiet[0] = 0)) >= 3);
    }

    /** Waits until the app starts an activity of this type and starts it from the app's intent. */
    static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        return openController(type).get();
    }

    /** Waits until the activity holds a fragment of this type with its view, and returns it. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) found[0] = fragment;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The first view of this type under the root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the last button of the dialog shown last (OK in the app's picker dialogs). */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button last = null;
        for (View view : dialog.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button) last = (Button) view;
        }
        last.performClick();
    }

    /** The device's storage: one folder for every test, as the FileProvider keeps the root it first saw. */
    private static final Path STORAGE = Paths.get("target", "device-storage").toAbsolutePath();

    /**
     * A device whose storage is mounted with room to spare (400 MB), its public folders (Pictures...) in it,
     * which the app was allowed to use.
     */
    static void deviceStorage() throws IOException {
        try (Stream<Path> old = Files.exists(STORAGE) ? Files.walk(STORAGE) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(STORAGE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** As open, but returns the activity's controller, so that a test can take the activity through pause and resume. */
    static <T extends Activity> ActivityController<T> openController(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) started[0] = intent;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup();
    }
}
