/*
 * Zips a file or a directory tree into one archive, and recursively deletes or measures directory
 * contents. zipFile and zipFileWithParent both go through zipPath. zipPath opens the output
 * archive and hands the source's parent path and name to addToZip, which recurses through
 * directories and writes each regular file as one entry. zipAnrLogs uses the parent-prefixed
 * variant on /data/anr.
 */
package com.hpplay.logwriter;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils2 {
    private static final String ANR_DIR = "/data/anr";
    private static final String ANR_ZIP_NAME = "anr.zip";
    private static final String TAG = "FileUtils";

    public static void zipFile(String s, String s2) {
        zipPath(false, s, s2);
    }

    public static void zipFileWithParent(String s, String s2) {
        zipPath(true, s, s2);
    }

    /**
     * Any failure is swallowed, so callers get no signal; finish completes the archive before
     * close.
     */
    private static void zipPath(boolean b, String str, String str2) {
        try {
            final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(str2));
            final File file = new File(str);
            addToZip(b, file.getParent() + File.separator, file.getName(), zipOutputStream);
            zipOutputStream.flush();
            zipOutputStream.finish();
            zipOutputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Recurses into subdirectories and deletes each regular file it finds; the directories
     * themselves are not removed.
     */
    public static void deleteFile(String s) {
        Log.i("FileUtils", "deleteFile");
        final File file = new File(s);
        if (file.isDirectory()) {
            final File[] listFiles = file.listFiles();
            for (int i = 0; i < listFiles.length; ++i) {
                deleteFile(listFiles[i].getAbsolutePath());
            }
        }
        else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * str is the parent path ending in a separator and s is the name below it. Without flag, a
     * file entry is named only by its own file name, so files from nested folders all land at the
     * archive root.
     */
    private static void addToZip(boolean flag, String str, String s, ZipOutputStream zipOutputStream) throws Exception {
        ZipEntry zipEntry;
        if (zipOutputStream != null) {
            final File file = new File(str + s);
            if (file.isFile()) {
                if (flag) {
                    // prefix the entry with the name of its parent folder
                    final String[] split = str.split("/");
                    // Example: str "/data/anr/" splits to "", "data", "anr" because trailing empty
                    // strings are dropped, so a.txt becomes entry anr/a.txt.
                    zipEntry = new ZipEntry(split[split.length - 1] + File.separator + s);
                }
                else {
                    zipEntry = new ZipEntry(s);
                }
                final FileInputStream fileInputStream = new FileInputStream(file);
                zipOutputStream.putNextEntry(zipEntry);
                final byte[] array = new byte[4096];
                while (true) {
                    final int read = fileInputStream.read(array);
                    if (read == -1) {
                        break;
                    }
                    zipOutputStream.write(array, 0, read);
                }
                fileInputStream.close();
                zipOutputStream.closeEntry();
            }
            else {
                final String[] list = file.list();
                if (list != null) {
                    // An empty directory still gets an entry ending in a separator so it appears
                    // in the archive; list() returns null for paths it cannot list, and those are
                    // skipped.
                    if (list.length <= 0) {
                        zipOutputStream.putNextEntry(new ZipEntry(s + File.separator));
                        zipOutputStream.closeEntry();
                    }
                    for (int i = 0; i < list.length; ++i) {
                        addToZip(flag, str + s + "/", list[i], zipOutputStream);
                    }
                }
            }
        }
    }

    /**
     * For a plain file, listFiles returns null and the caught exception leaves the total at 0; an
     * unlistable subfolder adds 0.
     */
    public static long getFolderSize(final String pathname) {
        final File file = new File(pathname);
        long length = 0L;
        try {
            final File[] listFiles = file.listFiles();
            for (int i = 0; i < listFiles.length; ++i) {
                if (listFiles[i].isDirectory()) {
                    length += getFolderSize(listFiles[i].getAbsolutePath());
                }
                else {
                    length += listFiles[i].length();
                }
            }
        }
        catch (Exception ex) {}
        return length;
    }

    /**
     * Removes an earlier anr.zip in the folder first, then archives /data/anr with the parent
     * prefix, so entries read anr/<name>.
     */
    public static void zipAnrLogs(String absolutePath) {
        File file = new File(absolutePath, "anr.zip");
        if (file.exists()) {
            file.delete();
            file = new File(absolutePath, "anr.zip");
        }
        zipFileWithParent("/data/anr", file.getAbsolutePath());
    }
}
