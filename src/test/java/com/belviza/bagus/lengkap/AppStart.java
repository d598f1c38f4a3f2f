/*
 * Launches the app's launcher activity under Robolectric with native graphics. Host supplies the
 * services the screen binds. The window is then laid out at 480x800, and the title, each visible
 * list row and the now-playing controls are printed. The screen is written as a PNG. Nothing is
 * asserted: the run's output is what gets looked at.
 */
package com.belviza.bagus.lengkap;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, in Robolectric: `mvn -q test -Dtest=AppStart`. Prints
 * the screen's title, rows and controls and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Created before the activity, so its services already answer the screen's bindService
        // calls.
        Host host = new Host();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is taken from the manifest's launch intent; a launcher activity that
        // is not an AppCompatActivity fails here with ClassCastException.
        Class<? extends AppCompatActivity> screen = Class.forName(launch.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.settle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        View decor = activity.getWindow().getDecorView();
        // Explicit measure and layout make the RecyclerView create its row views; without them the
        // row loop could find no children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        // Reads the controls from the decor view after layout, so the printed values are what the
        // saved image shows.
        System.out.println("Now playing: " + text(decor, R.id.track_title) + "  " + text(decor, R.id.time_current)
                + " / " + text(decor, R.id.time_total) + "  play button "
                + (decor.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    /**
     * String.valueOf prints "null" for null text; an id that is missing or is not a TextView
     * throws.
     */
    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
