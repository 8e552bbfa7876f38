/*
 * Runs a background loop that reads raw bytes from an accessory stream, rebuilds length-prefixed
 * packets that may span several reads, and passes packets whose first byte marks JSON to the
 * connection callback as text. run feeds each chunk to parsePackets, which keeps a partial header
 * in sizeBuffer and a partial body in dataBuffer between calls. That packet state is touched only
 * from the reader thread. release stops the loop by interrupting the thread and closing and
 * dropping the stream.
 */
package com.hpplay.sdk.source.usb;

import com.hpplay.sdk.source.log.SourceLog;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reader thread for the accessory input stream. The stream is decoded as length-prefixed packets,
 * and JSON packets go to onMirrorStart.
 */
public class MirrorDataParser extends Thread {
    private static final String TAG = "MirrorDataParser";
    /**
     * Caps both a single read and a packet body at 16000 bytes.
     */
    private static final int MAX_PACKET_SIZE = 16 * 1000;
    private static final byte TYPE_JSON = 0x1;

    private FileInputStream inputStream;
    private final byte[] readBuffer = new byte[MAX_PACKET_SIZE];
    /**
     * Collects the 4 header bytes, possibly over several reads; its position records how many have
     * arrived so far.
     */
    private final ByteBuffer sizeBuffer = ByteBuffer.allocateDirect(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Non-null exactly while a body is being filled; len counts the bytes copied into it and size
     * is its target length.
     */
    private byte[] dataBuffer = null;
    private int len = 0;
    private int size = 0;

    private UsbConnectionCallback listener;

    public MirrorDataParser(FileInputStream s, UsbConnectionCallback callback) {
        inputStream = s;
        listener = callback;
    }

    @Override
    public void run() {
        super.run();
        SourceLog.i(TAG, "ProtoDataParser");
        while (true) {
            if (isInterrupted()) {
                break;
            }
            try {
                // A read returning -1 at end of stream makes the array allocation below throw, and
                // the catch ends the loop; a read after release nulls the stream throws and ends
                // it the same way.
                int available = inputStream.read(readBuffer, 0, readBuffer.length);
                byte[] newBytes = new byte[available];
                System.arraycopy(readBuffer, 0, newBytes, 0, available);
                SourceLog.i(TAG, "receive data " + new String(newBytes));
                parsePackets(newBytes);
            } catch (Exception e) {
                SourceLog.w(TAG, e);
                break;
            }
        }
        SourceLog.i(TAG, "ProtoDataParser exit");
    }

    /**
     * Packet format is a 4-byte little-endian length followed by that many body bytes. For
     * example, 05 00 00 00 followed by 5 bytes gives size 5. A length above MAX_PACKET_SIZE is
     * dropped. Headers and bodies may span several reads, and one read may hold several packets.
     */
    private void parsePackets(byte[] readBuf) {
        int pos = 0;
        try {
            while (pos < readBuf.length) {
                if (dataBuffer == null) {
                    int count = Math.min(sizeBuffer.remaining(), readBuf.length - pos);
                    sizeBuffer.put(readBuf, pos, count);
                    pos += count;
                    if (sizeBuffer.hasRemaining()) {
                        break;
                    }
                    // Rewinding lets getInt read the four collected bytes, and clearing afterwards
                    // readies the buffer for the next header.
                    sizeBuffer.rewind();

                    size = sizeBuffer.getInt();
                    sizeBuffer.clear();
                    if (size > MAX_PACKET_SIZE) {
                        //异常数据，放弃
                        break;
                    }
                    dataBuffer = new byte[size];
                    len = 0;
                } else {
                    int count = Math.min(size - len, readBuf.length - pos);
                    System.arraycopy(readBuf, pos, dataBuffer, len, count);
                    pos += count;
                    len += count;
                    if (len == size) {
                        byte[] packet = dataBuffer;
                        dataBuffer = null;
                        dispatchMessage(packet);
                    }
                }
            }
        } catch (Exception e) {
            SourceLog.w(TAG, e);
        }
    }


    private void dispatchMessage(byte[] buff) {
        // The first body byte is a type tag, and other types are ignored; a body 01 61 62 gives
        // the listener the string ab, decoded with the platform default charset.
        if (TYPE_JSON == buff[0] && listener != null) {
            byte[] jsonBuff = new byte[buff.length - 1];
            System.arraycopy(buff, 1, jsonBuff, 0, jsonBuff.length);
            String jsonStr = new String(jsonBuff);
            listener.onMirrorStart(jsonStr);
        }
    }

    public void release() {
        synchronized (this) {
            this.interrupt();
            try {
                inputStream.close();
            } catch (Exception e) {
                SourceLog.w(TAG, e);
            }
            inputStream = null;
            listener = null;
            SourceLog.i(TAG, "release");
        }
    }
}
