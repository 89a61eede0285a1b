/*
 * Resolves and manages the app's storage locations: a PremiumBox download folder under the public
 * Downloads directory from Android 11 (R) on, or under the external storage root before that, an
 * optional folder on a secondary volume, and hidden .temp and .thumb subfolders. A lazily created
 * shared instance is reached through getInstance. Most path getters build on getAppFolder,
 * getDownloadPath and getSecondaryDownloadPath, so changing one of those moves every path derived
 * from it. The class also turns content URIs into file paths and maps MIME strings and extensions
 * to type codes and extensions. It copies, moves, truncates and deletes files, and below Android
 * 11 it saves and restores the album list as a text file through DatabaseManager.
 */
package app.browser2;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class StorageHelper {

    /**
     * Shared instance, created on the first getInstance call; later calls return it and do not use
     * their own Context.
     */
    private static StorageHelper instance;
    /**
     * Kept for the object's lifetime and used for content resolver queries, app-specific external
     * directories, preferences and package lookup.
     */
    private final Context context;
    /**
     * Base directory ending in a separator, fixed at construction: the public Downloads folder
     * from Android 11 on, otherwise the external storage root. getAppFolder appends the folder
     * name to it.
     */
    private final String rootDir;
    /**
     * Internal files directory with a trailing separator; only getFilesSubDir reads it.
     */
    private final String filesDir;

    /**
     * Both roots are computed once here, so storage paths that change after construction are not
     * reflected in them.
     */
    public StorageHelper(Context c) {
        context = c;
        rootDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator : Environment.getExternalStorageDirectory().getPath() + File.separator;
        filesDir = c.getFilesDir().getPath() + File.separator;
    }

    /**
     * Builds the instance from the Context of the first caller only; the Context passed on any
     * later call is ignored.
     */
    public static StorageHelper getInstance(Context context) {
        if (instance == null) instance = new StorageHelper(context);
        return instance;
    }

    /**
     * Turns a storage document id split on ':' (volume name, then relative path) into an absolute
     * path. For the primary volume it first tries the external storage root. Otherwise, or if that
     * file is missing, it tries the SECONDARY_STORAGE and then the EXTERNAL_STORAGE environment
     * variable. The EXTERNAL_STORAGE candidate is returned even when no file exists there.
     * Example: ["primary", "Download/a.mp4"] gives <external root>/Download/a.mp4 when that file
     * exists. split needs at least two entries.
     */
    private String resolveVolumePath(String[] split) {
        String type = split[0];
        String path = "/" + split[1];
        if ("primary".equalsIgnoreCase(type)) {
            String check = Environment.getExternalStorageDirectory() + path;
            if (fileExists(check)) return check;
        }
        String check = System.getenv("SECONDARY_STORAGE") + path;
        if (fileExists(check)) return check;
        check = System.getenv("EXTERNAL_STORAGE") + path;
        if (fileExists(check)) return check;
        return check;
    }

    /**
     * Document URIs are told apart by provider authority; this one identifies the downloads
     * provider, the next two the external storage and media providers.
     */
    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True when the path contains the secondary download folder (tested only when a secondary
     * volume exists) or the primary app folder. This is a substring test, so any path containing
     * either string matches. deleteItem uses it to decide whether a plain path may be deleted.
     */
    private boolean isInAppFolder(String path) {
        if (TextUtils.isEmpty(path)) return false;
        if (hasSecondaryStorage() && path.contains(getSecondaryDownloadPath())) return true;
        return path.contains(getAppFolder());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false, which makes
     * getStoragePath return null.
     */
    private boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes the album list only when the file is absent, so an existing file is left in place for
     * importAlbumList to read.
     */
    private void ensureAlbumList() {
        try {
            File file = new File(getAppFolder(), "albumlist");
            if (!file.exists()) exportAlbumList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Reads the _data file path column from the first row of a content query. It returns null when
     * the cursor is null or has no rows. Try-with-resources closes the cursor on every exit.
     * getColumnIndexOrThrow throws if the provider does not return the column.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        final String[] projection = { column };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }

    /**
     * Appends an extension chosen by MIME substrings, tested in this order; the first match wins.
     * Empty or unmatched types default to .mp4, and an empty name first becomes "file". Examples:
     * ("report", "application/pdf") gives report.pdf, ("clip", null) gives clip.mp4, and
     * "audio/x-mpegurl" matches audio and gives .mp3. The name is not checked for an existing
     * extension, so ("a.jpg", "image/jpeg") gives a.jpg.jpg.
     */
    public String nameWithExtension(String fileName, String mimeType) {
        if (TextUtils.isEmpty(fileName)) fileName = "file";
        if (TextUtils.isEmpty(mimeType))
            fileName = fileName + ".mp4";
        else if (mimeType.contains("video"))
            fileName = fileName + ".mp4";
        else if (mimeType.contains("image"))
            fileName = fileName + ".jpg";
        else if (mimeType.contains("pdf"))
            fileName = fileName + ".pdf";
        else if (mimeType.contains("audio"))
            fileName = fileName + ".mp3";
        else if (mimeType.contains("msword"))
            fileName = fileName + ".doc";
        else if (mimeType.contains("wordprocessingml.document"))
            fileName = fileName + ".docx";
        else if (mimeType.contains("application/rtf"))
            fileName = fileName + ".doc";
        else if (mimeType.contains("excel"))
            fileName = fileName + ".xls";
        else if (mimeType.contains("spreadsheetml.sheet"))
            fileName = fileName + ".xlsx";
        else if (mimeType.contains("ms-powerpoint"))
            fileName = fileName + ".ppt";
        else if (mimeType.contains("presentationml.presentation"))
            fileName = fileName + ".pptx";
        else if (mimeType.contains("text"))
            fileName = fileName + ".txt";
        else if (mimeType.contains("application/x-rar-compressed"))
            fileName = fileName + ".rar";
        else
            fileName = fileName + ".mp4";
        return fileName;
    }

    /**
     * Index 1 of getExternalFilesDirs is the first secondary volume; a null entry there means it
     * is unavailable. From Android 11 the app-specific path is cut at /Android/data/ and
     * Download/PremiumBox is appended, so <volume>/Android/data/<pkg>/files becomes
     * <volume>/Download/PremiumBox. Earlier versions use the app-specific directory itself. The
     * result is an empty string when there is no secondary volume or any exception occurs.
     */
    public String getSecondaryDownloadPath() {
        String path = "";
        try {
            File[] files = context.getExternalFilesDirs(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (files.length > 1) {
                    File secondaryDir = files[1];
                    if (secondaryDir != null) {
                        String fullPath = secondaryDir.getAbsolutePath();
                        // If the path lacks /Android/data/, indexOf returns -1 and substring
                        // throws; the catch then leaves the result empty.
                        path = fullPath.substring(0, fullPath.indexOf("/Android/data/")) + File.separator + "Download" + File.separator + "PremiumBox";
                    }
                }
            } else if (files.length > 1) {
                File secondaryDir = files[1];
                if (secondaryDir != null) path = secondaryDir.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Removes everything from the last dot on, so "clip.part.mp4" becomes "clip.part". A string
     * with no dot is returned unchanged, and null stays null.
     */
    public String stripExtension(String path) {
        if (path == null) return null;
        final int lastDot = path.lastIndexOf(".");
        if (lastDot > -1) return path.substring(0, lastDot);
        return path;
    }

    /**
     * Byte length widened to float; a missing file gives 0.
     */
    public float getFileSize(String path) {
        File file = new File(path);
        return file.length();
    }

    /**
     * Uses the secondary volume only when the DownloadPath preference in the PremiumBox store
     * equals 1, a secondary volume exists, and its path is non-empty. Every other case falls back
     * to the primary app folder.
     */
    public String getDownloadPath() {
        if (PrefsUtils.getInt2(context, "PremiumBox", "DownloadPath", 0) == 1 && hasSecondaryStorage()) {
            String path = getSecondaryDownloadPath();
            if (!TextUtils.isEmpty(path)) return path;
        }

        return getAppFolder();
    }

    /**
     * Sums file lengths, recursing into subdirectories. If listFiles returns null, the loop throws
     * and the catch returns what was summed so far, which is 0 for that directory. A failing
     * subtree therefore adds nothing, while its siblings are still counted.
     */
    public long getFolderSize(File dir) {
        long size = 0L;
        try {
            for (File file : dir.listFiles()) {
                if (file.isFile()) size += file.length();
                else size += getFolderSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Primary download folder, rootDir plus PremiumBox, with no trailing separator; callers add
     * "/" themselves.
     */
    public String getAppFolder() {
        String path = rootDir + "PremiumBox";
        return path;
    }

    /**
     * Maps a document or file URI to a filesystem path, choosing a branch by provider authority.
     * External storage documents go through resolveVolumePath, downloads through the display name
     * or the downloads provider, media documents through a MediaStore _id query, and file URIs
     * through their path. Returns null when no branch yields a path.
     */
    @SuppressLint("NewApi")
    public String getPathFromUri(Uri contentUri) {
        if (isExternalStorageDocument(contentUri)) {
            final String docId = DocumentsContract.getDocumentId(contentUri);
            // Document ids look like "primary:Download/a.mp4"; splitting on ':' gives the volume,
            // then the relative path.
            String[] split = docId.split(":");
            String path = resolveVolumePath(split);
            if (!path.equals("")) return path;
        } else if (isDownloadsDocument(contentUri)) {
            // From Android M the file is first assumed to sit directly in the public Download
            // folder under its display name. The built string is never empty, so this branch
            // returns whenever the name query yields a row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try (Cursor cursor = context.getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String fileName = cursor.getString(0);
                        String path = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                        if (!TextUtils.isEmpty(path)) return path;
                    }
                }
                // Reached only when the name query returns no row. Ids prefixed raw: already carry
                // a path, which is returned with the prefix removed.
                String id = DocumentsContract.getDocumentId(contentUri);
                if (!TextUtils.isEmpty(id)) {
                    if (id.startsWith("raw:")) {
                        return id.replaceFirst("raw:", "");
                    }
                    String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads"
                    };
                    // The first prefix decides the result. A numeric id returns the _data lookup
                    // on public_downloads, which may be null. A non-numeric id returns the URI
                    // path with any raw: prefixes stripped.
                    for (String contentUriPrefix : contentUriPrefixesToTry) {
                        try {
                            final Uri contentUri1 = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(id));
                            return getDataColumn(context, contentUri1, null, null);
                        } catch (NumberFormatException e) {
                            return contentUri.getPath().replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "");
                        }
                    }
                }
            } else {
                // Before Android M, the same raw: shortcut applies; a non-numeric id leaves
                // contentUri1 null and the method ends with null.
                final String id = DocumentsContract.getDocumentId(contentUri);
                if (id.startsWith("raw:")) {
                    return id.replaceFirst("raw:", "");
                }
                Uri contentUri1 = null;
                try {
                    contentUri1 = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (contentUri1 != null) {
                    return getDataColumn(context, contentUri1, null, null);
                }
            }
        } else if (isMediaDocument(contentUri)) {
            // Media document ids look like "image:42": the type picks the MediaStore table and the
            // number is matched against _id. Any type other than image, video or audio returns
            // null.
            final String docId = DocumentsContract.getDocumentId(contentUri);
            final String[] split = docId.split(":");
            final String type = split[0];
            Uri contentUri1 = null;
            if ("image".equals(type)) {
                contentUri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri1 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            final String selection = "_id=?";
            // split[1] is read before the table check, so an id without ':' throws here.
            final String[] selectionArgs = new String[]{split[1]};
            if (contentUri1 != null) {
                return getDataColumn(context, contentUri1, selection, selectionArgs);
            }
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        return null;
    }

    /**
     * Maps a MIME string to a code by the first matching substring, in this order: the
     * comma-joined m3u8 string 7, audio 0, image 4, spreadsheet 1, pdf 3, word or RTF 2,
     * presentation 5, text 6, anything else 0. Code 7 needs the whole joined string that
     * getMimeCategory returns for .m3u8, so a single "application/x-mpegurl" gets 0. mime must not
     * be null.
     */
    public int getMediaTypeCode(String mime) {
        if (mime.contains("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl"))
            return 7;
        if (mime.contains("audio"))
            return 0;
        if (mime.contains("image"))
            return 4;
        if (mime.contains("excel") || mime.contains("spreadsheetml.sheet"))
            return 1;
        if (mime.contains("pdf"))
            return 3;
        if (mime.contains("msword") || mime.contains("wordprocessingml.document") || mime.contains("application/rtf"))
            return 2;
        if (mime.contains("ms-powerpoint") || mime.contains("presentationml.presentation"))
            return 5;
        if (mime.contains("text"))
            return 6;
        if (mime.contains("video"))
            return 0;
        return 0;
    }

    /**
     * An empty mime gives -1. When mime is not the path of an existing file, the same substring
     * ladder as getMediaTypeCode applies. When mime does name an existing file, the code comes
     * from fileName's extension instead: .mp4, .ts or .flv give 0, .jpg or .png give 4, .m3u8
     * gives 7, and anything else 0.
     */
    public int getFileTypeCode(String fileName, String mime) {
        if (TextUtils.isEmpty(mime)) return -1;
        if (!new File(mime).exists()) {
            if (mime.contains("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl")) {
                return 7;
            } else if (mime.contains("audio")) {
                return 0;
            } else if (mime.contains("image")) {
                return 4;
            } else if (mime.contains("excel") || mime.contains("spreadsheetml.sheet")) {
                return 1;
            } else if (mime.contains("pdf")) {
                return 3;
            } else if (mime.contains("msword") || mime.contains("wordprocessingml.document") || mime.contains("application/rtf")) {
                return 2;
            } else if (mime.contains("ms-powerpoint") || mime.contains("presentationml.presentation")) {
                return 5;
            } else if (mime.contains("text")) {
                return 6;
            } else if (mime.contains("video")) {
                return 0;
            } else
                return 0;
        } else if (this.hasExtension(fileName, ".mp4") || this.hasExtension(fileName, ".ts") || this.hasExtension(fileName, ".flv")) {
            return 0;
        } else if (this.hasExtension(fileName, ".jpg") || this.hasExtension(fileName, ".png")) {
            return 4;
        } else if (this.hasExtension(fileName, ".m3u8")) {
            return 7;
        }
        return 0;
    }

    /**
     * Nests fileName inside the temp subfolder named by folder: ("abc", "seg1.ts") gives <temp
     * root>/abc/seg1.ts. An empty folder makes getTempPath return "", so the result is "/seg1.ts".
     */
    public String getTempFilePath(String folder, String fileName) {
        return getTempPath(folder) + "/" + fileName;
    }

    /**
     * From Android 11 thumbnails go under .thumb in the app-specific external directory; before
     * that they go under .thumb in the current download path. These are folders that
     * ensureThumbDirs creates. An empty name gives "".
     */
    public String getThumbPath(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            path = context.getExternalFilesDir(null).getAbsolutePath() + "/.thumb/" + fileName;
        else
            path = getDownloadPath() + "/.thumb/" + fileName;
        return path;
    }

    /**
     * Null or empty input becomes "unknown", and a name that is blank after trimming returns "".
     * Each listed character, space included, becomes '_', and one leading dot is removed. Names
     * over 200 bytes in the default charset are cut to their first 200 bytes, then lose their last
     * two characters and gain "~". A 250-character ASCII name thus becomes its first 198
     * characters plus "~".
     */
    public String sanitizeFileName(String name) {
        final char[] illegalChars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ' ', '#', '%'};
        if (TextUtils.isEmpty(name)) name = "unknown";
        name = name.trim();
        if (TextUtils.isEmpty(name)) return "";
        for (char c : illegalChars) name = name.replace(c, '_');
        if (!TextUtils.isEmpty(name) && name.charAt(0) == '.') name = name.substring(1);
        try {
            byte[] bytes = name.getBytes();
            if (bytes.length > 200) {
                String newName = new String(bytes, 0, 200);
                newName = newName.substring(0, newName.length() - 2) + "~";
                return newName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * True when getExternalFilesDirs reports a second volume that is currently available; any
     * exception counts as false.
     */
    public boolean hasSecondaryStorage() {
        boolean has = false;
        try {
            File[] files = context.getExternalFilesDirs(null);
            if (files.length > 1 && files[1] != null) has = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }

    /**
     * Compares the text from the last dot on, dot included and ignoring case, with ext, so ext
     * must carry its dot. ("A.MP4", ".mp4") is true, ("a.mp4", "mp4") is false, and a name with no
     * dot is false.
     */
    public boolean hasExtension(String fileName, String ext) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(ext))
            return false;
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1) return false;
        String fileExt = fileName.substring(dotIndex);
        if (TextUtils.isEmpty(fileExt)) return false;
        return fileExt.equalsIgnoreCase(ext);
    }

    /**
     * Copies, then deletes source only if copyFile reported success; a missing or directory
     * source, or a directory dest, leaves everything untouched.
     */
    public void moveFileTo(File source, File dest) throws IOException {
        if (!copyFile(source, dest)) return;
        deleteFile(source);
    }

    /**
     * Package-private path-string form of moveFile; the boolean result is dropped. truncateFile
     * uses it to put the trimmed copy back in place.
     */
    void moveFilePath(String sourcePath, String destPath) throws IOException {
        File source = new File(sourcePath);
        File dest = new File(destPath);
        moveFile(source, dest);
    }

    /**
     * Any existing dest is deleted first, and a missing source returns false. A rename is tried
     * first. If it fails, a directory is copied recursively and a file byte-copied, and a failed
     * file copy returns false before source is touched. After that, source goes through
     * deleteFile.
     */
    public boolean moveFile(File source, File dest) throws IOException {
        if (dest.exists()) dest.delete();
        if (!source.exists()) return false;
        if (!source.renameTo(dest)) {
            if (source.isDirectory()) copyDirectory(source, dest);
            else if (!copyFile(source, dest)) return false;
        }
        deleteFile(source);
        return true;
    }

    /**
     * Runs only below Android 11. Reads the albumlist file in the app folder line by line into one
     * string and hands it to DatabaseManager.updatePlaylist. readLine strips line breaks and
     * nothing is inserted between lines, so the lines are joined directly. A missing file does
     * nothing, and errors are printed and swallowed.
     */
    public void importAlbumList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return; // Android 11+
        try {
            File file = new File(getAppFolder(), "albumlist");
            if (file.exists() && file.isFile()) {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder sb = new StringBuilder();
                String receiveString;

                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString);
                }
                inputStream.close();
                String content = sb.toString();
                DatabaseManager.getInstance(context).updatePlaylist(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of importAlbumList: replaces the albumlist file with
     * DatabaseManager.getAllPlayListString(), written as UTF-8, so both sides must agree on the
     * string format. Skipped on Android 11 and later.
     */
    public void exportAlbumList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return; // Android 11+
        try {
            File file = new File(getAppFolder(), "albumlist");
            if (file.exists() && file.isFile()) deleteFile(file);
            String content = DatabaseManager.getInstance(context).getAllPlayListString();
            FileOutputStream fos = new FileOutputStream(file, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Size in bytes of the installed package file for a fixed package name, or 0 when that package
     * is not installed.
     */
    public long getApkSize() {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo("com.selravik.box", 0);
            File file = new File(app.publicSourceDir);
            return file.length();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Free bytes as available blocks times block size, both long, so large volumes do not overflow
     * int. Returns 0 when storage is not mounted.
     */
    public long getAvailableSpace() {
        String path = getStoragePath();
        if (TextUtils.isEmpty(path)) return 0;
        final StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * null unless external storage is mounted read-write; the space getters test this with
     * TextUtils.isEmpty.
     */
    public String getStoragePath() {
        if (isMounted()) return Environment.getExternalStorageDirectory().getPath();
        return null;
    }

    /**
     * Total bytes as block count times block size, or 0 when storage is not mounted.
     */
    public long getTotalSpace() {
        String path = getStoragePath();
        if (TextUtils.isEmpty(path)) return 0;
        final StatFs stat = new StatFs(path);
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * Returns false without touching dest when source is missing or a directory, or dest is a
     * directory. Otherwise it copies in 1 KB chunks, overwriting dest, and returns true. An
     * IOException from opening, reading or writing propagates to the caller.
     */
    public boolean copyFile(File source, File dest) throws IOException {
        if (!source.exists() || source.isDirectory() || dest.isDirectory())
            return false;
        final byte[] b = new byte[1024];
        int read;
        final FileInputStream fileInputStream = new FileInputStream(source);
        final InputStream inbuf = new BufferedInputStream(fileInputStream);
        final FileOutputStream fileOutputStream = new FileOutputStream(dest);
        final OutputStream outbuf = new BufferedOutputStream(fileOutputStream);
        while ((read = inbuf.read(b)) != -1) outbuf.write(b, 0, read);
        outbuf.flush();
        fileOutputStream.flush();
        outbuf.close();
        inbuf.close();
        fileOutputStream.close();
        fileInputStream.close();
        return true;
    }

    /**
     * Recreates source's tree under dest, creating dest and subdirectories as needed. Files go
     * through copyFile, so an existing file in dest is overwritten. Entries that are neither files
     * nor directories are skipped.
     */
    public void copyDirectory(File source, File dest) throws IOException {
        if (!source.isDirectory() || !source.exists()) return;
        ensureDir(dest);
        final File[] files = source.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) copyFile(file, new File(dest.getPath() + "/" + file.getName()));
            else if (file.isDirectory())
                copyDirectory(file, new File(dest.getPath() + "/" + file.getName()));
        }
    }

    /**
     * mkdir creates one level only, so name must be a direct child of the files directory. The
     * File is returned whether or not creation succeeded.
     */
    public File getFilesSubDir(String name) {
        final File dir = new File(filesDir + name);
        dir.mkdir();
        return dir;
    }

    /**
     * Prepares every folder the class uses: the primary and secondary download folders, then temp
     * and thumb folders. Below Android 11 it finishes with the album list file, which runs last so
     * the app folder already exists to hold it.
     */
    public void ensureDirectories() {
        File downloadDir = new File(getAppFolder());
        ensureDir(downloadDir);
        File secondaryDownloadDir = new File(getSecondaryDownloadPath());
        ensureDir(secondaryDownloadDir);
        ensureTempDirs();
        ensureThumbDirs();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ensureAlbumList();
    }

    /**
     * mkdirs also creates missing parents; its result is not checked.
     */
    public void ensureDir(File file) {
        if (!file.exists()) file.mkdirs();
    }

    /**
     * From Android 11 one .temp folder is made in the app-specific external directory. Earlier,
     * one is made in each of the primary and secondary download folders, matching the roots that
     * getTempPath and clearTempDirs use.
     */
    public void ensureTempDirs() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File dir = context.getExternalFilesDir(null);
                if (dir != null) new File(dir.getAbsolutePath(), ".temp").mkdir();
            } else {
                ensureDir(new File(getAppFolder(), ".temp"));
                ensureDir(new File(getSecondaryDownloadPath(), ".temp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole stream into file in 4 KB chunks, overwriting it, and returns true. It
     * returns false for a null stream or a directory target. The input stream is left open for the
     * caller to close.
     */
    public boolean writeStreamToFile(InputStream stream, File file) throws IOException {
        if (stream == null || file.isDirectory()) return false;
        final byte[] b = new byte[4096];
        int read;
        final FileOutputStream fileOutputStream = new FileOutputStream(file);
        final OutputStream out = new BufferedOutputStream(fileOutputStream);
        while ((read = stream.read(b)) != -1) out.write(b, 0, read);
        out.flush();
        fileOutputStream.flush();
        out.close();
        fileOutputStream.close();
        return true;
    }

    /**
     * Same layout as ensureTempDirs, for .thumb folders: one in the app-specific directory from
     * Android 11, otherwise one under each download folder.
     */
    public void ensureThumbDirs() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File dir = context.getExternalFilesDir(null);
                if (dir != null) new File(dir.getAbsolutePath(), ".thumb").mkdir();
            } else {
                ensureDir(new File(getAppFolder(), ".thumb"));
                ensureDir(new File(getSecondaryDownloadPath(), ".thumb"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps only the first maxSize bytes of the file
    public void truncateFile(String path, long maxSize) {
        // Copies into a sibling file named path plus "_1", then deletes the original and moves the
        // copy over it. Once the running total passes maxSize, only the part of the last chunk up
        // to maxSize is written. With maxSize 5000 and full 4096-byte reads, the second read makes
        // len 8192, so 4096 − 3192 = 904 bytes are written, 5000 in all. A file no longer than
        // maxSize is copied whole.
        try {
            File file = new File(path);
            final FileInputStream fileInputStream = new FileInputStream(file);
            InputStream inbuf = new BufferedInputStream(fileInputStream);
            File file2 = new File(path + "_1");
            final FileOutputStream fileOutputStream = new FileOutputStream(file2);
            OutputStream outbuf = new BufferedOutputStream(fileOutputStream);
            final byte[] b = new byte[4096];
            int read;
            long len = 0L;
            while ((read = inbuf.read(b)) != -1) {
                len += read;
                if (len > maxSize) {
                    outbuf.write(b, 0, (int) (read - (len - maxSize)));
                    break;
                }
                outbuf.write(b, 0, read);
            }
            outbuf.flush();
            fileOutputStream.flush();
            outbuf.close();
            inbuf.close();
            fileOutputStream.close();
            fileInputStream.close();
            deleteFile(new File(path));
            moveFilePath(path + "_1", path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for null, missing paths or plain files. Directories are emptied depth first and
     * then removed. If listing fails, a direct delete is tried, which only removes an empty
     * directory.
     */
    public void deleteRecursively(File file) {
        if (file == null) return;
        if (!file.exists() || file.isFile()) return;
        try {
            final File[] files = file.listFiles();
            if (files == null) {
                file.delete();
                return;
            }

            for (File child : files) {
                if (child.isFile()) child.delete();
                else if (child.isDirectory()) deleteRecursively(child);
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only non-directories; directories are left for deleteRecursively.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) return;
        file.delete();
    }

    /**
     * Picks a deletion route by item kind. An m3u8 item's folder, named by its file name, is
     * removed recursively. An item with a content URI is deleted through the content resolver.
     * Otherwise the first path is deleted only when the item has a saved path or the path lies in
     * an app folder; if not, the method returns early and the thumbnail stays. The other routes
     * also remove the thumbnail file. Exceptions, such as an empty path list, are printed and
     * swallowed.
     */
    public void deleteItem(Context context, ContentItemData item) {
        if (context == null || item == null) return;
        try {
            if (BrowserUtils.checkM3u8Extension(item)) {
                File root = new File(getInstance(context).getDownloadFilePath(item.getFileName()));
                getInstance(context).deleteRecursively(root);
            } else if (!TextUtils.isEmpty(item.getContentUri())) {
                Uri mediaUri = Uri.parse(item.getContentUri());
                context.getContentResolver().delete(mediaUri, null, null);
            } else {
                String ext = item.getSavedPath();
                String path = (String) item.getPaths().get(0);
                if (!TextUtils.isEmpty(ext) || isInAppFolder(path)) {
                    File file = new File(path);
                    getInstance(context).deleteFile(file);
                } else return;
            }
            String thumbPath = item.getThumbPath();
            File thumbFile = new File(thumbPath);
            getInstance(context).deleteFile(thumbFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes, with their contents, the same .temp folders that ensureTempDirs creates; call
     * ensureTempDirs again before writing temp files.
     */
    public void clearTempDirs() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File dir = context.getExternalFilesDir(null);
                if (dir != null) deleteRecursively(new File(dir.getAbsolutePath(), ".temp"));
            } else {
                deleteRecursively(new File(getAppFolder(), ".temp"));
                deleteRecursively(new File(getSecondaryDownloadPath(), ".temp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the .thumb folders that ensureThumbDirs creates; thumbnails written afterwards need
     * those folders recreated first.
     */
    public void clearThumbDirs() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File dir = context.getExternalFilesDir(null);
                if (dir != null) deleteRecursively(new File(dir.getAbsolutePath(), ".thumb"));
            } else {
                deleteRecursively(new File(getAppFolder(), ".thumb"));
                deleteRecursively(new File(getSecondaryDownloadPath(), ".thumb"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the current download folder and fileName with "/". An empty name gives "" rather than
     * the folder itself, so callers such as deleteItem get an empty path.
     */
    public String getDownloadFilePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        return getDownloadPath() + "/" + fileName;
    }

    /**
     * Prefers the item's own MIME type. Otherwise it derives a category from the first path's
     * extension with the same table as getMimeCategory. The results are substrings that
     * nameWithExtension and getMediaTypeCode recognise: "report.xlsx" gives "spreadsheetml.sheet",
     * which maps to code 1. An item with no MIME type and no paths gives "".
     */
    public String getMediaCategory(ContentItemData item) {
        if (!TextUtils.isEmpty(item.getMimeType())) return item.getMimeType();
        if (item.getPaths() != null && item.getPaths().size() > 0) {
            String fileName = (String) item.getPaths().get(0);
            if (hasExtension(fileName, ".mp4")) {
                return "video";
            } else if (hasExtension(fileName, ".jpg") || hasExtension(fileName, ".png")) {
                return "image";
            } else if (hasExtension(fileName, ".pdf")) {
                return "pdf";
            } else if (hasExtension(fileName, ".mp3")) {
                return "audio";
            } else if (hasExtension(fileName, ".doc")) {
                return "msword";
            } else if (hasExtension(fileName, ".docx")) {
                return "wordprocessingml.document";
            } else if (hasExtension(fileName, ".doc")) {
                return "application/rtf";
            } else if (hasExtension(fileName, ".xls")) {
                return "excel";
            } else if (hasExtension(fileName, ".xlsx")) {
                return "spreadsheetml.sheet";
            } else if (hasExtension(fileName, ".ppt")) {
                return "ms-powerpoint";
            } else if (hasExtension(fileName, ".pptx")) {
                return "presentationml.presentation";
            } else if (hasExtension(fileName, ".txt")) {
                return "text";
            } else if (hasExtension(fileName, ".rar")) {
                return "application/x-rar-compressed";
            } else if (hasExtension(fileName, ".m3u8")) {
                return "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
            } else return "";
        } else return "";
    }

    /**
     * File-name-only form of the same table; empty or unknown names give "". Only the last
     * extension is tested, so "a.mp4.part" gives "".
     */
    public String getMimeCategory(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        } else if (hasExtension(fileName, ".mp4")) {
            return "video";
        } else if (hasExtension(fileName, ".jpg") || hasExtension(fileName, ".png")) {
            return "image";
        } else if (hasExtension(fileName, ".pdf")) {
            return "pdf";
        } else if (hasExtension(fileName, ".mp3")) {
            return "audio";
        } else if (hasExtension(fileName, ".doc")) {
            return "msword";
        } else if (hasExtension(fileName, ".docx")) {
            return "wordprocessingml.document";
        } else if (hasExtension(fileName, ".doc")) {
            return "application/rtf";
        } else if (hasExtension(fileName, ".xls")) {
            return "excel";
        } else if (hasExtension(fileName, ".xlsx")) {
            return "spreadsheetml.sheet";
        } else if (hasExtension(fileName, ".ppt")) {
            return "ms-powerpoint";
        } else if (hasExtension(fileName, ".pptx")) {
            return "presentationml.presentation";
        } else if (hasExtension(fileName, ".txt")) {
            return "text";
        } else if (hasExtension(fileName, ".rar")) {
            return "application/x-rar-compressed";
        } else if (hasExtension(fileName, ".m3u8")) {
            return "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
        } else return "";
    }

    /**
     * Builds the path of name inside the .temp folder. From Android 11 this is in the app-specific
     * external directory, otherwise in the current download path. getTempFilePath passes a folder
     * name here, and an empty name gives "".
     */
    public String getTempPath(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            path = context.getExternalFilesDir(null).getAbsolutePath() + "/.temp/" + fileName;
        else
            path = getDownloadPath() + "/.temp/" + fileName;
        return path;
    }
}
