/*
 * The single test builds an ACTION_MAIN intent in CATEGORY_LAUNCHER aimed at Audio354695, creates
 * and shows the activity with it, and settles the runner. It then prints the title, each row's
 * title and description with a marker on the activated row, the now-playing title and both times,
 * and draws the decor view into an ARGB_8888 bitmap written as a PNG.
 */
package com.dallarix.dangdutpantura;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric stands in for Android's launcher. It launches the screen as the launcher
 * does, runs the services that the app starts or binds, then prints what the screen shows and
 * saves a screenshot to target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        ServiceRunner runner = new ServiceRunner();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio354695.class);
        Audio354695 activity = Robolectric.buildActivity(Audio354695.class, launcher).setup().visible().get();
        runner.settle();

        System.out.println("Title: " + activity.getTitle());
        // Rows are read from the recycler's first child, the same layout CacheJobsTest relies on.
        ViewGroup rows = (ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (row.isActivated() ? "  [current]" : ""));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view, so its pixels match the screen one to
        // one.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out of this draw because the class runs in Robolectric's NATIVE
        // graphics mode.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the folder must exist before
        // FileOutputStream can create the file there.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(View parent, int id)
    {
        // String.valueOf turns the CharSequence into a String and prints "null" instead of
        // throwing when the text is null.
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }
}
