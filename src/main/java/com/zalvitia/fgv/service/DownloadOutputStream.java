/*
 * Opens a writable destination for one download in the shared Downloads area. From Android 10 it
 * inserts a pending MediaStore Downloads row and writes through the content resolver. On earlier
 * versions it picks a free file name in the public Downloads directory and writes a plain file.
 * Callers write and flush, then close, which on Android 10 and up also publishes the row. delete
 * removes the row or the file, and cleanup runs close and then delete in that order.
 */
package com.zalvitia.fgv.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadOutputStream {
    private final String finalFileName;
    private final OutputStream output;
    private final String path;
    ContentResolver resolver;
    private Uri itemUri = null;
    private Runnable postExec;

    public DownloadOutputStream(Context context, String fileName, String mime)
            throws FileNotFoundException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = context.getContentResolver();
            finalFileName = fileName;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mime);
            // IS_PENDING keeps the new Downloads entry hidden from other apps until close clears
            // it through postExec.
            values.put(MediaStore.Files.FileColumns.IS_PENDING, Boolean.TRUE);
            Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            itemUri = resolver.insert(collection, values);
            if (itemUri == null)
                throw new FileNotFoundException("MediaStore refused " + fileName);
            // On this branch path is only the path component of the content URI, not a filesystem
            // path; delete and the viewer intent use itemUri instead.
            path = itemUri.getPath();
            output = resolver.openOutputStream(itemUri);
            // Publish the entry once writing has finished
            postExec = () -> {
                values.put(MediaStore.Files.FileColumns.IS_PENDING, Boolean.FALSE);
                resolver.update(itemUri, values, null, null);
            };
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            // The name is made unique first, and then its canonical path must lie inside the
            // Downloads directory, so a name such as ../a.txt, which resolves one level above it,
            // is refused.
            fileName = findAvailableName(dir, fileName);
            finalFileName = fileName;

            File file = new File(dir, fileName);
            if (!isInDirectory(dir, file))
                throw new FileNotFoundException("Invalid file name: " + fileName);
            output = new FileOutputStream(file);
            path = file.getAbsolutePath();
        }
    }

    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling directory such as Download2 from passing as
            // inside Download.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the name unchanged when no such file exists. Otherwise it inserts (n) before the
     * last dot, trying n = 1, 2, ... until a free name turns up, so a taken a.tar.gz becomes
     * a.tar(1).gz and a dotless readme becomes readme(1).
     */
    private static String findAvailableName(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists())
            return fileName;
        int pos = fileName.lastIndexOf('.');
        if (pos < 0)
            pos = fileName.length();
        String name = fileName.substring(0, pos);
        String ext = fileName.substring(pos);
        for (int count = 1; ; ++count) {
            fileName = name + '(' + count + ')' + ext;
            file = new File(dir, fileName);
            if (!file.exists())
                return fileName;
        }
    }

    /**
     * Close errors are only printed, so the partial entry or file is still deleted afterwards.
     */
    public void cleanup() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        delete();
    }

    public void close() throws IOException {
        output.close();
        if (postExec != null) {
            postExec.run();
            // Cleared after one run so a repeated close does not update the row again.
            postExec = null;
        }
    }

    public void delete() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            resolver.delete(itemUri, null, null);
        else
            new File(path).delete();
    }

    public String finalName() {
        return finalFileName;
    }

    public void flush() throws IOException {
        output.flush();
    }

    public String getAbsolutePath() {
        return path;
    }

    public Uri getItemUri() {
        return itemUri;
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        output.write(buffer, offset, count);
    }
}
