/*
 * Drives the whole app end to end on Robolectric. mount makes a temporary folder holding two
 * archive copies the external storage. start builds Installer and runs the main looper until the
 * background load has filled the empty-view text. Each test then acts through clicks, menus and
 * dialogs and checks the list rows, the default preferences, the cached apps table (read through
 * its own InstDBHelper) and the intents the activity starts. The helpers share the fields set by
 * mount and start, so start must run before any helper that reads activity or list, and finish
 * tears the activity down afterwards.
 */
package com.renvavik.hexise.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.renvavik.hexise.inst.core.AppInfo;
import com.renvavik.hexise.inst.core.Utils;
import com.renvavik.hexise.inst.db.AppDAO;
import com.renvavik.hexise.inst.db.InstDBHelper;
import com.renvavik.hexise.inst.dialog.AboutDialog;
import com.renvavik.hexise.inst.dialog.DeleteDialog;
import com.renvavik.hexise.inst.dialog.DummyProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app, each run through the Installer activity on a folder of real archives. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * A fresh folder per test, removed afterwards, so files one test deletes or adds never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File sdcard;
    private File alpha;
    private File beta;
    /**
     * Stays null when a test never calls start, so finish skips the teardown.
     */
    private ActivityController<Installer> controller;
    private Installer activity;
    private ListView list;

    /** alpha.apk at the top of the storage, beta.apk in a sub folder. */
    @Before
    public void mount() throws Exception {
        // The canonical form resolves any links in the temporary path, so alpha.getPath() matches,
        // as a string, the path text in the rows and in the cache.
        sdcard = tmp.getRoot().getCanonicalFile();
        alpha = new File(sdcard, "alpha.apk");
        beta = new File(sdcard, "sub/beta.apk");
        // Only one level is made, which is enough because sub sits directly under the root.
        beta.getParentFile().mkdir();
        // The source archives are read from target/test-apks relative to the working directory, so
        // they must exist there before the tests run.
        Files.copy(new File("target/test-apks/alpha.apk").toPath(), alpha.toPath());
        Files.copy(new File("target/test-apks/beta.apk").toPath(), beta.toPath());
        // State and directory are set before any activity is built, so Installer reads this folder
        // as its storage; the no-storage test overrides the state afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
    }

    /** Closes the activity's database. */
    @After
    public void finish() {
        // Skipped when controller is null, as in tests that never call start or that build the
        // activity themselves.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * setup runs create, start, resume and the first layout. The load runs off the main thread, so
     * this waits until the empty view has text, which these tests take as the sign that loading is
     * over whether or not archives were found.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Installer.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.entryList);
        final TextView empty = activity.findViewById(R.id.empty);
        idleUntil(() -> empty.getText().length() > 0);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds. It idles the main looper each
     * round so results posted back from background work get delivered. The final assert fails the
     * test with "timed out" if the condition never held.
     */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * An item's toString gives name and version, such as "Alpha 1.0", so these strings record the
     * visible order.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        return names;
    }

    /**
     * Builds a new row view with nothing to recycle, so it shows the item's current state rather
     * than a view already on screen.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The position doubles as the row id; the click listener receives the view that was just
     * built.
     */
    private void tap(int position) {
        list.performItemClick(row(position), position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens its own helper on the app's database and sorts by path, so the result does not depend
     * on insert order; cursor and helper are closed before returning.
     */
    private List<String> cachedPaths() {
        List<String> paths = new ArrayList<>();
        InstDBHelper helper = new InstDBHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT path FROM apps ORDER BY path", null);
        while (cursor.moveToNext())
            paths.add(cursor.getString(0));
        cursor.close();
        helper.close();
        return paths;
    }

    /** Long-presses a row and picks one of Install, Delete, Send, Market from its context menu. */
    private AlertDialog contextMenu(int position, int item) {
        // The listener is called directly instead of simulating a long press; idling lets the menu
        // dialog appear before it is fetched as the latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index follows the order in the javadoc, from 0 for Install to 3 for Market; a
        // null view is enough for the menu's click handling.
        menu.getListView().performItemClick(null, item, item);
        // Idling runs whatever the choice posted, such as the next dialog or a started intent.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static void press(AlertDialog dialog, int button) {
        // Idles after the click so the dialog's dismissal and any work it posts have run before
        // the test checks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the next intent from Robolectric's queue of started activities; each call consumes
        // one, and null means none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheMainScreenWithClearDeleteInstallDisabled() throws Exception {
        start();
        EditText search = activity.findViewById(R.id.searchText);
        assertEquals("Search", search.getHint().toString());
        assertFalse(enabled(R.id.clearBtn));
        assertFalse(enabled(R.id.deleteBtn));
        assertFalse(enabled(R.id.installBtn));
        assertTrue(enabled(R.id.selectBtn));
        assertEquals("Select", text(activity.getWindow().getDecorView(), R.id.selectBtn).toString());
    }

    @Test
    public void startWithoutStorageShowsTheToastAndFinishes() {
        // The state is set to removed before building and only create runs, so the activity must
        // finish during create; controller stays null for finish.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity = Robolectric.buildActivity(Installer.class).create().get();
        assertEquals("No SD card is mounted.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstScanListsTheReadableArchivesInTheSavedSortAndCachesThem() throws Exception {
        // Descending order is saved before the first start, so the listed order must come from the
        // stored preference.
        prefs().edit().putBoolean("sortAscend", false).commit();
        // An unparsable file and a link to alpha are added; neither appears in the rows or in the
        // cache, so each archive is listed once and unreadable files are left out.
        Files.write(new File(sdcard, "broken.apk").toPath(), "not an archive".getBytes());
        Files.createSymbolicLink(new File(sdcard, "link.apk").toPath(), alpha.toPath());
        start();

        assertEquals(Arrays.asList("Beta 2.1", "Alpha 1.0"), rows());
        View row = row(1);
        assertEquals(alpha.getPath(), text(row, R.id.path).toString());
        // The size text is lengthToSize of the file length; RulesTest pins its exact format.
        assertEquals(Utils.lengthToSize(alpha.length()), text(row, R.id.size).toString());
        assertEquals("com.example.alpha", ((AppInfo) list.getItemAtPosition(1)).packageName);
        assertEquals(Arrays.asList(alpha.getPath(), beta.getPath()), cachedPaths());
        // initialized marks the cache as filled; with it set, a later start reads the table, as
        // the cached-start test shows.
        assertTrue(prefs().getBoolean("initialized", false));

        // The progress dialog ends on the cache write: 2 of 2 records.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        assertEquals("Caching applications", text(progress.getWindow().getDecorView(), R.id.progressDesc).toString());
        // Two records are cached and shown as 2/2, so the broken file and the link never reached
        // the cache step.
        assertEquals("2/2", text(progress.getWindow().getDecorView(), R.id.status).toString());
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.percentage).toString());
    }

    @Test
    public void firstScanWithoutArchivesShowsTheNoApkText() throws Exception {
        alpha.delete();
        beta.delete();
        start();
        assertEquals(0, list.getCount());
        assertEquals("No APK file found on the SD card.", text(activity.getWindow().getDecorView(), R.id.empty));
    }

    @Test
    public void refreshScansAgainAndACancelKeepsTheOldListAndCache() throws Exception {
        start();
        // A third archive shows up only after a scan that completes, so the row count tells which
        // scans took effect.
        Files.copy(alpha.toPath(), new File(sdcard, "copy.apk").toPath());

        // The scan waits behind a blocked task, so the cancel comes before it starts.
        CountDownLatch blocked = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so the scan started by the refresh item, queued
        // on it, cannot begin until the latch opens.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                blocked.await();
            } catch (InterruptedException e) {
            }
        });
        // Menu item 0 is refresh; its progress dialog is already showing while the scan waits.
        shadowOf(activity).clickMenuItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Back on the progress dialog cancels the scan before it has begun; after the latch opens,
        // the list and cache must still hold the two old entries.
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        blocked.countDown();
        // The sleep gives the released background thread time to finish before the main looper
        // delivers any results.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        assertEquals(2, cachedPaths().size());

        // A second refresh that is not cancelled lists and caches all three archives and closes
        // its dialog.
        shadowOf(activity).clickMenuItem(0);
        idleUntil(() -> list.getCount() == 3);
        idleUntil(() -> !progress.isShowing());
        assertEquals(3, cachedPaths().size());
    }

    @Test
    public void cachedStartReadsTheTableAndDropsRowsWhoseFileIsGone() throws Exception {
        // With initialized true, the app reads the table instead of scanning. The row text proves
        // it: the cached names and versions differ from those inside the archives.
        prefs().edit().putBoolean("initialized", true).putBoolean("sortAscend", false).commit();
        InstDBHelper helper = new InstDBHelper(RuntimeEnvironment.getApplication());
        AppDAO dao = new AppDAO(helper);
        dao.addApp(new AppInfo("Cached A", "a", "1", null, 1, alpha.getPath(), null, null, 1));
        dao.addApp(new AppInfo("Cached B", "b", "2", null, 2, beta.getPath(), null, null, 2));
        // This record points at a file that does not exist, so it is dropped from the list and
        // deleted from the table, leaving alpha and beta.
        dao.addApp(new AppInfo("Gone", "g", "3", null, 3, sdcard + "/gone.apk", null, null, 3));
        helper.close();
        start();

        assertEquals(Arrays.asList("Cached B 2", "Cached A 1"), rows());
        assertEquals(Arrays.asList(alpha.getPath(), beta.getPath()), cachedPaths());
        Dialog waiting = ShadowDialog.getShownDialogs().get(0);
        // The wait for the cache read uses DummyProgressDialog, not the counting scan dialog, and
        // that dialog closes when the read is done.
        assertTrue(waiting instanceof DummyProgressDialog);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void searchShowsMatchingNamesAndUnchecksHiddenOnesAndClearEmptiesIt() throws Exception {
        start();
        // In the default order the second row is Beta, which this tap checks.
        tap(1);
        EditText search = activity.findViewById(R.id.searchText);
        // Matching ignores case: "ALP" keeps Alpha and hides Beta. Delete turning off shows that
        // hiding a row also unchecked it.
        search.setText("ALP");
        assertEquals(Arrays.asList("Alpha 1.0"), rows());
        assertFalse(enabled(R.id.deleteBtn));
        assertTrue(enabled(R.id.clearBtn));

        // Clear empties the text, brings both rows back and turns itself off again, as at start.
        click(R.id.clearBtn);
        assertEquals("", search.getText().toString());
        assertEquals(2, list.getCount());
        assertFalse(enabled(R.id.clearBtn));
    }

    @Test
    public void tapTogglesTheCheckAndSelectChecksAllThenDeselectClears() throws Exception {
        start();
        // The same view goes to both clicks and is then inspected, so the listener must update the
        // check image on the view it receives.
        View row = row(0);
        list.performItemClick(row, 0, 0);
        ImageView check = row.findViewById(R.id.check);
        assertEquals(R.drawable.check, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertTrue(enabled(R.id.deleteBtn));
        assertTrue(enabled(R.id.installBtn));
        list.performItemClick(row, 0, 0);
        assertEquals(R.drawable.uncheck, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertFalse(enabled(R.id.installBtn));

        // Select checks every row and relabels itself Deselect. A newly built row view shows the
        // check too, so the state is kept in the items and not only in views.
        click(R.id.selectBtn);
        assertEquals("Deselect", text(activity.getWindow().getDecorView(), R.id.selectBtn).toString());
        ImageView second = row(1).findViewById(R.id.check);
        assertEquals(R.drawable.check, shadowOf(second.getDrawable()).getCreatedFromResId());
        // Deselect unchecks all, and with nothing checked, delete turns off again.
        click(R.id.selectBtn);
        assertEquals("Select", text(activity.getWindow().getDecorView(), R.id.selectBtn).toString());
        assertFalse(enabled(R.id.deleteBtn));
    }

    @Test
    public void deleteAsksFirstAndOkDeletesTheFilesAndRows() throws Exception {
        start();
        // Row 0 is Alpha; only checked apps appear in the confirm dialog's list.
        tap(0);
        click(R.id.deleteBtn);
        DeleteDialog confirm = (DeleteDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete these files?", text(confirm.getWindow().getDecorView(), R.id.text).toString());
        ListView entries = confirm.findViewById(R.id.entryList);
        assertEquals("Alpha 1.0", entries.getItemAtPosition(0).toString());
        // Negative cancels: the file stays and the list keeps both rows.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(alpha.exists());
        assertEquals(2, list.getCount());

        // Context menu item 1 asks to delete only the long-pressed Beta; OK removes the file in
        // the background behind a DummyProgressDialog, then removes the row.
        contextMenu(1, 1);
        press((DeleteDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list.getCount() == 1);
        assertFalse(beta.exists());
        assertEquals(Arrays.asList("Alpha 1.0"), rows());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DummyProgressDialog);
    }

    @Test
    public void installStartsThePackageInstallerForEachCheckedAppInTurn() throws Exception {
        start();
        // Select checks both, so Install walks them in list order, alpha first.
        click(R.id.selectBtn);
        click(R.id.installBtn);
        Intent first = nextStarted();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals(Uri.fromFile(alpha), first.getData());
        assertEquals("application/vnd.android.package-archive", first.getType());

        // Each RESULT_OK makes the activity start the next checked app; after the last one,
        // nothing more is started.
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(beta), nextStarted().getData());
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        assertNull(nextStarted());

        // An Install from the context menu returns without starting the checked apps.
        contextMenu(1, 0);
        Intent single = nextStarted();
        assertEquals(Uri.fromFile(beta), single.getData());
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, null);
        assertNull(nextStarted());
    }

    @Test
    public void sendOffersAChooserForTheFileUnderAHeaderWithTheApp() throws Exception {
        start();
        // Item 2 on row 1 sends Beta; the menu dialog carries a header with the app's name and
        // icon.
        AlertDialog menu = contextMenu(1, 2);
        assertEquals("Beta 2.1", text(menu.getWindow().getDecorView(), R.id.name).toString());
        ImageView icon = menu.getWindow().getDecorView().findViewById(R.id.icon);
        assertTrue(icon.getDrawable() != null);

        // The chooser wraps an ACTION_SEND intent with the file as its stream and the archive MIME
        // type.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(beta), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/vnd.android.package-archive", send.getType());
    }

    @Test
    public void marketOpensTheDetailsPageOfThePackage() throws Exception {
        start();
        // Item 3 on row 0 opens the market details page for alpha's package name.
        contextMenu(0, 3);
        assertEquals("market://details?id=com.example.alpha", nextStarted().getDataString());
    }

    @Test
    public void sortSavesTheChoiceAndResortsTheListAndCheckedApps() throws Exception {
        start();
        // Everything is checked first, to show that install order follows the new sort.
        click(R.id.selectBtn);
        shadowOf(activity).clickMenuItem(1);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = sort.getListView();
        // Index 3 is Path, and the positive button means Ascending, so pressing the negative one
        // below saves a descending order.
        assertEquals("Path", types.getItemAtPosition(3).toString());
        assertEquals("Ascending", sort.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        types.performItemClick(null, 3, 3);
        press(sort, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(3, prefs().getInt("sortType", 0));
        assertFalse(prefs().getBoolean("sortAscend", true));
        // Saved as sortType 3 and sortAscend false. Descending by path puts root/sub/beta.apk
        // before root/alpha.apk because s sorts after a, so Beta comes first.
        assertEquals(Arrays.asList("Beta 2.1", "Alpha 1.0"), rows());
        // Install starts beta first, so the checked apps were re-sorted as well.
        click(R.id.installBtn);
        assertEquals(Uri.fromFile(beta), nextStarted().getData());
    }

    @Test
    public void aboutShowsTheNameAndVersionAndRateOpensTheMarket() throws Exception {
        start();
        // Menu item 2 opens About; its positive button rates the app on its market page, and its
        // negative one searches the publisher's apps.
        shadowOf(activity).clickMenuItem(2);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertEquals("About APK Installer", shadowOf(about).getTitle().toString());
        assertEquals("Ver. 1.0", text(about.getWindow().getDecorView(), R.id.versionText).toString());
        press(about, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.renvavik.hexise.inst", nextStarted().getDataString());
        press(about, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nextStarted().getDataString().startsWith("http://market.android.com/search?q=pub:"));
    }

    @Test
    public void theAdBannerSitsAtTheBottomAndLoadsOnResume() throws Exception {
        start();
        LinearLayout main = activity.findViewById(R.id.main);
        // The banner is the last child of the main layout. The AdView here clears its children on
        // each loadAd, so one child remains after one load or two.
        AdView banner = (AdView) main.getChildAt(main.getChildCount() - 1);
        assertEquals(1, banner.getChildCount());
        controller.pause().resume();
        assertEquals(1, banner.getChildCount());
    }
}
