/*
 * Lets the user pick MP4 videos or a folder through the system document picker, chosen by the
 * "MediaPickerType" extra of the launching intent, and records what was picked in the app's
 * content database. onActivityResult turns the picker's answer into one of three outcomes: a
 * MediaImportTask that copies each picked video into storage and adds a row for it, a
 * FolderScanTask that looks up each file of the picked folder in MediaStore and adds rows, or, for
 * the tree-only request, just a saved folder URI. Both tasks report back through ImportCallback.
 * onImportStart shows a progress dialog, onTotal, onFileName and onItemProcessed update it on the
 * UI thread, and onFinished ends the activity shortly afterwards. The activity's own layout is
 * empty and transparent, so only the picker and the dialog are seen.
 */
package com.selravik.box;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;

import app.listener.Cancellable;
import app.listener.ImportCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import app.browser2.AppUtils;
import app.browser2.MediaImporter;
import app.browser2.StorageHelper;
import app.browser2.PrefsUtils;

import app.dialog.MovingFilesDialog;

import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.DateUtils;

/**
 * Implements ImportCallback so the background tasks can drive the progress dialog and end the
 * activity, and is itself passed to MovingFilesDialog as its Cancellable.
 */
public class MediaPickerActivity extends Activity implements ImportCallback, Cancellable {

    /**
     * These request codes also serve as the "MediaPickerType" values that handleLaunchIntent
     * reads, so a launching intent selects a picker by passing one of them; onActivityResult then
     * branches on the same code. When the extra is absent, REQUEST_CODE_PICK_MEDIA is used.
     */
    private static final int REQUEST_CODE_PICK_MEDIA = 23415;
    private static final int REQUEST_CODE_PICK_FOLDER = 34251;
    private static final int REQUEST_CODE_PICK_FOLDER_TREE = 44251;
    
    /**
     * Assigned to this activity in onCreate before handleLaunchIntent runs; the tasks receive it
     * and use it from their worker thread.
     */
    private Context context;
    /**
     * Non-null only between showProgressDialog and dismissProgressDialog; the progress setters
     * test it, so updates that arrive after dismissal are ignored.
     */
    private MovingFilesDialog progressDialog;
    /**
     * Copied from the "ReloadType" extra just before the folder picker opens, and read again in
     * onActivityResult to become the scan's parameter; true makes FolderScanTask wipe the stored
     * content before it scans.
     */
    private boolean reloadRequested = false;

    /**
     * Restricts the picker to MP4 and allows multiple selection; the result comes back either as
     * ClipData for several items or through getData for one, and onActivityResult handles both
     * forms.
     */
    private void pickVideos() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICK_MEDIA);
    }
    
    /**
     * Its result is handled under REQUEST_CODE_PICK_FOLDER_TREE, which stores the folder URI
     * without scanning it.
     */
    private void pickFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER_TREE);
    }
    
    /**
     * Nulling the field lets a later showProgressDialog build a new dialog and turns the progress
     * setters into no-ops.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * Does nothing once the progress dialog is dismissed; setProgressMessage and resetProgress
     * work the same way.
     */
    private void setProgressTotal(int total) {
        if (progressDialog != null) {
            progressDialog.setTotal(total);
        }
    }
    
    /**
     * The refresh broadcast is sent only when updated is true, and setPackage keeps it inside this
     * app. RESULT_OK is set in both cases, so callers cannot tell success from the result code.
     */
    private void finishWithResult(boolean updated) {
        if (updated) {
            sendBroadcast(new Intent("com.selravik.box.refresh.content.list").setPackage("com.selravik.box"));
        }
        dismissProgressDialog();
        setResult(RESULT_OK);
        finish();
    }
    
    private void setProgressMessage(String fileName) {
        if (progressDialog != null) {
            progressDialog.setFileName(fileName);
        }
    }
    
    /**
     * Advances the dialog by one item; it runs once per onItemProcessed call.
     */
    private void resetProgress() {
        if (progressDialog != null) {
            progressDialog.incrementProgress();
        }
    }
    
    /**
     * The flag must be stored before the picker launches, because onActivityResult reads
     * reloadRequested afterwards to choose between a wipe-and-rescan and an incremental scan.
     */
    private void pickFolderWithReload(boolean reloadType) {
        reloadRequested = reloadType;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
    }
    
    /**
     * A new non-cancelable dialog is built only when none is showing, so repeated onImportStart
     * calls do not stack dialogs. The dialog's owner is the parent activity when there is one,
     * otherwise this activity. Width and gravity are set after show(), and any exception is only
     * logged.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new MovingFilesDialog((getParent() == null) ? this : getParent(), R.style.Theme_Dialog, getString(R.string.label_read_from_gallery), false, this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                Window window = progressDialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = AppUtils.getDialogWidth(this);
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Maps the "MediaPickerType" extra to a picker, and a value matching none of the three codes
     * opens no picker. For REQUEST_CODE_PICK_FOLDER, a missing "ReloadType" extra falls back to
     * reloadRequested, which is false at launch.
     */
    private void handleLaunchIntent() {
        Intent data = getIntent();
        
        if (data == null) {
            finish();
            return;
        }
        
        int mediaPickerType = data.getIntExtra("MediaPickerType", REQUEST_CODE_PICK_MEDIA);
        
        if (mediaPickerType == REQUEST_CODE_PICK_MEDIA) {
            
            pickVideos();
            
        } else if (mediaPickerType == REQUEST_CODE_PICK_FOLDER) {
            
            pickFolderWithReload(data.getBooleanExtra("ReloadType", reloadRequested));
            
        } else if (mediaPickerType == REQUEST_CODE_PICK_FOLDER_TREE) {
            
            pickFolder();
            
        }
    }

    /**
     * The tasks call onTotal, onFileName and onItemProcessed from doInBackground on a worker
     * thread, so each dialog update is posted to the UI thread.
     */
    @Override
    public void onTotal(int total) {
        runOnUiThread(() -> setProgressTotal(total));
    }
    
    @Override
    public void onFileName(String name) {
        runOnUiThread(() -> setProgressMessage(name));
    }
    
    /**
     * The Cancellable hook given to MovingFilesDialog only dismisses the dialog. A running task
     * keeps going and later ends the activity through onFinished.
     */
    @Override
    public void cancel() {
        dismissProgressDialog();
    }
    
    @Override
    public void onItemProcessed() {
        runOnUiThread(() -> resetProgress());
    }
    
    /**
     * Called from the tasks' onPreExecute, which already runs on the UI thread, so the dialog is
     * shown directly without runOnUiThread.
     */
    @Override
    public void onImportStart() {
        showProgressDialog();
    }
    
    /**
     * Runs finishWithResult 400 ms later on the looper of the calling thread. The callers shown
     * here are onPostExecute and onCancelled, which run on the UI thread.
     */
    @Override
    public void onFinished(boolean success) {
        new Handler().postDelayed(() -> finishWithResult(success), 400);
    }

    /**
     * Any result code other than RESULT_OK finishes the activity at once, with no import.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_MEDIA) {
                
                // Multiple selection returns its URIs in ClipData. A single pick can leave
                // ClipData null and use getData instead, which may add a null entry;
                // MediaImportTask skips null entries.
                ClipData clipData = data.getClipData();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                
                if (clipData == null) {
                    uris.add(data.getData());
                } else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        uris.add(uri);
                    }
                }

                // The list is empty only when ClipData holds no items, and in that case the
                // activity just finishes.
                if (uris.size() > 0) {
                    
                    // The task receives the activity as both context and callback, so all progress
                    // and the final onFinished come back to this instance.
                    MediaImportTask importTask = new MediaImportTask();
                    importTask.setContext(context);
                    importTask.setUris(uris);
                    importTask.setCallback(this);
                    AppUtils.executeTask(importTask);
                    
                } else {
                    finish();
                }
                
            } else if (requestCode == REQUEST_CODE_PICK_FOLDER) {
                
                if (data != null) {
                    Uri rootUri = data.getData();
                    if (rootUri != null) {
                        // Below Android 11 the folder cannot be scanned and the activity finishes.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            finish();
                        } else {
                            // Only the read and write grant bits from the returned flags are
                            // passed on, because takePersistableUriPermission accepts just those.
                            // A failure to persist the grant is logged, and the scan continues.
                            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            try {
                                getContentResolver().takePersistableUriPermission(rootUri, takeFlags);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // The picker returns a tree URI rather than a document URI, so it is
                            // converted to the document URI of the tree's root before its path is
                            // resolved and before it is saved or scanned.
                            Uri folderUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
                            String folderPath = StorageHelper.getInstance(context).getPathFromUri(folderUri);

                            // Only folders whose resolved path contains "Download/PremiumBox" are
                            // accepted and saved as "folder_uri"; a path that can't be resolved is refused.
                            if (folderPath != null && folderPath.contains("Download/PremiumBox")) {
                                
                                PrefsUtils.setString(context, "PremiumBox", "folder_uri", folderUri.toString());
                            
                                FolderScanTask folderScanTask = new FolderScanTask();
                                folderScanTask.setContext(context);
                                folderScanTask.setFolderUri(folderUri);
                                folderScanTask.setCallback(this);
                                // reloadRequested is handed to executeTask along with the task,
                                // and FolderScanTask.doInBackground reads the reload flag from
                                // params[0].
                                AppUtils.executeTask(folderScanTask, reloadRequested);

                            } else {
                            
                                AppUtils.showToast(context, getString(R.string.message_reload_directory_invalid), 0);
                                finish();
                            
                            }
                        }
                    }
                }
                
            } else if (requestCode == REQUEST_CODE_PICK_FOLDER_TREE) {
                
                if (data != null) {
                    Uri rootUri = data.getData();
                    if (rootUri != null) {
                        // Applies the same permission step and the same "Download/PremiumBox" path
                        // check as the scan branch. A valid folder, however, is only stored, both
                        // in preferences and on the application object, and nothing is imported.
                        // Below Android 11 the activity just finishes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            try {
                                getContentResolver().takePersistableUriPermission(rootUri, takeFlags);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            Uri folderUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
                            String folderPath = StorageHelper.getInstance(context).getPathFromUri(folderUri);

                            if (folderPath != null && folderPath.contains("Download/PremiumBox")) {

                                PrefsUtils.setString(context, "PremiumBox", "folder_uri", folderUri.toString());

                                PremiumBoxApplication.getInstance().setContentFolderUri(folderUri);
                                
                                finish();

                            } else {

                                AppUtils.showToast(context, getString(R.string.message_reload_directory_invalid), 0);
                                finish();

                            }
                        } else {
                            finish();
                        }
                    }
                }
                
            }
        } else {
            finish();
        }
    }

    /**
     * The transparent LinearLayout is the whole UI. context must be assigned before
     * handleLaunchIntent runs, because result handling later passes it to the tasks and to
     * StorageHelper.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LinearLayout layout = new LinearLayout(this);
        
        layout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, getTheme()));
        
        setContentView(layout);
        
        context = this;
        
        handleLaunchIntent();
    }

    /**
     * Copies each picked video into storage on a worker thread and adds one content row per copied
     * item. setContext, setUris and setCallback must all be called before execution, because
     * doInBackground uses context and callback without null checks.
     */
    private static class MediaImportTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ArrayList<Uri> uris;
        private ImportCallback callback;

        @Override
        protected Boolean doInBackground(Void... params) {
            // With a null or empty list, the result is false and onPostExecute returns without
            // calling onFinished.
            if (uris != null && uris.size() > 0) {
                // onTotal counts every URI, null ones included. onItemProcessed is called only for
                // items that reach the end of the try block or fail there with an IOException;
                // null URIs, titleless items and failed saves produce no progress tick.
                callback.onTotal(uris.size());
                for (int index = 0; index < uris.size(); index++) {
                    Uri uri = uris.get(index);
                    if (uri != null) {
                        ContentItemData contentItemData = queryItemData(uri);
                        // A null title means queryItemData found no readable row, or its query
                        // threw, so nothing is copied for this URI.
                        if (contentItemData.getTitle() == null) {
                            continue;
                        }
                        callback.onFileName(contentItemData.getTitle());
                        try {
                            InputStream inputStream = context.getContentResolver().openInputStream(uri);

                            // The file name is always the title plus ".mp4", matching the picker's
                            // MP4 filter. The title has already passed through sanitizeFileName
                            // and getTitle.
                            String contentFileName = contentItemData.getTitle() + ".mp4";

                            // contentFilePath is computed on every version. From Android 11 it is
                            // only recorded as the item's path and used for the size fallback,
                            // since the bytes go to MediaStore instead.
                            String contentFilePath = StorageHelper.getInstance(context).getDownloadFilePath(contentFileName);

                            ArrayList<String> contentUrls = new ArrayList<String>();

                            ContentItemData mediaItemData = new ContentItemData();
                            // From Android 11 the stream goes into MediaStore and the row records
                            // the returned content URI; if that insert returns null, the item is
                            // skipped without a row. Older versions copy to
                            // contentFilePath, and a failed copy skips the item without a row.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Uri contentUri = MediaImporter.saveToDownloads(context, inputStream, contentFileName);
                                if (contentUri != null) {
                                    // queryMediaItem receives the new content URI together with
                                    // the id that queryItemData allocated; the duration,
                                    // thumbnail, resolution and MIME type it returns are then
                                    // copied onto the row.
                                    mediaItemData = MediaImporter.queryMediaItem(context, contentUri, contentItemData.getId(), contentFileName);
                                    contentItemData.setContentUri(contentUri.toString());
                                } else {
                                    continue;
                                }
                                contentItemData.setDuration(mediaItemData.getDuration());
                                contentItemData.setThumbnail(mediaItemData.getThumbnail());
                                contentItemData.setResolution(mediaItemData.getResolution());
                                contentItemData.setMimeType(mediaItemData.getMimeType());
                            } else {
                                if (StorageHelper.getInstance(context).writeStreamToFile(inputStream, new File(contentFilePath))) {
                                    mediaItemData = MediaImporter.createMediaItem(context, contentFilePath, contentItemData.getId());
                                    contentItemData.setDuration(mediaItemData.getDuration());
                                    contentItemData.setThumbnail(mediaItemData.getThumbnail());
                                    contentItemData.setResolution(mediaItemData.getResolution());
                                    contentItemData.setMimeType(mediaItemData.getMimeType());
                                } else {
                                    continue;
                                }
                            }

                            // When the provider reported a null or zero size, the size falls back
                            // to the size of the file at contentFilePath.
                            if (contentItemData.getSize() <= 0) {
                                contentItemData.setSize(StorageHelper.getInstance(context).getFileSize(contentFilePath));
                            }

                            // The download path is recorded as the only path on every version,
                            // even when the copy went to MediaStore.
                            contentUrls.add(contentFilePath);
                            contentItemData.setPaths(contentUrls);

                            // When the media lookup left the MIME type empty, it falls back to the
                            // category that getMimeCategory gives for the ".mp4" file name.
                            if (TextUtils.isEmpty(contentItemData.getMimeType())) {
                                contentItemData.setMimeType(StorageHelper.getInstance(context).getMimeCategory(contentFileName));
                            }

                            contentItemData.setStatus(1);

                            // Rows from this import are added with an empty date string, whereas
                            // FolderScanTask passes a date derived from the MediaStore add time.
                            DatabaseManager.getInstance(context).addContentData(contentItemData, "");

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        
                        callback.onItemProcessed();
                    }
                }
                // Returns true whenever the list had at least one URI, even if no row was stored,
                // so onFinished(true) still sends the refresh broadcast.
                return true;
            } else {
                return false;
            }
        }

        /**
         * The id is always allocated, even when the query returns no row or fails; title and size
         * are set only from a readable first row. Any exception is logged.
         */
        public ContentItemData queryItemData(Uri uri) {
            Cursor cursor = context.getContentResolver().query(uri, null,
                    null, null, null, null);
            
            ContentItemData itemData = new ContentItemData();

            itemData.setId(DatabaseManager.getInstance(context).createHid());

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow makes a provider without DISPLAY_NAME throw into the
                    // catch block, which leaves the title null so doInBackground skips the item.
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    // A null SIZE value keeps the default "0", which doInBackground later replaces
                    // with the size of the copied file.
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    String size = "0";
                    if (!cursor.isNull(sizeIndex)) {
                        size = cursor.getString(sizeIndex);
                    }

                    // The extension is the text after the last dot, so "clip.final.mp4" becomes
                    // "clip.final". A name without a dot is kept whole.
                    int dot = displayName.lastIndexOf(".");
                    String nameWithoutExtension = dot < 0 ? displayName : displayName.substring(0, dot);

                    nameWithoutExtension = StorageHelper.getInstance(context).sanitizeFileName(nameWithoutExtension);

                    // The sanitized base name goes through getTitle(0, ...), and its result, not
                    // the raw display name, becomes both the title and the file name.
                    itemData.setTitle(DatabaseManager.getInstance(context).getTitle(0, nameWithoutExtension));
                    
                    // A non-numeric SIZE makes parseFloat throw into the catch block, but the
                    // title is already set by then. The item is still imported, and its size is
                    // filled in later from the copied file.
                    itemData.setSize(Float.parseFloat(size));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return itemData;
        }

        /**
         * A false result means no URIs were given. In that case onFinished is not called, so the
         * dialog and the activity stay as they are.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                return;
            }
            
            callback.onFinished(true);
            
            super.onPostExecute(true);
        }

        @Override
        protected void onPreExecute() {
            callback.onImportStart();
        }

        /**
         * Cancellation reports onFinished(false), which finishes the activity without the refresh
         * broadcast.
         */
        @Override
        protected void onCancelled() {
            callback.onFinished(false);
            super.onCancelled();
        }
        
        public void setContext(Context context) {
            this.context = context;
        }
        
        public void setCallback(ImportCallback callback) {
            this.callback = callback;
        }
        
        public void setUris(ArrayList<Uri> uris) {
            this.uris = uris;
        }

    }

    /**
     * Lists the files directly inside a picked folder, maps each to its MediaStore URI, and adds
     * rows for the ones not already stored, or for all of them after a wipe when reloading.
     * Subfolders are skipped, not descended into.
     */
    private static class FolderScanTask extends AsyncTask<Boolean, Void, Boolean> {
        
        private Context context;
        private ImportCallback callback;
        private Uri folderUri;
        
        private static boolean isDirectoryMime(String mime) {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
        }

        /**
         * Using the tree document id of parentFolder as the parent lists the direct children of
         * the tree root. A child whose MediaStore lookup throws is logged and left out of the
         * list.
         */
        private ArrayList<Uri> listChildMediaUris(Uri parentFolder) {
            ContentResolver resolver = context.getContentResolver();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentFolder, DocumentsContract.getTreeDocumentId(parentFolder));

            ArrayList<Uri> mediaUris = new ArrayList<Uri>();

            try (Cursor cursor = resolver.query(
                    childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE
                    },
                    null, null, null)) {

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String docId = cursor.getString(0);
                        String name = cursor.getString(1);
                        String mime = cursor.getString(2);

                        if (isDirectoryMime(mime)) continue;
                        
                        try {
                            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(parentFolder, docId);
                            // MediaStore.getMediaUri needs API 29 or later, and it is reached only
                            // through the Android 11 check in onActivityResult.
                            Uri mediaUri =  MediaStore.getMediaUri(context, docUri);
                            mediaUris.add(mediaUri); 
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                }
            }
            
            return mediaUris;

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // params[0] is the reload flag; true wipes the stored content and also turns off the
            // check for already-stored items.
            boolean reloadType = params[0];
            
            ArrayList<Uri> contentUris = listChildMediaUris(folderUri);
            
            // A folder with no listed files returns true without any wipe, so even a reload keeps
            // the existing content when nothing is found.
            if (contentUris.size() > 0) {
            
                ArrayList<ContentItemData> itemDataList = new ArrayList<ContentItemData>();

                // A reload clears the stored items and files before rescanning
                if (reloadType) {
                    DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteAllContents();
                    StorageHelper.getInstance(PremiumBoxApplication.getInstance()).clearTempDirs();
                    StorageHelper.getInstance(PremiumBoxApplication.getInstance()).clearThumbDirs();
                    DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteAllPlaylists();
                    StorageHelper.getInstance(PremiumBoxApplication.getInstance()).ensureThumbDirs();
                } else {
                    // For an incremental scan, the existing rows are loaded once, in the saved
                    // sort order (default 1), and each file is checked against that list.
                    int sortType = PrefsUtils.getInt2(context, "PremiumBox", "sort", 1);
                    itemDataList = DatabaseManager.getInstance(context).getAllContentDatas("", sortType);
                }

                // DATA supplies the file path that becomes the row's only path; it is also used to
                // match stored rows that have no content URI.
                String[] projection = {
                        BaseColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DURATION,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT
                };

                // The total is the number of child files found. A child whose query returns no
                // row, or whose name has no dot, produces no progress tick.
                callback.onTotal(contentUris.size());
                
                for (Uri contentUri : contentUris) {
                    // Each query targets a single item URI, so only the first row is read and the
                    // sort order changes nothing.
                    Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

                            callback.onFileName(fileName);

                            // Skip media that is already stored
                            if (!reloadType) {
                                boolean isExists = false;
                                
                                for (ContentItemData contentItemData : itemDataList) {
                                    if (contentItemData.getContentUri() != null) {
                                        // A stored row matches either on its full URI or on its
                                        // last path segment being equal to the MediaStore _ID. For
                                        // example, a stored ".../media/42" matches mediaId 42 even
                                        // when the URI forms differ.
                                        if (contentItemData.getContentUri().equals(contentUri.toString()) || contentItemData.getContentUri().substring(contentItemData.getContentUri().lastIndexOf("/") + 1).equals(String.valueOf(mediaId))) {
                                            isExists = true;
                                            break;
                                        }
                                    } else {
                                        // Rows without a content URI, such as those added by the
                                        // pre-Android 11 import, are matched by comparing their
                                        // first path with DATA.
                                        if (contentItemData.getPaths().get(0).equals(filePath)) {
                                            isExists = true;
                                            break;
                                        }
                                    }
                                }
                                
                                if (isExists) {
                                 
                                    // Items that are already stored still advance the progress
                                    // before being skipped.
                                    callback.onItemProcessed();
                                    
                                    continue;
                                }
                            }

                            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));
                            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));
                            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));

                            ContentItemData itemData = new ContentItemData();

                            itemData.setId(DatabaseManager.getInstance(context).createHid());

                            // A file whose name has no dot gets no row and no progress tick.
                            if (fileName.lastIndexOf(".") >= 0) {
                                String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));

                                nameWithoutExtension = StorageHelper.getInstance(context).sanitizeFileName(nameWithoutExtension);

                                itemData.setTitle(DatabaseManager.getInstance(context).getTitle(0, nameWithoutExtension));

                                itemData.setSize(size);

                                // DURATION is in milliseconds and is stored as seconds; for
                                // example, 90500 becomes 90.5.
                                itemData.setDuration((duration / 1000.0f));

                                ArrayList<String> urls = new ArrayList<String>();
                                urls.add(filePath);
                                itemData.setPaths(urls);

                                itemData.setContentUri(contentUri.toString());

                                // Thumbnail and MIME type first get a coarse category from the
                                // extension. Any other extension stores the provider's MIME type
                                // in both fields.
                                if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4")) {
                                    itemData.setThumbnail("video");
                                    itemData.setMimeType("video");
                                } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp3")) {
                                    itemData.setThumbnail("audio");
                                    itemData.setMimeType("audio");
                                } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".jpg") || StorageHelper.getInstance(context).hasExtension(fileName, ".png")) {
                                    itemData.setThumbnail("image");
                                    itemData.setMimeType("image");
                                } else {
                                    itemData.setThumbnail(mimeType);
                                    itemData.setMimeType(mimeType);
                                }

                                // Only MP4, JPG and PNG files get a resolution and a thumbnail
                                // file. A width or height of 0 makes the thumbnail request use
                                // 320x240, while the stored resolution keeps the zeros.
                                if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4") || StorageHelper.getInstance(context).hasExtension(fileName, ".jpg") || StorageHelper.getInstance(context).hasExtension(fileName, ".png")) {

                                    int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                                    int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));

                                    ArrayList<Integer> resolution = new ArrayList<Integer>();
                                    resolution.add(width);
                                    resolution.add(height);
                                    itemData.setResolution(resolution);

                                    int wd = width;
                                    int ht = height;
                                    if (wd == 0 || ht == 0) {
                                        wd = 320;
                                        ht = 240;
                                    }

                                    Bitmap bitmap = null;

                                    try {
                                        // loadThumbnail needs API 29 or later. If it throws an
                                        // IOException, the thumbnail field keeps the category
                                        // string set above.
                                        bitmap = context.getContentResolver().loadThumbnail(contentUri, new Size(wd, ht), null);

                                        String thumbFileName = StorageHelper.getInstance(context).getThumbPath(itemData.getId()) + ".jpg";

                                        BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumbFileName, context);

                                        // On success, the saved thumbnail's path replaces the
                                        // category string in the thumbnail field.
                                        itemData.setThumbnail(thumbFileName);

                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // DATE_ADDED is in seconds, so it is multiplied by 1000 to get
                                // milliseconds for Date before DateUtils formats it as the row's
                                // date.
                                DatabaseManager.getInstance(context).addContentData(itemData, DateUtils.getCurrDate(new Date((dateAdded * 1000))));

                                callback.onItemProcessed();
                            }
                        }
                    } finally {
                        // Closing the cursor in finally also covers the skip paths that use
                        // continue and the paths that add no row.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            
            }
            
            // The result is always true, so onFinished(true) and the refresh broadcast follow even
            // when no row was added.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                return;
            }
            
            callback.onFinished(true);
            
            super.onPostExecute(true);
        }

        @Override
        protected void onPreExecute() {
            callback.onImportStart();
        }

        @Override
        protected void onCancelled() {
            callback.onFinished(false);
            super.onCancelled();
        }
        
        public void setContext(Context context) {
            this.context = context;
        }
        
        public void setCallback(ImportCallback callback) {
            this.callback = callback;
        }
        
        public void setFolderUri(Uri folderUri) {
            this.folderUri = folderUri;
        }

    }

}
