/*
 * Robolectric tests of the Dropbox screens and sync paths, with the dropbox.folder property
 * pointing Dropbox storage at a per-process temp folder that is emptied after each test. The tests
 * cover connecting by storing an access token, disconnecting, uploading the database, CSVs,
 * receipts and categories, importing a downloaded CSV, the auto-sync setting, the iOS folder menu,
 * two-way syncWithDropbox, the sync receiver and service, and upload on exit. Async tasks run
 * inline. Work that ends on other threads is awaited with waitFor, which keeps idling the main
 * looper.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import com.dropbox.core.android.AuthActivity;
import com.garvador.dropboxnew.DropboxActivity;
import com.garvador.dropboxnew.DropboxDownloadList;
import com.garvador.dropboxnew.DropboxMainActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Dropbox jobs against the folder stand-in (system property dropbox.folder), from Settings row 2. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * The process id in the name keeps test JVMs that run side by side from sharing one folder.
     */
    private static final File REMOTE = new File(System.getProperty("java.io.tmpdir"), "dropbox-" + ProcessHandle.current().pid());
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests read and write the access token, AUTO_SYNC, SYNC_FLAG and EXIT_PROMPT in these
     * preferences.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
    /**
     * The adapter is not opened here; each test opens or closes it as it needs.
     */
    private final ExpenseDbAdapter db = new ExpenseDbAdapter(context);

    @Before
    public void useTheRemoteFolder() {
        // Set before every test, so the app resolves Dropbox paths under REMOTE.
        System.setProperty("dropbox.folder", REMOTE.getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void emptyTheRemoteFolder() throws Exception {
        if (REMOTE.exists()) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            Files.walk(REMOTE.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Settings row 2 opens the Dropbox screen. */
    private ActivityController<DropboxMainActivity> openDropbox() {
        Settings menu = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = menu.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(DropboxMainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DropboxMainActivity> screen = Robolectric.buildActivity(DropboxMainActivity.class, intent).setup();
        // Idling lets work posted during setup, such as a listing, reach the screen before tests
        // read it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** As the sign-in's return would: the token is stored, then the screen resumes. */
    private DropboxMainActivity connected() {
        // commit writes synchronously, so the token is in place before the screen starts and reads
        // it.
        prefs.edit().putString("access-token", "token").commit();
        return openDropbox().get();
    }

    private DropboxDownloadList downloadList(Activity screen, int button) {
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's started intent carries the listing that the download list is built from.
        return Robolectric.buildActivity(DropboxDownloadList.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 × 25 ms, about five seconds, idling the main looper each pass so results
        // posted back from worker threads run. It returns quietly on timeout and leaves the
        // failure to the caller's assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's media store, holding one receipt picture. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test assigns the file
         * before registering it.
         */
        static File picture;

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        /**
         * Every query, whatever its arguments, returns one row with id 1 and the picture's file
         * name.
         */
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {1, picture.getName()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any URI opens the same picture read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private File remote(String path) {
        return new File(REMOTE, path);
    }

    @Test
    public void connectStartsTheSignInAndDisconnectDropsTheToken() {
        ActivityController<DropboxMainActivity> controller = openDropbox();
        DropboxMainActivity screen = controller.get();
        assertEquals("Connect to Dropbox", text(screen, R.id.auth_button));
        assertEquals(View.GONE, screen.findViewById(R.id.logged_in_display).getVisibility());
        screen.findViewById(R.id.auth_button).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("access-token", "token").commit();
        // Pausing and resuming makes the screen read the stored token again, as it would on return
        // from sign-in.
        controller.pause().resume();
        assertEquals("Disconnect from Dropbox", text(screen, R.id.auth_button));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logged_in_display).getVisibility());

        // The stand-in has no sign-in service, so the revoke fails and the screen is reset in place.
        screen.findViewById(R.id.auth_button).performClick();
        // Disconnecting removes the stored token.
        assertNull(prefs.getString("access-token", null));
        assertEquals("Connect to Dropbox", text(screen, R.id.auth_button));
        assertEquals(View.GONE, screen.findViewById(R.id.logged_in_display).getVisibility());
    }

    @Test
    public void uploadsGoToTheirFoldersAndTheDownloadListImportsACsv() throws Exception {
        db.open();
        long now = System.currentTimeMillis();
        // One expense on the "Personal Expense" account whose property column holds "Cafe", the
        // value counted after the import.
        db.insert("expense_report", db.getContentValues("Personal Expense", "12.50", "Food", "", "Cash", "", "",
                "Cafe", "", "", "", "", "", "", "", now, now));
        db.insert("expense_category", db.getCategoryContentValues("Food", "Lunch"));
        DropboxMainActivity screen = connected();
        Bitmap receipt = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The 4 × 4 JPEG is written to the cache as 1.jpg and assigned to the provider's picture
        // in the same expression.
        receipt.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(MediaStoreProvider.picture = new File(context.getCacheDir(), "1.jpg")));
        // Registered under the media store authority, the provider is what the receipt upload
        // reads.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        screen.findViewById(R.id.upload_all).performClick();
        screen.findViewById(R.id.upload_category_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote("ExpenseManager/Database/personal_finance.db").isFile());
        // The CSV folder holds All.csv and one file named after the account.
        assertEquals(Arrays.asList("All.csv", "Personal Expense.csv"), Arrays.asList(remote("ExpenseManager/CSV").list()));
        assertTrue(remote("ExpenseManager/Receipt/1.jpg").isFile());
        // The category file starts with the saved category followed by a slash.
        assertTrue(Files.readString(remote("ExpenseManager/Category/category.txt").toPath()).startsWith("Food/"));

        // Emptying the report table makes the import's single row the only match counted below.
        db.delete("DELETE FROM expense_report");
        DropboxDownloadList list = downloadList(screen, R.id.download_csv_button);
        ListView files = list.findViewById(R.id.listview);
        assertEquals("Personal Expense.csv", files.getAdapter().getItem(0));
        shadowOf(files).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download done.", ShadowToast.getTextOfLatestToast());
        // The import brings back exactly one row with the Cafe property.
        assertEquals(1, Steps.count(db, "property = 'Cafe'"));
    }

    @Test
    public void autoSyncIsStoredAndTheMenuListsTheIosFolders() throws Exception {
        remote("Apps/ExpenseManager-iOS/csv").mkdirs();
        remote("Apps/ExpenseManager-iOS/db").mkdirs();
        // The iOS csv folder gets one file while the db folder stays empty.
        Files.writeString(remote("Apps/ExpenseManager-iOS/csv/iphone.csv").toPath(), "x");
        DropboxMainActivity screen = connected();
        screen.findViewById(R.id.enableSync).performClick();
        assertTrue(prefs.getBoolean("AUTO_SYNC", false));
        // Enabling sync stores the flag and also shows a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(screen).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(screen).getNextStartedActivity();
        // Menu item 0 lists the iOS csv folder and passes its path and file names to the list
        // screen.
        assertEquals("/Apps/ExpenseManager-iOS/csv/", list.getStringExtra("dropboxPath"));
        assertEquals(Arrays.asList("iphone.csv"), list.getStringArrayListExtra("files"));
        shadowOf(screen).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 looks in the empty iOS db folder, so only a toast appears.
        assertEquals("No file found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncUploadsWhenFlaggedAndAutoSyncDownloadsAChangedRemoteDatabase() throws Exception {
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "marker", "uploaded");
        prefs.edit().putString("access-token", "token").putBoolean("AUTO_SYNC", true).commit();
        // A raised sync flag marks local changes, so the first sync uploads.
        ExpenseUtil2.updateSyncFlag(context, true);
        assertTrue(DropboxActivity.syncWithDropbox(context));
        assertTrue(remote("ExpenseManager/Database/personal_finance.db").isFile());
        // Besides personal_finance.db, the upload keeps a copy named after today's date.
        assertTrue(remote("ExpenseManager/Database/" + Util.getCurrentTime("yyyy-MM-dd") + ".db").isFile());

        ExpenseUtil2.saveRecord(context, db, "expense_preference", "marker", "local");
        // Closing the database before the next sync lets the downloaded file take its place.
        db.close();
        ExpenseUtil2.updateSyncFlag(context, false);
        // With no local changes flagged and auto-sync on, the sync downloads the remote database,
        // bringing back the uploaded marker over the local one.
        assertTrue(DropboxActivity.syncWithDropbox(context));
        assertEquals("uploaded", ExpenseUtil2.getValue(context, db, "marker", ""));
        // With nothing changed on either side since that download, the third call returns false.
        assertFalse(DropboxActivity.syncWithDropbox(context));
    }

    @Test
    public void theSyncServiceAndTheExitPathUploadTheFlaggedDatabase() throws Exception {
        db.open();
        // EXIT_PROMPT false lets the back key leave without asking, which the exit path below
        // relies on.
        prefs.edit().putString("access-token", "token").putBoolean("EXIT_PROMPT", false).commit();
        ExpenseUtil2.updateSyncFlag(context, true);
        // The receiver's only effect checked here is starting the sync service.
        new ExpenseSyncReceiver().onReceive(context, new Intent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ExpenseSyncService.class, service).create();
        File database = remote("ExpenseManager/Database/personal_finance.db");
        // The service clears SYNC_FLAG once it has uploaded, which ends the wait.
        waitFor(() -> !prefs.getBoolean("SYNC_FLAG", true));
        assertTrue(database.isFile());

        database.delete();
        // The flag is raised again so that the exit path has a pending upload.
        ExpenseUtil2.updateSyncFlag(context, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back on the main screen starts the exit upload, which recreates the deleted database
        // file.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(database::isFile);
        assertTrue(database.isFile());
    }
}
