package com.eldevan.direct;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import weather.WeatherStub;

/**
 * README's start command: the app on Robolectric as a TV runs it. BOOT_COMPLETED goes to
 * BootReceiver and the activity it starts is opened; then the D-pad keys in -Dkeys (up, down,
 * left, right, center) are sent. After each screen its visible texts are printed ("> " marks
 * the focused view) and a PNG of it is written under target/. The weather services are the
 * stand-in from stubs/, which places this machine in -Dcity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private int screen;

    @Test
    public void run() throws Exception {
        // The stub serves the weather APIs locally for the city given in -Dcity.
        WeatherStub stub = new WeatherStub(System.getProperty("city", "北京"));
        // WeatherRepo is pointed at the stub before any activity starts a load.
        WeatherRepo.ipUrl = stub.base() + "/json";
        WeatherRepo.geoUrl = stub.base() + "/v1/search";
        WeatherRepo.forecastUrl = stub.base() + "/v1/forecast";
        new Instrumentation().setInTouchMode(false); // a TV has no touch mode
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            shadowOf(getMainLooper()).idle();
            // Follows the activity that BootReceiver started; nothing is shown when the boot path
            // started none, as with skipBootStart.
            Activity activity = opened();
            if (activity == null) {
                System.out.println("boot started no activity");
                return;
            }
            // Keys are split on spaces or commas. An empty -Dkeys gives one empty string, which is
            // skipped.
            for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
                if (!key.isEmpty()) activity = press(activity, key);
            }
        } finally {
            // The stub is stopped even when a key throws.
            stub.stop();
        }
    }

    /** Sends one key as the TV's input stage does: to the window first, then focus search. */
    private Activity press(Activity activity, String key) throws Exception {
        int code, direction;
        switch (key) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; direction = View.FOCUS_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; direction = View.FOCUS_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; direction = View.FOCUS_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; direction = View.FOCUS_RIGHT; break;
            case "center": code = KeyEvent.KEYCODE_DPAD_CENTER; direction = 0; break;
            default: throw new IllegalArgumentException("unknown key " + key + " (up, down, left, right, center)");
        }
        // Taken before dispatch, since the key may move focus.
        View focused = activity.getWindow().getDecorView().findFocus();
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // dispatchKeyEvent does not move focus itself. The view root does that only when no view
        // handled the key, so it is repeated here. Center has no direction.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        shadowOf(getMainLooper()).idle();
        Activity next = opened();
        // A newly started activity replaces the current one; otherwise the current screen is shown
        // again.
        if (next != null) return next;
        show(activity, key);
        return activity;
    }

    /** Opens the activity that was last started in this app, if any; shows it. */
    private Activity opened() throws Exception {
        // Takes the start off the list, so a later call sees only newer starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        // An intent with no component, such as the stock settings action, or one for another
        // package, is reported and not opened.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("started outside the app: " + intent);
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The weather screen loads in the background; wait for it, then for its first focus.
        for (int i = 0; i < 200 && activity instanceof WeatherActivity && !WeatherRepo.hasData(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // 500 ms of looper time for delayed work, such as a first focus request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        show(activity, "open");
        return activity;
    }

    private void show(Activity activity, String after) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        // Screens are numbered from 1 in the order shown, so repeated screens get separate files.
        String png = "target/screen-" + (++screen) + "-" + name + ".png";
        System.out.println("== " + screen + " " + name + " after " + after + " (" + png + ") ==");
        texts(root, root.findFocus(), false);
        // The decor view must already be laid out; setup() does that, so width and height are
        // non-zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View v, View focus, boolean focused) {
        // A view inside the focused one is marked too.
        focused |= v == focus;
        // Hidden views and all their children are skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((focused ? "> " : "  ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), focus, focused);
        }
    }
}
