/*
 * Runs a framed request and response link to a card reader over audio, classic Bluetooth,
 * Bluetooth LE or serial. The constructor picks a sender and reader pair for the mode and starts a
 * watchdog. For the two Bluetooth modes it also starts a StartTask thread that runs handshake,
 * which sends a setup frame and blocks on responseLock until onDataReceived parses a reply and
 * notifies it. sendCommand splits an encoded command into chunks of chunkSize, and buildFrame
 * wraps each chunk with a header, length and checksum. onDataReceived sends the next chunk on an
 * empty acknowledgement, resends on a type 6 request, and reassembles incoming fragments before
 * passing the message to responseHandler. The current retry frame lives in sendTask, which
 * cancelSend, pauseSend and resumeSend manage.
 */
package com.bbpos.app.controller;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.bbpos.controller.DeviceConfig;
import com.bbpos.task.Checksum;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances are per connection, but the mode tables, the event flags, lastFrame and the
 * last-command flags are static and shared by every instance.
 */
final class CommChannel
{
	/**
	 * Each of the three event flags lets its listener callback in onDataReceived fire once, until
	 * resetEventFlags clears all three.
	 */
	private static boolean eventOneSent = false;
	private static boolean eventThreeSent = false;
	private static boolean eventTwoSent = false;
	/**
	 * Upper bound for chunkSize per mode: chunkSize becomes the smaller of this and the device's
	 * reported maximum packet size minus 6.
	 */
	private static Hashtable<DeviceMode, Integer> maxChunkSizes = new Hashtable();
	/**
	 * Block size written as two big-endian bytes into the non-serial handshake frame; a size of 0,
	 * as for NONE, makes handshake report an error and stop.
	 */
	protected static final Hashtable<DeviceMode, Integer> blockSizes;
	/**
	 * Retry timeout per mode, passed to every SendTask created in this class.
	 */
	static final Hashtable<DeviceMode, Integer> timeouts;
	/**
	 * Set only when a type 102 reply passes its LRC check; handshake reads it to decide whether
	 * the Bluetooth wakeup got an answer.
	 */
	private boolean ackReceived;
	private boolean busy;
	private BluetoothSocket socket;
	private BluetoothGatt bluetoothGatt;
	final DeviceMode channelType;
	/**
	 * Index into chunks of the chunk being sent; buildFrame returns null when it falls outside 0
	 * to size-1, which is how the last acknowledgement ends a send.
	 */
	int chunkIndex;
	List<byte[]> chunks = null;
	DataSender writer;
	ChannelReader reader;
	/**
	 * Default until device info sets it, either in the audio constructor or in the reply parsed by
	 * onDataReceived.
	 */
	int chunkSize = 100;
	BBDeviceController listener;
	/**
	 * Collects bytes for Bluetooth and serial, where one frame can arrive over several reads;
	 * audio mode never creates it.
	 */
	ByteArrayOutputStream receiveBuffer;
	/**
	 * Notified when a command is queued and when a full response has been reassembled.
	 */
	final Object queueLock = new Object();
	private ReceiveTask receiveTask;
	private SerialReceiveTask serialReceiveTask;
	private boolean needsWakeup;
	int attempts;
	SendTask sendTask;
	private SendTask pendingSendTask;
	private Watchdog watchdog;
	List<Command> pendingCommands = new ArrayList();
	/**
	 * Becomes true once device info is known; before that onDataReceived parses handshake replies,
	 * after it parses data frames. reset clears it so the next sendCommand repeats the handshake.
	 */
	protected boolean ready;
	/**
	 * Incoming pieces of one message, stored at their frame index; null between messages.
	 */
	private List<byte[]> fragments = null;
	private DeviceHandler responseHandler;
	/**
	 * Audio framing errors since the last valid frame; an error is reported only when the count
	 * reaches exactly 3.
	 */
	private int errorCount = 0;
	/**
	 * Payload of the last valid frame, compared with a resent frame so a repeated message can be
	 * flagged as a duplicate.
	 */
	private static byte[] lastFrame = new byte[0];
	/**
	 * handshake waits on this lock; onDataReceived notifies it after an acknowledgement, a parsed
	 * device-info reply, or the wrapped frame whose second byte is 81.
	 */
	final Object responseLock = new Object();
	/**
	 * Both flags are rewritten by every sendCommand that gets past the handshake.
	 */
	static boolean lastCommandSpecial = false;
	static boolean lastStatusOk = false;
	
	static
	{
		timeouts = new Hashtable();
		timeouts.put(DeviceMode.NONE, Integer.valueOf(0));
		timeouts.put(DeviceMode.AUDIO, Integer.valueOf(1000));
		timeouts.put(DeviceMode.BLUETOOTH_2, Integer.valueOf(1000));
		timeouts.put(DeviceMode.BLUETOOTH_4, Integer.valueOf(2000));
		timeouts.put(DeviceMode.SERIAL, Integer.valueOf(1000));
		
		maxChunkSizes.put(DeviceMode.NONE, Integer.valueOf(0));
		maxChunkSizes.put(DeviceMode.AUDIO, Integer.valueOf(65535));
		maxChunkSizes.put(DeviceMode.BLUETOOTH_2, Integer.valueOf(65535));
		maxChunkSizes.put(DeviceMode.BLUETOOTH_4, Integer.valueOf(120));
		maxChunkSizes.put(DeviceMode.SERIAL, Integer.valueOf(65535));
		
		blockSizes = new Hashtable();
		blockSizes.put(DeviceMode.NONE, Integer.valueOf(0));
		blockSizes.put(DeviceMode.AUDIO, Integer.valueOf(250));
		blockSizes.put(DeviceMode.BLUETOOTH_2, Integer.valueOf(100));
		blockSizes.put(DeviceMode.BLUETOOTH_4, Integer.valueOf(100));
		blockSizes.put(DeviceMode.SERIAL, Integer.valueOf(256));
		// On this model both the Bluetooth LE chunk cap and its block size drop from their
		// defaults to 40.
		if (Build.MODEL.equalsIgnoreCase("MI PAD"))
		{
			maxChunkSizes.put(DeviceMode.BLUETOOTH_4, Integer.valueOf(40));
			blockSizes.put(DeviceMode.BLUETOOTH_4, Integer.valueOf(40));
		}
	}
	
	/**
	 * Builds the sender and reader for the mode and starts the reader. If the inputs for the mode
	 * are missing, or the Bluetooth streams cannot be opened, it reports an error and returns
	 * before the watchdog is started. Serial mode calls onAudioReady straight away. Audio mode is
	 * marked ready only when deviceInfo is given; otherwise the first sendCommand performs a
	 * handshake. Bluetooth modes hand the handshake to a separate thread because handshake blocks
	 * on responseLock.
	 */
	@SuppressLint({"NewApi"})
	protected CommChannel(BBDeviceController controller, DeviceHandler handler, DeviceMode mode, BluetoothSocket bluetoothSocket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, DeviceConfig config, boolean wakeup, Object gattLock, Hashtable<String, String> deviceInfo, InputStream serialInputStream, OutputStream serialOutputStream)
	{
		listener = controller;
		responseHandler = handler;
		channelType = mode;
		needsWakeup = wakeup;
		ready = false;
		if (mode == DeviceMode.AUDIO)
		{
			writer = new AudioWriter(controller, this);
			reader = new AudioReceiver(this);
			reader.startReading();
			AudioState.handler = responseHandler;
			AudioState.writer = (AudioWriter)writer;
			AudioState.receiver = (AudioReceiver)reader;
			if (deviceInfo != null)
			{
				deviceInfo.get("firmwareVersion");
				String productId = deviceInfo.get("productId");
				deviceInfo.get("packetFormatId");
				String maxSendPacketSize = deviceInfo.get("maxSendPacketSize");
				ready = true;
				if (productId == null)
					DeviceHandler.productId = "";
				else
					DeviceHandler.productId = productId;
				// maxSendPacketSize is parsed as hex: "0100" gives 256 - 6 = 250, and min(250,
				// 65535) leaves chunkSize at 250.
				chunkSize = Math.min(Integer.parseInt(maxSendPacketSize, 16) - 6, maxChunkSizes.get(mode).intValue());
			}
		}
		else if (mode == DeviceMode.BLUETOOTH_2)
		{
			if (bluetoothSocket == null)
			{
				controller.notifyError(ErrorCode.UNKNOWN);
				controller.disconnectBluetooth2();
				return;
			}
			OutputStream socketOutput;
			InputStream socketInput;
			try
			{
				socketOutput = bluetoothSocket.getOutputStream();
				socketInput = bluetoothSocket.getInputStream();
			}
			catch (Exception e)
			{
				controller.notifyError(ErrorCode.FAIL_TO_START_BTV2);
				DeviceHandler.notifyUnsupported(mode);
				return;
			}
			ackReceived = false;
			socket = bluetoothSocket;
			receiveBuffer = new ByteArrayOutputStream();
			writer = new OutputStreamSender(socketOutput);
			reader = new StreamReceiver(this, socketInput);
			reader.startReading();
		}
		else if (mode == DeviceMode.BLUETOOTH_4)
		{
			if ((gatt == null) || (characteristic == null) || (config == null))
			{
				controller.notifyError(ErrorCode.UNKNOWN);
				controller.disconnectBluetooth4Api();
				return;
			}
			ackReceived = false;
			bluetoothGatt = gatt;
			receiveBuffer = new ByteArrayOutputStream();
			writer = new GattSender(gatt, characteristic, gattLock);
			reader = new PipedReceiver(this, config);
			reader.startReading();
		}
		else
		{
			if (mode != DeviceMode.SERIAL)
			{
				controller.notifyError(ErrorCode.UNKNOWN);
				DeviceHandler.notifyUnsupported(mode);
				return;
			}
			if ((serialInputStream == null) || (serialOutputStream == null))
			{
				controller.notifyError(ErrorCode.UNKNOWN);
				controller.stopSerialMode();
				return;
			}
			receiveBuffer = new ByteArrayOutputStream();
			writer = new SerialSender(this, serialOutputStream);
			reader = new StreamReceiver(this, serialInputStream);
			reader.startReading();
			controller.onAudioReady();
		}  
	    
		watchdog = new Watchdog(this);
		watchdog.start();
		// The handshake runs on its own thread so the constructor can return while handshake waits
		// for the device.
		if ((mode == DeviceMode.BLUETOOTH_2) || (mode == DeviceMode.BLUETOOTH_4)) {
			new Thread(new StartTask(this)).start();
        }
    }
	
	/**
	 * Drops the retry task and queued commands, and clears busy and ready, so the next sendCommand
	 * starts with a fresh handshake.
	 */
	protected final void reset()
	{
		cancelSend();
		pendingCommands.clear();
		busy = false;
		ready = false;
    }
	
	protected static void resetEventFlags()
	{
		eventOneSent = false;
		eventTwoSent = false;
		eventThreeSent = false;
    }
	
	/**
	 * Stops the retry logic and the reader before closing transport resources. Classic Bluetooth
	 * closes the input stream, the output stream and the socket in separate try blocks, so a
	 * failure on one close still lets the others run. Bluetooth LE only disconnects the GATT
	 * connection. Audio and serial stop after the reader is stopped.
	 */
	@SuppressLint({"NewApi"})
	protected final void disconnect()
	{
		reset();
		if (watchdog != null) {
			Watchdog.cancel(watchdog);
        }
		if (sendTask != null) {
			SendTask.cancel(sendTask);
        }
		reader.stop();
		if (channelType != DeviceMode.BLUETOOTH_2)
		{
		    if ((channelType != DeviceMode.BLUETOOTH_4) || 
				(bluetoothGatt == null))
		    {
			    return;
            }
			bluetoothGatt.disconnect();
			return;
		}
		try
		{
			socket.getInputStream().close();
		}
	    catch (Exception inputCloseError)
		{
			inputCloseError.printStackTrace();
		}
		try
		{
			socket.getOutputStream().close();
		}
		catch (Exception outputCloseError)
		{
			outputCloseError.printStackTrace();
		}
		try
		{
			socket.close();
		}
		catch (Exception socketCloseError)
		{
			socketCloseError.printStackTrace();
		}
    }
	
	protected final DeviceMode getType()
	{
		return channelType;
    }
	
	/**
	 * Every code other than NO_OP gets a needsAck call before the command is queued, and then one
	 * thread waiting on queueLock is woken.
	 */
	protected final void enqueueCommand(Command command)
	{
		if (!Arrays.equals(command.getCode(), CommandCode.NO_OP)) {
			command.needsAck();
		}
		pendingCommands.add(command);
		synchronized (queueLock)
		{
			queueLock.notify();
		}
	}
	
	/**
	 * Builds the frame for chunks[chunkIndex]. In audio mode the frame starts with
	 * AudioState.header. Then come a header byte carrying 0x40 when resend is set, and a second
	 * byte whose high nibble is the last chunk index and whose low nibble is chunkIndex. After
	 * those come the chunk length as two big-endian bytes, the chunk itself, and a checksum over
	 * everything before it. Example: 3 chunks, index 1, 100-byte chunk gives a second byte of 0x21
	 * and length bytes 0x00 0x64. Both nibbles are masked with 0xF.
	 */
	final byte[] buildFrame(boolean resend, byte frameType)
	{
		if ((chunks == null) || (chunkIndex < 0) || (chunkIndex >= chunks.size())) {
			return null;
        }
		byte[] chunk = chunks.get(chunkIndex);
		byte[] header = new byte[2];
		if (resend) {
			header[0] |= 0x40;
        }
		header[0] = (byte)header[0];
		header[1] = ((byte)(header[1] | (0xF & chunks.size() - 1) << 4));
		header[1] = ((byte)(header[1] | 0xF & chunkIndex));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (channelType == DeviceMode.AUDIO) {
			stream.write(AudioState.header);
        }
		stream.write(header, 0, header.length);
		stream.write(0xFF & chunk.length >> 8);
		stream.write(0xFF & chunk.length);
		stream.write(chunk, 0, chunk.length);
		stream.write(Checksum.compute(stream.toByteArray()));
		return stream.toByteArray();
    }
	
	/**
	 * Same layout as buildFrame but with frameType in the first header byte and a zero length.
	 * Example: type 6, total 2, index 0 gives the header bytes 0x06 0x20, then 0x00 0x00 and the
	 * checksum.
	 */
	private void sendAck(byte frameType, byte total, byte index)
	{
		byte[] header = new byte[2];
		header[0] = ((byte)(header[0] | frameType));
		header[1] = ((byte)(header[1] | (0xF & total) << 4));
		header[1] = ((byte)(header[1] | 0xF & index));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (channelType == DeviceMode.AUDIO) {
			stream.write(AudioState.header);
        }
		stream.write(header, 0, header.length);
		stream.write(0);
		stream.write(0);
		stream.write(Checksum.compute(stream.toByteArray()));
		sendRaw(stream.toByteArray());
    }
	
	/**
	 * Logs the frame as hex and then writes it. In audio mode the resend tag in the log comes from
	 * the 0x40 bit of the second byte.
	 */
	final void sendRaw(byte[] frame)
	{
		boolean resend = false;
		if ((channelType == DeviceMode.AUDIO) && ((frame[1] & 0x40) != 0)) {
			resend = true;
        }
		listener.notifyInfoString("channel out: " + HexUtil.toHexString(frame) + (resend ? "(resend)" : ""));
		writer.send(frame);
    }
	
	/**
	 * Synchronized, so a second caller waits until the running handshake finishes and then returns
	 * at once if ready was set. For Bluetooth with needsWakeup, it first sends the wakeup frame
	 * and waits; if no acknowledgement arrived it disconnects and stops. It then sends the mode's
	 * setup frame under a fresh SendTask, waits on responseLock again, and reports a Bluetooth
	 * connection only when wisePadController is null.
	 */
	protected final synchronized void handshake()
	{
		// one handshake at a time: a job queued while the link's own handshake runs waits for it
		if (ready) {
			return;
		}
		if (((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4)) && (needsWakeup))
		{
			byte[] wakeupFrame = HexUtil.fromHexString("5507003F0000000101B8");
			cancelSend();
			attempts = 0;
			sendTask = new SendTask(this, wakeupFrame, timeouts.get(channelType).intValue());
			sendTask.start();
			sendRaw(wakeupFrame);
			synchronized (responseLock)
			{
				try
				{
					// The wait has no timeout; this thread resumes only when another thread
					// notifies responseLock or interrupts it.
					responseLock.wait();
				}
				catch (InterruptedException e) {}
			}
		}
		// Only the Bluetooth modes keep needsWakeup; every other mode clears it here.
		if ((channelType != DeviceMode.BLUETOOTH_2) && (channelType != DeviceMode.BLUETOOTH_4))
		{
			needsWakeup = false;
		}
		else if ((needsWakeup) && (!ackReceived))
		{
			listener.disconnectBluetooth2();
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (channelType == DeviceMode.SERIAL)
		{
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(8);
			stream.write(208);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(2);
			stream.write(1);
			stream.write(0);
			stream.write(223);
			stream.write(193);
		}
        else
		{
			stream.write(80);
			stream.write(128);
			stream.write(0);
			stream.write(3);
			stream.write(AudioState.header);
			// Block size from the table; for example 250 is written as 0x00 0xFA before the
			// checksum.
			int blockSize = blockSizes.get(channelType).intValue();
			if (blockSize <= 0)
			{
				listener.notifyError(ErrorCode.UNKNOWN);
				return;
			}
			stream.write(0xFF & blockSize >> 8);
			stream.write(0xFF & blockSize);
			stream.write(Checksum.compute(stream.toByteArray()));
		}
		if ((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4))
		{
			// wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and 0xCC with 0xCC
			byte[] rawFrame = stream.toByteArray();
			stream.reset();
			stream.write(170);
			int i = 0;
			while (i < rawFrame.length)
			{
				// -86, -69 and -52 are the signed byte values of 0xAA, 0xBB and 0xCC. For example,
				// raw bytes 01 AA 02 go out as AA 01 CC AA 02 BB.
				if ((rawFrame[i] == -86) || (rawFrame[i] == -69) || (rawFrame[i] == -52)) {
					stream.write(204);
			    }
				stream.write(rawFrame[i]);
				i += 1;
			}
			stream.write(187);
		}
		// The previous retry task is cancelled first, so only one SendTask is running when the
		// setup frame goes out.
		cancelSend();
		attempts = 0;
		sendTask = new SendTask(this, stream.toByteArray(), timeouts.get(channelType).intValue());
		sendTask.start();
		sendRaw(stream.toByteArray());
		synchronized (responseLock)
		{
			try
			{
				responseLock.wait();
			}
			catch (InterruptedException e) {}
		}
		if (BBDeviceController.wisePadController == null)
		{
			if (channelType == DeviceMode.BLUETOOTH_2)
			{
				listener.onBTv2Connected();
				return;
			}
			if (channelType == DeviceMode.BLUETOOTH_4) {
				listener.onBTv4Connected();
            }
        }
    }
	
	/**
	 * Each pass of the loop parses at most one frame from the front of data. In Bluetooth and
	 * serial modes, bytes after that frame are written back into receiveBuffer and the loop runs
	 * again with an empty array, so the remainder is re-read from the buffer. Audio has no buffer,
	 * so each call handles a single frame. Before ready, the first byte chooses between the
	 * handshake replies; after ready, every frame is treated as a data or acknowledgement frame.
	 */
	@SuppressLint({"NewApi"})
	protected final void onDataReceived(byte[] data)
	{
		while (true)
		{
			listener.notifyInfoString("channel in: " + HexUtil.toHexString(data));
			// New bytes are appended and the whole buffer is re-read, so a frame split across
			// reads completes on a later call. The receive task is restarted on each arrival.
			if ((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4))
			{
				this.receiveBuffer.write(data, 0, data.length);
				data = this.receiveBuffer.toByteArray();
				if (this.receiveTask != null) {
					ReceiveTask.cancel(this.receiveTask);
				}
				this.receiveTask = new ReceiveTask(this);
				this.receiveTask.start();
			}
			else if (channelType == DeviceMode.SERIAL)
			{
				this.receiveBuffer.write(data, 0, data.length);
				data = this.receiveBuffer.toByteArray();
				if (this.serialReceiveTask != null) {
					SerialReceiveTask.cancel(this.serialReceiveTask);
				}
				this.serialReceiveTask = new SerialReceiveTask(this);
				this.serialReceiveTask.start();
			}
			// An empty buffer ends the call; this also ends the loop once all buffered bytes are
			// used up.
			if (data.length == 0) {
				return;
			}
			// set when bytes following the parsed frame were kept in the receive buffer
			boolean hasRemainder = false;
			if (!this.ready)
			{
				// The length is in bytes 2 to 3, big-endian, and the frame holds length + 4 bytes
				// followed by one checksum byte. Example: length 0x0010 = 16 gives a 20-byte frame
				// and needs at least 21 bytes.
				if (data[0] == 81)
				{
					if (data.length >= 4)
					{
						int length = data[3] & 0xFF | (data[2] & 0xFF) << 8;
						if (data.length >= length + 5)
						{
							byte[] frame = new byte[length + 4];
							System.arraycopy(data, 0, frame, 0, frame.length);
							if ((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4) || (channelType == DeviceMode.SERIAL))
							{
								this.receiveBuffer.reset();
								// The kept remainder starts just after the checksum byte, so
								// data.length - frame.length - 1 bytes go back into the buffer.
								this.receiveBuffer.write(data, frame.length + 1, data.length - frame.length - 1);
								hasRemainder = true;
							}
							// Audio stops its timers and starts FirmwareTask on a new thread; the
							// other modes only report FIRMWARE_NOT_SUPPORTED.
							if (Checksum.compute(frame) == data[frame.length])
							{
								if (channelType == DeviceMode.AUDIO)
								{
									reset();
									if (this.watchdog != null) {
										Watchdog.cancel(this.watchdog);
									}
									if (this.sendTask != null) {
										SendTask.cancel(this.sendTask);
									}
									new Thread(new FirmwareTask(this, frame)).start();
								}
								else
								{
									this.listener.notifyError(ErrorCode.FIRMWARE_NOT_SUPPORTED);
								}
							}
							else
							{
								this.listener.notifyInfoString("CRC error");
							}
						}
						else
						{
							this.listener.notifyInfoString("Incorrect length");
						}
					}
				}
				else if (data[0] == -15)
				{
					// This reply is a fixed 4 bytes plus a checksum. Nothing is put back in the
					// buffer here, so any extra bytes are left as they are.
					if (data.length < 5)
					{
						this.listener.notifyInfoString("Incorrect length");
					}
					else
					{
						byte[] frame = new byte[4];
						System.arraycopy(data, 0, frame, 0, frame.length);
						if (Checksum.compute(frame) == data[frame.length])
						{
							if (channelType == DeviceMode.AUDIO)
							{
								reset();
								if (this.watchdog != null) {
									Watchdog.cancel(this.watchdog);
								}
								if (this.sendTask != null) {
									SendTask.cancel(this.sendTask);
								}
								new Thread(new ResetTask(this)).start();
							}
							else
							{
								this.listener.notifyError(ErrorCode.FIRMWARE_NOT_SUPPORTED);
							}
						}
						else
						{
							this.listener.notifyInfoString("CRC error");
						}
					}
				}
				else if (data[0] == 102)
				{
					if (data.length > 2)
					{
						// A one-byte length at index 1, a frame of length + 2 bytes and an LRC
						// byte. A good reply marks ackReceived and wakes handshake.
						int length = data[1] & 0xFF;
						if (data.length >= length + 3)
						{
							byte[] frame = new byte[length + 2];
							System.arraycopy(data, 0, frame, 0, frame.length);
							if ((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4) || (channelType == DeviceMode.SERIAL))
							{
								this.receiveBuffer.reset();
								this.receiveBuffer.write(data, frame.length + 1, data.length - frame.length - 1);
								hasRemainder = true;
							}
							if (Checksum.computeLrc(frame) == data[frame.length])
							{
								cancelSend();
								this.ackReceived = true;
								synchronized (this.responseLock)
								{
									this.responseLock.notify();
								}
							}
						}
						else
						{
							this.listener.notifyInfoString("Incorrect length");
						}
					}
				}
				else if (((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4)) && (data[0] == -86))
				{
					// Scans forward for an unescaped 0xBB; if none is found, nothing is consumed
					// and the bytes stay buffered for a later read.
					for (int end = 1; end < data.length; end++)
					{
						if (data[end] == -69)
						{
							// an end marker preceded by an odd number of escape bytes is itself escaped
							int escapes = 0;
							for (int pos = end - 1; (pos >= 0) && (data[pos] == -52); pos--) {
								escapes++;
							}
							// Example: "CC BB" has one escape, so the 0xBB is data and the scan
							// continues; "CC CC BB" has two, so the 0xBB ends the frame.
							if (escapes % 2 == 0)
							{
								byte[] frame = new byte[end + 1];
								System.arraycopy(data, 0, frame, 0, frame.length);
								cancelSend();
								// This reply gets a fixed frame in return; then the channel is
								// torn down, control passes to waitForWisePad, and the waiting
								// handshake is released.
								if (frame[1] == 81)
								{
									sendRaw(HexUtil.fromHexString("AAF151001EBB"));
									reset();
									if (this.watchdog != null) {
										Watchdog.cancel(this.watchdog);
									}
									if (this.sendTask != null) {
										SendTask.cancel(this.sendTask);
									}
									this.reader.stop();
									this.listener.waitForWisePad();
									synchronized (this.responseLock)
									{
										this.responseLock.notify();
									}
								}
								// The checksum is inside the wrapped frame, so the remainder
								// starts right at frame.length, without the +1 used by the other
								// branches.
								this.receiveBuffer.reset();
								this.receiveBuffer.write(data, frame.length, data.length - frame.length);
								hasRemainder = true;
								break;
							}
						}
					}
				}
				else if (data.length >= 4)
				{
					int length = data[3] & 0xFF | (data[2] & 0xFF) << 8;
					if (data.length >= length + 5)
					{
						byte[] frame = new byte[length + 4];
						System.arraycopy(data, 0, frame, 0, frame.length);
						if ((channelType == DeviceMode.BLUETOOTH_2) || (channelType == DeviceMode.BLUETOOTH_4) || (channelType == DeviceMode.SERIAL))
						{
							this.receiveBuffer.reset();
							this.receiveBuffer.write(data, frame.length + 1, data.length - frame.length - 1);
							hasRemainder = true;
						}
						if (Checksum.compute(frame) == data[frame.length])
						{
							byte[] payload = new byte[length];
							System.arraycopy(data, 4, payload, 0, payload.length);
							// Device-info reply: the payload starts with 80, 1, has an inner
							// length in bytes 3 to 4, and holds an inner frame of innerLength + 5
							// bytes followed by its own checksum.
							if ((payload.length > 2) && (payload[0] == 80) && (payload[1] == 1) && (payload.length >= 5))
							{
								int innerLength = payload[4] & 0xFF | (payload[3] & 0xFF) << 8;
								if (payload.length >= innerLength + 6)
								{
									byte[] innerFrame = new byte[innerLength + 5];
									System.arraycopy(payload, 0, innerFrame, 0, innerFrame.length);
									if (Checksum.compute(innerFrame) == payload[innerFrame.length])
									{
										byte[] tlvData = new byte[innerLength];
										System.arraycopy(payload, 5, tlvData, 0, tlvData.length);
										List<PosListener.Tlv> tlvList = PosListener.parseTlv(HexUtil.toHexString(tlvData));
										String d7Value = PosListener.findTlv(tlvList, "D7").value;
										String d3Value = PosListener.findTlv(tlvList, "D3").value;
										String d4Value = PosListener.findTlv(tlvList, "D4").value;
										String maxSendPacketSize = PosListener.findTlv(tlvList, "DF3A").value;
										DeviceHandler.productId = d3Value == null ? "" : d3Value;
										DeviceHandler.ksn = new String(HexUtil.fromHexString(d7Value));
										this.ready = true;
										// Example: DF3A "0080" gives 128 - 6 = 122, and on
										// Bluetooth LE min(122, 120) makes chunkSize 120.
										this.chunkSize = Math.min(Integer.parseInt(maxSendPacketSize, 16) - 6, maxChunkSizes.get(this.channelType).intValue());
										cancelSend();
										synchronized (this.responseLock)
										{
											this.responseLock.notify();
										}
									}
									else
									{
										this.listener.notifyInfoString("CRC error");
									}
								}
								else
								{
									this.listener.notifyInfoString("Incorrect length");
								}
							}
						}
						else
						{
							this.listener.notifyInfoString("CRC error");
						}
					}
					else if (channelType == DeviceMode.AUDIO)
					{
						this.listener.notifyInfoString("Incorrect length");
					}
				}
			}
			else if (data.length >= 4)
			{
				// Header decoding mirrors buildFrame: bit 6 of byte 0 is the resend flag, its low
				// three bits are the frame type, and byte 1 holds the last index in its high
				// nibble and this frame's index in its low nibble.
				int length = data[3] & 0xFF | (data[2] & 0xFF) << 8;
				if (data.length >= length + 5)
				{
					byte[] frame = new byte[length + 4];
					System.arraycopy(data, 0, frame, 0, frame.length);
					if ((this.channelType == DeviceMode.BLUETOOTH_2) || (this.channelType == DeviceMode.BLUETOOTH_4) || (this.channelType == DeviceMode.SERIAL))
					{
						this.receiveBuffer.reset();
						this.receiveBuffer.write(data, frame.length + 1, data.length - frame.length - 1);
						hasRemainder = true;
					}
					if (Checksum.compute(frame) == data[frame.length])
					{
						this.errorCount = 0;
						boolean resent = (data[0] >> 6 & 0x1) == 1;
						byte frameType = (byte)(data[0] & 0x7);
						byte total = (byte)(data[1] >> 4 & 0xF);
						byte index = (byte)(data[1] & 0xF);
						byte[] payload = new byte[length];
						System.arraycopy(data, 4, payload, 0, payload.length);
						boolean duplicate = false;
						// A frame counts as a duplicate only when it is flagged resent and its
						// payload equals the previous valid payload.
						if (resent && (lastFrame != null) && Arrays.equals(lastFrame, payload)) {
							duplicate = true;
						}
						lastFrame = payload;
						// These checks run on the first fragment of a non-duplicate audio message,
						// and each event fires at most once until resetEventFlags.
						if ((this.channelType == DeviceMode.AUDIO) && (index == 0) && (payload.length >= 7) && (!duplicate) && (payload[5] == -33))
						{
							if ((payload[6] == 59) && (!eventOneSent))
							{
								this.listener.onRequestClearDisplay();
								eventOneSent = true;
							}
							else if ((payload[6] == 60) && (!eventTwoSent))
							{
								this.listener.onPosReady();
								eventTwoSent = true;
							}
							else if ((payload[6] == 61) && (!eventThreeSent))
							{
								this.listener.onCardDataReady();
								eventThreeSent = true;
							}
						}
						if (frameType == 6)
						{
							// the device asks for the chunk at the given index again
							cancelSend();
							this.chunkIndex = index;
							byte[] resendFrame = buildFrame(true, (byte)0);
							if (resendFrame != null)
							{
								cancelSend();
								this.sendTask = new SendTask(this, resendFrame, timeouts.get(this.channelType).intValue());
								this.sendTask.start();
								sendRaw(resendFrame);
							}
						}
						else if (frameType == 0)
						{
							// An empty type 0 frame acknowledges the chunk just sent, so
							// chunkIndex moves on; after the last chunk, nothing more is sent.
							if (length == 0)
							{
								// empty acknowledgement: send the next chunk
								this.chunkIndex += 1;
								cancelSend();
								if ((this.chunks != null) && (this.chunkIndex < this.chunks.size()))
								{
									byte[] nextFrame = buildFrame(false, (byte)0);
									if (nextFrame != null)
									{
										// The retry task holds a resend-flagged copy while the
										// plain frame is sent.
										byte[] retryFrame = buildFrame(true, (byte)0);
										cancelSend();
										this.sendTask = new SendTask(this, retryFrame, timeouts.get(this.channelType).intValue());
										this.sendTask.start();
										sendRaw(nextFrame);
									}
								}
							}
							else if ((index != 0) && (this.fragments == null))
							{
								// A later fragment with no message in progress asks the device to
								// start again from index 0.
								sendAck((byte)6, total, (byte)0);
							}
							else
							{
								if (this.fragments == null) {
									this.fragments = new ArrayList();
								}
								// A repeated index replaces the stored piece and the next expected
								// index is appended. Any gap asks for a resend from the first
								// missing index; for example, with 2 pieces held, index 4 triggers
								// a type 6 for index 2.
								if (this.fragments.size() > index)
								{
									this.fragments.remove(index);
									this.fragments.add(index, payload);
									// A total of 0 means a single-frame message, which gets no
									// acknowledgement.
									if (total > 0) {
										sendAck((byte)0, total, index);
									}
								}
								else if (this.fragments.size() == index)
								{
									this.fragments.add(payload);
									if (total > 0) {
										sendAck((byte)0, total, index);
									}
								}
								else
								{
									sendAck((byte)6, total, (byte)this.fragments.size());
								}
								// The message is complete when the last index arrives and all
								// total + 1 pieces are held; for example, total 2 needs indices 0,
								// 1 and 2.
								if ((index == total) && (this.fragments.size() > total))
								{
									cancelSend();
									ByteArrayOutputStream message = new ByteArrayOutputStream();
									for (int n = 0; (n < this.fragments.size()) && (n <= total); n++)
									{
										byte[] fragment = this.fragments.get(n);
										message.write(fragment, 0, fragment.length);
									}
									// busy is cleared and queueLock notified before the handler
									// runs, so a waiting sender can continue while the response is
									// handled.
									this.busy = false;
									synchronized (this.queueLock)
									{
										this.queueLock.notify();
									}
									this.fragments = null;
									this.chunks = null;
									this.responseHandler.handleResponse(message.toByteArray(), duplicate);
								}
							}
						}
					}
					else
					{
						this.listener.notifyInfoString("CRC error");
						if (this.channelType == DeviceMode.AUDIO)
						{
							this.errorCount += 1;
							// Equality rather than >= means the error is reported once per run of
							// failures; a valid frame sets the count back to 0.
							if (this.errorCount == 3) {
								this.listener.notifyError(ErrorCode.CRC_ERROR);
							}
						}
					}
				}
				else if (this.channelType == DeviceMode.AUDIO)
				{
					this.listener.notifyInfoString("Incorrect length");
					this.errorCount += 1;
					if (this.errorCount == 3) {
						this.listener.notifyError(ErrorCode.COMM_ERROR);
					}
				}
			}
			else if (this.channelType == DeviceMode.AUDIO)
			{
				this.listener.notifyInfoString("Incorrect length");
				this.errorCount += 1;
				if (this.errorCount == 3) {
					this.listener.notifyError(ErrorCode.COMM_ERROR);
				}
			}
			// The loop repeats only when a parsed frame left bytes behind in receiveBuffer.
			if ((!hasRemainder) || (this.receiveBuffer.size() <= 0)) {
				return;
			}
			// An empty array means the next pass appends nothing and simply re-reads the buffered
			// remainder.
			data = new byte[0];
		}
	}
	
	protected final void adjustSendTimeout(int timeout)
	{
		if (sendTask != null) {
			SendTask.adjustTimeout(sendTask, timeout);
        }
    }
	
	final void cancelSend()
	{
		if (sendTask != null)
		{
			SendTask.cancel(sendTask);
			sendTask = null;
		}
    }
	
	/**
	 * Keeps the frame and timeout in an unstarted task; resumeSend later starts a new task from
	 * it, and does nothing if nothing was paused.
	 */
	protected final void pauseSend()
	{
		if (sendTask != null)
		{
			pendingSendTask = new SendTask(this, sendTask.frame, sendTask.timeout);
			SendTask.cancel(sendTask);
			sendTask = null;
		}
    }
	
	protected final void resumeSend()
	{
		if (pendingSendTask != null)
		{
			sendTask = new SendTask(this, pendingSendTask.frame, pendingSendTask.timeout);
			sendTask.start();
			pendingSendTask = null;
		}
    }
	
	static boolean isBusy(CommChannel channel)
	{
		return false;
	}
	
	/**
	 * When the channel is not ready this blocks in handshake; if it is still not ready afterwards,
	 * the command is dropped. The payload is cut into chunkSize pieces; for example, 250 bytes
	 * with chunkSize 100 become chunks of 100, 100 and 50, framed with last index 2.
	 */
	static void sendCommand(CommChannel channel, Command command)
	{
		if (!channel.ready) {
			channel.handshake();
		}
		if (channel.ready)
		{
			if (Arrays.equals(command.getCode(), CommandCode.TLV_COMMAND))
			{
				lastCommandSpecial = true;
				List<PosListener.Tlv> tlvList = PosListener.parseTlv(HexUtil.toHexString(command.getData()));
				// lastStatusOk is true only when a TLV command carries DF2F with the value 8C86,
				// compared without regard to case.
				String statusValue = PosListener.findTlv(tlvList, "DF2F").value;
				if ((statusValue != null) && statusValue.equalsIgnoreCase("8C86")) {
					lastStatusOk = true;
				} else {
					lastStatusOk = false;
				}
			}
			else
			{
				lastCommandSpecial = false;
				lastStatusOk = false;
			}
			byte[] payload = command.encode();
			channel.chunks = new ArrayList<>();
			for (int offset = 0; offset < payload.length; offset += channel.chunkSize)
			{
				byte[] chunk = new byte[Math.min(channel.chunkSize, payload.length - offset)];
				System.arraycopy(payload, offset, chunk, 0, chunk.length);
				channel.chunks.add(chunk);
			}
			channel.chunkIndex = 0;
			byte[] firstFrame = channel.buildFrame(false, (byte)0);
			if (firstFrame != null)
			{
				// A retry task holding the resend-flagged frame is started only when needsAck
				// returns false; the plain first frame is sent in both cases.
				if (!command.needsAck())
				{
					byte[] retryFrame = channel.buildFrame(true, (byte)0);
					channel.attempts = 0;
					channel.cancelSend();
					channel.sendTask = new SendTask(channel, retryFrame, timeouts.get(channel.channelType).intValue());
					channel.sendTask.start();
				}
				channel.sendRaw(firstFrame);
			}
		}
	}
}
