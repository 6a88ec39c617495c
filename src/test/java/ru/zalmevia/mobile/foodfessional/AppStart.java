package ru.zalmevia.mobile.foodfessional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import standin.StandInServer;

/**
 * The host's part of a start: Android's, played by Robolectric. The Application comes from the manifest;
 * the launcher activity starts, and so does every activity it starts in turn. The app's servers are the
 * stand-in (stubs/standin). The screen that shows is written to target/start-screen.png and its visible
 * text printed. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the stand-in, then the launcher activity, and follows the activities it starts; returns the one that shows. */
    public static Activity launch() throws Exception {
        StandInServer.start();
        androidRetrofit();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        picture(activity, "target/start-screen.png");
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.print(shownText(activity.getWindow().getDecorView()));
    }

    /** Draws the activity's window into a PNG file (with native graphics: @GraphicsMode(NATIVE)). */
    public static void picture(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of every shown TextView under the view, one per line, indented. */
    public static String shownText(View view) {
        if (!view.isShown()) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * On a device Retrofit runs a call's callback on the main thread, for it knows Android by the VM's name
     * ("Dalvik"); in this JVM it would run it on OkHttp's thread. PubNub's client hands its results over that way,
     * so the host's part gives Retrofit Android's platform, as a device does.
     */
    static void androidRetrofit() throws Exception {
        Field platform = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        Class<?> type = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = type.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        type.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe,
                type.getMethod("staticFieldBase", Field.class).invoke(unsafe, platform),
                type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, platform), android.newInstance());
    }
}
