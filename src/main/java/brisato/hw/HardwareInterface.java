/*
 * Drives a USB smart card reader through Android's USB host API. Init finds a smart-card-class
 * interface and its bulk endpoints, checks permission, opens and claims the device, and only then
 * marks the object ready. Tx and Rx move raw bytes over the bulk OUT and IN endpoints under one
 * shared lock. getSerialNumber reads the serial-number string with standard GET_DESCRIPTOR
 * requests that go through usbGetDesc and controlTransfer. A debug bitmask and an optional
 * FileLogger from setLog decide whether messages go to logcat or to a file. Close releases the
 * interface and returns the object to its unready state.
 */
package brisato.hw;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Description: Hardware interface to a USB smart card reader.
 */

public class HardwareInterface {

    /**
     * These bit flags combine into debugLevel, and each log helper tests its own bit. For example,
     * 0x09 enables errors and debug text but not buffer dumps. No helper here tests DBG_WARN or
     * DBG_INFO.
     */
    public static final int DBG_NONE    = 0x00;
	public static final int DBG_ERROR   = 0x01;
	public static final int DBG_WARN    = 0x02;
	public static final int DBG_INFO    = 0x04;
	public static final int DBG_DBG     = 0x08;
    public static final int DBG_BUFFER  = 0x10;

    /** Class private variable **/
    private HWType hwType;
	/**
	 * Guards Tx and Rx so only one bulk transfer runs at a time. A caller that finds the lock held
	 * gets false at once instead of waiting.
	 */
	private Lock lock;
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbConnection;
	private UsbEndpoint epOut, epIn, epInterrupt;
	private boolean ready;
    /**
     * Init sets this to the UsbDevice, and getmDevObj returns it untyped.
     */
    private Object devObject;

	private FileLogger logger;
    private int debugLevel;
    private boolean logToFile;
	
	//----( Constructor )--------------------------------------
	public HardwareInterface(final HWType type) {
		// Clears the device, interface, connection and endpoints, so IsDevSet reports not ready
		// until Init succeeds.
		resetState();
		
		// All three accepted types get the same setup, and any other HWType is rejected.
		// debugLevel 0xFF turns on every flag, and output goes to logcat until setLog supplies a
		// file logger.
		switch (type) {
		case TYPE_USB:
		case TYPE_USBHID:
		case TYPE_COM:
			hwType = type;
			lock = new ReentrantLock();
            debugLevel = 0xFF;
            logToFile = false;
			break;
		default:
			throw new IllegalArgumentException("Hardware Interface HWType is invalid");
		}
	}
	
    //----( Init/Close Interface )--------------------------------------
	public boolean Init(UsbManager manager, final UsbDevice device) {
		logDebug("HardwareInterface-Init");
		
		if ((device == null) || (manager == null)) {
			throw new IllegalArgumentException("UsbDevice or Manager is null");
		}
		
		usbDevice = device;
		usbManager = manager;
        devObject = usbDevice;
		
		// The scan does not stop at the first match, so if several interfaces have the smart card
		// class and subclass 0, the last one is used.
		int interfaces = usbDevice.getInterfaceCount();
		for (int i = 0; i < interfaces; ++i) {
			UsbInterface intf = usbDevice.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && intf.getInterfaceSubclass() == 0) {
				usbInterface = intf;
				logDebug("Got UsbInterface : " + usbInterface.toString());
			}
		}
		
		if (usbInterface == null) {
			throw new IllegalArgumentException("UsbInterface is null");
		}

		// Sorts endpoints by transfer type and direction, and a later endpoint of the same kind
		// replaces an earlier one. The interrupt IN endpoint is optional, but both bulk endpoints
		// are required.
		for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = ep;
					logDebug("Got EndpointOut : " + epOut.toString());
				} else {
					epIn = ep;
					logDebug("Got EndpointIn : " + epIn.toString());
				}
			} else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& ep.getDirection() == UsbConstants.USB_DIR_IN) {
				epInterrupt = ep;
				logDebug("Got EndpointInterrupt : " + epInterrupt.toString());
			}
		}

		if (epOut == null || epIn == null) {
			logError("not all endpoints found");
			throw new IllegalArgumentException("not all endpoints found");
		}
		
		// The app must already hold permission for the device. This method does not request it and
		// throws instead.
		if (usbManager.hasPermission(usbDevice)) {
			// open device
			UsbDeviceConnection connection = usbManager.openDevice(usbDevice);

			if (connection == null) {
				throw new IllegalArgumentException("UsbDeviceConnection is null");
			}
			
			// The interface is claimed without forcing. If the claim fails, the newly opened
			// connection is closed before the exception is thrown.
			if (connection.claimInterface(usbInterface, false)) {
				usbConnection = connection;
			} else {
				// USB connection set up error
				connection.close();
				throw new IllegalArgumentException("Claim Interface Fail");
			}
		} else {
			throw new IllegalArgumentException("USB Device Permission denied");
		}
		
		// ready is set only after every check has passed, so any exception thrown above leaves
		// IsDevSet false.
		ready = true;
		
		return true;
	}
	
	public boolean Close() {
		logDebug("HardwareInterface-Close");
		// The interface is released before the connection is closed, and resetState runs in every
		// case, so Init must be called again before any transfer.
		if (usbConnection != null) {
			if (usbInterface != null) {
				if (usbConnection.releaseInterface(usbInterface) == false) {
					logError("HW "+"releaseInterface Fail!");
				} else {
					logDebug("HW "+"releaseInterface Successfully!");
				}
				usbInterface = null;
			}
			usbConnection.close();
		}
		resetState();
		
		return false;
	}
	
	
	public boolean Tx(byte[] buffer, int bufferLength) {
        final int TIMEOUT = 1000000;
		int result = 0, iPos = 0;
	
		logDebug("HardwareInterface-Tx");
		
		if (! IsDevSet()) {
            String errorMsg = "Device is not initialed";
            logError(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
        // The packet size comes from the bulk OUT endpoint, so it depends on a successful Init.
        final int MAX_PACKET = this.getMaxTxPkLength();
		byte[] pBuffToSend = new byte[MAX_PACKET];
		
		if (lock.tryLock()) {
			try
			{
		        // Splits the buffer into packet-sized chunks. With bufferLength 150 and MAX_PACKET
		        // 64, it sends 64 bytes at offset 0, 64 at offset 64, then 22 at offset 128
		        // because 128+64 >= 150, and stops at iPos 192. The do-while always runs once, so
		        // a bufferLength of 0 issues one zero-length transfer.
		        do
		    	{
		    		// Calculate the length to send 
		    		int lToSend = (iPos + MAX_PACKET >= bufferLength) ? bufferLength - iPos : MAX_PACKET;
		    		
		    		// Clear the buffer
		    		for (int i = 0; i < MAX_PACKET; i++)
		    		{
		    			// Zeroing keeps bytes from an earlier chunk out of the scratch buffer,
		    			// though only lToSend bytes are passed to bulkTransfer.
		    			pBuffToSend[i] = 0;
		    		}
		    		
		    		// Fill up the buffer to send
	                try
	                {
		    			System.arraycopy(buffer, iPos, pBuffToSend, 0, lToSend);
		    			
		    			for( int i = 0; i < lToSend; i++ )
		    			{
		                    logBuffer("pBuffToSend[" + i + "]=" + Integer.toHexString(pBuffToSend[i]& 0xFF));
		    			}
	
		    			// bulkTransfer returns the byte count, or a negative value on failure. A
		    			// thrown exception is mapped to -1, so both kinds of failure take the
		    			// error branch.
		    			result = usbConnection.bulkTransfer(epOut, pBuffToSend, lToSend, TIMEOUT);
	        		}
	    			catch(Exception e)
	    			{
	    				logError("HW TX Exception : " + e.getMessage());
	    				result = -1;
	    			}
	
	                if( result >= 0 )
	                {
	                    logDebug(
	                            "Bulk write " + Integer.toString(result) + " bytes successfully"
	                    );
	
					} else {
		                logError(
		                        "bulk write error(" + result + ") : " + epOut.toString()
		                );
		                // Returning inside try still runs the finally block, so the lock is
		                // released and the remaining chunks are not sent.
		                return false;
					}
	
					iPos += MAX_PACKET;
				} while( iPos < bufferLength );
			
			} finally {
				lock.unlock();
			}
		} else {
			logError("Device CMD trylock fail");	
			return false;
		}
		
		return true;
	}

	/**
	 * bufferLength is an in/out holder. On entry, element 0 gives the most bytes to read; on
	 * success it receives the actual count, and on failure it is left unchanged.
	 */
	public boolean Rx(byte[] buffer, int[] bufferLength) {
        final int TIMEOUT = 1000000;
		int result = 0;
	
		logDebug("HardwareInterface-Rx");
		
		if (! IsDevSet()) {
            String errorMsg = "Device is not initialed";
            logError(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
		
		if (lock.tryLock()) {
			try
			{ 
                try
                {
	    			// This is a single transfer with no chunking, so the caller must size the
	    			// buffer for the whole reply.
	    			result = usbConnection.bulkTransfer(epIn, buffer, bufferLength[0], TIMEOUT);
        		}
    			catch(Exception e)
    			{
    				logError("HW RX Exception : " + e.getMessage());
    				result = -1;
    			}
                
		        if( result >= 0 )
		        {
		            logDebug("Bulk Read " + Integer.toString(result) + " bytes successfully");
					
					for( int i = 0; i < result; i++ )
	    			{
	                    logBuffer("pBuffToSend[" + i + "]=" + Integer.toHexString(buffer[i]& 0xFF));
	    			}
					
					bufferLength[0] = result;
		        } else {
			        logError(
			                        "bulk read error(" + result + ") : " + epIn.toString()
			        );
			        return false;
				}
			
			} finally {
				lock.unlock();
			}
		} else {
			logError("Device CMD trylock fail");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Wraps UsbDeviceConnection.controlTransfer, with wLength as an in/out holder: it supplies the
	 * requested length and is overwritten with the count returned. A short reply still counts as
	 * success and is only logged, while a negative result or an exception gives false.
	 */
	private boolean controlTransfer( int bmRequestType, int bRequest, int wValue, int wIndex, byte[] data, int[] wLength, int millis ) {
		int result = 0;
		logDebug("CtrlTransfer");
		try {
			result =  usbConnection.controlTransfer(bmRequestType, bRequest, wValue, wIndex, data, wLength[0], millis);

			if (result<0) {
				logError("controlTransfer fail " + result);
				return false;
			}  else if (result<wLength[0]) {
				logError("controlTransfer short packetage " + result);
				wLength[0] = result;
			} else {
				wLength[0] = result;
			}
		} catch (Exception e) {
			logError("get description Exception : " + e.getMessage());
			return false;
		}
		
	    return true;
	}
	
	/**
	 * pSerialNum receives the raw string payload and pSerialNumLength[0] its length in bytes. When
	 * the device reports no serial-number string, the length is set to 0 and the method returns
	 * true.
	 */
	public boolean getSerialNumber(byte[] pSerialNum, byte[] pSerialNumLength) {
		byte 	serialNumDescriptorIndex = (byte)0;
		byte[] 	serialNumDescriptorBuffer = new byte[255];
		byte[] 	serialNumDescriptor = new byte[255];
		final int IDX_SERIALNUM_UCD = 0x10;
        byte[] languageID = new byte[2];
		
		logDebug("getSerialNumber");
		
		
		boolean	result = false;
		byte[] 	buffer = new byte[18]; // descriptor length
		byte[]	pcbuffer = new byte[64];

		logDebug("getDevDescriptor");

		int [] wLength = new int[1];
		// A standard device descriptor is 18 bytes long, and offset 0x10 holds the index of the
		// serial-number string descriptor.
		wLength[0] = 18;
		// GET_DESCRIPTOR (0x06) request for the device descriptor (type 0x01)
		result = usbGetDesc( buffer, UsbConstants.USB_DIR_IN, 0x06, (0x01 << 8), 0x0000, pcbuffer, wLength );
		
        if (result==false) {
			return false;
        }
        
        serialNumDescriptorIndex = buffer[IDX_SERIALNUM_UCD];

		if (serialNumDescriptorIndex == (byte)0x00) {
			logDebug("No avaliable Serial Number");
        	pSerialNumLength[0] = (byte) 0x00;
			return true;
       	}

		logDebug("Serial Number index is " + serialNumDescriptorIndex);
		
		
        
		boolean success = false;
        
        final int IDX_STRING_DT = 0x00;
        final byte LANGID_DESC_LENGTH = (byte) 0x04;
        
        final byte  DT_STR_IDX_LANGID_0 = IDX_STRING_DT + 2;
        final byte  DT_STR_IDX_LANGID_1 = DT_STR_IDX_LANGID_0 + 1;
		
		logDebug("getStringLanguageID");

		// Only the first LANGID is taken, from bytes 2 and 3 of the reply.
		if (languageID != null) {
			// String descriptor 0 holds the supported language IDs
			success = getStringDescriptor(serialNumDescriptor, (byte) 0x00, 0);

			if (success || (serialNumDescriptor[IDX_STRING_DT] != LANGID_DESC_LENGTH)) {
				languageID[0] = serialNumDescriptor[DT_STR_IDX_LANGID_0];
				languageID[1] = serialNumDescriptor[DT_STR_IDX_LANGID_1];
			}
		}
		
		if (success==false) {
			logError("Fail to get Language ID");
        	return false;
        }

   	    // LANGID is stored little-endian
   	    int LanguageID = ((languageID[1] & 0xFF) << 8) | (languageID[0] & 0xFF);
   	    
   	    
		// The LANGID is rebuilt from its two bytes, so 0x09 then 0x04 give 0x0409. It is passed as
		// wIndex when the serial-number string is fetched.
		success = getStringDescriptor(serialNumDescriptorBuffer, serialNumDescriptorIndex, LanguageID);
		
		if (success==false) {
			logError("Fail to get STring Descriptor");
        	return false;
		}

		logDebug("get StringDescriptor ");

		logDebug("SerialNum[0] = " + serialNumDescriptorBuffer[0]);

		
	    // A string descriptor's first byte is its total length, including the 2-byte header of
	    // length and type. A 26-byte descriptor therefore yields 24 payload bytes, which USB
	    // encodes as UTF-16LE.
	    pSerialNumLength[0] =  (byte) (serialNumDescriptorBuffer[0] - 2);
	    
		try {
	        // If the copy fails, for example because pSerialNum is too small, the failure is only
	        // logged and the method still returns true.
	        System.arraycopy(serialNumDescriptorBuffer, 2, pSerialNum, 0, pSerialNumLength[0]);
    	} catch (Exception e) {
			logError("copy buffer Exception : " + e.getMessage());
    	}
    	
    	return true;
	}
	
	
	/**
	 * Fetches the string descriptor at stringDescriptorIndex in the given language into buffer. It
	 * then checks that byte 1 of the reply holds type 0x03, which marks a string.
	 */
	private boolean getStringDescriptor(byte[] buffer, byte stringDescriptorIndex, int languageID)
	{
		byte[] pcbuffer = new byte[64];
		logDebug("getStringDescriptor");
		final int     PERIPHERAL_TX   =   0x80;
		final int     DT_STRING       =   0x03;
		
		// wValue packs the descriptor type into the high byte and the index into the low byte, so
		// index 3 gives 0x0303.
		final int iFormatedStringDescriptorIndex = (DT_STRING << 8) | (stringDescriptorIndex & 0xFF);

		int [] wLength = new int[1];
		wLength[0] = 64;		
		
		// GET_DESCRIPTOR (0x06) request for a string descriptor
		boolean	result = usbGetDesc( buffer, (PERIPHERAL_TX | UsbConstants.USB_TYPE_STANDARD), 0x06, iFormatedStringDescriptorIndex, languageID & 0xFFFF, pcbuffer, wLength );
		
		final int DT_IDX = 0x01;

        if (result==false) {
            return false;
        }
        
        if( pcbuffer[DT_IDX] != DT_STRING ) {
        	logError("received descriptor type not match");
            return false;
        }

         
        return true;
	}
	
	
	/**
	 * Runs a control read into the scratch buffer, then copies wLength[0] bytes (the count
	 * actually returned) into outbuffer. A failed copy is logged, and the method still reports
	 * success.
	 */
	public boolean usbGetDesc(byte[] outbuffer, int bmRequestType, int bRequest, int wValue, int wIndex, byte[] buffer, int[] wLength) {
		logDebug("getDesc");
		boolean	result = false;
		final int TIMEOUT = 1000;
		
		if (outbuffer == null) {
		    throw new IllegalArgumentException("getDesc parameter is invalid");
		}
		
		result = controlTransfer( bmRequestType, bRequest, wValue, wIndex, buffer, wLength, TIMEOUT );

		if (result==false) {
			return false;
		}
		
		try {
	        System.arraycopy(buffer, 0, outbuffer, 0, wLength[0]);
        
    	} catch (Exception e) {
			logError("copy buffer Exception : " + e.getMessage());
    	}
    	
    	return true;
	}
	
	// [ Utils layer ]
	public Object getmDevObj() {
		return devObject;
	}

	/**
	 * Needs both a device and a completed Init, and logs an error each time it finds the object
	 * not ready.
	 */
	public boolean IsDevSet() {
        if ((usbDevice == null) || (ready == false)) {
            logError("Hardware Interface is not ready");
            return false;
        }
        
        return true;
	}
	
	/** Private function **/
	private void resetState() {
		usbDevice = null;
		usbInterface = null;
		usbConnection = null;
		epOut = null;
		epIn = null;
		ready = false;
	}
	
	public HWType getHWType() {
		return hwType;
	}
	
	/**
	 * Both accessors read endpoints that Init sets, so they need a successful Init first.
	 */
	public int getMaxTxPkLength() {
		return epOut.getMaxPacketSize();
	}
	
	public int getMaxRxPkLength() {
		return epIn.getMaxPacketSize();
	}

    /**
     * Creating the FileLogger writes its separator line right away if storage is mounted, even
     * when logToFile is false.
     */
    public void setLog( Context context, boolean logToFile, int debugLevel ) {
        logger = new FileLogger( context );
        this.debugLevel = debugLevel;
        this.logToFile = logToFile;
    }

    /**
     * A message passes only when its level's bit is set in debugLevel. It goes to the file only
     * when a logger exists and logToFile is true; otherwise it goes to logcat under the tag SC-HW.
     * logBuffer and logDebug route the same way using their own bits.
     */
    private void logError(final String msg) {
        if( (this.debugLevel & DBG_ERROR) != 0 ) {
            if( logger == null ) {
                Log.e("SC-HW",msg);
            } else {
                if( logToFile ) {
                    logger.logError(msg);
                } else {
                    Log.e("SC-HW",msg);
                }
            }
        }
    }

    private void logBuffer(final String msg) {
        if( (this.debugLevel & DBG_BUFFER) != 0 ) {
            if( logger == null ) {
                Log.d("SC-HW",msg);
            } else {
                if( logToFile ) {
                    logger.logBuffer(msg);
                } else {
                    Log.d("SC-HW",msg);
                }
            }
        }
    }

    private void logDebug(final String msg) {
        if( (this.debugLevel & DBG_DBG) != 0 ) {
            if( logger == null ) {
                Log.d("SC-HW",msg);
            } else {
                if( logToFile ) {
                    logger.logDebug(msg);
                } else {
                    Log.d("SC-HW",msg);
                }
            }
        }
    }

}// end of HardwareInterface
