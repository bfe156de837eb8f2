package brisato.ccid;

import android.content.Context;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/** TA1 96, TB1 00, TC1 01, TD1 81 (T=1), TD2 31, TA3 FE (IFSC), TB3 45 (BWI/CWI), 3 historical bytes, TCK. */
	static final byte[] ATR_T1 = hex("3BF396000181" + "31FE45" + "425253" + "BA");
	private static final byte[] READ = { 0x00, (byte)0xB0, 0x00, 0x10, 0x02 };

	private Context context;
	private StandInReader standIn;
	private HardwareInterface hw;
	private Reader reader;

	/**
	 * The leading 01 keeps leading zero bytes that BigInteger would otherwise drop, and is then
	 * cut off: "00B0" becomes 0x0100B0, bytes 01 00 B0, returned as 00 B0.
	 */
	static byte[] hex(String text) {
		byte[] b = new BigInteger("01" + text, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		standIn = new StandInReader(context, 0x058F, 0x9540, true);
		hw = open(standIn, HWType.TYPE_USB);
		reader = new Reader(hw);
	}

	private static HardwareInterface open(StandInReader standIn, HWType type) {
		HardwareInterface hw = new HardwareInterface(type);
		hw.Init(standIn.manager, standIn.device);
		return hw;
	}

	private String refusal(HardwareInterface hw) {
		try {
			new Reader(hw);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/**
	 * Counts Escape frames (type 0x6B) whose byte 11, the op after the 0x40 at byte 10, equals op;
	 * 0xC4, for example, counts feature-memory writes.
	 */
	private int countEscapes(int op) {
		return (int)standIn.frames.stream().filter(f -> f[0] == 0x6B && (f[11] & 0xFF) == op).count();
	}

	private static byte[] payload(byte[] frame) {
		return Arrays.copyOfRange(frame, 10, frame.length);
	}

	@Test
	public void readerAcceptsSupportedVendorsOnly() {
		assertNotNull(new Reader(open(new StandInReader(context, 0x1206, 0x0001, true), HWType.TYPE_USB), (byte)0));
		assertEquals("reader not support", refusal(open(new StandInReader(context, 0x1234, 0x9540, true), HWType.TYPE_USB)));
		assertEquals("reader not support", refusal(open(new StandInReader(context, 0x058F, 0x9540, true), HWType.TYPE_COM)));
		assertEquals("Hardware Interface parameter is invalid", refusal(null));
		assertEquals("Hardware Interface parameter is invalid", refusal(new HardwareInterface(HWType.TYPE_USB)));
	}

	/**
	 * Over USB-HID, product 0x9540 makes the constructor first send escape 40 C7 (slot info),
	 * while 0x9522 sends no frame at all.
	 */
	@Test
	public void hidReaderOutsideProductRangeReadsSlotInfoFirst() {
		StandInReader outside = new StandInReader(context, 0x058F, 0x9540, true);
		new Reader(open(outside, HWType.TYPE_USBHID));
		assertEquals(0xC7, outside.frames.get(0)[11] & 0xFF);

		StandInReader inside = new StandInReader(context, 0x058F, 0x9522, true);
		new Reader(open(inside, HWType.TYPE_USBHID));
		assertTrue(inside.frames.isEmpty());
	}

	@Test
	public void cardStatusFollowsTheSlot() {
		byte[] status = new byte[1];
		assertEquals(0, reader.getCardStatus(status));
		assertEquals(Reader.SLOT_STATUS_CARD_INACTIVE, status[0]);
		reader.setPower(Reader.CCID_POWERON);
		assertEquals(0, reader.connect());
		reader.getCardStatus(status);
		assertEquals(Reader.SLOT_STATUS_CARD_ACTIVE, status[0]);
		standIn.atr = null;
		assertEquals(0, reader.getCardStatus(status));
		assertEquals(Reader.SLOT_STATUS_CARD_ABSENT, status[0]);
		assertEquals(8, reader.getCardStatus(null));
	}

	@Test
	public void powerOnT0SendsParametersFromAtr() {
		assertEquals(0, reader.setPower(Reader.CCID_POWERON));
		assertArrayEquals(StandInReader.ATR_T0, reader.getAtr());
		assertEquals("3B E2 00 02 40 0A 12 34 ", reader.getAtrString());
		// Byte 7 of SetParameters is the protocol number, 0 here; the payload is 0x96, 0, guard
		// time 02 from TC1, waiting integer 0A from TC2, then 0.
		byte[] set = standIn.lastFrame(0x61);
		assertEquals(0, set[7]);
		assertArrayEquals(new byte[] { (byte)0x96, 0, 0x02, 0x0A, 0 }, payload(set));
	}

	@Test
	public void powerOnT1SendsParametersFromAtr() {
		standIn.atr = ATR_T1;
		assertEquals(0, reader.setPower(Reader.CCID_POWERON));
		assertEquals("3B F3 96 00 01 81 31 FE 45 42 52 53 BA ", reader.getAtrString());
		byte[] set = standIn.lastFrame(0x61);
		assertEquals(1, set[7]);
		assertArrayEquals(new byte[] { (byte)0x96, 0, 0x01, 0x45, 0, (byte)0xFE, 0 }, payload(set));
		byte[] protocol = new byte[1];
		assertEquals(0, reader.getProtocol(protocol));
		assertEquals(Reader.CCID_PROTOCOL_T1, protocol[0]);
	}

	@Test
	public void powerOnSendsNoParametersUnlessReaderAsks() {
		// With this flag false, byte 34 of the 40 56 status reply is 0 instead of 0x97, and the
		// Reader then skips SetParameters.
		standIn.wantsParameters = false;
		assertEquals(0, reader.setPower(Reader.CCID_POWERON));
		assertNull(standIn.lastFrame(0x61));
	}

	@Test
	public void powerOnWithoutCardOrWithBadValueFails() {
		standIn.atr = null;
		assertEquals(2, reader.setPower(Reader.CCID_POWERON));
		// The fail code is the reply's status byte then its error byte: 0x40 (failed) | 2 (no
		// card) = 0x42, error 0xFE, giving 0x42FE.
		assertEquals(0x42FE, reader.getCmdFailCode());
		assertNull(reader.getAtr());
		assertEquals(8, reader.setPower(5));
	}

	@Test
	public void powerOffClearsAtr() {
		reader.setPower(Reader.CCID_POWERON);
		assertEquals(0, reader.setPower(Reader.CCID_POWEROFF));
		assertNull(reader.getAtr());
		assertNull(reader.getAtrString());
		reader.setPower(Reader.CCID_POWERON);
		assertEquals(0, reader.close());
		assertNull(reader.getAtr());

		hw.Close();
		assertEquals(9, reader.setPower(Reader.CCID_POWEROFF));
		assertEquals(9, reader.close());
	}

	@Test
	public void transmitWritesAndReadsTheCard() {
		byte[] rapdu = new byte[258];
		int[] rlen = new int[1];
		assertEquals(2, reader.transmit(READ, READ.length, rapdu, rlen));
		// Card present but unpowered: status 0x40 | 1 = 0x41, error 0xFE.
		assertEquals(0x41FE, reader.getCmdFailCode());

		reader.setPower(Reader.CCID_POWERON);
		byte[] update = { 0x00, (byte)0xD6, 0x00, 0x10, 0x02, 0x12, 0x34 };
		assertEquals(0, reader.transmit(update, update.length, rapdu, rlen));
		assertArrayEquals(new byte[] { (byte)0x90, 0 }, Arrays.copyOf(rapdu, rlen[0]));
		assertEquals(0, reader.transmit(READ, READ.length, rapdu, rlen));
		assertArrayEquals(new byte[] { 0x12, 0x34, (byte)0x90, 0 }, Arrays.copyOf(rapdu, rlen[0]));
		assertEquals(8, reader.transmit(READ, READ.length, null, rlen));
	}

	@Test
	public void transmitPollsWhileReaderAsksForTime() {
		reader.setPower(Reader.CCID_POWERON);
		standIn.timeExtensions = 2;
		byte[] rapdu = new byte[258];
		int[] rlen = new int[1];
		assertEquals(0, reader.transmit(READ, READ.length, rapdu, rlen));
		assertArrayEquals(new byte[] { 0, 0, (byte)0x90, 0 }, Arrays.copyOf(rapdu, rlen[0]));
	}

	@Test
	public void escapeReturnsReplyOrReaderError() {
		standIn.firmware = new byte[] { 2, 5 };
		byte[] resp = new byte[64];
		int[] rlen = new int[1];
		assertEquals(0, reader.escape(new byte[] { 0x40, (byte)0xC7, 0, 0, 0, 0, 0, 0 }, 8, resp, rlen));
		assertEquals(8, rlen[0]);
		assertArrayEquals(new byte[] { 2, 5 }, Arrays.copyOfRange(resp, 6, 8));

		assertEquals(2, reader.escape(new byte[] { 0x40, 0x11 }, 2, resp, rlen));
		// Unknown escape 40 11: status 0x41 (failed, card unpowered) and error 0 give 0x4100.
		assertEquals(0x4100, reader.getCmdFailCode());
	}

	@Test
	public void replyOfWrongTypeFailsTheCommand() {
		// An Escape frame with dwLength 2 (payload 40 C7) sent straight through hw.Tx leaves its
		// 0x83 reply queued, so getCardStatus reads that instead of a slot-status reply and
		// returns 1.
		byte[] staleEscape = { 0x6B, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, (byte)0xC7 };
		hw.Tx(staleEscape, staleEscape.length);
		assertEquals(1, reader.getCardStatus(new byte[1]));
	}

	@Test
	public void protocolFromReaderParameters() {
		byte[] protocol = new byte[1];
		assertEquals(2, reader.getProtocol(protocol));
		assertEquals(Reader.CCID_PROTOCOL_NA, protocol[0]);
		reader.setPower(Reader.CCID_POWERON);
		assertEquals(0, reader.getProtocol(protocol));
		assertEquals(Reader.CCID_PROTOCOL_T0, protocol[0]);
		assertEquals(8, reader.getProtocol(null));
	}

	@Test
	public void serialNumberFromStringDescriptor() {
		byte[] sn = new byte[32];
		byte[] length = new byte[1];
		assertEquals(0, reader.getSN(sn, length));
		// The serial arrives as UTF-16LE with its length in bytes: "SN0001" gives 12, the longer
		// one 24, both within the 32-byte buffer.
		assertEquals("SN0001", new String(sn, 0, length[0], StandardCharsets.UTF_16LE));
		standIn.serial = "SN0123456789";
		assertEquals(0, reader.getSN(sn, length));
		assertEquals("SN0123456789", new String(sn, 0, length[0], StandardCharsets.UTF_16LE));
		assertEquals(8, reader.getSN(null, length));
	}

	@Test
	public void switchModeUploadsFeatureBlockInChunks() {
		assertEquals(0, reader.switchMode((byte)Reader.CardModeI2C));
		assertEquals(Reader.CardModeI2C, standIn.cardMode);
		// The 600-byte I2C block goes out as ceil(600 / 256) = 3 writes of 40 C4, and 8 reads of
		// 40 C5 are sent.
		assertEquals(3, countEscapes(0xC4)); // 600 bytes
		assertEquals(8, countEscapes(0xC5));

		standIn.frames.clear();
		assertEquals(0, reader.switchMode((byte)Reader.CardModeASYNC));
		// ASYNC has no feature block: one 40 50 mode switch and no uploads.
		assertEquals(1, countEscapes(0x50));
		assertEquals(0, countEscapes(0xC4) + countEscapes(0xC5));

		standIn.frames.clear();
		standIn.firmware = new byte[] { 1, 18 };
		assertEquals(0, reader.switchMode((byte)Reader.CardModeAT88SC102));
		assertEquals(1, countEscapes(0xC4)); // the empty block: one zero chunk
		// The C5 reads stay at 8 for the empty block just as for 600 bytes.
		assertEquals(8, countEscapes(0xC5));

		hw.Close();
		assertEquals(9, reader.switchMode((byte)Reader.CardModeI2C));
	}

	@Test
	public void matchesDeviceComparesDescriptorTables() {
		standIn.configDescriptor = hex("09025D00010100801909040000030B00000036210001000303000000740E0000740E0000"
				+ "01DA26000048DB040035FE0000000700000000000000BE0402000F010000FFFF00000001070581030400200705020210"
				+ "000007058302100000");
		standIn.clockFrequencies = hex("740E0000");
		standIn.dataRates = hex("0F070000C507000069090000B7090000F30C00001D0E00008A0F0000D21200006D130000"
				+ "E71900003B1C0000151F0000A3250000DA260000CE330000753800002A3E0000474B0000B44D0000B05400003F5D0000"
				+ "9B670000EA7000008F740000547C0000258D00008E960000699B00005FA9000031BC000043C2000037CF0000D5E10000"
				+ "1DE90000A8F80000040301004A1A01001B2D0100D2360100BF52010062780100868401006D9E0100A9C301003BD20100"
				+ "0806020093340200375A0200A46D02000D090300DA3C03005287030048DB0400");
		assertTrue(CcidDescriptor.matchesDevice(hw, 0x9520));

		// Product 0x9540 is rejected without a single control request, so the product check comes
		// before any USB traffic.
		int sent = standIn.controlRequests;
		assertFalse(CcidDescriptor.matchesDevice(hw, 0x9540));
		assertEquals(sent, standIn.controlRequests);

		// A different clock list makes the same device fail, so the clock table is part of the
		// comparison.
		standIn.clockFrequencies = hex("A00F0000");
		assertFalse(CcidDescriptor.matchesDevice(hw, 0x9520));
	}

	@Test
	public void destroyedOrClosedReaderAnswersNine() {
		reader.destroy();
		assertEquals(9, reader.getCardStatus(new byte[1]));
		assertEquals(9, reader.transmit(READ, READ.length, new byte[8], new int[1]));

		// A second Reader on the same interface is cut off once hw.Close runs, and a
		// UsbCcidTransport that was never connected refuses to send.
		Reader other = new Reader(hw);
		hw.Close();
		assertTrue(standIn.closed);
		assertEquals(9, other.connect());
		assertEquals(9, other.escape(new byte[2], 2, new byte[8], new int[1]));
		assertEquals(9, other.getSN(new byte[8], new byte[1]));
		assertFalse(new UsbCcidTransport().send(new byte[10], 10));
	}
}
