/*
 * Launches the app's launcher activity under Robolectric on a 360 by 640 dp xhdpi screen. It first
 * starts the server replacement and publishes its address, then draws the activity's window into a
 * bitmap, saves it as a PNG and stops the server.
 */
package com.hs.sosnow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import sos_server.server.Api;

/**
 * Starts the app on its host: the server replacement from stubs/ first, then Robolectric runs the
 * manifest's launcher activity against it and saves the screen it shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the sosnow.port system property and falls back to 0 when it is
        // unset or not a number.
        Api server = Api.start(Integer.getInteger("sosnow.port", 0));
        // Set before the activity is built, so the launch below already runs against this server's
        // address.
        System.setProperty("sosnow.server", server.url());
        System.out.println("Server replacement at " + server.url());

        Context context = RuntimeEnvironment.getApplication();
        // Needs the manifest to declare a launcher activity; without one this intent is null and
        // the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // With xhdpi at 2 pixels per dp the qualifiers give 720 by 1280 pixels, and EXACTLY forces
        // the root to that size before layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; its screen is in target/screen.png");
        server.stop();
    }
}
