/*
 * Runs the app once inside Robolectric as a plain Java program: main hands this class to JUnit,
 * whose runner builds the Android environment before start runs. start launches the main activity
 * from the package's launcher intent. It then creates and starts each Main_Service the activity
 * asked for, since Robolectric only records service starts and does not run them. Once the main
 * looper is drained, printTexts walks the visible view tree and prints its texts, and the decor
 * view is drawn into a bitmap saved as a PNG.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, opens the app from its launcher intent as a device
 * would, runs the service it asks for, prints the texts on the screen and saves the screen as
 * target/start-screen.png. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore is used rather than calling start directly, because only the Robolectric
        // runner named on the class sets up the application, resources and shadows.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code reports the run: 0 when the test passed and 1 when it failed, after each
        // failure's stack trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The shadow application keeps every startService intent; only those naming Main_Service
        // are run by hand, with startCommand flags 0 and start id 1.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent() != null
                    && service.getComponent().getClassName().equals(Main_Service.class.getName())) {
                Robolectric.buildService(Main_Service.class, service).create().startCommand(0, 1);
                System.out.println("Started service: " + service.getComponent().getClassName());
            }
        }
        // Drains the main looper so messages posted by the activity or the service run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the target directory must
            // already exist or opening the stream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops at it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Text is trimmed and each line break becomes " | ", so a two-line label A and B
            // prints as the single line "A | B".
            System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
