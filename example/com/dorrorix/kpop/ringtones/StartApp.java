package com.dorrorix.kpop.ringtones;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine. Robolectric plays the device and stubs/server the servers;
 * the app is launched by its launcher intent, as a user would, and each screen it reaches is
 * saved as a picture under target/screens with its visible list rows printed.
 */
@RunWith(StubServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Device.run(500);
        show(start, "1-start");

        // The splash's timer and the home rows take longer on a busy machine.
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listview_ringtone);
        Device.waitFor(() -> list.getChildCount() > 0, 10000);
        Device.run(500);
        show(main, "2-main");

        System.out.println("Requests the app made:");
        for (String line : StubServer.log()) {
            System.out.println("  " + line);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file);
        ListView list = activity.findViewById(R.id.listview_ringtone);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView rowName = list.getChildAt(i).findViewById(R.id.ringtone_list_name);
                System.out.println("  row " + i + ": " + (rowName != null ? rowName.getText() : "(loading)"));
            }
        }
    }
}
