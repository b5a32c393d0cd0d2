/*
 * Stores and finds receipt images and backup files through the MediaStore, with a fallback to a
 * document tree the user granted. Images are inserted under a fixed relative path as pending
 * entries, filled with JPEG data and then published. Lookups by display name try the MediaStore
 * first and then a persisted tree permission whose URI ends in Pictures. transferFiles copies
 * files from a receipt folder into the MediaStore on a background thread, skipping names already
 * present, and saveBackup copies the database file into Documents once the recorded backup is
 * seven or more days old. Caught failures are printed rather than rethrown, so callers see null,
 * false, an empty string or no effect.
 */
package com.garvador;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExpenseUtilMediaStorage {

    /**
     * Relative path for every image saveImage writes; getPictureUriFromAllowFolder looks for the
     * same ExpenseManager folder inside a granted Pictures tree, so the two must change together.
     */
    public final static String MEDIA_RELATIVE_PATH = "Pictures/ExpenseManager";

    public static void saveImage(Context context, Bitmap bitmap, String displayName) {
        // The row is inserted with IS_PENDING set so it stays hidden while being written, then the
        // same values are updated with IS_PENDING false to publish it; on FileNotFoundException
        // the method returns before that update, so the row keeps IS_PENDING set, and a null
        // insert result does nothing.
        ContentValues values = contentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, MEDIA_RELATIVE_PATH);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.IS_PENDING, true);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "wt");
                saveImageToStream(bitmap, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            values.put(MediaStore.Images.Media.IS_PENDING, false);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    public static ContentValues contentValues() {
        // Base values shared by saveImage and saveFile (saveFile overrides the MIME type):
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so a clock reading of 5,000 ms
        // stores 5 and 5000.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        return values;
    }

    public static void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        // A null stream writes nothing; otherwise the bitmap is written at JPEG quality 100 and
        // the stream is closed here, so callers must not reuse it.
        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // delete using uri and display name
    public static boolean deleteFileUsingDisplayName(Context context, String displayName) {
        // The name resolves to a MediaStore item uri or a document uri from a granted tree; true
        // is returned once the delete call completes without throwing, whatever number of rows it
        // removed.
        Uri uri = getUriFromDisplayName(context, displayName);
        if (uri != null) {
            // Delete the full-size photo.
            try {
                // A media item delete is limited both by the item uri and by its display name; a
                // document uri is deleted through its provider.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                } else {
                    context.getContentResolver().delete(uri, MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{displayName});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static Uri getUriFromDisplayName(Context context, String displayName) {
        Uri uri = null;
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};

        // LIKE makes % and _ in the name act as wildcards, so several rows may match, and only the
        // first row's id is used.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,              // projection
                MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?", // selection
                new String[]{displayName}, null);             // sort

        // moveToFirst must come before reading the id; on an empty result the document-tree
        // fallback is tried, and it may also return null.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex(projection[0]);
            // Extract the id property from the cursor
            long id = cursor.getLong(idIndex);
            cursor.close();
            // The item uri is the collection uri with the id appended, so id 42 gives the external
            // images uri followed by "/42".
            uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);

        } else {
            cursor.close();
            // get uri from allowed folder
            uri = getPictureUriFromAllowFolder(context, displayName);
        }
        return uri;
    }

    public static List<String> getFileDisplayNamesFromMediaFolder(Context context, String mediaPath) {
        List<String> displayNames = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME};
        String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " like ? ";
        // The path is wrapped in %, so any image whose relative path contains mediaPath anywhere
        // is listed; transferFiles uses these names to skip files that were already copied.
        String[] selectionArgs = new String[]{"%" + mediaPath + "%"};

        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        int idIndex = cursor.getColumnIndex(projection[0]);
        // Extract the name property from the cursor
        while (cursor.moveToNext()) {
            displayNames.add(cursor.getString(idIndex));
        }
        cursor.close();
        return displayNames;
    }

    // transfer file from other folder to media storage
    public static void transferFiles(Context context) {
        try {
            // Runs only when the legacy write permission is granted; without it the method does
            // nothing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                File folder = new File(Constants.SDCARD_RECEIPT);
                if (folder.exists()) {
                    String[] files = folder.list();
                    if (files != null && files.length != 0) {
                        // The copy runs on one background thread and this method returns at once;
                        // shutdown still lets the submitted task finish and then frees the thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // get media display names which were previously transferred
                                List<String> displayNames = getFileDisplayNamesFromMediaFolder(context, ExpenseUtilMediaStorage.MEDIA_RELATIVE_PATH);
                                // Files are matched by name only, so a receipt whose name is
                                // already in the media folder is skipped even if its contents
                                // differ. Each file is decoded through the app's FileProvider uri,
                                // so the provider must cover the receipt folder, and a failure on
                                // one file does not stop the rest.
                                for (int i = 0; i < files.length; i++) {
                                    try {
                                        if (!displayNames.contains(files[i])) {
                                            File destFile = new File(Constants.SDCARD_RECEIPT, files[i]);
                                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", destFile);
                                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                            // save to media storage
                                            saveImage(context, bitmap, destFile.getName());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        executor.shutdown();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // read image from media storage as a base64 data uri
    public static String transferToCache(Context context, String displayName) {
        // Decodes the image found by display name, re-encodes it as JPEG at full quality and
        // returns a data URI; any exception, including one from an unresolved name, leaves the
        // empty string. Base64.DEFAULT wraps its output, so the result contains newline
        // characters.
        String base64Str = "";
        try {
            Uri uri = getUriFromDisplayName(context, displayName);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            base64Str = "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Str;
    }

    public static void saveFile(Context context, String mediaRelativePath, String displayName, File sourcePath) {
        ContentValues values = contentValues();
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/octet-stream");
        values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, mediaRelativePath);
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);

        try {
            // delete existing file with the same display name if available
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{displayName});

            Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            if (uri != null) {
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "wt");
                     FileInputStream fis = new FileInputStream(sourcePath)) {
                    // The source goes through one buffer sized to its full length and is written
                    // in a single call; try-with-resources closes both streams.
                    byte[] bytes = new byte[(int) sourcePath.length()];
                    fis.read(bytes);
                    outputStream.write(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display system stuff to allow user grant permission to access internal folders
     *
     * @param context
     * @param folderName
     * @param requestCode
     */
    public static void allowAccessInternalFolder(Context context, String folderName, int requestCode) {
        // Below API 29 the method returns without starting anything, so no result arrives for
        // requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm.getPrimaryStorageVolume();
        Intent intent = volume.createOpenDocumentTreeIntent();

        Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);

        // The initial uri points at the volume root; swapping /root/ for /document/ and appending
        // an encoded colon plus the folder path opens the picker at that folder, so
        // Pictures/ExpenseManager becomes "%3APictures%2FExpenseManager" after the document part.
        // The cast below requires context to be an Activity.
        String replaceUri = uri.toString().replace("/root/", "/document/");
        String encodedUri = replaceUri + "%3A" + folderName.replaceAll("/", "%2F");
        Uri finalUri = Uri.parse(encodedUri);

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, finalUri);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Get UriPermission from persister uri permission
     *
     * @param context
     * @param displayName
     * @return
     */
    public static UriPermission getPersisterUriPerm(Context context, String displayName) {
        // Returns the first persisted permission whose uri string ends with the given text, so
        // "Pictures" matches a tree uri ending in that folder name, and null when none matches or
        // the list is empty.
        UriPermission result = null;
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUri().toString().endsWith(displayName)) {
                    result = list.get(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Get Uri from allowed access folder
     */
    public static Uri getPictureUriFromAllowFolder(Context context, String displayName) {

        // Looks for ExpenseManager/displayName inside the granted Pictures tree; null when no
        // permission was persisted, the tree cannot be opened, or the folder or the file is
        // missing.
        UriPermission uriPermission = getPersisterUriPerm(context, "Pictures");
        if (uriPermission != null) {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uriPermission.getUri());
            if (pickedDir != null) {
                DocumentFile xFolder = pickedDir.findFile("ExpenseManager");
                DocumentFile xFile = xFolder == null ? null : xFolder.findFile(displayName);
                if (xFile != null) {
                    return xFile.getUri();
                }
            }
        }

        return null;
    }

    /**
     * Backup database every week.
     *
     * @param context
     */
    public static void saveBackup(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PORTFOLIO_TITLES",
                    Context.MODE_PRIVATE);
            String lastBackupDate = sharedPreferences.getString("BACKUP_DATE", "");
            Date currDay = new Date();
            // Whole days come from integer division of milliseconds, so 604,800,000 ms counts as 7
            // and triggers a backup, while one millisecond less counts as 6 and does not.
            long differ = (currDay.getTime() - ExpenseUtil.covertDateStrTolong(lastBackupDate, "yyyy-MM-dd", Locale.US)) / (1000 * 60 * 60 * 24);
            if (differ >= 7) {
                File currentDB = context.getDatabasePath("personal_finance.db");
                String currentDatetime = Util.getCurrentTime("yyyy-MM-dd");

                // The backup name carries the current date, so a second backup on the same day
                // replaces the first through saveFile's delete-by-name; that date is then stored
                // as BACKUP_DATE, and commit writes it synchronously.
                String backupFileName = "ExpenseManager-" + currentDatetime + ".db";
                saveFile(context, "Documents/ExpenseManager", backupFileName, currentDB);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("BACKUP_DATE", currentDatetime);
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
