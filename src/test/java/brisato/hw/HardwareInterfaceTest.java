/*
 * Checks HardwareInterface on the USB link against a StandInReader: Init needs permission, a
 * CCID-class interface and bulk endpoints both ways; Close undoes the claim; Tx splits a frame
 * into max-packet chunks and Rx returns one reply; the log goes to a file in external storage or
 * to logcat, filtered by level.
 */
package brisato.hw;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;
import android.os.Environment;

import brisato.stub.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {
	private Context context;
	private StandInReader standIn;
	private HardwareInterface hw;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		standIn = new StandInReader(context, 0x058F, 0x9540, true);
		hw = new HardwareInterface(HWType.TYPE_USB);
	}

	private static String initError(HardwareInterface hw, StandInReader reader) {
		try {
			hw.Init(reader.manager, reader.device);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@Test
	public void initClaimsTheCcidInterface() {
		assertTrue(hw.Init(standIn.manager, standIn.device));
		assertTrue(standIn.claimed);
		assertTrue(hw.IsDevSet());
		assertEquals(64, hw.getMaxTxPkLength());
		assertThrows(IllegalArgumentException.class, () -> new HardwareInterface(HWType.TYPE_USB).Init(standIn.manager, null));
	}

	@Test
	public void initRefusesWithoutPermissionCcidInterfaceOrBulkEndpoint() {
		StandInReader denied = new StandInReader(context, 0x058F, 0x9540, false);
		assertEquals("USB Device Permission denied", initError(new HardwareInterface(HWType.TYPE_USB), denied));
		assertFalse(denied.claimed);

		UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0), in = new UsbEndpoint(0x81, 2, 64, 0);
		// Interface class 3 instead of the CCID class 11 leaves no matching interface.
		StandInReader hid = new StandInReader(context, StandInReader.device(0x058F, 0x9540, 3, out, in), true);
		assertEquals("UsbInterface is null", initError(new HardwareInterface(HWType.TYPE_USB), hid));

		// Endpoint 0x83 has attribute 3 (interrupt), so a bulk IN is missing although the bulk OUT
		// is there.
		StandInReader noBulkIn = new StandInReader(context, StandInReader.device(0x058F, 0x9540,
				StandInReader.CCID_CLASS, out, new UsbEndpoint(0x83, 3, 8, 16)), true);
		assertEquals("not all endpoints found", initError(new HardwareInterface(HWType.TYPE_USB), noBulkIn));
	}

	@Test
	public void closeReleasesInterfaceAndConnection() {
		assertFalse(new HardwareInterface(HWType.TYPE_USB).Close());

		hw.Init(standIn.manager, standIn.device);
		hw.Close();
		assertFalse(standIn.claimed);
		assertTrue(standIn.closed);
		assertFalse(hw.IsDevSet());
	}

	@Test
	public void rawTransferInMaxPacketChunks() {
		assertThrows(IllegalArgumentException.class, () -> hw.Tx(new byte[10], 10));
		assertThrows(IllegalArgumentException.class, () -> hw.Rx(new byte[10], new int[] { 10 }));

		hw.Init(standIn.manager, standIn.device);
		byte[] escape = new byte[100];
		escape[0] = 0x6B;
		// dwLength 90 makes the 100 bytes one whole frame; with 64-byte packets Tx sends 64 then
		// 36.
		escape[1] = 90;
		escape[10] = 0x40;
		escape[11] = (byte)0xC7;
		assertTrue(hw.Tx(escape, escape.length));
		assertEquals(Arrays.asList(64, 36), standIn.packets);

		byte[] reply = new byte[271];
		int[] length = { 271 };
		// length is the buffer size going in and the bytes read coming out: a 10-byte header plus
		// 8 bytes of slot info gives 18.
		assertTrue(hw.Rx(reply, length));
		assertEquals(18, length[0]);
		assertEquals((byte)0x83, reply[0]);
		assertFalse("no reply left", hw.Rx(reply, length));

		byte[] descriptor = new byte[18];
		// GET_DESCRIPTOR (0x80, 0x06) with value 0x100 asks for the device descriptor; bytes 8 and
		// 9 hold the vendor id little-endian, 0x058F as 8F 05.
		assertTrue(hw.usbGetDesc(descriptor, 0x80, 0x06, 0x100, 0, new byte[64], new int[] { 18 }));
		assertEquals((byte)0x8F, descriptor[8]);
		assertEquals((byte)0x05, descriptor[9]);
	}

	@Test
	public void serialNumberLengthZeroWithoutSerial() {
		standIn.serial = null;
		hw.Init(standIn.manager, standIn.device);
		byte[] length = { 9 };
		assertTrue(hw.getSerialNumber(new byte[32], length));
		assertEquals(0, length[0]);
	}

	private File logFile() {
		return new File(context.getExternalFilesDir(null), "smartcard_log.txt");
	}

	@Test
	public void fileLogHoldsOnlyEnabledLevels() throws Exception {
		// Storage is mounted first; with only DBG_DBG enabled, entries from Init and Rx reach the
		// file while buffer and error lines do not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hw.setLog(context, true, HardwareInterface.DBG_DBG);
		hw.Init(standIn.manager, standIn.device);
		hw.Tx(new byte[10], 10);
		hw.Rx(new byte[10], new int[] { 10 });

		String log = new String(Files.readAllBytes(logFile().toPath()));
		assertTrue(log.contains("HardwareInterface-Init"));
		assertTrue(log.contains("HardwareInterface-Rx"));
		assertFalse("buffer level off", log.contains("pBuffToSend"));
		assertFalse("error level off", log.contains("bulk read error"));
	}

	@Test
	public void fileLogWritesNothingWhileUnmounted() {
		// Storage is unmounted during setLog and Init and remounted only before the check, so any
		// file would show that writes ignored the mount state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		hw.setLog(context, true, 0xFF);
		hw.Init(standIn.manager, standIn.device);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(logFile().exists());
	}

	@Test
	public void logGoesToLogcatWhenNotToFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hw.setLog(context, false, HardwareInterface.DBG_ERROR);
		assertThrows(IllegalArgumentException.class, () -> hw.Tx(new byte[10], 10));
		// With toFile false the error goes to logcat under tag SC-HW; the file is read without a
		// check, so it exists here, but it must not hold the message.
		assertTrue(ShadowLog.getLogsForTag("SC-HW").stream().anyMatch(l -> l.msg.equals("Device is not initialed")));
		assertFalse(new String(Files.readAllBytes(logFile().toPath())).contains("Device is not initialed"));
	}
}
