/*
 * Runs as a test to show the app as a device would. It finds the launcher activity the way Android
 * resolves it, starts it under a Host so its services are connected, and prints the title, each
 * laid-out list row and the now-playing line. The whole window is then drawn into a bitmap and
 * written out as a PNG.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: opens the app's launcher screen in Robolectric as Android would,
 * prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launch, 0);
        // The first activity that answers MAIN/LAUNCHER is used, so if none answers, this line
        // fails with an index error.
        launch.setClassName(host.app, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Settling runs the services the screen started before anything is read from it.
        host.settle();

        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are printed, not every item in its adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
        }
        System.out.println("Playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window size, which the configured 360x640 dp screen at
        // xxhdpi makes 1080x1920 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist relative to the working directory, or this
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static CharSequence text(Object parent, int id) {
        // Finds the view in either an activity or a row. It must be a TextView, or the cast fails.
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
