package com.bbpos.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;
import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The link to a reader that speaks the newer protocol, over a Bluetooth 2.0 socket, Bluetooth LE,
 * serial or USB streams (see {@link CommandCode} for the frames). Requests queue up and go out one
 * at a time (the next once the reader acknowledged the last chunk of the previous); a request is
 * cut into chunks, each acknowledged by the reader, and the reader's
 * answer comes back in chunks that this side acknowledges and joins before the engine decodes
 * it. Over audio the reader is driven by the legacy audio controller instead: the handshake only
 * starts that controller.
 */
final class CommLink {
    /** The block size announced in the handshake (DF39 of requests), per transport. */
    static final Hashtable<ConnectionType, Integer> typeMap = new Hashtable<ConnectionType, Integer>();
    private static final Hashtable<ConnectionType, Integer> maxChunk = new Hashtable<ConnectionType, Integer>();
    private static final Hashtable<ConnectionType, Integer> timeouts = new Hashtable<ConnectionType, Integer>();
    /** Readers on a slow link get 6 s (60 s when extra slow) per answer. */
    static boolean slowLink = false;
    static boolean extraSlowLink = false;
    private static final byte[] WAKE_UP = ByteUtil.hexToBytes("5507003F0000000101B8");

    static {
        for (ConnectionType type : ConnectionType.values()) {
            typeMap.put(type, 0);
            maxChunk.put(type, 0);
            timeouts.put(type, 1000);
        }
        typeMap.put(ConnectionType.AUDIO, 250);
        typeMap.put(ConnectionType.BLUETOOTH_2, 100);
        typeMap.put(ConnectionType.BLUETOOTH_4, 100);
        typeMap.put(ConnectionType.SERIAL, 256);
        typeMap.put(ConnectionType.USB, 256);
        maxChunk.put(ConnectionType.AUDIO, 65535);
        maxChunk.put(ConnectionType.BLUETOOTH_2, 65535);
        maxChunk.put(ConnectionType.BLUETOOTH_4, 120);
        maxChunk.put(ConnectionType.SERIAL, 65535);
        maxChunk.put(ConnectionType.USB, 65535);
        timeouts.put(ConnectionType.BLUETOOTH_4, 2000);
        if (Build.MODEL.equalsIgnoreCase("MI PAD")) {
            typeMap.put(ConnectionType.BLUETOOTH_4, 40);
            maxChunk.put(ConnectionType.BLUETOOTH_4, 40);
        }
    }

    final ConnectionType connectionType;
    final BBDeviceController deviceController;
    final AudioRouting linkHandler;
    /** The handshake succeeded: requests may be sent. */
    volatile boolean ready;
    /** Handshake waits and answers meet here. */
    final Object lock = new Object();
    final Object queueLock = new Object();
    final List<ProtocolFrame> commandQueue = new ArrayList<ProtocolFrame>();
    int retryCount;
    ResponseTimeoutThread responseTimeoutThread;
    /** Writes this link's frames. */
    Object audioLink;
    /** Bytes received and not yet framed. */
    final ByteArrayOutputStream connection = new ByteArrayOutputStream();

    private final BluetoothSocket socket;
    private final BluetoothGatt gatt;
    private final boolean wakeUp;
    private boolean wakeUpAnswered;
    private InputStream input;
    private Thread reader;
    private CommandQueueThread queueThread;
    private volatile boolean busy;
    private volatile boolean running;
    private int chunkSize = 100;
    private List<byte[]> chunks;
    private int chunkIndex;
    private List<byte[]> fragments;
    private byte[] lastPayload;
    private int crcErrors;

    CommLink(BBDeviceController controller, AudioRouting handler, ConnectionType type, BluetoothSocket bluetoothSocket,
            BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, Transaction gattInput, boolean wakeUp,
            Object gattLock, Hashtable deviceInfo, InputStream in, OutputStream out) {
        deviceController = controller;
        linkHandler = handler;
        connectionType = type;
        socket = bluetoothSocket;
        gatt = bluetoothGatt;
        this.wakeUp = wakeUp;
        try {
            if (type == ConnectionType.BLUETOOTH_2) {
                input = bluetoothSocket.getInputStream();
                audioLink = new AudioLink(bluetoothSocket.getOutputStream());
            } else if (type == ConnectionType.BLUETOOTH_4) {
                input = gattInput;
                audioLink = new AudioLink(bluetoothGatt, characteristic, gattLock);
            } else if (type == ConnectionType.SERIAL || type == ConnectionType.USB) {
                input = in;
                audioLink = new AudioLink(out);
            }
        } catch (IOException | RuntimeException e) {
            input = null;
        }
        if (type != ConnectionType.AUDIO && (input == null || audioLink == null)) {
            controller.reportErrorCode(type == ConnectionType.BLUETOOTH_2 ? ErrorCode.FAIL_TO_START_BTV2
                    : type == ConnectionType.BLUETOOTH_4 ? ErrorCode.FAIL_TO_START_BTV4 : ErrorCode.UNKNOWN, "");
            return;
        }
        running = true;
        queueThread = new CommandQueueThread(this);
        queueThread.start();
        if (input != null) {
            reader = new Thread(this::readLoop, "CommLink reader");
            reader.start();
        }
    }

    final ConnectionType getConnectionType() {
        return connectionType;
    }

    /** Polls the input, so that a stopped link leaves the stream's bytes to whoever reads it next. */
    private void readLoop() {
        byte[] buffer = new byte[512];
        try {
            while (running) {
                if (input.available() <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                int n = input.read(buffer, 0, Math.min(buffer.length, input.available()));
                if (n < 0) {
                    break;
                }
                if (n > 0 && running) {
                    onDataReceived(Arrays.copyOf(buffer, n));
                }
            }
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            if (running && connectionType == ConnectionType.BLUETOOTH_2) {
                deviceController.onBluetoothDisconnected();
            } else if (running && connectionType == ConnectionType.BLUETOOTH_4) {
                deviceController.onBleDisconnected();
            }
        }
    }

    /**
     * The handshake: over Bluetooth the wake-up frame first, then the host's announcement
     * {@code 50 80 00 03 00 <block size>} with its check byte. Blocks until the reader answers or
     * the retries run out (one caller at a time: two first requests at once handshake once). Over
     * audio, starts the legacy audio controller instead.
     */
    final synchronized void waitForReady() {
        if (ready) {
            return;
        }
        if (connectionType == ConnectionType.AUDIO) {
            Thread starter = new Thread(new EmptyAckTask(this));
            synchronized (lock) {
                starter.start();
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            return;
        }
        if (wakeUp && !wakeUpAnswered && (connectionType == ConnectionType.BLUETOOTH_2 || connectionType == ConnectionType.BLUETOOTH_4)) {
            exchange(WAKE_UP);
            if (!wakeUpAnswered) {
                return;
            }
        }
        int blockSize = typeMap.get(connectionType);
        byte[] hello = {0x50, (byte) 0x80, 0x00, 0x03, 0x00, (byte) (blockSize >> 8), (byte) blockSize, 0};
        hello[7] = Checksum.compute(Arrays.copyOf(hello, 7));
        if (connectionType == ConnectionType.BLUETOOTH_2 || connectionType == ConnectionType.BLUETOOTH_4) {
            hello = wrap(hello);
        }
        exchange(hello);
    }

    /** Sends a handshake frame and waits for its answer, with the usual retries. */
    private void exchange(byte[] frame) {
        synchronized (lock) {
            startTimeout(frame);
            write(frame);
            try {
                lock.wait(timeouts.get(connectionType) * 6L);
            } catch (InterruptedException e) {
            }
        }
        cancelTimeout();
    }

    /** AA frame BB, with AA, BB and CC escaped by CC: the Bluetooth handshake framing. */
    static byte[] wrap(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        for (byte b : frame) {
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                out.write(0xCC);
            }
            out.write(b);
        }
        out.write(0xBB);
        return out.toByteArray();
    }

    /** Queues a request; the queue thread sends it once the previous answer is in. */
    final void sendFrame(ProtocolFrame frame) {
        if (!ready) {
            waitForReady();
            if (!ready) {
                return;
            }
        }
        synchronized (queueLock) {
            commandQueue.add(frame);
            queueLock.notifyAll();
        }
    }

    final boolean isBusy() {
        return busy;
    }

    /** Sends one request: its first chunk now, the others as the reader acknowledges. */
    final void processFrame(ProtocolFrame frame) {
        busy = true;
        chunks = CommandCode.split(frame.serialize(), chunkSize);
        chunkIndex = 0;
        retryCount = 0;
        sendChunk(false);
    }

    private void sendChunk(boolean resend) {
        byte[] out = CommandCode.linkFrame(CommandCode.FRAME_DATA, resend, chunks.size(), chunkIndex, chunks.get(chunkIndex));
        startTimeout(CommandCode.linkFrame(CommandCode.FRAME_DATA, true, chunks.size(), chunkIndex, chunks.get(chunkIndex)));
        write(out);
    }

    /** Writes the frame again after a timeout. */
    final void retransmit(byte[] data) {
        write(data);
    }

    private void write(byte[] frame) {
        if (audioLink instanceof AudioLink && !((AudioLink) audioLink).send(frame)) {
            deviceController.reportErrorCode(ErrorCode.COMM_ERROR, "");
        }
    }

    private void startTimeout(byte[] frame) {
        cancelTimeout();
        responseTimeoutThread = new ResponseTimeoutThread(this, frame, timeouts.get(connectionType));
        responseTimeoutThread.start();
    }

    private void cancelTimeout() {
        if (responseTimeoutThread != null) {
            responseTimeoutThread.cancelled = true;
            responseTimeoutThread = null;
        }
    }

    /** Drops the queued requests after a failure; the next request starts afresh. */
    final void clearQueue() {
        synchronized (queueLock) {
            commandQueue.clear();
            busy = false;
            chunks = null;
            fragments = null;
            queueLock.notifyAll();
        }
    }

    /** The audio session ends with the link. */
    final void stopAudio() {
        if (RuntimeFlags.started) {
            RuntimeFlags.stop();
        }
    }

    /** Forgets the handshake and the queued requests: the next request handshakes again. */
    final void reset() {
        cancelTimeout();
        clearQueue();
        ready = false;
        synchronized (connection) {
            connection.reset();
        }
    }

    /** Ends the link and its threads and closes the transport. */
    final void disconnect() {
        running = false;
        reset();
        if (queueThread != null) {
            queueThread.cancelled = true;
            synchronized (queueLock) {
                queueLock.notifyAll();
            }
        }
        try {
            if (socket != null) {
                socket.close();
            } else if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Bytes from the reader: frames are cut out of them as they complete. */
    final void onDataReceived(byte[] data) {
        synchronized (connection) {
            connection.write(data, 0, data.length);
            byte[] buffered = connection.toByteArray();
            int used = ready ? onFrames(buffered) : onHandshake(buffered);
            connection.reset();
            connection.write(buffered, used, buffered.length - used);
        }
    }

    /** Handles the handshake answers in data; returns how many bytes were used. */
    private int onHandshake(byte[] data) {
        if (data.length == 0) {
            return 0;
        }
        if (data[0] == 0x66) {
            // wake-up answer: 66 len ... LRC
            if (data.length < 2 || data.length < (data[1] & 0xFF) + 3) {
                return 0;
            }
            int end = (data[1] & 0xFF) + 2;
            if (Checksum.computeLrc(Arrays.copyOf(data, end)) == data[end]) {
                wakeUpAnswered = true;
                answer();
            }
            return end + 1;
        }
        if (data[0] == (byte) 0xAA) {
            // a legacy reader answers the handshake with AA 51 ... BB: it is handed to the WisePad controller
            for (int i = 1; i < data.length; i++) {
                if (data[i] == (byte) 0xBB && data[i - 1] != (byte) 0xCC) {
                    if (data[1] == 0x51) {
                        write(ByteUtil.hexToBytes("AAF151001EBB"));
                        running = false;
                        new Thread(deviceController::waitForDeviceReady).start();
                        answer();
                    }
                    return i + 1;
                }
            }
            return 0;
        }
        int length = CommandCode.frameLength(data);
        if (length < 0) {
            return 0;
        }
        if (length == 0) {
            android.util.Log.d("CommLink", "CRC error");
            return data.length;
        }
        byte[] payload = Arrays.copyOfRange(data, 4, length - 1);
        if (payload.length >= 6 && payload[0] == 0x50 && payload[1] == 0x01) {
            int inner = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
            if (payload.length >= inner + 6 && Checksum.compute(Arrays.copyOf(payload, inner + 5)) == payload[inner + 5]) {
                Hashtable<String, String> info = AudioRouting.parseTlv(Arrays.copyOfRange(payload, 5, 5 + inner));
                AudioRouting.productId = info.containsKey("D3") ? info.get("D3") : "";
                String maxPacket = info.get("DF3A");
                int max = maxPacket == null ? chunkSize + 6 : Integer.parseInt(maxPacket, 16);
                chunkSize = Math.max(1, Math.min(max - 6, maxChunk.get(connectionType)));
                ready = true;
                answer();
            }
        }
        return length;
    }

    private void answer() {
        cancelTimeout();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Handles the link frames in data once the link is up; returns how many bytes were used. */
    private int onFrames(byte[] data) {
        int used = 0;
        while (used < data.length) {
            byte[] rest = Arrays.copyOfRange(data, used, data.length);
            int length = CommandCode.frameLength(rest);
            if (length < 0) {
                break;
            }
            if (length == 0) {
                android.util.Log.d("CommLink", "CRC error");
                if (++crcErrors == 3) {
                    crcErrors = 0;
                    deviceController.reportErrorCode(ErrorCode.CRC_ERROR, "");
                }
                return data.length;
            }
            crcErrors = 0;
            onFrame(rest[0], rest[1], Arrays.copyOfRange(rest, 4, length - 1));
            used += length;
        }
        return used;
    }

    private void onFrame(byte h0, byte h1, byte[] payload) {
        boolean resent = (h0 & 0x40) != 0;
        int type = h0 & 0x7;
        int total = (h1 >> 4) & 0xF;
        int index = h1 & 0xF;
        if (type == CommandCode.FRAME_RESEND_FROM) {
            if (chunks != null && index < chunks.size()) {
                chunkIndex = index;
                sendChunk(true);
            }
            return;
        }
        if (type != CommandCode.FRAME_DATA) {
            return;
        }
        if (payload.length == 0) {
            // the reader acknowledged a chunk: the next one goes; an acknowledgement of another
            // chunk (a late one, for a chunk sent twice) is dropped
            if (chunks == null || index != chunkIndex) {
                return;
            }
            cancelTimeout();
            if (++chunkIndex < chunks.size()) {
                sendChunk(false);
            } else {
                // the whole request is in: the next one may go while the reader works on its answer
                chunks = null;
                synchronized (queueLock) {
                    busy = false;
                    queueLock.notifyAll();
                }
            }
            return;
        }
        cancelTimeout();
        boolean duplicate = resent && Arrays.equals(payload, lastPayload);
        lastPayload = payload;
        if (fragments == null) {
            if (index != 0) {
                write(CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, total + 1, 0));
                return;
            }
            fragments = new ArrayList<byte[]>();
        }
        if (index < fragments.size()) {
            fragments.set(index, payload);
        } else if (index == fragments.size()) {
            fragments.add(payload);
        } else {
            write(CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, total + 1, fragments.size()));
            return;
        }
        write(CommandCode.ackFrame(CommandCode.FRAME_DATA, total + 1, index));
        if (index == total) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (byte[] fragment : fragments) {
                message.write(fragment, 0, fragment.length);
            }
            fragments = null;
            linkHandler.handleResponse(message.toByteArray(), duplicate);
        }
    }
}
