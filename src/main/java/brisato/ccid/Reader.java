/*
 * Drives a CCID smart card reader in one slot through a HardwareInterface, with CcidCommands doing
 * the actual transfers and CcidDescriptor holding the parsed ATR. The constructor runs openDevice,
 * which accepts only USB or USB HID devices with a matching vendor id and otherwise throws
 * IllegalArgumentException. Most public methods first return 9 when the device is not ready and 4
 * (connect returns 9) when the reader is not initialized, then issue commands and return an int
 * status. setPower fills the ATR used by getAtr and setParameters, while switchMode writes feature
 * data in 256-byte chunks and then reads it back. destroy clears the shared state.
 */
package brisato.ccid;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbDevice;
import android.util.Log;

public class Reader {

	/**
	 * The handle every command goes through; isDeviceReady reads IsDevSet on it, and both destroy
	 * and a rejected openDevice set it to null.
	 */
	private HardwareInterface device;
	private CcidCommands commands;
	/**
	 * Slot index passed to every CcidCommands call; the one-argument constructor sets 0, and
	 * setSlot may change it later with no check.
	 */
	private byte slot;
	/**
	 * Parsed ATR, filled by a successful power-on and reset by power-off, close and destroy.
	 */
	private CcidDescriptor atrInfo;
	private CcidReader usbController;
	/**
	 * Set only at the end of a successful openDevice and cleared by destroy.
	 */
	private boolean initialized;
	
	/**
	 * setPower accepts only these two values; any other int returns 8.
	 */
	public static final int CCID_POWERON = 1;
	public static final int CCID_POWEROFF = -1;
	
	// Status Of Reader & Card
	public static final byte SLOT_STATUS_CARD_ACTIVE = 0x00;
	public static final byte SLOT_STATUS_CARD_INACTIVE = 0x01;
	public static final byte SLOT_STATUS_CARD_ABSENT = 0x02;
	
	// Protocol
	public static final byte CCID_PROTOCOL_T0 = 0x01;
	public static final byte CCID_PROTOCOL_T1 = 0x02;
	public static final byte CCID_PROTOCOL_NA = 0x03;
	
	// Card Type
	public static final int CardModeASYNC = 1;
	public static final int CardModeI2C = 2;
	public static final int CardModeSLE4428 = 3;
	public static final int CardModeSLE4442 = 4;
	public static final int CardModeAT88SC = 5;
	public static final int CardModeINPHONE = 6;
	public static final int CardModeAT45D041 = 7;
	public static final int CardModeSLE6636 = 8;
	public static final int CardModeAT88SC102 = 9;
	
	/**
	 * Uses slot 0; throws IllegalArgumentException when openDevice rejects the device.
	 */
	public Reader(HardwareInterface dev) {
		Log.d("Kill this", "Reader(dev)");
		this.setSlot((byte)0x00);
		this.openDevice(dev);
	}
	
	public Reader(HardwareInterface dev, byte slot) {	
		Log.d("Kill this", "Reader(dev), slot");
		this.setSlot(slot);
		this.openDevice(dev);
	}
	
	/**
	 * Stores dev before validating it, so a null device or device object throws at once; only
	 * TYPE_USB and TYPE_USBHID can set readerOK, so TYPE_COM and any other type always end in the
	 * rejection throw.
	 */
	private void openDevice(HardwareInterface dev) {
		 device = dev;
		 boolean readerOK = false;

		 this.initialized = false;
		 if ((device == null) || (device.getmDevObj() == null))
			 throw new IllegalArgumentException("Hardware Interface parameter is invalid");
			 
		 // Helpers must exist before the type switch, because the HID branch calls readSlotInfo,
		 // which sends through commands.
		 commands = new CcidCommands();
		 atrInfo = new CcidDescriptor();
		 usbController = new CcidReader(null, null, (byte)0x60); // dummy
		// check if this reader support by this library
		HWType usbtype = device.getHWType();
		byte[] accessInfo = new byte[2];
		switch(usbtype) {
		case TYPE_USB: 
		{
			Log.d("yyy", "case 1 usb");
			UsbDevice ud = (UsbDevice)device.getmDevObj();
			// Any vendor id other than these two leaves readerOK false and leads to the throw.
			if (ud.getVendorId() == 0x058F) // vendor id
				readerOK = true;
			else if (ud.getVendorId() == 0x1206) // vendor id
				readerOK = true;
			break;
		}
		case TYPE_USBHID:
		{
			Log.d("yyy", "case 2");
			UsbDevice ud = (UsbDevice)device.getmDevObj();
			if ((ud.getVendorId() == 0x058F) || (ud.getVendorId() == 0x1206)) // vendor ids
			{
				// Inclusive range, so 0x9520 through 0x9526 are accepted directly; other product
				// ids go through readSlotInfo and are accepted whatever it returns.
				if ((ud.getProductId() >= 0x9520) && (ud.getProductId() <= 0x9526)) // product id range
					 readerOK = true;
				else {
					if (readSlotInfo(accessInfo) == 0)
						readerOK = true;
					 else
						readerOK = true;
				}
			}
			break;
		}
		case TYPE_COM:
			Log.d("yyy", "case 3");
			break;
		default: 
			Log.d("yyy", "case 4");
			break;
		}
		// Fields are cleared before throwing, so the rejected object holds no device.
		if (readerOK == false) {
			 device = null;
			 commands = null;
			 atrInfo = null;
			 throw new IllegalArgumentException("reader not support");
		 } else {
			this.initialized = true;
		 }
	}
	
	public void setSlot(byte slot) {
		this.slot = slot;
	}
	
	/**
	 * Becomes false after destroy, because device is then null.
	 */
	private boolean isDeviceReady() {
		return (device == null) ? false : device.IsDevSet();
	}
	
	/**
	 * Returns 9, not 4, for an uninitialized reader; the card status read into blob only decides
	 * whether usbController is read and closed.
	 */
	public int connect() {
		int rv = 0;
		byte[] blob = new byte[1];	

		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			return 9;

		// A failed status query stops here; only success goes on to read and close.
		rv = getCardStatus(blob);
		if (rv != 0) {
			return rv;
		}		
		usbController.readData();
		usbController.close();
		
		return 0;
	}
	
	/**
	 * Example for CCID_POWERON: powerOn fills blob and bloblenPtr, the ATR is parsed, then an
	 * escape query runs and may trigger setParameters; only the powerOn result reaches rv.
	 */
	public int setPower(int power) {
		
		int rv = 0;
		int[] bloblenPtr = new int[1];
		byte[] blob = new byte[64];
		
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			// reader_obj is not initialized
			return 4;
				
		if (power == CCID_POWERON) {
			rv = commands.powerOn(device, slot, 
					(byte)0x00, blob, bloblenPtr);
			if (rv == 0) {
				atrInfo.parse(blob, bloblenPtr[0]);
				byte[] param = new byte[1];
				byte[] cmd = null;
				byte[] resp = null;
				int[] resplen = new int[1];
				int cmdlen = 0;
				byte[] apduResp = new byte[300];
				int[] apduRespLen = new int[1];
				byte sw2ext = 0x00;
				int status = 0;
				
				// Emulate Escape Command to get IC Card status
				do {
					if (!isDeviceReady()) {
						 status = 9;
						 break;  // dev not set
					}

					byte[] apduCmd1 = new byte[8];
					apduCmd1[0] = 0x40;
					apduCmd1[1] = 0x56;
					apduCmd1[2] = 0x00;
					apduCmd1[3] = 0x00;
					apduCmd1[4] = 0x00;
					apduCmd1[5] = 0x00;
					apduCmd1[6] = 0x00;
					apduCmd1[7] = 0x00;
					
					status = commands.escape(device, slot, apduCmd1, 8, apduResp, apduRespLen);
					if (status == 0) {
						// Byte 34 of the 300-byte escape response decides whether parameters are
						// sent below.
						sw2ext = apduResp[34];
					} else {
						status = 2;
						break;
					}
				} while(false);
				
				// the result of this step does not change the returned value
				if ((status == 0) && (sw2ext == (byte)0x97)) {
					param = new byte[1];
					param[0] = atrInfo.protocol;
					// For a protocol other than 0 or 1, cmd stays null and setParameters gets
					// cmdlen 0.
					if (atrInfo.protocol == 0) {
						// protocol T=0
						cmdlen = 5;
						cmd = new byte[cmdlen];
						resp = new byte[cmdlen];
						cmd[0] = (byte)0x96;
						cmd[1] = 0;
						cmd[2] = atrInfo.guardTime;
						cmd[3] = atrInfo.waitingIntegerT0;
						cmd[4] = 0;
					} else if (atrInfo.protocol == 1) {
						// protocol T=1
						cmdlen = 7;
						cmd = new byte[cmdlen];
						resp = new byte[cmdlen];
						cmd[0] = (byte)0x96;
						cmd[1] = 0;
						cmd[2] = atrInfo.guardTime;
						cmd[3] = atrInfo.waitingIntegersT1;
						cmd[4] = 0;
						cmd[5] = atrInfo.ifsc;
						cmd[6] = 0;
					}
					commands.setParameters(device, slot, cmd, cmdlen, resp, resplen, param);
				}
			}
		} else if (power == CCID_POWEROFF) {
			rv = commands.powerOff(device, slot);
			// The ATR is reset whatever powerOff returned.
			atrInfo.reset();
		} else {
			rv = 8;
		}
		// usbController is closed only after a successful power change.
		if (rv == 0)
			usbController.close();
		return rv;
	}

	/**
	 * The ATR is reset before powerOff, so it is gone even when powerOff fails and its error is
	 * returned.
	 */
	public int close() {
		int rv = 0;
		
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			return 4;		
		atrInfo.reset();

		rv = commands.powerOff(device, slot);
		if (rv != 0) {
			return rv;
		}
		usbController.close();
		return rv;
	}
	
	/**
	 * A second call returns at once; afterwards most methods return 9, because device is null,
	 * while getAtr and getAtrString return null.
	 */
	public void destroy() {
		// destroy the reader_obj containing connection info of target reader
		if (initialized == false)
			return;
		initialized = false;
		atrInfo.reset();
		atrInfo = null;
		commands = null;
		device = null;
	}
	
	/**
	 * Returns 8 if any of capdu, rapdu or rapdulenPtr is null; commands.buffer serves as the
	 * working buffer, and capdulen is passed on unchecked.
	 */
	public int transmit(byte[] capdu, int capdulen, byte[] rapdu, int[] rapdulenPtr) {
		int rv;

		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;

		if ((capdu != null) && (rapdu != null) && (rapdulenPtr != null)) {
			rv = commands.transferBlock(	device, slot, 
				(byte)0x00,
				commands.buffer,
				capdu, capdulen, rapdu, rapdulenPtr);
			usbController.getErrorCode();
		} else {
			rv = 8;
		}
				
		return rv;
		
	}
		
	public int escape(byte[] command, int commandLen, byte[] response, 
			int[] responseLenPtr) {
		int rv;

		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;

		usbController.getErrorCode();
			
		// Returns 8 when any argument is null.
		if ((command != null) && (response != null) && (responseLenPtr != null))
			rv = commands.escape(	device, slot, 
					command, commandLen, response, responseLenPtr);
		else 
			rv = 8;
		return rv;
		
	}

	/**
	 * Checks only initialized, not device readiness.
	 */
	public byte[] getAtr() {
		if (initialized == false)
			 return null;
		return atrInfo.getData();
	}
	
	public String getAtrString() {
		if (initialized == false)
			 return null;
		return atrInfo.getHexDump();
	}

	public int getCardStatus(byte[] status) {
		int rv;
		byte[] status1 = new byte[1];
		byte[] err1 = new byte[1];

		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;

		if (status == null) {
			return 8;
		}
		// The first byte of status1 holds the slot state read below.
		rv = commands.getSlotStatus(device, slot, status1, err1);
		// an absent card is not reported as an error
		if (rv == 2) {
			rv = 0;
		}
		
		usbController.readStatus();
		
		// Only the two low bits count: for example, 0x42 & 0x03 = 2 gives ABSENT, while a value of
		// 3 leaves status[0] unchanged.
		if ((status1[0] & 0x03) == 0x00) {
			status[0] = Reader.SLOT_STATUS_CARD_ACTIVE;
		} else if ((status1[0] & 0x03) == 0x01) {
			status[0] = Reader.SLOT_STATUS_CARD_INACTIVE;
		} else if ((status1[0] & 0x03) == 0x02) {
			status[0] = Reader.SLOT_STATUS_CARD_ABSENT;
		}

		return rv;
	}
	
	public int getCmdFailCode() {
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;
		return commands.getLastError();
	}
	
	public HardwareInterface getCurrentDev() {
		return device;
	}
	
	/**
	 * Sends a zero-filled 7-byte secure command; a reply byte of 0 gives T0, 1 gives T1, and any
	 * other byte leaves NA while still returning 0.
	 */
	public int getProtocol(byte[] protocol) {
		byte[] secCmd = new byte[7];
		byte[] secResp = new byte[1];
		int[] secRespLen = new int[1];
		int rv = 0;
		
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;
		
		if (protocol == null) {
			return 8;
		}
		
		protocol[0] = Reader.CCID_PROTOCOL_NA;
		rv = commands.secure(device, slot, secCmd, secRespLen, secResp);
		if (rv != 0) {
			// protocol stays NA
			return rv;
			
		} else {
			if (secResp[0] == 0x00)
				protocol[0] = Reader.CCID_PROTOCOL_T0;
			else if (secResp[0] == 0x01)
				protocol[0] = Reader.CCID_PROTOCOL_T1;
		}
		
		return rv;
	}
	
	/**
	 * Both a false result and an exception from getSerialNumber map to 2.
	 */
	public int getSN(byte[] serialNum, byte[] serialNumLength) {
		int rv = 0;
		
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;
		if ((serialNum == null) ||  (serialNumLength == null)) {
				return 8;
		}
		try {
			if (!device.getSerialNumber(serialNum,serialNumLength))
				rv = 2;
		} catch (Exception e) {
			rv = 2;
		}
		return rv;
	}
	
	/**
	 * readSlotInfo must succeed (else 2), because its two bytes feed CcidVersion; a failed mode
	 * escape sets rv to 2 but the feature transfer still runs, and rv is what is returned.
	 */
	public int switchMode(byte mode) {
		int rv;
		CcidVersion ver;
		int[] apduLen = new int[1];
		byte[] apdu;
		byte[] apduResp = new byte[16];
		byte[] temp = new byte[256];
		byte[] iprDataTemp = new byte[2048];
		byte[] tempRespBytes = new byte[2];
		
		if (!isDeviceReady())
			 return 9; // dev not set
		if (initialized == false)
			 return 4;

		if (readSlotInfo (tempRespBytes) != 0)
			return 2;

		apdu = new byte[8];
		apdu[0] = 0x40;
		apdu[1] = 0x50;
		apdu[2] = mode;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		apdu[5] = 0x00;
		apdu[6] = 0x00;
		apdu[7] = 0x00;
		rv = commands.escape(device, slot, apdu, 8, apduResp, apduLen);
		if (rv != 0) {
			rv = 2;
		}
		
		try {
			ver = new CcidVersion(tempRespBytes, mode);
			if (ver.isSupported() && isDeviceReady()) { // the version info is correct. We can continue now...
				int startIndex = 0, tempRespLength, j, escRv;
				byte chunkNumber = 0x00;
				// first write the variant data in chunks of 256 bytes
				do {
					for(j =0; j < temp.length;++j)
						temp[j]=0;
					// Example with featureLength 600: chunks copy 256, 256, then 600 - 512 = 88
					// bytes.
					if (startIndex + 256 >= ver.featureLength) { 
						tempRespLength = ver.featureLength - startIndex;
					} else {
						tempRespLength = 256;
					}
					System.arraycopy(ver.features, startIndex, temp, 0, tempRespLength);
					
					if (isDeviceReady()) {
						int[] respLen = new int[1];
						byte[] escCmd = new byte[264];
						escCmd[0] = 0x40;
						escCmd[1] = (byte)0xc4;
						escCmd[2] = chunkNumber;
						escCmd[3] = (byte)0x00;
						escCmd[4] = (byte)0x00;
						escCmd[5] = (byte)0x00;
						escCmd[6] = (byte)0x00;
						escCmd[7] = (byte)0x00;
						// All 256 bytes are sent each time; the bytes past tempRespLength are
						// zeros from the clearing loop.
						System.arraycopy(temp, 0, escCmd, 8, 256);
						
						// a failed chunk does not stop the update
						commands.escape(device, slot, 
								escCmd, escCmd.length, null, respLen);
					}
					
					++chunkNumber;
				} while(((startIndex = chunkNumber << 8) <= ver.featureLength) && (startIndex != ver.featureLength) && (startIndex < 2048));
				// read back the variant data
				int tempTarget = 0;
				chunkNumber = 0;
				int[] respLen = new int[1];
				do {
					for(j =0; j < temp.length;++j)
						temp[j]=0;

					respLen[0] = 256;
					if (!isDeviceReady()) {
						escRv = 9;
					} else {
						byte[] escCmd = new byte[8];
						escCmd[0] = 0x40;
						escCmd[1] = (byte)0xc5;
						escCmd[2] = chunkNumber;
						escCmd[3] = (byte)0x00;
						escCmd[4] = (byte)0x00;
						escCmd[5] = (byte)0x00;
						escCmd[6] = (byte)0x00;
						escCmd[7] = (byte)0x00;
						// Each read request starts with 256 + 10 = 266 as the length, and escape
						// replaces it with the received length.
						respLen[0] += 10;
						escRv = commands.escape(device, slot, 
								escCmd, escCmd.length, temp, respLen);
					}
					
					// A failed read returns the mode-switch result rv, not escRv.
					if (escRv != 0) {
						return rv;
					}
	
					// The loop goes on until 2048 bytes are gathered.
					System.arraycopy(temp, 0, iprDataTemp, tempTarget, respLen[0]);
					tempTarget = tempTarget + respLen[0];
					++chunkNumber;
				} while(tempTarget < iprDataTemp.length);

			}
		} catch (Exception e) {
			rv = 2;
		}
		
		return rv;
	}
	
	/**
	 * Reads the slot access information.
	 * @param accessInfo receives two bytes of access information
	 * @return 0 on success
	 */
	private int readSlotInfo(byte[] accessInfo) {
		int rv;

		if (!isDeviceReady())
			 return 9; // dev not set
		int[] apduLen = new int[1];
		byte[] apduResp = new byte[18];
		
		byte[] apdu = new byte[8];
		apdu[0] = 0x40;
		apdu[1] = (byte)0xC7;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		apdu[5] = 0x00;
		apdu[6] = 0x00;
		apdu[7] = 0x00;
		// accessInfo must hold at least two bytes; only an exact 8-byte reply counts, and its
		// bytes 6 and 7 are copied, otherwise the result is 2.
		rv = commands.escape(device, slot, apdu, 8, apduResp, apduLen);
		if (rv == 0) {
			if (apduLen[0] != 8) { // return message is not correct
				rv = 2;
			} else {
				accessInfo[0] = apduResp[6];
				accessInfo[1] = apduResp[7];
			}
		} else {
			rv = 2;
		}
		return rv;
		
	}
}
