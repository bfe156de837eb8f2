/*
 * Each call goes to the StandInReader attached for the connection's device; timeouts are ignored
 * and claimInterface always succeeds, where Android's can fail and return false.
 */
package brisato.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in: Robolectric shadow of UsbDeviceConnection, registered in robolectric.properties. It
 * hands each call on a connection to the StandInReader attached for its device.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection {
	@RealObject private UsbDeviceConnection realConnection;

	private StandInReader reader() {
		return StandInReader.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return reader().claimed = true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		reader().claimed = false;
		return true;
	}

	@Implementation
	protected void close() {
		reader().closed = true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return reader().control(requestType, request, value, index, buffer, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
				? reader().bulkOut(buffer, length) : reader().bulkIn(buffer, length);
	}
}
