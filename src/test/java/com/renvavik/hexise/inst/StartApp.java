/*
 * Runs Installer once against the folder named by the sdcard system property and prints what the
 * main screen shows. It prints the archive count, one line per row with name, path, size and date,
 * the empty message when there are none, and each button's label and whether it is enabled. It
 * waits on the empty view's text, as the tests do, before reading the list.
 */
package com.renvavik.hexise.inst;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: launches Installer in Robolectric with the folder given as -Dsdcard mounted
 * as external storage, lets the first scan finish and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A missing sdcard property hands Paths.get a null and fails. toRealPath fails for a
        // folder that does not exist and resolves links, so the printed paths are canonical.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")).toRealPath());
        Installer installer = Robolectric.buildActivity(Installer.class).setup().get();

        TextView empty = installer.findViewById(R.id.empty);
        // Unlike the tests' idleUntil, this loop has no time limit and waits as long as the load
        // takes.
        while (empty.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        ListView list = installer.findViewById(R.id.entryList);
        System.out.println("== " + list.getCount() + " APK files");
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.name) + " | " + text(row, R.id.path) + " | " + text(row, R.id.size)
                    + " | " + text(row, R.id.date));
        }
        if (list.getCount() == 0)
            System.out.println(empty.getText());
        for (int id : new int[] { R.id.clearBtn, R.id.deleteBtn, R.id.installBtn, R.id.selectBtn })
            System.out.println(text(installer.getWindow().getDecorView(), id) + " button: "
                    + (installer.findViewById(id).isEnabled() ? "enabled" : "disabled"));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
