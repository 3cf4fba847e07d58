/*
 * Builds every row of the app list through the adapter and prints its name, package name and text
 * color. It then draws the whole window into a bitmap of the same size and writes it as a PNG.
 */
package com.selvano.backup;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: `mvn -B test -Dtest=StartApp`. Installs two example
 * apps, launches MainActivity, prints the app list and saves a picture of the screen to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.install("com.example.notes", "Notes", 10061);
        Phone.install("com.example.clock", "Clock", 10062);
        MainActivity activity = Phone.start();
        System.out.println(activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(activity.ID_APP_LIST);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.apk_name);
            TextView packname = row.findViewById(R.id.apk_packname);
            // The mask drops the alpha byte, so opaque red 0xFFFF0000 prints as #FF0000.
            System.out.printf("%s  %s  #%06X%n", name.getText(), packname.getText(), name.getCurrentTextColor() & 0xFFFFFF);
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so the decor view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream throws if the target folder is missing, and the quality value 100 has
        // no effect for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
