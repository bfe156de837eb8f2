package brisato.hw;

/**
 * The link a HardwareInterface is made for: a USB CCID reader, a USB-HID reader or a COM port.
 */
public enum HWType {
	TYPE_USB,
	TYPE_USBHID,
	TYPE_COM
}
