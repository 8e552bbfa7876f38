/*
 * Runs on its own thread and streams queued byte buffers to the first attached USB accessory. In
 * run it asks for permission if needed, opens the accessory, and starts a MirrorDataParser on the
 * same file descriptor. It then writes a short start header and loops. Each loop takes a buffer
 * from a bounded queue filled by enqueue, puts an 8-byte length and session id frame around it,
 * and writes it in slices through writeChunked. release interrupts that loop, stops the reader and
 * notifies the callback. A broadcast receiver handles the permission answer and calls release when
 * the accessory is detached.
 */
package com.hpplay.sdk.source.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.hpplay.sdk.source.log.SourceLog;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbDataSenderTask extends Thread {
    private static final String TAG = "UsbDataSenderTask";
    private UsbManager usbManager;
    private UsbAccessory[] accessories;
    private ParcelFileDescriptor accessoryDescriptor;
    private FileOutputStream outputStream;
    private static final String ACTION_USB_PERMISSION = "com.AccessoryInterface.USB_PERMISSION";
    /**
     * Bounded to 100 buffers. enqueue uses offer, so when the sender falls behind and the queue is
     * full, new buffers are dropped instead of blocking the caller.
     */
    private final BlockingQueue<ByteBuffer> sendQueue = new LinkedBlockingQueue<>(100);
    /**
     * Upper bound in bytes on a single write to the accessory stream, so writeChunked splits
     * longer frames at this size.
     */
    private static final int MAX_CHUNK_SIZE = 12000;

    // Frame header: payload length followed by the session id
    private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);

    private static final byte CMD_START = (byte) 0x01;
    private static final byte CMD_STOP = (byte) 0x02;
    private final Object lock = new Object();
    private UsbConnectionCallback callback;
    private Context context;
    /**
     * Volatile because setSessionId runs on a caller's thread while run reads the value once per
     * frame. A change takes effect on the next frame taken from the queue.
     */
    private volatile int sessionId = 0;
    private MirrorDataParser readerThread;

    /**
     * Copies into a new direct buffer owned by the queue. With a non-null header only the header
     * bytes are queued and data is not read. Otherwise PacketHeader.createHeader() is prepended
     * and data's remaining bytes are consumed, which advances data's position. The rewind lets run
     * read the copy from index 0.
     */
    public void enqueue(ByteBuffer data, byte[] header) {
        synchronized (this) {
            ByteBuffer buffer;
            if (header != null) {
                buffer = ByteBuffer.allocateDirect(header.length);
                buffer.put(header);
            } else {
                byte[] packetHeader = PacketHeader.createHeader();
                buffer = ByteBuffer.allocateDirect(packetHeader.length + data.remaining());
                buffer.put(packetHeader);
                buffer.put(data);
            }
            buffer.rewind();
            // offer returns false without waiting when 100 buffers are already queued, and that
            // result is not checked.
            sendQueue.offer(buffer);
        }
    }

    public void setSessionId(int sessionId) {
        try {
            this.sessionId = sessionId;
        } catch (Exception e) {
            SourceLog.w(TAG, e);
        }
    }

    /**
     * Writes in slices of at most MAX_CHUNK_SIZE, copying each slice into a fresh array. With
     * offset 0 and count 30000 the slices are 12000, 12000, then min(30000-24000, 12000) = 6000,
     * after which offset equals count. Later slice sizes are measured from data.length, so callers
     * pass the whole array. Holding this monitor keeps the slices of one frame from interleaving
     * with another writeChunked call or with enqueue.
     */
    public void writeChunked(byte[] data, int offset, int count, OutputStream out) throws IOException {
        synchronized (this) {
            int todo = Math.min(count, MAX_CHUNK_SIZE);
            while (todo > 0) {
                byte[] chunk = new byte[todo];
                System.arraycopy(data, offset, chunk, 0, todo);
                out.write(chunk, 0, todo);
                offset += todo;
                if (offset == count) {
                    break;
                }
                todo = Math.min(data.length - offset, MAX_CHUNK_SIZE);
            }
        }
    }

    /**
     * interrupt makes a blocked sendQueue.take() throw, which ends the send loop in run and leads
     * to closing the descriptor and stream. Nulling callback means onRelease fires only on the
     * first call. Also reached from the detach broadcast.
     */
    public void release() {
        synchronized (lock) {
            interrupt();
            if (readerThread != null) {
                readerThread.release();
                readerThread = null;
            }
            SourceLog.i(TAG, "release ");
            if (this.callback != null) {
                this.callback.onRelease();
                callback = null;
            }
        }
    }

    public UsbDataSenderTask(Context ctx, UsbManager usbManager, UsbConnectionCallback listener) {
        this.usbManager = usbManager;
        this.callback = listener;
        this.context = ctx;
        SourceLog.i(TAG, " UsbDataSenderTask  ");
    }

    /**
     * Writes five bytes: the little-endian int 1 (01 00 00 00) followed by 0x01. An IOException is
     * only logged, and the send loop still starts.
     */
    private void sendStartHeader() {
        try {
            ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(1);
            buf.rewind();
            byte[] header = new byte[5];
            buf.get(header, 0, 4);
            header[4] = 0x01;
            writeChunked(header, 0, 5, outputStream);
        } catch (IOException e) {
            SourceLog.w(TAG, e);
        }
    }

    @Override
    public void run() {
        super.run();
        accessories = usbManager.getAccessoryList();
        SourceLog.i(TAG, " ===== >>> dev type is android " + accessories);
        if (accessories != null && accessories.length != 0) {
            int sdkInt = Build.VERSION.SDK_INT;
            SourceLog.i(TAG, " ===== >>> dev type is android  getManufacturer " + accessories[0].getManufacturer() +
                    " getVersion " + accessories[0].getVersion() +
                    " getDescription " + accessories[0].getDescription() +
                    " getModel " + accessories[0].getModel() +
                    " getUri " + accessories[0].getUri());
            // requestPermission returns without waiting for the user's choice. The answer arrives
            // later in permissionReceiver, while openAccessory below is tried at once, and its
            // SecurityException is reported through onError.
            if (!usbManager.hasPermission(accessories[0])) {
                SourceLog.i(TAG, "has permission start connect");
                // From API 31 a PendingIntent must declare its mutability. A mutable one lets the
                // system add EXTRA_ACCESSORY and EXTRA_PERMISSION_GRANTED to the broadcast.
                int pFlag = sdkInt >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
                PendingIntent permissionPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), pFlag);
                IntentFilter filter = new IntentFilter() {{
                    addAction(ACTION_USB_PERMISSION);
                    addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
                }};
                // The overload taking RECEIVER_NOT_EXPORTED exists from API 33. The permission
                // intent is already made explicit with setPackage.
                if (sdkInt >= 33) {
                    context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(permissionReceiver, filter);
                }
                usbManager.requestPermission(accessories[0], permissionPendingIntent);
            }
            try {
                accessoryDescriptor = usbManager.openAccessory(accessories[0]);
            } catch (SecurityException e) {
                SourceLog.w(TAG, e);
                UsbConnectionCallback cb = callback;
                if (cb != null) {
                    cb.onError("no permission for accessory");
                }
            }
            // One descriptor backs both streams: the reader thread parses incoming data while this
            // thread writes.
            if (accessoryDescriptor != null) {

                FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
                outputStream = new FileOutputStream(fd);
                FileInputStream inputStream = new FileInputStream(fd);
                readerThread = new MirrorDataParser(inputStream, callback);
                readerThread.start();
                sendStartHeader();
                SourceLog.i(TAG, "start wait send");
                while (!isInterrupted()) {
                    try {
                        // Blocks until a buffer is queued. An interrupt from release surfaces here
                        // as InterruptedException.
                        ByteBuffer data = sendQueue.take();
                        data.rewind();
                        int length = data.remaining();
                        // Frame is length, session id, then payload. For example, a 100-byte
                        // payload with sessionId 7 yields a 108-byte array beginning 64 00 00 00
                        // 07 00 00 00. The first rewind lets get read the 8 bytes just put. The
                        // second resets the position so the next frame's putInt calls start at 0
                        // instead of overflowing the 8-byte buffer.
                        byte[] buf = new byte[length + 8];
                        headerBuffer.putInt(length);
                        headerBuffer.putInt(sessionId);
                        headerBuffer.rewind();
                        headerBuffer.get(buf, 0, 8);
                        headerBuffer.rewind();
                        data.get(buf, 8, length);
                        writeChunked(buf, 0, buf.length, outputStream);
                    } catch (Exception e) {
                        SourceLog.w(TAG, e);
                        break;
                    }
                }
            }
            // This cleanup runs whether the loop ended or opening failed. The reader thread is
            // stopped only by release, not here.
            if (accessoryDescriptor != null) {
                try {
                    accessoryDescriptor.close();
                    accessoryDescriptor = null;
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ignored) {
                }
            }
            SourceLog.i(TAG, "  exit ");
        } else {
            // Without an accessory nothing is opened, the queue is never drained, and only onError
            // is reported.
            try {
                if (callback != null) {
                    callback.onError("no accessory found");
                }
            } catch (Exception e) {
                SourceLog.w(TAG, e);
            }
        }
    }

    /**
     * Registered in run only when permission was missing. A grant only notifies the callback and
     * opens nothing here. A detach calls release, which ends the send loop.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SourceLog.i(TAG, " onReceive action  " + action);
            if (UsbDataSenderTask.ACTION_USB_PERMISSION.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                SourceLog.i(TAG, " ============>>>  " + granted);
                if (granted) {
                    UsbConnectionCallback cb = callback;
                    if (cb != null) {
                        cb.onPermissionGranted();
                    }
                } else {
                    SourceLog.i(TAG, "user reject permiss ... ");
                }
            } else if ("android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(action)) {
                SourceLog.i(TAG, " ACTION_USB_ACCESSORY_DETACHED ");
                release();
            }
        }
    };
}
