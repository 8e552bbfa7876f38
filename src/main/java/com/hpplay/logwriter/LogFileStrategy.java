/*
 * Keeps two independent sets of append-only log files, app and sys, each in its own subfolder of
 * the directory given to init, which must run first. For either kind, prepareFile trims old files
 * and then opens, renames or rotates the current file. writeBytes appends to the resulting stream,
 * and closeFile or close drops it so that the next prepareFile reopens. Files are named by the
 * current time plus .txt, and one that reaches 10 MiB is zipped next to itself and replaced.
 */
package com.hpplay.logwriter;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogFileStrategy {
    /**
     * 10 MiB; an open file at or above this size is archived and replaced during prepareFile.
     */
    public static final long MAX_FILE_SIZE = 10485760L;
    private static final String TAG = "LogStrategy";

    public static final String TXT_SUFFIX = ".txt";
    public static final String ZIP_SUFFIX = ".zip";

    public static final int MAX_FILE_COUNT = 6;
    /**
     * 8 MiB; when no file is open, the last existing file is reused only while it is smaller than
     * this.
     */
    public static final long MAX_REUSE_FILE_SIZE = 8388608L;

    public static final String APP_DIR_NAME = "app";
    public static final String SYS_DIR_NAME = "sys";

    private File appFile = null;
    private FileOutputStream appStream = null;

    private String appPath;
    private String sysPath;

    private File sysFile = null;
    private FileOutputStream sysStream = null;

    /**
     * Append mode keeps the content of a reused file; if opening fails, the fields are left
     * unchanged.
     */
    private void openStream(File logFile, boolean isSys) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
            if (isSys) {
                sysFile = logFile;
                sysStream = fileOutputStream;
            } else {
                appFile = logFile;
                appStream = fileOutputStream;
            }
        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    private boolean ensureDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Takes the last file in FileTimeComparator order and returns it only if it is under
     * MAX_REUSE_FILE_SIZE; a null result makes the caller create a new file.
     */
    private File findReusableFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return null;
        }
        List<File> fileList = Arrays.asList(files);
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getName().equalsIgnoreCase("zip")) {
                fileList.remove(i);
                i = 0;
            }
        }
        Collections.sort(fileList, new FileTimeComparator());
        File latestFile = fileList.get(fileList.size() - 1);
        if (latestFile.length() < MAX_REUSE_FILE_SIZE) {
            return latestFile;
        } else {
            return null;
        }

    }

    /**
     * Cleaning runs before rotation, so at most five entries remain before rotation adds one;
     * rotateIfNeeded updates the fields only through openStream.
     */
    public void prepareFile(boolean isSys, boolean isFlush) {
        String dirPath;
        File currentFile;
        FileOutputStream currentStream;
        if (isSys) {
            dirPath = sysPath;
            currentFile = sysFile;
            currentStream = sysStream;
        } else {
            dirPath = appPath;
            currentFile = appFile;
            currentStream = appStream;
        }
        cleanOldLogs(dirPath);
        rotateIfNeeded(dirPath, currentFile, currentStream, isSys, isFlush);
    }

    /**
     * Drops data silently when no stream is open for that kind; a failed write closes the stream
     * so the next prepareFile reopens a file instead of reusing the broken one.
     */
    public void writeBytes(byte[] data, boolean isSys) {
        if (isSys) {
            if (sysStream == null) {
                return;
            }
            try {
                sysStream.write(data);
            } catch (Exception e) {
                LogUtils2.logException(TAG, e);
                closeFile(true);
            }
        } else {
            if (appStream == null) {
                return;
            }
            try {
                appStream.write(data);
            } catch (Exception e) {
                LogUtils2.logException(TAG, e);
                closeFile(false);
            }
        }
    }

    private void rotateIfNeeded(String dirPath, File currentFile, FileOutputStream stream, boolean isSys, boolean isFlush) {
        File selectedFile;
        // With no open file, the code reuses or creates one; when flushing, it gives the file a
        // fresh time-based name before opening it.
        if (currentFile == null || stream == null) {
            File file = findReusableFile(new File(dirPath));
            selectedFile = file;
            if (file == null) {
                selectedFile = createNewLogFile(dirPath, stream, isSys);
            }
            if (isFlush) {
                Log.i(TAG, "before path : " + selectedFile.getAbsolutePath());
                selectedFile = renameFile(selectedFile, newLogFilePath(dirPath));
                Log.i(TAG, "after path : " + selectedFile.getAbsolutePath());
            }
            openStream(selectedFile, isSys);
            return;
        }
        if (currentFile.length() >= MAX_FILE_SIZE) {
            // archive the full log file and continue in a new one
            String archiveName = TextUtils.isEmpty(currentFile.getName()) ? TimeUtils2.currentTimeString() : currentFile.getName().replace(TXT_SUFFIX, ZIP_SUFFIX);
            String targetFolder = dirPath.endsWith("/") ? dirPath : dirPath + "/";
            // Closed before zipping and deleting; createNewLogFile closes it again, which has no
            // effect on a closed stream.
            closeStream(stream);
            FileUtils2.zipFile(currentFile.getAbsolutePath(), targetFolder + archiveName);
            FileUtils2.deleteFile(currentFile.getAbsolutePath());
            currentFile = createNewLogFile(dirPath, stream, isSys);
            openStream(currentFile, isSys);
        } else if (isFlush) {
            closeStream(stream);
            Log.i(TAG, "before path : " + currentFile.getAbsolutePath());
            currentFile = renameFile(currentFile, newLogFilePath(dirPath));
            Log.i(TAG, "after path : " + currentFile.getAbsolutePath());
            openStream(currentFile, isSys);
        }
    }

    /**
     * If the source is missing, an empty file is first created at newPath. Returns the renamed
     * file on success, otherwise the unchanged source.
     */
    public File renameFile(File sourceFile, String newPath) {
        if (!sourceFile.exists()) {
            try {
                new File(newPath).createNewFile();
            } catch (IOException e) {
                LogUtils2.logException(TAG, e);
            }
        }
        File renamedFile = new File(newPath);
        boolean renamed = sourceFile.renameTo(new File(newPath));
        Log.i(TAG, "renameToCurDate : " + renamed);
        if (renamed) {
            return renamedFile;
        } else {
            return sourceFile;
        }
    }

    /**
     * A failure to create the file is only logged; the caller still opens the returned path.
     */
    private File createNewLogFile(String dirPath, FileOutputStream stream, boolean isSys) {
        closeStream(stream);
        String newFilePath = newLogFilePath(dirPath);
        File newFile = new File(newFilePath);
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            LogUtils2.logException(TAG, e);
        }
        return newFile;
    }

    private void cleanOldLogs(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            deleteExtraFiles(dir);
        }
    }

    /**
     * Does nothing below six entries; otherwise it deletes the first size minus five entries in
     * comparator order. Example: eight entries gives extraCount 3, so five remain, zip archives
     * included.
     */
    private void deleteExtraFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length < MAX_FILE_COUNT) return;
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new FileTimeComparator());
        int extraCount = fileList.size() - MAX_FILE_COUNT + 1;

        for (int i = 0; i < extraCount; i++) {
            File toDelete = fileList.get(i);
            try {
                toDelete.delete();
            } catch (Exception e) {
                LogUtils2.logException(TAG, e);
            }
        }
    }

    private void closeStream(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                LogUtils2.logException(TAG, e);
            }
        }
    }

    /**
     * Nulling both fields makes writeBytes a no-op and sends the next prepareFile down the reopen
     * path.
     */
    public void closeFile(boolean isSys) {
        if (isSys) {
            closeStream(sysStream);
            sysStream = null;
            sysFile = null;
        } else {
            closeStream(appStream);
            appStream = null;
            appFile = null;
        }
    }



    public void close() {
        closeFile(true);
        closeFile(false);
    }

    /**
     * Deletes the direct children and then the folder; File.delete fails on non-empty subfolders,
     * so those and the folder can remain.
     */
    private void deleteDir(String str) {
        try {
            File file = new File(str);
            if (!file.exists()) {
                return;
            }

            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }

            file.delete();

        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    /**
     * Example: "/logs/app" gives "/logs/app/" + time string + ".txt"; a trailing slash is not
     * doubled.
     */
    private String newLogFilePath(String str) {
        String timeName = TimeUtils2.currentTimeString();
        return str.endsWith("/") ? (str + timeName + TXT_SUFFIX) : (str + "/" + timeName + TXT_SUFFIX);
    }


    /**
     * Returns true only when logDir, app and sys all exist or were created, and && stops at the
     * first failure.
     */
    public boolean init(String logDir) {
        if (logDir.endsWith("/")) {
            appPath = logDir + APP_DIR_NAME;
            sysPath = logDir + SYS_DIR_NAME;
        } else {
            appPath = logDir + "/" + APP_DIR_NAME;
            sysPath = logDir + "/" + SYS_DIR_NAME;
        }

        deleteDir(logDir + "/0");
        deleteDir(logDir + "/1");
        return ensureDir(logDir) && ensureDir(appPath) && ensureDir(sysPath);
    }
}
