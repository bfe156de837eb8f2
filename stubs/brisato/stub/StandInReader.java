package brisato.stub;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB CCID smart card reader with a plain memory card in it, for the tests and the
 * example under Robolectric. It is not the library: the library's HardwareInterface reaches it
 * through UsbManager and UsbDeviceConnection (see ShadowStandInConnection). It gathers bulk OUT
 * packets into CCID frames and answers each as the CCID spec says; its fields are the reader's
 * and the card's state, which a test may set, and what it received.
 */
public final class StandInReader {
	public static final int CCID_CLASS = 11;

	/** The T=0 card put in a new stand-in: TB1, TC1 = 2, TD1 (T=0, TC2 follows), TC2 = 0x0A. */
	public static final byte[] ATR_T0 = { 0x3B, (byte)0xE2, 0x00, 0x02, 0x40, 0x0A, 0x12, 0x34 };

	private static final Map<String, StandInReader> attached = new HashMap<>();
	private static int deviceCount;

	public final UsbManager manager;
	public final UsbDevice device;

	/** The inserted card's ATR; null when no card is in the slot. */
	public byte[] atr = ATR_T0;
	/** The card's memory, read by READ BINARY and written by UPDATE BINARY. */
	public final byte[] memory = new byte[256];
	/** Firmware version (major, minor), bytes 6-7 of the 40 C7 slot info. */
	public byte[] firmware = { 1, 19 };
	/** Byte 34 of the 40 56 status block is 0x97 when true. */
	public boolean wantsParameters = true;
	/** Time-extension replies sent before each XfrBlock answer. */
	public int timeExtensions;
	/** The serial string; null for a reader with no serial (iSerialNumber 0). */
	public String serial = "SN0001";
	/** Answers to GET_DESCRIPTOR (configuration), GET_CLOCK_FREQUENCIES and GET_DATA_RATES. */
	public byte[] configDescriptor, clockFrequencies, dataRates;
	public byte cardMode;
	public final byte[] featureMemory = new byte[2048];

	/** What the reader was given: bulk OUT packet sizes, whole frames, control requests. */
	public final List<Integer> packets = new ArrayList<>();
	public final List<byte[]> frames = new ArrayList<>();
	public int controlRequests;
	public boolean claimed, closed;

	private boolean powered;
	private byte protocol;
	private byte[] protocolData;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

	/** A reader with bulk OUT, bulk IN and interrupt IN endpoints, attached to the context's UsbManager. */
	public StandInReader(Context context, int vendorId, int productId, boolean permission) {
		this(context, device(vendorId, productId, CCID_CLASS, new UsbEndpoint(0x02, 2, 64, 0),
				new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x83, 3, 8, 16)), permission);
	}

	public StandInReader(Context context, UsbDevice device, boolean permission) {
		this.manager = context.getSystemService(UsbManager.class);
		this.device = device;
		attached.put(device.getDeviceName(), this);
		shadowOf(manager).addOrUpdateUsbDevice(device, permission);
	}

	/** A device with one interface of the given class holding the given endpoints. */
	public static UsbDevice device(int vendorId, int productId, int interfaceClass, UsbEndpoint... endpoints) {
		UsbInterface intf = new UsbInterface(0, 0, "CCID", interfaceClass, 0, 0);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
		config.setInterfaces(new UsbInterface[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/" + (++deviceCount), vendorId, productId, 0, 0, 0,
				"stand-in", "stand-in reader", "1.00", new UsbConfiguration[] { config }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	static StandInReader of(UsbDevice device) {
		return attached.get(device.getDeviceName());
	}

	/** The last frame received with this message type, or null. */
	public byte[] lastFrame(int type) {
		for (int i = frames.size() - 1; i >= 0; i--)
			if ((frames.get(i)[0] & 0xFF) == type)
				return frames.get(i);
		return null;
	}

	int bulkOut(byte[] packet, int length) {
		packets.add(length);
		pending.write(packet, 0, length);
		byte[] frame = pending.toByteArray();
		if (frame.length >= 10 && frame.length >= 10 + ((frame[1] & 0xFF) | (frame[2] & 0xFF) << 8
				| (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24)) {
			pending.reset();
			frames.add(frame);
			answer(frame, Arrays.copyOfRange(frame, 10, frame.length));
		}
		return length;
	}

	int bulkIn(byte[] buffer, int length) {
		byte[] reply = replies.poll();
		if (reply == null)
			return -1; // nothing to send: the host times out
		int n = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, n);
		return n;
	}

	int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		controlRequests++;
		byte[] answer = null;
		if (requestType == 0x80 && request == 0x06) { // GET_DESCRIPTOR
			switch (value >> 8) {
			case 1:
				answer = new byte[] { 18, 1, 0x10, 0x01, 0, 0, 0, 64, (byte)device.getVendorId(),
						(byte)(device.getVendorId() >> 8), (byte)device.getProductId(),
						(byte)(device.getProductId() >> 8), 0x00, 0x01, 1, 2, (byte)(serial == null ? 0 : 3), 1 };
				break;
			case 2:
				answer = configDescriptor;
				break;
			case 3:
				if ((value & 0xFF) == 0) {
					answer = new byte[] { 4, 3, 0x09, 0x04 }; // LANGID US English
				} else if ((value & 0xFF) == 3 && serial != null) {
					byte[] text = serial.getBytes(StandardCharsets.UTF_16LE);
					answer = new byte[2 + text.length];
					answer[0] = (byte)answer.length;
					answer[1] = 3;
					System.arraycopy(text, 0, answer, 2, text.length);
				}
				break;
			}
		} else if (requestType == 0xA1 && request == 0x02) {
			answer = clockFrequencies;
		} else if (requestType == 0xA1 && request == 0x03) {
			answer = dataRates;
		}
		if (answer == null)
			return -1; // stall
		int n = Math.min(length, answer.length);
		System.arraycopy(answer, 0, buffer, 0, n);
		return n;
	}

	private int iccStatus() {
		return atr == null ? 2 : powered ? 0 : 1;
	}

	private void reply(int type, byte[] frame, int commandStatus, int error, int byte9, byte[] data) {
		byte[] r = new byte[10 + data.length];
		r[0] = (byte)type;
		r[1] = (byte)data.length;
		r[2] = (byte)(data.length >> 8);
		r[5] = frame[5];
		r[6] = frame[6];
		r[7] = (byte)(commandStatus | iccStatus());
		r[8] = (byte)error;
		r[9] = (byte)byte9;
		System.arraycopy(data, 0, r, 10, data.length);
		replies.add(r);
	}

	private void answer(byte[] frame, byte[] data) {
		final int FAILED = 0x40, ICC_MUTE = 0xFE;
		switch (frame[0] & 0xFF) {
		case 0x62: // IccPowerOn
			if (atr == null) {
				reply(0x80, frame, FAILED, ICC_MUTE, 0, new byte[0]);
			} else {
				powered = true;
				parametersFromAtr();
				reply(0x80, frame, 0, 0, 0, atr);
			}
			break;
		case 0x63: // IccPowerOff
			powered = false;
			reply(0x81, frame, 0, 0, 0, new byte[0]);
			break;
		case 0x65: // GetSlotStatus
			reply(0x81, frame, 0, 0, 0, new byte[0]);
			break;
		case 0x6F: // XfrBlock
			if (!powered) {
				reply(0x80, frame, FAILED, ICC_MUTE, 0, new byte[0]);
			} else {
				for (int i = 0; i < timeExtensions; i++)
					reply(0x80, frame, 0x80, 1, 0, new byte[0]);
				reply(0x80, frame, 0, 0, 0, card(data));
			}
			break;
		case 0x61: // SetParameters
			protocol = frame[7];
			protocolData = data;
			// fall through: answered like GetParameters
		case 0x6C: // GetParameters
			if (!powered)
				reply(0x82, frame, FAILED, ICC_MUTE, 0, new byte[0]);
			else
				reply(0x82, frame, 0, 0, protocol, protocolData);
			break;
		case 0x6B: // Escape
			byte[] out = escape(data);
			if (out == null)
				reply(0x83, frame, FAILED, 0x00, 0, new byte[0]); // command not supported
			else
				reply(0x83, frame, 0, 0, 0, out);
			break;
		default:
			reply(0x81, frame, FAILED, 0x00, 0, new byte[0]);
		}
	}

	/** The vendor escapes: 40 C7 slot info, 40 56 status, 40 50 card mode, 40 C4/C5 feature memory. */
	private byte[] escape(byte[] data) {
		int op = data.length > 1 && data[0] == 0x40 ? data[1] & 0xFF : -1;
		switch (op) {
		case 0xC7:
			return new byte[] { 0, 0, 0, 0, 0, 0, firmware[0], firmware[1] };
		case 0x56:
			byte[] status = new byte[35];
			status[34] = (byte)(wantsParameters ? 0x97 : 0x00);
			return status;
		case 0x50:
			cardMode = data[2];
			return new byte[0];
		case 0xC4:
			System.arraycopy(data, 8, featureMemory, (data[2] & 0xFF) * 256, 256);
			return new byte[0];
		case 0xC5:
			return Arrays.copyOfRange(featureMemory, (data[2] & 0xFF) * 256, (data[2] & 0xFF) * 256 + 256);
		default:
			return null;
		}
	}

	/** ISO 7816-3: the protocol and its CCID protocol data structure from the ATR's interface bytes. */
	private void parametersFromAtr() {
		Map<String, Integer> t = new HashMap<>();
		int y = atr[1] & 0xFF, pos = 2;
		for (int i = 1; ; i++) {
			for (int b = 0; b < 4; b++)
				if ((y & (0x10 << b)) != 0)
					t.put("T" + "ABCD".charAt(b) + i, atr[pos++] & 0xFF);
			if (!t.containsKey("TD" + i))
				break;
			y = t.get("TD" + i);
		}
		protocol = (byte)(t.getOrDefault("TD1", 0) & 0x0F);
		int fiDi = t.getOrDefault("TA1", 0x11), guard = t.getOrDefault("TC1", 0);
		protocolData = protocol == 1
				? new byte[] { (byte)fiDi, 0x10, (byte)guard, (byte)(int)t.getOrDefault("TB3", 0x4D), 0,
						(byte)(int)t.getOrDefault("TA3", 0x20), 0 }
				: new byte[] { (byte)fiDi, 0x00, (byte)guard, (byte)(int)t.getOrDefault("TC2", 0x0A), 0 };
	}

	/** The memory card: READ BINARY (B0), UPDATE BINARY (D6); any other instruction 6D 00. */
	private byte[] card(byte[] apdu) {
		switch (apdu[1]) {
		case (byte)0xB0: {
			int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF), n = apdu[4] & 0xFF;
			byte[] r = Arrays.copyOf(Arrays.copyOfRange(memory, offset, offset + n), n + 2);
			r[n] = (byte)0x90;
			return r;
		}
		case (byte)0xD6: {
			int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF), n = apdu[4] & 0xFF;
			System.arraycopy(apdu, 5, memory, offset, n);
			return new byte[] { (byte)0x90, 0x00 };
		}
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}
}
