package brisato.example;

import android.content.Context;
import android.os.Environment;

import brisato.ccid.Reader;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example: an app opening a USB CCID reader and reading and writing its card. The host's part
 * (a Robolectric context whose UsbManager has the stand-in reader attached, with permission and a
 * card inserted) is set up first; the rest is the library called as an app calls it.
 * Run: mvn -B -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void readCard() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInReader standIn = new StandInReader(context, 0x058F, 0x9540, true);

		HardwareInterface hw = new HardwareInterface(HWType.TYPE_USB);
		hw.setLog(context, true, HardwareInterface.DBG_ERROR | HardwareInterface.DBG_INFO);
		System.out.println("Init: " + hw.Init(standIn.manager, standIn.device));
		Reader reader = new Reader(hw);

		byte[] status = new byte[1];
		System.out.println("card status: rv " + reader.getCardStatus(status) + ", status " + status[0]);
		System.out.println("power on: rv " + reader.setPower(Reader.CCID_POWERON));
		System.out.println("ATR: " + reader.getAtrString());
		byte[] protocol = new byte[1];
		System.out.println("protocol: rv " + reader.getProtocol(protocol) + ", "
				+ (protocol[0] == Reader.CCID_PROTOCOL_T0 ? "T=0" : protocol[0] == Reader.CCID_PROTOCOL_T1 ? "T=1" : "n/a"));

		byte[] update = { 0x00, (byte)0xD6, 0x00, 0x10, 0x04, 0x0B, 0x0A, 0x0D, 0x0E };
		byte[] response = new byte[258];
		int[] responseLength = new int[1];
		System.out.println("UPDATE BINARY: rv " + reader.transmit(update, update.length, response, responseLength)
				+ ", " + hex(response, responseLength[0]));
		byte[] read = { 0x00, (byte)0xB0, 0x00, 0x10, 0x04 };
		System.out.println("READ BINARY: rv " + reader.transmit(read, read.length, response, responseLength)
				+ ", " + hex(response, responseLength[0]));

		byte[] serial = new byte[32];
		byte[] serialLength = new byte[1];
		System.out.println("serial number: rv " + reader.getSN(serial, serialLength) + ", "
				+ new String(serial, 0, serialLength[0], java.nio.charset.StandardCharsets.UTF_16LE));
		System.out.println("power off: rv " + reader.setPower(Reader.CCID_POWEROFF));
		reader.destroy();
		hw.Close();
		System.out.println("closed");
	}

	private static String hex(byte[] data, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(String.format("%02X ", data[i]));
		return text.toString().trim();
	}
}
