/*
 * Runs one Bluetooth link, over a classic socket stream (startBtV2) or a GATT characteristic fed
 * by a queued writer thread (startBtV4), and the framed protocol spoken on it. sendMessage queues
 * commands in messageQueue and notifies queueLock. sendMessageFrame wraps each message with a
 * 16-bit sequence and two checksums, and sendBluetoothData writes the result. Incoming chunks
 * reach onBluetoothDataReceived, which checks the frame checksum, finishes the handshake, advances
 * the sequence on acknowledgements, and acknowledges data frames while ignoring repeats.
 * parsePacket then unescapes, validates, decrypts and dispatches each payload to the controller.
 * handleDisconnect and stopThreads set running false, move state through 7 to 0 and join the
 * threads, while closeGatt only stops and disconnects the GATT link.
 */
package com.bbpos.bluetooth;

import com.bbpos.task.Checksum;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bbpos.command.StreamBuffer;
import com.bbpos.command.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

class BluetoothConnection
{
/**
 * Tears the link down first, then unregisters the receiver. An exception from unregisterReceiver
 * is swallowed, and it also skips the line that clears receiver.
 */
protected final void unregisterAndDisconnect(BtNotification notification)
{
        handleDisconnect(notification);
        try
{
        context.unregisterReceiver(null);
                                receiver = null;
        }
        catch (Exception e)
        {
        }
        }

/**
 * Writes state under this object's monitor, the same monitor the synchronized link methods hold.
 */
private synchronized void setState(int state)
{
        this.state = state;
        }

protected BluetoothConnection(Context context, WisePadController bluetoothManager)
{
        controller = bluetoothManager;
        this.context = context;
                new Handler(context.getMainLooper());
                // getDefaultAdapter returns null on a device without Bluetooth, and startBtV4
                // checks for that before using the link.
                adapter = BluetoothAdapter.getDefaultAdapter();
        }

	protected final synchronized void onDeviceConnected(BluetoothDevice device, BluetoothSocket socket)
		{
			// A newly connected socket always starts in framed mode, and the device is kept in the
			// static lastDevice before startBtV2 takes over the socket.
			framed = true;
			lastDevice = device;
			BluetoothConnection.socket = socket;
			startBtV2(socket);
			}

	/**
	 * Without an adapter nothing is stored or started; only FAIL_TO_START_BTV4 is reported.
	 */
	@TargetApi(18)
protected final synchronized void startBtV4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Transaction btv4Output, Object lock)
{
        if (adapter == null)
        {
        controller.onError(ErrorCode.FAIL_TO_START_BTV4, "");
        }
        else
        {
            this.gatt = gatt;
            this.characteristic = characteristic;
            if (this.characteristic.getUuid().equals(CHARACTERISTIC_UUID))
                {
            notifyEnabled = true;
                }
                                    // The Transaction from createBtv4Output becomes the reading
                                    // stream, so that call must come first; handleDisconnect later
                                    // closes it like a socket stream.
                                    inputStream = btv4Output;
            // The link runs before its reading thread starts, which reads only while it runs.
            running = true;
            receiveThread = new ReadThread(this, (byte) 0);
                                            receiveThread.start();
                                            // syncObject is static and is what sendBluetoothData
                                            // synchronizes on and notifies after queueing BTv4
                                            // bytes, so it must be set before anything is sent on
                                            // this link.
                                            syncObject = lock;
            framed = true;
    awaitingResponse = true;
            // Sequence 0 and packet id -1 mean the first acknowledged frame is 0 and the first
            // data packet is never treated as a duplicate; no frame of an earlier link waits for its
            // acknowledgement.
            sequence = 0;
            lastPacketId = -1;
            awaitingAck = false;
            sendThread = new SendThread(this, (byte) 0);
                                        sendThread.start();
                        // BTv4 writes go through this thread's queue, to which sendBluetoothData
                        // adds, rather than straight to the characteristic.
                        writerThread = new BleSendThread(this, (byte) 0);
                    writerThread.start();
                                    // The first handshake frame is written to the characteristic
                                    // directly, not through the writer queue;
                                    // onBluetoothDataReceived completes the handshake when the
                                    // reply arrives.
                                    this.characteristic.setValue(ByteUtil.hexToBytes("5507003F0000000101B8"));
                    this.gatt.writeCharacteristic(this.characteristic);
                        }
            }

protected final synchronized void startBtV2(BluetoothSocket socket)
{
        // A ConnectThread still held is stopped and dropped before this socket is taken over.
        if (handler != null)
{
        ConnectThread.handleDisconnect(handler);
                            handler = null;
            }
        try
        {
        BluetoothConnection.socket = socket;
                        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        }
        catch (IOException e)
{
        // If either stream cannot be opened, the mode is reset to NONE and the partial link is
        // torn down with a BTv2 disconnect notice. FAIL_TO_START_BTV2 is then reported, and no
        // thread is started.
        WisePadController.setConnectionMode(ConnectionType.NONE);
                            unregisterAndDisconnect(BtNotification.NotifyOnBTv2Disconnected);
                device = null;
                controller.onError(ErrorCode.FAIL_TO_START_BTV2, "");
                                return;
                }
        BluetoothConnection mgr = this;
                mgr.running = true;
        mgr.awaitingResponse = true;
// State 5 holds from here until onBluetoothDataReceived sets 6 on the handshake reply or the first
// matching acknowledgement.
mgr.setState(5);
        // Starts from sequence 0. lastPacketId is set to -1 so packet id 0 is accepted. No frame of
        // an earlier link waits for its acknowledgement.
        mgr.sequence = 0;
        mgr.lastPacketId = -1;
        mgr.awaitingAck = false;
        mgr.receiveThread = new ReadThread(mgr, (byte) 0);
                                            mgr.receiveThread.start();
                                mgr.sendThread = new SendThread(mgr, (byte) 0);
                                        mgr.sendThread.start();
                                        // The handshake frame goes out only after both threads are
                                        // running, so the reply can be read.
                                        mgr.sendBluetoothData(ByteUtil.hexToBytes("5507013F0000000101B8"));
                                        new Thread(new InitTimeoutTask(mgr)).start();
                                        }

/**
 * Returns false without queueing while a Command is still pending, so at most one Command waits
 * for its reply; other CipherBase kinds are queued regardless. When nothing is pending, the
 * acknowledgement timer is cancelled. Every accepted message resets retryCount to 0, and notifying
 * queueLock wakes one thread waiting on it, if any.
 */
protected final boolean sendMessage( CipherBase command)
{
				new StringBuilder("[sendMessage] message.getCmd() : ").append(command.getMode()).toString();
                                
				if (pendingMessage != null && (command instanceof Command))
				{
					return false;
					}
				if (pendingMessage == null)
				{
					cancelAckTimer();
				}
				retryCount = 0;
				synchronized (messageQueue)
				{
					messageQueue.add(command);
					}
				synchronized (queueLock)
				{
					queueLock.notify();
					}
				return true;
				}

/**
 * Does nothing when no timer is held, so callers may call it unconditionally.
 */
protected final void cancelAckTimer() {
        if (ackTimer != null) {
            AckTimer.cancel(ackTimer);
            ackTimer = null;
        }
    }

    /**
     * Ends the wait for a reply; with pendingMessage null, sendMessage accepts the next Command.
     */
    protected final void clearPendingMessage() {
        pendingMessage = null;
        cancelAckTimer();
    }


static final Object lock = new Object();
    static
    {
        new Object();
        new Object();
        new Object();
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
        BluetoothConnection.class.getName();
    }
    /**
     * Only a characteristic with this UUID sets notifyEnabled in startBtV4.
     */
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
/**
 * Static, so every instance shares it; startBtV4 sets it from its lock argument.
 */
protected static Object syncObject;
protected static final byte[] PREFIX_BYTES = { 115, 22, 11, -61 };

	BluetoothAdapter adapter;
	protected BluetoothGatt gatt;
	protected BluetoothGattCharacteristic characteristic;
	ConnectThread handler;
	private Context context;
WisePadController controller;

	BluetoothDevice device = null;

	/**
	 * Static, so the last device and socket outlive any one connection object; handleDisconnect
	 * closes whichever socket was stored last and does not clear it.
	 */
	protected static BluetoothDevice lastDevice = null;
	protected static BluetoothSocket socket;
	InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Both threads are replaced by each start method; handleDisconnect and stopThreads join them
	 * and set them to null.
	 */
	private ReadThread receiveThread = new ReadThread(this, (byte) 0);
	private SendThread sendThread = new SendThread(this, (byte) 0);
	/**
	 * Guarded by its own monitor in sendMessage; queueLock is a separate monitor used for the
	 * wake-ups.
	 */
	ArrayList<CipherBase> messageQueue = new ArrayList<>();

	Object queueLock = new Object();
	private BleSendThread writerThread;

/**
 * Id of the last data frame handed to parsePacket. A frame carrying the same id is acknowledged
 * again but not parsed twice, and -1 never matches an id read from two bytes, which is 0 to 65535.
 */
int lastPacketId;
/**
 * True from link start until the handshake reply, the first matching acknowledgement, or the
 * byte-102 chunk; while it is true, an acknowledgement also reports the connection.
 */
boolean awaitingResponse = false;
	private Transaction btv4Output;
	private StreamBuffer btv4Stream;

/**
 * When true, outgoing messages are wrapped in a frame and incoming chunks must carry a valid frame
 * checksum; when false, bytes go out and come in raw.
 */
boolean framed;
protected boolean running = false;
boolean notifyEnabled = true;
/**
 * Set by every sendMessageFrame, and cleared when the acknowledgement with the current sequence
 * arrives.
 */
boolean awaitingAck = false;
/**
 * The Command awaiting its reply. It is cleared by handleAck on a matching mode, by
 * clearPendingMessage, and by the handshake paths.
 */
CipherBase pendingMessage;
int retryCount;
private AckTimer ackTimer;
/**
 * Sequence of the frame now waiting for acknowledgement; it is kept in 0..65535 and written as two
 * big-endian bytes.
 */
int sequence;

/**
 * Values set in this class: 5 when a BTv2 link starts, 6 when the handshake completes, 7 during
 * teardown and 0 at its end. handleDisconnect skips its teardown in states 0 and 7.
 */
int state;
    private BroadcastReceiver receiver;

/**
 * Clears the pending Command only when the response's mode equals its own, so a response for
 * another command leaves the wait and its timer running.
 */
protected final void handleAck(DesCipher response) {
        if (pendingMessage != null && response.getMode() == pendingMessage.getMode()) {
            clearPendingMessage();
        }
    }

    /**
     * After an acknowledgement whose answer comes later: the command stays pending but is not
     * written again, and a reading thread (a new one if the last has ended) waits for the answer.
     */
    protected final void startReaderThread() {
        cancelAckTimer();
        // No thread is started once running is false, so a link that was torn down is not revived.
        if (running && (receiveThread == null || !receiveThread.isAlive())) {
            receiveThread = new ReadThread(this, (byte) 0);
            receiveThread.start();
        }
    }

    /**
     * Returns the pending command's mode, or -1 when no command is pending.
     */
    protected final byte getPendingCmd() {
        if (pendingMessage != null) {
            return pendingMessage.getMode();
        }
        return -1;
    }

/**
 * Synchronized, so frames from the send path and acknowledgements from the read path are written
 * one whole call at a time. BTv2 bytes are written and flushed immediately, BTv4 bytes are queued
 * for writerThread with syncObject notified, and any other connection mode drops the bytes. A
 * write failure tears the link down with a BTv2 disconnect notice.
 */
@SuppressLint("NewApi")
final synchronized void sendBluetoothData(byte[] bytes)
{
    new StringBuilder("[sendBluetoothData] data : ").append(TlvUtils.toHexString(bytes)).append(",  Thread.currentThread().getId() : ").append(Thread.currentThread().getId()).toString();
            try
            {
            if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_2)
{
            outputStream.write(bytes, 0, bytes.length);
                                                outputStream.flush();
                }
                else if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_4)
        {
            writerThread.queue.add(bytes);
            synchronized (syncObject)
{
            syncObject.notify();
                    }
                                                }
                }
                catch (IOException e)
    {
            handleDisconnect(BtNotification.NotifyOnBTv2Disconnected);
                }
        }
/**
 * Teardown order: stop running and wake queueLock waiters, mark state 7, close both streams, join
 * the reader and then the sender, close the socket, stop any ConnectThread, and mark state 0. The
 * listener hears of it only when no session is active: onBtV2Disconnected for
 * NotifyOnBTv2Disconnected, or FAIL_TO_START_BTV2 for NotifyOnError.
 */
protected final synchronized void handleDisconnect(BtNotification notification)
{
        if (state != 7 && state != 0)
    {
            running = false;
        synchronized (queueLock)
    {
            queueLock.notify();
                }
            setState(7);
     if (outputStream != null)
    {
                try
    {
    outputStream.close();
                }
            catch (IOException e)
    {
    e.printStackTrace();
                }
            }
            if (inputStream != null)
            {
                        try
                    {
   inputStream.close();
                    }
                                                catch (IOException e)
   {
    e.printStackTrace();
                        }
                }
            if (receiveThread != null)
    {
                        try
                        {
            receiveThread.join();
                                }
                            catch (Exception e)
   {
           e.printStackTrace();
                                }
         receiveThread = null;
               }
            if (sendThread != null)
{
                        try
        {
            sendThread.join();
                            }
                        catch (Exception e)
    {
             e.printStackTrace();
                            }
        sendThread = null;
                    }
            if (socket != null)
        {
                        try
       {
  socket.close();
                }
                                    catch (IOException e)
             {
          e.printStackTrace();
                        }
                }
            if (handler != null)
{
                        ConnectThread.handleDisconnect(handler);
                            handler = null;
                        }
            // One specific device model gets an extra one-second pause, both after teardown and
            // when teardown is skipped.
            if (Build.MODEL.equalsIgnoreCase("T-Mobile myTouch Q"))
        {
                        try
              {
            Thread.sleep(1000L);
       }
                        catch (InterruptedException e)
        {
           e.printStackTrace();
                        }
                                    }
                setState(0);
            if (!WisePadController.sessionActive)
            {
            if (notification == BtNotification.NotifyOnBTv2Disconnected)
    {
            controller.onBtV2Disconnected();
                            return;
                            }
            if (notification == BtNotification.NotifyOnError) {
                controller.onError(ErrorCode.FAIL_TO_START_BTV2, "");
            }
        }
    }
    else if (Build.MODEL.equalsIgnoreCase("T-Mobile myTouch Q"))
{
            try
            {
            Thread.sleep(1000L);
                    }
                catch (InterruptedException e)
                {
            e.printStackTrace();
        }
    }
}


    /**
     * Only clears running, sets state 0 and disconnects the gatt. No thread is joined and the gatt
     * is neither closed nor cleared, and since state becomes 0, a later handleDisconnect skips its
     * teardown.
     */
    @TargetApi(18)
    protected final synchronized void closeGatt() {
        running = false;
        setState(0);
        if (this.gatt != null) this.gatt.disconnect();
    }

    /**
     * Unlike handleDisconnect, it closes no stream or socket and notifies no listener. queueLock
     * is notified after the reader is joined and before the sender is joined, so a sender waiting
     * on it is woken before that join.
     */
    protected final void stopThreads() {

        try
    {
            context.unregisterReceiver(null);
                }
                catch (Exception ignored)
    {
            }
        running = false;
        setState(7);
        if (receiveThread != null) {
            try {
                receiveThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiveThread = null;
        }
        synchronized (queueLock) {
            queueLock.notify();
        }
        if (sendThread != null) {
            try {
                sendThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendThread = null;
        }

        if (Build.MODEL.equalsIgnoreCase("T-Mobile myTouch Q"))
    {
            try
        {
            Thread.sleep(1000L);
                    }
                                catch (InterruptedException e)
    {
            e.printStackTrace();
                            }
        }
        setState(0);
    }

/**
 * Unescapes the packet, checks its length and checksum, logs the outcome, then dispatches it. A
 * packet starting with 0xF1 becomes a DesCipher for controller.handleResponse; any other becomes a
 * Command for WisePadController.dispatchCommand. Bytes past the checked length are cut off.
 */
final void parsePacket(byte[] parPacket) {
        new StringBuilder("[dataReceived] packet : ").append(TlvUtils.toHexString(parPacket)).append(", Thread.currentThread().getId() : ").append(Thread.currentThread().getId()).toString();

        // drop 0xAA and 0xBB bytes; 0xCC escapes the byte that follows it
        ByteArrayOutputStream baosSTRemoved = new ByteArrayOutputStream();
        for (int i = 0; i < parPacket.length; i++) {
            if (parPacket[i] != (byte) 0xAA && parPacket[i] != (byte) 0xBB) {
                if(parPacket[i] == (byte) 0xCC){
                    i++;
                }
                baosSTRemoved.write(parPacket[i]);
            }
        }
        parPacket = baosSTRemoved.toByteArray();
        // 0 means valid, -2 a checksum mismatch, -3 too short; both error codes stop after
        // logging.
        int crcError = 0;

        // An 0xF1 packet is a fixed four bytes, and the checksum over bytes 0-2 must equal byte 3.
        // Other packets carry a big-endian length in bytes 2-3: for example, 00 03 needs at least
        // 8 bytes, checksums bytes 0-6 against byte 7, and keeps the first 8 bytes.
        if (parPacket.length >= 4) {
            if (parPacket[0] == (byte) 0xF1) {
                // check crc
                byte[] crcRange = new byte[3];
                System.arraycopy(parPacket, 0, crcRange, 0, crcRange.length);
                byte crc = Checksum.compute(crcRange);

                if (crc != parPacket[crcRange.length]) {
                    // CRC fail
                    crcError = -2;
                    byte[] newPacket = new byte[4];
                    System.arraycopy(parPacket, 0, newPacket, 0, newPacket.length);
                    parPacket = newPacket;
                } else {
                    byte[] newPacket = new byte[4];
                    System.arraycopy(parPacket, 0, newPacket, 0, newPacket.length);
                    parPacket = newPacket;
                }
            }
            else if (parPacket.length >= 5) {
                // check packet length eligibility
                int fixedLength = ((parPacket[2] & 0xff)<<8) | (parPacket[3] & 0xff);
                if (parPacket.length >= fixedLength+5) {
                    // check crc
                    byte[] crcRange = new byte[4 + fixedLength];
                    System.arraycopy(parPacket, 0, crcRange, 0, crcRange.length);
                    byte crc = Checksum.compute(crcRange);

                    if (crc != parPacket[crcRange.length]) {
                        // CRC fail
                        crcError = -2;
                        byte[] newPacket = new byte[5 + fixedLength];
                        System.arraycopy(parPacket, 0, newPacket, 0, newPacket.length);
                        parPacket = newPacket;
                    } else {
                        byte[] newPacket = new byte[5 + fixedLength];
                        System.arraycopy(parPacket, 0, newPacket, 0, newPacket.length);
                        parPacket = newPacket;
                    }
                } else {
                    crcError = -3;
                }
            } else {
                crcError = -3;
            }
        } else {
            crcError = -3;
        }

        try {
            // Any exception while logging is ignored, so logging never stops dispatch.
            String data = ByteUtil.bytesToHex(parPacket);
            if (crcError == -2){
                WisePadController.going_fe();
                DebugLog.log("[BluetoothManager] [dataReceived] in:"+data+" (CRC Fail)");
            } else if (crcError == -3) {
            WisePadController.going_fe();
                DebugLog.log("[BluetoothManager] [dataReceived] in:"+data+" (Wrong Length)");
            } else {
            WisePadController.going_fe();
                DebugLog.log("[BluetoothManager] [dataReceived] in:"+data+" (CRC Success)");
            }
        } catch (Exception e) {}

        if (crcError == -3 || crcError == -2) {
            return;
        }

        if (parPacket[0] == (byte) 0xF1) {
            DesCipher response = new DesCipher(parPacket[1], parPacket[2]);
            controller.handleResponse(response);
        }
        else {
            try {
                // The payload is the run of bytes named by the length field, lying between the
                // 4-byte header and the checksum.
                int fixedLength = ((parPacket[2] & 0xff)<<8) | (parPacket[3] & 0xff);
                byte[] value = new byte[fixedLength];
                System.arraycopy(parPacket, 4, value, 0, value.length);

                if ((parPacket[1] & 0x40) == 0x40) {
                    // Is encrypted
                    value = TripleDesUtil.decryptBlock(value, TlvUtils.fromHexString(controller.getSessionKey()));
                    // the last byte gives the number of padding bytes before it
                    byte numOfZeros = value[value.length-1];
                    // For example, an 8-byte decrypted block ending in 03 keeps its first 8 - 3 -
                    // 1 = 4 bytes.
                    byte[] newResponse = new byte[value.length - numOfZeros - 1];
                    System.arraycopy(value, 0, newResponse, 0, newResponse.length);
                    value = newResponse;
                }

                // Any exception while slicing, decrypting or dispatching is swallowed, so the
                // packet is dropped without notice.
                Command msg = new Command(parPacket[0], parPacket[1], value);
                WisePadController.dispatchCommand(msg);
            } catch (Exception e) {

            }
        }
    }

/**
 * Runs the check on a new thread, so the caller does not block in handleDisconnect's joins and
 * sleep.
 */
protected final void checkConnection()
{
    new Thread(() -> {
        // a link whose threads stopped is torn down, so the listener learns it is gone
        if (!running && state != 0) {
            handleDisconnect(BtNotification.NotifyOnBTv2Disconnected);
        }
    }).start();
}

/**
 * Must be called before startBtV4, which takes the returned Transaction as its reading stream. On
 * failure it reports FAIL_TO_START_BTV4, disconnects, closes and drops the gatt, and returns null.
 */
@SuppressLint("NewApi")
protected final Transaction createBtv4Output()
{
        try
{
        btv4Stream = new StreamBuffer();
                                            btv4Output = new Transaction(btv4Stream);
                            return btv4Output;
        }
                    catch (Exception e)
        {
            controller.onError(ErrorCode.FAIL_TO_START_BTV4, "");
            if (gatt != null)
    {
                gatt.disconnect();
                gatt.close();
                            gatt = null;
                }
                        return null;
    }
                    }

/**
 * Each Command becomes pendingMessage and restarts the acknowledgement timer; every message,
 * Command or not, sets awaitingAck. In framed mode the data is wrapped in a frame, otherwise the
 * decrypted bytes are written as they are.
 */
final void sendMessageFrame(CipherBase message)
{
			new StringBuilder("[send] message : ").append(message.getMode()).toString();

					                if (message == null)
                {
                return;
                }

byte[] data = message.decrypt();
        if (message instanceof Command)
            {
            pendingMessage = (Command) message;
            cancelAckTimer();
            ackTimer = new AckTimer(this);
            ackTimer.start();
            }

    awaitingAck = true;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (framed)
            {
    // A frame is 17 bytes plus the data. For example, 3 data bytes give a 20-byte frame whose byte
    // 1 is 17, the count after the first three bytes. Bytes 4-5 carry the current sequence
    // big-endian, and the data checksum comes before the frame checksum, which covers every byte
    // before it.
    baos.write(0x55);
            baos.write((byte) (data.length + 14));
            baos.write(0x00);
            baos.write(0x43);
            baos.write((byte) (sequence >> 8));
            baos.write((byte) (sequence));
            baos.write(0x00);
            baos.write(0x01);

            baos.write((byte) 0x95);
            baos.write((byte) 0x19);
            baos.write((byte) (data.length + 8));
            baos.write((byte) 0x1B);
            baos.write((byte) 0x12);
            baos.write((byte) 0x82);
            baos.write((byte) data.length);
            baos.write(data, 0, data.length);
            baos.write(computeSecondaryChecksum(data));
            baos.write(computeChecksum(baos.toByteArray()));
            sendBluetoothData(baos.toByteArray());
                }
                else
    {
     sendBluetoothData(data);
                }
                }

/**
 * Adds the signed bytes and subtracts the low 8 bits of the sum from 0x55. For example, {0x55,
 * 0x06} sums to 0x5B and gives (byte)(0x55 - 0x5B) = 0xFA. Only the low 8 bits count, so signed
 * addition matches unsigned, and a whole frame plus this byte sums to 0x55 mod 256.
 */
private static byte computeChecksum(byte[] data)
{
    int sum = 0;
    for (int i = 0; i < data.length; i = i + 1)
    {
        sum = sum + data[i];
    }
    return (byte) (0x55 - (sum & 0xFF));
}

/**
 * Same as computeChecksum but with base 0x75 and twice the data length added to the sum. For
 * example, {0x01, 0x02} gives 3 + 4 = 7, and 0x75 - 7 = 0x6E; empty data gives 0x75.
 */
private static byte computeSecondaryChecksum(byte data[])
{
    int len = 0;
    for(int i = 0; i < data.length; i++) {
        len = (len + data[i]);
    }
    return (byte) (0x75 - ((len + (data.length + data.length)) & 0xFF));
}

/**
 * Has an empty body, so calls to it do nothing.
 */
static void log(BluetoothConnection connection, String message)
{
}

/**
 * Clears the connection's device whatever device is passed in.
 */
static void clearDevice(BluetoothConnection connection, BluetoothDevice device)
{
    connection.device = null;
}

/**
 * Clears the connection's ConnectThread whatever thread is passed in.
 */
static void clearConnectThread(BluetoothConnection connection, ConnectThread thread)
{
    connection.handler = null;
}

/**
 * Checks run in this order: the frame checksum when framed, the raw hand-off when not, first byte
 * 102 or 119, then byte 3 as 2 (handshake reply), 65 (acknowledgement) or 66 (data). Any other
 * byte 3 is ignored. Any exception, such as a chunk shorter than an index read, drops the chunk.
 */
static void onBluetoothDataReceived(BluetoothConnection connection, byte[] data)
{
    new StringBuilder("[bluetoothDataReceived] data : ").append(TlvUtils.toHexString(data)).toString();
    try
    {
        // For example, the chunk 55 06 00 02 F8 passes, since 0x55 + 0x06 + 0x02 = 0x5D and
        // (byte)(0x55 - 0x5D) = 0xF8.
        if (connection.framed)
        {
            // last byte is the frame checksum
            byte[] checked = new byte[data.length - 1];
            System.arraycopy(data, 0, checked, 0, checked.length);
            if (computeChecksum(checked) != data[checked.length])
            {
                return;
            }
        }
        if (!connection.framed)
        {
            // In raw mode the whole chunk is one packet, and afterwards one waiter on queueLock is
            // woken.
            connection.parsePacket(data);
            synchronized (connection.queueLock)
            {
                connection.queueLock.notify();
            }
            return;
        }
        // First byte 102 ends framing: the reader is now in raw mode. The connection is marked up,
        // framing is turned off, and command 80 is sent raw.
        if (data[0] == 102)
        {
            connection.clearPendingMessage();
            connection.awaitingResponse = false;
            WisePadController.going_fe();
            connection.setState(6);
            lastDevice = connection.device;
            connection.device = null;
            connection.framed = false;
            byte[] payload = new byte[3];
            payload[0] = WisePadController.deviceModeCode;
            payload[2] = -6;
            // framed is already false, so sendMessageFrame writes this command unframed; it
            // becomes the pending Command with a running acknowledgement timer.
            connection.sendMessageFrame(new Command((byte) 80, payload));
            return;
        }
        if (data[0] == 119)
        {
            // the reader restarted: the link starts over with the framed handshake
            connection.framed = true;
            connection.sequence = 0;
            connection.lastPacketId = -1;
            connection.awaitingResponse = true;
            connection.sendBluetoothData(ByteUtil.hexToBytes("5507013F0000000101B8"));
            return;
        }
        // A byte 3 of 2 completes the handshake without any acknowledgement. The listener is told
        // for the current connection mode, and the device moves to lastDevice.
        if (data[3] == 2)
        {
            connection.clearPendingMessage();
            connection.awaitingResponse = false;
            if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_2)
            {
                connection.controller.onBtV2Connected(connection.device);
            }
            else if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_4)
            {
                connection.controller.onBtV4Connected(connection.device);
            }
            WisePadController.going_fe();
            connection.setState(6);
            lastDevice = connection.device;
            connection.device = null;
            return;
        }
        if (data[3] == 65)
        {
            // acknowledgement of the frame with the current sequence number
            int ackSequence = (data[4] & 0xff) << 8 | data[5] & 0xff;
            // An acknowledgement for any other sequence is ignored, and the current frame stays
            // unacknowledged.
            if (ackSequence == connection.sequence)
            {
                connection.awaitingAck = false;
                // The sequence wraps at 16 bits: 65535 advances to 0.
                connection.sequence = (connection.sequence + 1) % 65536;
                // The first acknowledgement after start also completes the handshake when no
                // byte-3 reply came first.
                if (connection.awaitingResponse)
                {
                    connection.awaitingResponse = false;
                    if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_2)
                    {
                        connection.controller.onBtV2Connected(connection.device);
                    }
                    else if (WisePadController.getConnectionMode() == ConnectionType.BLUETOOTH_4)
                    {
                        connection.controller.onBtV4Connected(connection.device);
                    }
                    WisePadController.going_fe();
                    connection.setState(6);
                    lastDevice = connection.device;
                    connection.device = null;
                }
                // Wakes one waiter on queueLock now that the frame is acknowledged.
                synchronized (connection.queueLock)
                {
                    connection.queueLock.notify();
                }
                return;
            }
            return;
        }
        if (data[3] != 66)
        {
            return;
        }
        // Data frames carry the id in bytes 4-5, the payload length in byte 15 and the payload
        // from byte 16, followed by its checksum. For example, length 3 puts the checksum at byte
        // 19.
        int length = data[15] & 0xff;
        int packetId = (data[4] & 0xff) << 8 | data[5] & 0xff;
        byte[] payload = new byte[length];
        System.arraycopy(data, 16, payload, 0, payload.length);
        if (computeSecondaryChecksum(payload) != data[length + 16])
        {
            return;
        }
        // acknowledge the received frame
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The acknowledgement echoes the id bytes and ends with the frame checksum, making a
        // 9-byte frame whose byte 1, 6, counts the bytes after the first three.
        stream.write(85);
        stream.write(6);
        stream.write(0);
        stream.write(2);
        stream.write(data[4]);
        stream.write(data[5]);
        stream.write(0);
        stream.write(66);
        stream.write(computeChecksum(stream.toByteArray()));
        connection.sendBluetoothData(stream.toByteArray());
        // The acknowledgement goes out before the duplicate check, so a repeated id is answered
        // again but parsed only once.
        if (connection.lastPacketId == packetId)
        {
            return;
        }
        connection.lastPacketId = packetId;
        connection.parsePacket(payload);
        return;
    }
    catch (Exception e)
    {
        return;
    }
}

/**
 * Frames and writes the message immediately through sendMessageFrame, without passing through
 * messageQueue.
 */
static void send(BluetoothConnection connection, CipherBase message)
{
    connection.sendMessageFrame(message);
}
}
