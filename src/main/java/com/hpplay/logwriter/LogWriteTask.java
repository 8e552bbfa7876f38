/*
 * Runs one background thread that buffers app and sys log lines in two lock-free queues and writes
 * them through a LogFileStrategy it creates on first write. Producers on any thread add lines and
 * wake the writer once a queue's byte count reaches FLUSH_THRESHOLD. flush also wakes the writer
 * and blocks until it clears the flushing flag; flushWithCallback returns at once, and its
 * callback runs on the writer thread. startWriting must run before anything reaches disk.
 */
package com.hpplay.logwriter;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class LogWriteTask extends Thread {
    private static String TAG = "LogWriteTask";
    private String logDir;
    private LogFileStrategy logStrategy;

    /**
     * 512,000 bytes queued in one queue before a producer wakes the writer.
     */
    public static final long FLUSH_THRESHOLD = 512 * 1000;

    private final ConcurrentLinkedQueue<byte[]> appQueue = new ConcurrentLinkedQueue<>();
    /**
     * Counts bytes added since that queue was last written; run resets it to 0.
     */
    private volatile long appQueueBytes = 0;
    private final ConcurrentLinkedQueue<byte[]> sysQueue = new ConcurrentLinkedQueue<>();
    private volatile long sysQueueBytes = 0;
    private ConcurrentLinkedQueue<byte[]> currentQueue;

    private ILogcatCollect logcatCollector;

    private AtomicBoolean flushing = new AtomicBoolean(false);

    private final ReentrantLock writeLock = new ReentrantLock();
    private final ReentrantLock flushLock = new ReentrantLock();
    private Condition writeCondition = writeLock.newCondition();
    private Condition flushCondition = flushLock.newCondition();
    private LogCompleteCallback completeCallback;

    /**
     * Synchronized so that concurrent calls cannot start the thread twice; the logcat collector
     * starts only for LEVEL_LOGCAT or LEVEL_ALL.
     */
    public void startWriting(String logDirectory, int level, ILogcatCollect collect) {
        synchronized (this) {
            if (isAlive() || TextUtils.isEmpty(logDirectory)) {
                return;
            }
            logcatCollector = collect;
            logDir = logDirectory;
            start();
            if (level == LogWriterManager.LEVEL_LOGCAT || level == LogWriterManager.LEVEL_ALL) {
                if (null != logcatCollector) {
                    logcatCollector.start();
                }
            }
        }
    }

    /**
     * Lines below the threshold wait in the queue until a later line crosses it or a flush runs;
     * getBytes uses the platform default charset.
     */
    public void writeAppLog(String text) {
        try {
            byte[] data = text.getBytes();
            if (data == null) return;
            appQueue.add(data);
            appQueueBytes += data.length;
            if (shouldFlushApp()) {
                signalWriter();
            }
        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    public void writeSysLog(String text) {
        try {
            byte[] data = text.getBytes();
            if (data == null) return;
            sysQueue.add(data);
            sysQueueBytes += data.length;
            if (shouldFlushSys()) {
                signalWriter();
            }
        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    /**
     * The loop re-checks the flag, so a spurious wakeup does not end the wait early.
     */
    private void awaitFlush() throws InterruptedException {
        flushLock.lock();
        try {
            while (flushing.get()) {
                flushCondition.await();
            }
        } finally {
            flushLock.unlock();
        }
    }

    /**
     * Does nothing when both queues are empty. Only the caller that flips flushing from false to
     * true signals and waits; a concurrent caller finds it already set and returns at once.
     */
    public void flush() {
        if (sysQueue.size() > 0 || appQueue.size() > 0) {
            try {
                Log.i(TAG, "++++start flush++++++" + flushing.get());
                if (!flushing.getAndSet(true)) {
                    signalWriter();
                    awaitFlush();
                    Log.i(TAG, "++++flushLogWriter++++++");
                } else {
                    Log.i(TAG, "++++is flushing ++++++");
                }
            } catch (Exception e) {
                LogUtils2.logException(TAG, e);
            }
        }
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * Unlike flush, it neither checks the queues nor waits; if a flush is already pending, the
     * given callback is dropped.
     */
    public void flushWithCallback(LogCompleteCallback callback) {
        try {
            if (!flushing.getAndSet(true)) {
                completeCallback = callback;
                signalWriter();
            }
        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    /**
     * Called only from run; prepareFile receives the flushing flag, so during a flush the file is
     * renamed and then closed after writing.
     */
    private void writeToFile(boolean isSystem) {
        try {
            Log.i(TAG, "++++writeToLocalFile++++++" + isSystem);

            if (logStrategy == null) {
                logStrategy = new LogFileStrategy();
                boolean ok = logStrategy.init(logDir);
                if (!ok) {
                    Log.i(TAG, "++++log dir crate failed ++++++");
                    return;
                }
            }

            logStrategy.prepareFile(isSystem, flushing.get());

            if (isSystem) {
                currentQueue = sysQueue;
                Log.i(TAG, " system log size :" + sysQueue.size());
            } else {
                currentQueue = appQueue;
                Log.i(TAG, " App log size :" + appQueue.size());
            }

            // The size is read once, so lines added during the drain stay queued for the next
            // round.
            int count = currentQueue.size();
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // write in batches of 50 lines
            while (i < count) {
                if (i % 50 == 0 && i > 0) {
                    byte[] data = sb.toString().getBytes();
                    logStrategy.writeBytes(data, isSystem);
                    sb = new StringBuilder();
                }
                sb.append(new String(currentQueue.poll()));
                sb.append("\n");
                i++;
            }

            byte[] data = sb.toString().getBytes();
            logStrategy.writeBytes(data, isSystem);

            if (flushing.get()) {
                logStrategy.closeFile(isSystem);
            }

            currentQueue = null;
            Log.i(TAG, "++++write log to local complete ++++++");

        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    public void zipLogs(String outputZip) {
        FileUtils2.zipFileWithParent(this.logDir, outputZip);
    }

    private boolean shouldFlushApp() {
        return appQueueBytes >= FLUSH_THRESHOLD;
    }

    private boolean shouldFlushSys() {
        return sysQueueBytes >= FLUSH_THRESHOLD;
    }

    private void signalFlushed() {
        flushLock.lock();
        try {
            flushing.set(false);
            flushCondition.signalAll();
        } finally {
            flushLock.unlock();
        }
    }

    /**
     * Returns without signalling whenever writeLock is held, including while the writer is
     * writing; that wakeup is lost, and the data waits for the next signal.
     */
    private void signalWriter() {
        if (writeLock.isLocked()) return;
        writeLock.lock();
        writeCondition.signal();
        writeLock.unlock();
    }

    /**
     * Sets flushing and interrupts the thread so that await throws and run exits, then closes the
     * files and clears both queues, discarding lines not yet written.
     */
    public void stopWriting() {
        flushWithCallback(null);
        interrupt();
        if (logcatCollector != null) logcatCollector.stop();
        if (logStrategy != null) {
            logStrategy.close();
            logStrategy = null;
        }
        try {
            appQueue.clear();
            appQueueBytes = 0;
            sysQueue.clear();
            sysQueueBytes = 0;
        } catch (Exception e) {
            LogUtils2.logException(TAG, e);
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was passed.
        super.run();
        while (!isInterrupted()) {
            try {
                writeLock.lock();
                Log.i(TAG, "++++start waite wake++++++");
                // await releases writeLock while waiting and takes it back before returning.
                writeCondition.await();
                // App lines are written before sys lines; during a flush both queues are written
                // whatever their byte counts.
                if (shouldFlushApp() || flushing.get()) {
                    writeToFile(false);
                    appQueueBytes = 0;
                }
                if (shouldFlushSys() || flushing.get()) {
                    writeToFile(true);
                    sysQueueBytes = 0;
                }
                // flushing is cleared while signalling, after the callback runs, so flush
                // requests made during the callback are ignored.
                if (completeCallback != null && flushing.get()) {
                    completeCallback.onCompleted();
                    completeCallback = null;
                    signalFlushed();
                } else if (flushing.get()) {
                    signalFlushed();
                }
                writeLock.unlock();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

}
