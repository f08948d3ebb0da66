/*
 * Checks the rules under the app's screens one at a time, without starting Installer. It covers
 * the Utils formatting, extensions, comparators, date format and market fallback, an AppDAO write
 * and read on the real database helper, and the counts shown by the app's own ProgressDialog.
 * Robolectric supplies the Android pieces these need, such as settings, bitmaps, SQLite and an
 * activity to host the dialog.
 */
package com.renvavik.hexise.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.TextView;

import com.renvavik.hexise.inst.core.AppInfo;
import com.renvavik.hexise.inst.core.Utils;
import com.renvavik.hexise.inst.db.AppDAO;
import com.renvavik.hexise.inst.db.InstDBHelper;
import com.renvavik.hexise.inst.dialog.ProgressDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: sizes, extensions, sort orders, dates, the cache and the progress counts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only name, size, date and path differ between the apps built here, the four sort keys; the
     * other constructor arguments are fixed.
     */
    private static AppInfo app(String name, long length, long lastModified, String path) {
        return new AppInfo(name, "p", "", "", length, path, null, "", lastModified);
    }

    @Test
    public void lengthToSizeSwitchesToMegabytesAboveOneThousandAndTwentyFourKilobytes() {
        // 512 bytes is half a kilobyte. 1024 * 1024 bytes stays in kilobytes as 1024.00 KB, so the
        // switch comes strictly above 1024 KB, and 1536 KB gives 1.50 MB.
        assertEquals("0.50 KB", Utils.lengthToSize(512));
        assertEquals("1024.00 KB", Utils.lengthToSize(1024 * 1024));
        assertEquals("1.50 MB", Utils.lengthToSize(1536 * 1024));
    }

    @Test
    public void fileExtensionIsTheLowerCasedTextAfterTheLastDot() {
        // Only the part after the last dot counts, lower-cased; no dot, a trailing dot and null
        // all give an empty string.
        assertEquals("apk", Utils.getFileExtension(new File("/a/b.c.APK")));
        assertEquals("", Utils.getFileExtension(new File("/a/noext")));
        assertEquals("", Utils.getFileExtension(new File("trailing.")));
        assertEquals("", Utils.getFileExtension(null));
    }

    @Test
    public void comparatorsOrderByEachTypeInBothDirectionsWithTiesByNameAscending() {
        // Names are a, B, c; b and c tie on size and date; the paths run the other way, /z, /y,
        // /x.
        AppInfo a = app("a", 20, 200, "/z");
        AppInfo b = app("B", 10, 100, "/y");
        AppInfo c = app("c", 10, 100, "/x");
        // Each row holds a type, then indexes into apps (a=0, b=1, c=2) in the expected order.
        // Name order a, B, c shows that case is ignored. Date and size give b, c, a because the
        // ties at 100 and 10 fall back to name.
        int[][] expected = { { Utils.TYPE_NAME, 0, 1, 2 }, { Utils.TYPE_DATE, 1, 2, 0 }, { Utils.TYPE_SIZE, 1, 2, 0 },
                { Utils.TYPE_PATH, 2, 1, 0 } };
        List<AppInfo> apps = Arrays.asList(a, b, c);
        for (int[] row : expected) {
            // Every type starts from the same shuffled c, a, b, so no result depends on the sort
            // before it.
            List<AppInfo> sorted = new ArrayList<>(Arrays.asList(c, a, b));
            Collections.sort(sorted, Utils.getComparator(row[0], true));
            assertEquals(Arrays.asList(apps.get(row[1]), apps.get(row[2]), apps.get(row[3])), sorted);
        }
        // Descending reverses the order, but equal sizes stay in ascending name order.
        List<AppInfo> sorted = new ArrayList<>(Arrays.asList(c, b, a));
        // Descending size puts a (20) first, while b and c tie at 10 and stay B then c.
        Collections.sort(sorted, Utils.getComparator(Utils.TYPE_SIZE, false));
        assertEquals(Arrays.asList(a, b, c), sorted);
        // Descending name gives c, B, a.
        Collections.sort(sorted, Utils.getComparator(Utils.TYPE_NAME, false));
        assertEquals(Arrays.asList(c, b, a), sorted);
    }

    @Test
    public void dateFormatTakesTheSystemPatternAndFallsBackToMediumWhenItIsInvalid() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Utils keeps the built format in a static field and reuses it. Clearing it by reflection
        // makes each call read the current setting, and the last clear keeps the cached value from
        // reaching other tests.
        Field cache = Utils.class.getDeclaredField("dateFormat");
        cache.setAccessible(true);

        cache.set(null, null);
        Settings.System.putString(resolver, Settings.System.DATE_FORMAT, "yyyy/MM/dd");
        assertEquals(new SimpleDateFormat("yyyy/MM/dd"), Utils.getDateFormat(resolver));

        cache.set(null, null);
        // A pattern SimpleDateFormat cannot parse falls back to the locale's medium date format.
        Settings.System.putString(resolver, Settings.System.DATE_FORMAT, "not a pattern");
        assertEquals(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM), Utils.getDateFormat(resolver));
        cache.set(null, null);
    }

    @Test
    public void marketFallsBackToTheSearchPageWhenTheDetailsPageCannotOpen() {
        final List<Intent> started = new ArrayList<>();
        // The wrapper records a copy of every intent and throws ActivityNotFoundException for the
        // first, the details page. openInMarket must catch it and try again, so the second
        // recorded intent is the search by package name.
        Utils.openInMarket(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                started.add(new Intent(intent));
                if (started.size() == 1)
                    throw new ActivityNotFoundException();
            }
        }, "com.example.alpha");
        assertEquals("market://search?q=pname:com.example.alpha", started.get(1).getDataString());
    }

    @Test
    public void aCachedRowComesBackWithItsValuesAndIcon() throws Exception {
        // A real file is made because a row whose file is gone is dropped on read, as
        // InstallerTest's cached start shows.
        File file = tmp.newFile("a.apk");
        BitmapDrawable icon = new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        InstDBHelper helper = new InstDBHelper(RuntimeEnvironment.getApplication());
        AppDAO dao = new AppDAO(helper);
        dao.addApp(new AppInfo("Alpha", "com.example.alpha", "1.0", "", 2048, file.getPath(), icon, "", 5000));

        AppInfo back = dao.queryApps(RuntimeEnvironment.getApplication()).get(0);
        helper.close();
        assertEquals("Alpha 1.0", back.toString());
        assertEquals("com.example.alpha", back.packageName);
        assertEquals(file.getPath(), back.path);
        assertEquals(2048, back.length);
        // The size text is derived from the stored length: 2048 bytes come back as "2.00 KB".
        assertEquals("2.00 KB", back.size);
        assertEquals(5000, back.lastModified);
        // The 4x4 icon bitmap survives the write and read with width 4.
        assertEquals(4, ((BitmapDrawable) back.icon).getBitmap().getWidth());
    }

    @Test
    public void progressCountsEachAppAndTruncatesThePercentage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        // The dialog is shown first so that its views exist for findViewById.
        dialog.show();
        TextView status = dialog.findViewById(R.id.status);
        TextView percentage = dialog.findViewById(R.id.percentage);
        TextView name = dialog.findViewById(R.id.name);

        // The total is 8, and three calls make 3/8; 3 * 100 / 8 = 37.5 is cut to 37%. A null name
        // still counts but keeps the last name, Beta.
        dialog.startProgress(8, R.string.loadingApps);
        dialog.progressApp("Alpha");
        dialog.progressApp("Beta");
        dialog.progressApp(null);
        assertEquals("3/8", status.getText().toString());
        assertEquals("37%", percentage.getText().toString());
        assertEquals("Beta", name.getText().toString());

        // With a total of 0, one step shows 0% instead of dividing by zero, and the scan view is
        // not visible.
        dialog.startProgress(0, R.string.caching);
        dialog.progressApp(null);
        assertEquals("0%", percentage.getText().toString());
        assertTrue(dialog.findViewById(R.id.scan).getVisibility() != android.view.View.VISIBLE);
    }
}
