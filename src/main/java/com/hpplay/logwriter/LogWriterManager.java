/*
 * Process-wide singleton that forwards each call to one LogWriteTask; every forwarding method has
 * no effect until start or startWithLevel has created the task.
 */
package com.hpplay.logwriter;

public class LogWriterManager {
    private static final String TAG = "acme-java:LW";
    private static volatile LogWriterManager instance = null;

    private LogWriteTask logWriteTask;

    /**
     * Passed to LogWriteTask, where LEVEL_LOGCAT and LEVEL_ALL start the logcat collector and
     * LEVEL_BASIC does not.
     */
    public static final int LEVEL_LOGCAT = 2;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_ALL = 100;

    /**
     * Double-checked locking; the volatile field makes other threads see a fully constructed
     * instance.
     */
    public static LogWriterManager getInstance() {
        if (instance == null) {
            synchronized (LogWriterManager.class) {
                if (instance == null) {
                    instance = new LogWriterManager();
                }
            }
        }
        return instance;
    }

    public void start(String logDirectory, ILogcatCollect collector) {
        startWithLevel(logDirectory, LEVEL_ALL, collector);
    }

    public void writeSysLog(String line) {
        if (logWriteTask != null) {
            logWriteTask.writeSysLog(line);
        }
    }

    public void startWithLevel(String logDirectory, int level, ILogcatCollect collector) {
        // A new task is made only when none exists or the current one has its interrupt flag set;
        // otherwise the call, with its directory and level, is ignored.
        if (logWriteTask == null || logWriteTask.isInterrupted()) {
            logWriteTask = new LogWriteTask();
            logWriteTask.startWriting(logDirectory, level, collector);
        }
    }

    public String getLogDir() {
        if (logWriteTask != null && logWriteTask.getLogDir() != null) {
            return logWriteTask.getLogDir();
        }
        return "";
    }

    public void flushWithCallback(LogCompleteCallback callback) {
        if (logWriteTask != null) {
            logWriteTask.flushWithCallback(callback);
        }
    }

    public void flush() {
        if (logWriteTask != null) {
            logWriteTask.flush();
        }
    }

    public void writeAppLog(String line) {
        if (logWriteTask != null) {
            logWriteTask.writeAppLog(line);
        }
    }

    public void zipLogs(String outputZip) {
        if (logWriteTask != null) {
            logWriteTask.zipLogs(outputZip);
        }
    }

    /**
     * True only while the writer thread is alive.
     */
    public boolean isRunning() {
        return logWriteTask != null ? logWriteTask.isAlive() : false;
    }


    public void stopWriting() {
        if (logWriteTask != null) {
            logWriteTask.stopWriting();
        }
    }
}
