/*
 * Starts the app's launcher activity in Robolectric and lets both clocks run for the given
 * seconds, starting each activity of its own package that it asks for. It then prints the texts of
 * the shown windows and writes those windows to a PNG.
 */
package stubs;

/*
 * Stands in for the phone around the app: its home screen, which starts the app from its launcher
 * activity, the system, which starts each activity the app asks for, and the display, which here
 * is a PNG of the windows on screen and the texts they show. The app runs in Robolectric with the
 * stand-in server running; nothing is tapped. Usage: StartApp [PNG path] [seconds to run].
 */

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        // Handed on as properties: the run below loads this class again in Robolectric's sandbox.
        System.setProperty("startapp.png", args.length > 0 ? args[0] : "target/screen.png");
        System.setProperty("startapp.seconds", args.length > 1 ? args[1] : "5");
        // A spinner tells its listener of a new selection after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // On the HTTPS port the app server names take, which the hosts file setting points here.
        StandInServer.main(new String[]{"443", "stubs/data/backend.json"});

        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String pngPath = System.getProperty("startapp.png", "target/screen.png");
        long runMillis = Long.parseLong(System.getProperty("startapp.seconds", "5")) * 1000;
        Application application = RuntimeEnvironment.getApplication();
        // The phone's own id, which every device has and Robolectric leaves unset.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong()));
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<? extends Activity> current = start(launch);

        // Time passes on the app's clock and on the wall clock, so that both delayed messages and
        // answers from the stand-in server arrive.
        for (long passed = 0; passed < runMillis; passed += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next == null) continue;
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(application.getPackageName())) {
                System.out.println("The app asks the system to open: " + next);
                continue;
            }
            ActivityController<? extends Activity> previous = current;
            previous.pause();
            current = start(next);
            if (previous.get().isFinishing()) previous.stop().destroy();
            else previous.stop();
        }
        ShadowLooper.idleMainLooper();

        Activity shown = current.get();
        System.out.println("On screen: " + shown.getClass().getName());
        ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
        if (request != null) {
            // A device would show the permission dialog and report the answer back to the
            // activity; here the request is only printed and never answered.
            System.out.println("The system asks for permissions: " + Arrays.toString(request.requestedPermissions));
        }
        // Windows of a lower type lie below: the activity's, then its dialogs.
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        for (View window : windows) {
            if (window.isShown()) printTexts(window);
        }
        writePng(windows, shown.getWindow().getDecorView(), pngPath);
        System.out.println("Screen written to " + pngPath);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /**
     * Draws the windows in their order on screen: the activity's window fills the screen, and each
     * smaller one (a dialog) sits where its gravity puts it, over a dimmed screen if it asks for one.
     */
    private static void writePng(List<View> windows, View screen, String pngPath) throws Exception {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            if (!window.isShown() || window.getWidth() == 0 || window.getHeight() == 0) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int left = 0;
            int top = 0;
            int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Only centred and bottom gravity move a window here. Right gravity and the window's x
            // and y offsets are ignored, unlike Android's window manager, which applies them.
            if (horizontal == Gravity.CENTER_HORIZONTAL) left = (width - window.getWidth()) / 2;
            if (vertical == Gravity.CENTER_VERTICAL) top = (height - window.getHeight()) / 2;
            if (vertical == Gravity.BOTTOM) top = height - window.getHeight();
            int saved = canvas.save();
            canvas.translate(left, top);
            window.draw(canvas);
            canvas.restoreToCount(saved);
        }
        try (OutputStream out = new FileOutputStream(pngPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
