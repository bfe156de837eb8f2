/*
 * Turns a raw byte record into a few public byte fields and a hex string, and separately checks a
 * USB device's answers against fixed byte tables for four product IDs. parse copies the input and
 * reads a format byte at index 1. It then reads up to three header groups through readFields,
 * which share one moving offset across calls, and finally builds the hex dump. The valid flag
 * links the parts: getData and getHexDump return null until a parse has set it, and reset clears
 * it along with the stored bytes. matchesDevice is static and uses none of this state; it only
 * compares device responses with its tables.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * Holds the state of one parse. A new parse replaces data and hexDump, while reset drops them but
 * leaves the public byte fields at their last values.
 */
public class CcidDescriptor {
	/**
	 * Returns the stored array itself, not a copy, so a caller that writes into it changes what
	 * this object holds; null before the first parse that completes and after reset.
	 */
	public final byte[] getData() {
		return !valid ? null : data;
	}
	
	/**
	 * Copy of the first dataLength bytes passed to parse; every header read indexes into this
	 * array.
	 */
	private byte[] data;
	
	/**
	 * Null under the same conditions as getData.
	 */
	public final String getHexDump() {
		return !valid ? null : hexDump;
	}
	
	/**
	 * Uppercase hex text of the stored bytes, built at the end of parse.
	 */
	private String hexDump;
	
	/**
	 * Length given to the last parse that got past the null and zero check.
	 */
	private int dataLength;
	
	/**
	 * Becomes true only after parse has read all three header groups; reset sets it back to false.
	 */
	private boolean valid = false;
	
	/**
	 * Copies newLength bytes, walks the header groups and builds the hex dump. A null array or a
	 * zero length returns at once and keeps the previous state, including valid. newLength must
	 * not exceed newData.length or System.arraycopy throws, and it must be at least 2 because
	 * index 1 is read. Every byte a header bit announces must lie inside the copy, or readFields
	 * throws ArrayIndexOutOfBoundsException. Index 0 is copied and dumped but never decoded.
	 */
	public final void parse(byte[] newData, int newLength) {
		String lineStr, hex, text;
		
		if(newData == null || newLength == 0)
			return;
		
		// A fresh array is made on each call, so a reference obtained earlier from getData still
		// points at the old bytes.
		data = new byte[newLength];
		dataLength = newLength;
		
		System.arraycopy(newData, 0, data, 0, newLength);
		
		if(data != null && dataLength != 0) {
			// One-element arrays act as out-parameters for readFields, which fills each with the
			// byte it found or 0. The same four are reused for all three groups, so each group's
			// values must be copied out before the next call overwrites them.
			final byte[] ta = new byte[1];
			final byte[] tb = new byte[1];
			final byte[] tc = new byte[1];
			final byte[] td = new byte[1];
			
			// The offset carries over from one readFields call to the next, so the groups must be
			// read in this order and none skipped; each call starts where the previous one
			// stopped.
			final int[] parseOffset = new int[1]; //simulate pass-by-reference
			
			// The format byte sits at index 1, and its upper four bits say which of up to four
			// bytes follow from index 2; its lower four bits are not used here.
			formatByte = data[1];
			parseOffset[0] = 2;
			// Example trace with data {0x00, 0xC0, 0x05, 0x31, 0x20, 0x40}: 0xC0 has bits 0x40 and
			// 0x80 set, so tc becomes 0x05, td becomes 0x31, and the offset moves from 2 to 4.
			readFields(formatByte, ta, tb, tc, td, parseOffset);
			
			// From the first group only the 0x40 and 0x80 bytes are kept; its 0x10 and 0x20 bytes
			// are read only to advance the offset. In the example guardTime becomes 0x05.
			guardTime = tc[0];
			// The 0x80 byte of each group serves as the header of the next one. When that byte is
			// absent readFields leaves it 0, so the following groups read nothing and their fields
			// end up 0. In the example nextHeader is 0x31, which gives protocol 1.
			nextHeader = td[0];
			// Only bit 0 of nextHeader is kept, so protocol is always 0 or 1.
			protocol = (byte)(nextHeader & 0x01);
			
			// With header 0x31 the bits 0x10 and 0x20 are set, so ta becomes 0x20, tb becomes
			// 0x40, and the offset moves to 6; tc and td stay 0.
			readFields(nextHeader, ta, tb, tc, td, parseOffset);
			
			// Of the second group only the 0x40 and 0x80 bytes are kept; in the example both are
			// 0, so waitingIntegerT0 and thirdHeader are 0.
			waitingIntegerT0 = tc[0];
			thirdHeader = td[0];
			
			// The third group is the last one read. Its 0x80 byte is consumed if flagged but only
			// advances the offset, and any bytes after it are ignored.
			readFields(thirdHeader, ta, tb, tc, td, parseOffset);
			
			// Only the 0x10 and 0x20 bytes of the third group are kept; with thirdHeader 0, as in
			// the example, ifsc and waitingIntegersT1 are both 0.
			ifsc = ta[0];
			waitingIntegersT1 = tb[0];
			// parse sets this to 0 every time; no input byte is read into it.
			valueF = 0;
			
			// Reached only when all three readFields calls return normally; the hex dump below is
			// built afterwards.
			valid = true;
		}
		
		// Bytes are collected in lineStr and moved into text at every 16th index. The test lineStr
		// != "" compares references, and it holds here because lineStr is either this literal or a
		// string built by concatenation.
		lineStr = "";
		text = "";
		int i;
		for(i = 0; i < newLength; i++) {
			// Masking with 0xFF turns the signed byte into 0..255, so 0xFF becomes "ff" rather
			// than the eight digits Integer.toHexString gives for -1.
			hex = Integer.toHexString(data[i] & 0xFF);
			// Pads single digits so every byte takes two characters; for example 0x0A gives "a",
			// which becomes "0a".
			if(hex.length() == 1) {
				hex = "0" + hex;
			}
			
			// Each group of 16 is appended with nothing between groups, so the finished text is
			// every byte as two uppercase digits plus a space. For example {0x0A, 0xFF} gives "0A
			// FF ", trailing space included.
			if(i % 16 == 0) {
				if(lineStr != "") {
					text += lineStr;
					lineStr = "";
				}
			}
			
			lineStr += hex.toUpperCase() + " ";
		}
		
		// Flushes the last partial group; for 20 bytes this adds the final 4, after the first 16
		// went in at index 16.
		if(lineStr != "")
			text += lineStr;
		
		// Built from the stored copy, so it always matches what getData returns.
		hexDump = text;
	}
	
	/**
	 * Reads the bytes flagged in the upper four bits of header, in the fixed order 0x10, 0x20,
	 * 0x40, 0x80, from data starting at offset[0]. It leaves offset[0] just past the last byte
	 * read. A header with three of these bits set advances the offset by 3, and a header with none
	 * set reads nothing.
	 */
	private void readFields(byte header, byte[] ta, byte[] tb, byte[] tc, byte[] td, final int[] offset) {
		// Clearing first makes an absent byte read as 0 instead of keeping the value from the
		// previous group, since parse reuses the same four arrays.
		ta[0] = 0;
		tb[0] = 0;
		tc[0] = 0;
		td[0] = 0;
		
		// The order of the four tests fixes the byte order in the input; swapping them would
		// assign bytes to the wrong outputs.
		if((header & 0x10) != 0) { ta[0] = data[offset[0]]; offset[0]++; }
		if((header & 0x20) != 0) { tb[0] = data[offset[0]]; offset[0]++; }
		if((header & 0x40) != 0) { tc[0] = data[offset[0]]; offset[0]++; }
		if((header & 0x80) != 0) { td[0] = data[offset[0]]; offset[0]++; }
	}
	
	/**
	 * Leaves dataLength and the public byte fields as they were; only the getters change,
	 * returning null until the next parse.
	 */
	public final void reset() {
		valid = false;
		data = null;
		hexDump = null;
	}

	/**
	 * Returns true only when prodId is one of the four listed cases and all three device requests
	 * succeed with responses whose leading bytes equal the case's tables. Any other prodId returns
	 * false without touching hw. Requests stop at the first failed call or mismatch.
	 */
	protected static boolean matchesDevice(final HardwareInterface hw, int prodId) {
		byte[] buf;
		int[] lenbuf;
		byte[] extraBuf;
		byte[] expected;
		boolean result;
		
		// Each case repeats the same three steps with the same request arguments and differs only
		// in its expected tables, so a change to the procedure has to be made in all four.
		switch(prodId) {
		case 38176:
			// The 93 bytes that the first response must start with.
			expected = new byte[] { 
					(byte)0x09, (byte)0x02, (byte)0x5D, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x80, (byte)0x19, (byte)0x09, (byte)0x04, (byte)0x00, 
					(byte)0x00, (byte)0x03, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x36, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x03, 
					(byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, 
					(byte)0x01, (byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, (byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00, (byte)0x35, (byte)0xFE, (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xBE, (byte)0x04, 
					(byte)0x02, (byte)0x00, (byte)0x0F, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, 
					(byte)0x07, (byte)0x05, (byte)0x81, (byte)0x03, (byte)0x04, (byte)0x00, (byte)0x20, (byte)0x07, (byte)0x05, (byte)0x02, (byte)0x02, (byte)0x10, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x05, (byte)0x83, (byte)0x02, (byte)0x10, (byte)0x00, (byte)0x00 
			};
				
			// buf has room for 255 bytes, more than any expected table here. Only the first
			// expected.length bytes are compared, so anything after them is ignored.
			buf = new byte[255];
			lenbuf = new int[1];
			extraBuf = new byte[255];
			result = true;
			
			// lenbuf passes the expected length into usbGetDesc; its contents afterwards are not
			// checked.
			lenbuf[0] = expected.length;
				
			// A false return from usbGetDesc counts as a mismatch, the same as a differing byte.
			if(hw.usbGetDesc(buf, 0x80, 0x06, 0x200, 0, extraBuf, lenbuf)) {
				// Stops at the first differing byte and leaves result false.
				for(int i = 0; i < expected.length; i++) {
					if(buf[i] != expected[i]) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
				
			// The second request runs only when the first matched; its table is 4 bytes long.
			if(result) {
				expected = new byte[] {
						(byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00
				};
				
				// Fresh zeroed buffers are made before each request, so bytes left from an earlier
				// response are not compared against the next table.
				buf = new byte[255];
				lenbuf = new int[1];
				extraBuf = new byte[255];
				result = true;
				lenbuf[0] = expected.length;
				
				if(hw.usbGetDesc(buf, 0xA1, 0x02, 0, 0, extraBuf, lenbuf)) {
					for(int i = 0; i < expected.length; i++) {
						if(buf[i] != expected[i]) {
							result = false;
							break;
						}
					}
				} else
					result = false;
				
				// The third step runs only after both earlier steps matched; its table is 212
				// bytes, laid out four per line.
				if(result) {
					expected = new byte[] {
							(byte)0x0F, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0xC5, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xB7, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xF3, (byte)0x0C, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0x0E, (byte)0x00, (byte)0x00, 
							(byte)0x8A, (byte)0x0F, (byte)0x00, (byte)0x00, 
							(byte)0xD2, (byte)0x12, (byte)0x00, (byte)0x00, 
							(byte)0x6D, (byte)0x13, (byte)0x00, (byte)0x00, 
							(byte)0xE7, (byte)0x19, (byte)0x00, (byte)0x00, 
							(byte)0x3B, (byte)0x1C, (byte)0x00, (byte)0x00, 
							(byte)0x15, (byte)0x1F, (byte)0x00, (byte)0x00, 
							(byte)0xA3, (byte)0x25, (byte)0x00, (byte)0x00, 
							(byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, 
							(byte)0xCE, (byte)0x33, (byte)0x00, (byte)0x00, 
							(byte)0x75, (byte)0x38, (byte)0x00, (byte)0x00, 
							(byte)0x2A, (byte)0x3E, (byte)0x00, (byte)0x00, 
							(byte)0x47, (byte)0x4B, (byte)0x00, (byte)0x00, 
							(byte)0xB4, (byte)0x4D, (byte)0x00, (byte)0x00, 
							(byte)0xB0, (byte)0x54, (byte)0x00, (byte)0x00, 
							(byte)0x3F, (byte)0x5D, (byte)0x00, (byte)0x00, 
							(byte)0x9B, (byte)0x67, (byte)0x00, (byte)0x00, 
							(byte)0xEA, (byte)0x70, (byte)0x00, (byte)0x00, 
							(byte)0x8F, (byte)0x74, (byte)0x00, (byte)0x00, 
							(byte)0x54, (byte)0x7C, (byte)0x00, (byte)0x00, 
							(byte)0x25, (byte)0x8D, (byte)0x00, (byte)0x00, 
							(byte)0x8E, (byte)0x96, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x9B, (byte)0x00, (byte)0x00, 
							(byte)0x5F, (byte)0xA9, (byte)0x00, (byte)0x00, 
							(byte)0x31, (byte)0xBC, (byte)0x00, (byte)0x00, 
							(byte)0x43, (byte)0xC2, (byte)0x00, (byte)0x00, 
							(byte)0x37, (byte)0xCF, (byte)0x00, (byte)0x00, 
							(byte)0xD5, (byte)0xE1, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0xE9, (byte)0x00, (byte)0x00, 
							(byte)0xA8, (byte)0xF8, (byte)0x00, (byte)0x00, 
							(byte)0x04, (byte)0x03, (byte)0x01, (byte)0x00, 
							(byte)0x4A, (byte)0x1A, (byte)0x01, (byte)0x00, 
							(byte)0x1B, (byte)0x2D, (byte)0x01, (byte)0x00, 
							(byte)0xD2, (byte)0x36, (byte)0x01, (byte)0x00, 
							(byte)0xBF, (byte)0x52, (byte)0x01, (byte)0x00, 
							(byte)0x62, (byte)0x78, (byte)0x01, (byte)0x00, 
							(byte)0x86, (byte)0x84, (byte)0x01, (byte)0x00, 
							(byte)0x6D, (byte)0x9E, (byte)0x01, (byte)0x00, 
							(byte)0xA9, (byte)0xC3, (byte)0x01, (byte)0x00, 
							(byte)0x3B, (byte)0xD2, (byte)0x01, (byte)0x00, 
							(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x00, 
							(byte)0x93, (byte)0x34, (byte)0x02, (byte)0x00, 
							(byte)0x37, (byte)0x5A, (byte)0x02, (byte)0x00, 
							(byte)0xA4, (byte)0x6D, (byte)0x02, (byte)0x00, 
							(byte)0x0D, (byte)0x09, (byte)0x03, (byte)0x00, 
							(byte)0xDA, (byte)0x3C, (byte)0x03, (byte)0x00, 
							(byte)0x52, (byte)0x87, (byte)0x03, (byte)0x00, 
							(byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00 
					};
					
					buf = new byte[255];
					lenbuf = new int[1];
					extraBuf = new byte[255];
					result = true;
					lenbuf[0] = expected.length;
					
					// As in the other steps, a failed call or any differing byte leaves result
					// false.
					if(hw.usbGetDesc(buf, 0xA1, 0x03, 0, 0, extraBuf, lenbuf)) {
						for(int i = 0; i < expected.length; i++) {
							if(buf[i] != expected[i]) {
								result = false;
								break;
							}
						}
					} else
						result = false;
				} else
					result = false;
			} else
				result = false;
				
			// result holds the outcome of the last step reached; the nested else branches set it
			// false when an earlier step failed.
			if(result) {
				return true;
			}
			
			return false;
		
		// Same three steps as the previous case, with a different first table.
		case 38178:
			expected = new byte[] { 
					(byte)0x09, (byte)0x02, (byte)0x5D, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x80, (byte)0x19, (byte)0x09, (byte)0x04, (byte)0x00, 
					(byte)0x00, (byte)0x03, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x36, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x03, 
					(byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, 
					(byte)0x01, (byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, (byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00, (byte)0x35, (byte)0xFE, (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xBE, (byte)0x04, 
					(byte)0x02, (byte)0x00, (byte)0x0F, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, 
					(byte)0x07, (byte)0x05, (byte)0x81, (byte)0x03, (byte)0x04, (byte)0x00, (byte)0x20, (byte)0x07, (byte)0x05, (byte)0x02, (byte)0x02, (byte)0x10, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x05, (byte)0x83, (byte)0x02, (byte)0x10, (byte)0x00, (byte)0x00 
			};
				
			buf = new byte[255];
			lenbuf = new int[1];
			extraBuf = new byte[255];
			result = true;
			
			lenbuf[0] = expected.length;
				
			if(hw.usbGetDesc(buf, 0x80, 0x06, 0x200, 0, extraBuf, lenbuf)) {
				for(int i = 0; i < expected.length; i++) {
					if(buf[i] != expected[i]) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
				
			if(result) {
				expected = new byte[] {
						(byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00
				};
				
				buf = new byte[255];
				lenbuf = new int[1];
				extraBuf = new byte[255];
				result = true;
				lenbuf[0] = expected.length;
				
				if(hw.usbGetDesc(buf, 0xA1, 0x02, 0, 0, extraBuf, lenbuf)) {
					for(int i = 0; i < expected.length; i++) {
						if(buf[i] != expected[i]) {
							result = false;
							break;
						}
					}
				} else
					result = false;
				
				if(result) {
					expected = new byte[] {
							(byte)0x0F, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0xC5, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xB7, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xF3, (byte)0x0C, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0x0E, (byte)0x00, (byte)0x00, 
							(byte)0x8A, (byte)0x0F, (byte)0x00, (byte)0x00, 
							(byte)0xD2, (byte)0x12, (byte)0x00, (byte)0x00, 
							(byte)0x6D, (byte)0x13, (byte)0x00, (byte)0x00, 
							(byte)0xE7, (byte)0x19, (byte)0x00, (byte)0x00, 
							(byte)0x3B, (byte)0x1C, (byte)0x00, (byte)0x00, 
							(byte)0x15, (byte)0x1F, (byte)0x00, (byte)0x00, 
							(byte)0xA3, (byte)0x25, (byte)0x00, (byte)0x00, 
							(byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, 
							(byte)0xCE, (byte)0x33, (byte)0x00, (byte)0x00, 
							(byte)0x75, (byte)0x38, (byte)0x00, (byte)0x00, 
							(byte)0x2A, (byte)0x3E, (byte)0x00, (byte)0x00, 
							(byte)0x47, (byte)0x4B, (byte)0x00, (byte)0x00, 
							(byte)0xB4, (byte)0x4D, (byte)0x00, (byte)0x00, 
							(byte)0xB0, (byte)0x54, (byte)0x00, (byte)0x00, 
							(byte)0x3F, (byte)0x5D, (byte)0x00, (byte)0x00, 
							(byte)0x9B, (byte)0x67, (byte)0x00, (byte)0x00, 
							(byte)0xEA, (byte)0x70, (byte)0x00, (byte)0x00, 
							(byte)0x8F, (byte)0x74, (byte)0x00, (byte)0x00, 
							(byte)0x54, (byte)0x7C, (byte)0x00, (byte)0x00, 
							(byte)0x25, (byte)0x8D, (byte)0x00, (byte)0x00, 
							(byte)0x8E, (byte)0x96, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x9B, (byte)0x00, (byte)0x00, 
							(byte)0x5F, (byte)0xA9, (byte)0x00, (byte)0x00, 
							(byte)0x31, (byte)0xBC, (byte)0x00, (byte)0x00, 
							(byte)0x43, (byte)0xC2, (byte)0x00, (byte)0x00, 
							(byte)0x37, (byte)0xCF, (byte)0x00, (byte)0x00, 
							(byte)0xD5, (byte)0xE1, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0xE9, (byte)0x00, (byte)0x00, 
							(byte)0xA8, (byte)0xF8, (byte)0x00, (byte)0x00, 
							(byte)0x04, (byte)0x03, (byte)0x01, (byte)0x00, 
							(byte)0x4A, (byte)0x1A, (byte)0x01, (byte)0x00, 
							(byte)0x1B, (byte)0x2D, (byte)0x01, (byte)0x00, 
							(byte)0xD2, (byte)0x36, (byte)0x01, (byte)0x00, 
							(byte)0xBF, (byte)0x52, (byte)0x01, (byte)0x00, 
							(byte)0x62, (byte)0x78, (byte)0x01, (byte)0x00, 
							(byte)0x86, (byte)0x84, (byte)0x01, (byte)0x00, 
							(byte)0x6D, (byte)0x9E, (byte)0x01, (byte)0x00, 
							(byte)0xA9, (byte)0xC3, (byte)0x01, (byte)0x00, 
							(byte)0x3B, (byte)0xD2, (byte)0x01, (byte)0x00, 
							(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x00, 
							(byte)0x93, (byte)0x34, (byte)0x02, (byte)0x00, 
							(byte)0x37, (byte)0x5A, (byte)0x02, (byte)0x00, 
							(byte)0xA4, (byte)0x6D, (byte)0x02, (byte)0x00, 
							(byte)0x0D, (byte)0x09, (byte)0x03, (byte)0x00, 
							(byte)0xDA, (byte)0x3C, (byte)0x03, (byte)0x00, 
							(byte)0x52, (byte)0x87, (byte)0x03, (byte)0x00, 
							(byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00 
					};
					
					buf = new byte[255];
					lenbuf = new int[1];
					extraBuf = new byte[255];
					result = true;
					lenbuf[0] = expected.length;
					
					if(hw.usbGetDesc(buf, 0xA1, 0x03, 0, 0, extraBuf, lenbuf)) {
						for(int i = 0; i < expected.length; i++) {
							if(buf[i] != expected[i]) {
								result = false;
								break;
							}
						}
					} else
						result = false;
				} else
					result = false;
			} else
				result = false;
				
			if(result) {
				return true;
			}
			
			return false;
		
		// Same steps again; its first table differs from those of the two cases above.
		case 38181:
			expected = new byte[] {
					(byte)0x09, (byte)0x02, (byte)0x5D, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x80, (byte)0x19, (byte)0x09, (byte)0x04, (byte)0x00, 
					(byte)0x00, (byte)0x03, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x36, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x03, 
					(byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, 
					(byte)0x01, (byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, (byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00, (byte)0x35, (byte)0xFE, (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xBE, (byte)0x04, 
					(byte)0x04, (byte)0x00, (byte)0x10, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, 
					(byte)0x07, (byte)0x05, (byte)0x81, (byte)0x03, (byte)0x04, (byte)0x00, (byte)0x20, (byte)0x07, (byte)0x05, (byte)0x02, (byte)0x02, (byte)0x10, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x05, (byte)0x83, (byte)0x02, (byte)0x10, (byte)0x00, (byte)0x00 
			};
				
			buf = new byte[255];
			lenbuf = new int[1];
			extraBuf = new byte[255];
			result = true;
			
			lenbuf[0] = expected.length;
				
			if(hw.usbGetDesc(buf, 0x80, 0x06, 0x200, 0, extraBuf, lenbuf)) {
				for(int i = 0; i < expected.length; i++) {
					if(buf[i] != expected[i]) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
				
			if(result) {
				expected = new byte[] {
						(byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00
				};
				
				buf = new byte[255];
				lenbuf = new int[1];
				extraBuf = new byte[255];
				result = true;
				lenbuf[0] = expected.length;
				
				if(hw.usbGetDesc(buf, 0xA1, 0x02, 0, 0, extraBuf, lenbuf)) {
					for(int i = 0; i < expected.length; i++) {
						if(buf[i] != expected[i]) {
							result = false;
							break;
						}
					}
				} else
					result = false;
				
				if(result) {
					expected = new byte[] {
							(byte)0x0F, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0xC5, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xB7, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xF3, (byte)0x0C, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0x0E, (byte)0x00, (byte)0x00, 
							(byte)0x8A, (byte)0x0F, (byte)0x00, (byte)0x00, 
							(byte)0xD2, (byte)0x12, (byte)0x00, (byte)0x00, 
							(byte)0x6D, (byte)0x13, (byte)0x00, (byte)0x00, 
							(byte)0xE7, (byte)0x19, (byte)0x00, (byte)0x00, 
							(byte)0x3B, (byte)0x1C, (byte)0x00, (byte)0x00, 
							(byte)0x15, (byte)0x1F, (byte)0x00, (byte)0x00, 
							(byte)0xA3, (byte)0x25, (byte)0x00, (byte)0x00, 
							(byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, 
							(byte)0xCE, (byte)0x33, (byte)0x00, (byte)0x00, 
							(byte)0x75, (byte)0x38, (byte)0x00, (byte)0x00, 
							(byte)0x2A, (byte)0x3E, (byte)0x00, (byte)0x00, 
							(byte)0x47, (byte)0x4B, (byte)0x00, (byte)0x00, 
							(byte)0xB4, (byte)0x4D, (byte)0x00, (byte)0x00, 
							(byte)0xB0, (byte)0x54, (byte)0x00, (byte)0x00, 
							(byte)0x3F, (byte)0x5D, (byte)0x00, (byte)0x00, 
							(byte)0x9B, (byte)0x67, (byte)0x00, (byte)0x00, 
							(byte)0xEA, (byte)0x70, (byte)0x00, (byte)0x00, 
							(byte)0x8F, (byte)0x74, (byte)0x00, (byte)0x00, 
							(byte)0x54, (byte)0x7C, (byte)0x00, (byte)0x00, 
							(byte)0x25, (byte)0x8D, (byte)0x00, (byte)0x00, 
							(byte)0x8E, (byte)0x96, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x9B, (byte)0x00, (byte)0x00, 
							(byte)0x5F, (byte)0xA9, (byte)0x00, (byte)0x00, 
							(byte)0x31, (byte)0xBC, (byte)0x00, (byte)0x00, 
							(byte)0x43, (byte)0xC2, (byte)0x00, (byte)0x00, 
							(byte)0x37, (byte)0xCF, (byte)0x00, (byte)0x00, 
							(byte)0xD5, (byte)0xE1, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0xE9, (byte)0x00, (byte)0x00, 
							(byte)0xA8, (byte)0xF8, (byte)0x00, (byte)0x00, 
							(byte)0x04, (byte)0x03, (byte)0x01, (byte)0x00, 
							(byte)0x4A, (byte)0x1A, (byte)0x01, (byte)0x00, 
							(byte)0x1B, (byte)0x2D, (byte)0x01, (byte)0x00, 
							(byte)0xD2, (byte)0x36, (byte)0x01, (byte)0x00, 
							(byte)0xBF, (byte)0x52, (byte)0x01, (byte)0x00, 
							(byte)0x62, (byte)0x78, (byte)0x01, (byte)0x00, 
							(byte)0x86, (byte)0x84, (byte)0x01, (byte)0x00, 
							(byte)0x6D, (byte)0x9E, (byte)0x01, (byte)0x00, 
							(byte)0xA9, (byte)0xC3, (byte)0x01, (byte)0x00, 
							(byte)0x3B, (byte)0xD2, (byte)0x01, (byte)0x00, 
							(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x00, 
							(byte)0x93, (byte)0x34, (byte)0x02, (byte)0x00, 
							(byte)0x37, (byte)0x5A, (byte)0x02, (byte)0x00, 
							(byte)0xA4, (byte)0x6D, (byte)0x02, (byte)0x00, 
							(byte)0x0D, (byte)0x09, (byte)0x03, (byte)0x00, 
							(byte)0xDA, (byte)0x3C, (byte)0x03, (byte)0x00, 
							(byte)0x52, (byte)0x87, (byte)0x03, (byte)0x00, 
							(byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00 
					};
					
					buf = new byte[255];
					lenbuf = new int[1];
					extraBuf = new byte[255];
					result = true;
					lenbuf[0] = expected.length;
					
					if(hw.usbGetDesc(buf, 0xA1, 0x03, 0, 0, extraBuf, lenbuf)) {
						for(int i = 0; i < expected.length; i++) {
							if(buf[i] != expected[i]) {
								result = false;
								break;
							}
						}
					} else
						result = false;
				} else
					result = false;
			} else
				result = false;
				
			if(result) {
				return true;
			}
			
			return false;
		
		// Same steps once more, with its own first table.
		case 38182:
			expected = new byte[] {
					(byte)0x09, (byte)0x02, (byte)0x5D, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x80, (byte)0x19, (byte)0x09, (byte)0x04, (byte)0x00, 
					(byte)0x00, (byte)0x03, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x36, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x03, 
					(byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, (byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00, 
					(byte)0x01, (byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, (byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00, (byte)0x35, (byte)0xFE, (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xBE, (byte)0x04, 
					(byte)0x04, (byte)0x00, (byte)0x10, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, 
					(byte)0x07, (byte)0x05, (byte)0x81, (byte)0x03, (byte)0x04, (byte)0x00, (byte)0x20, (byte)0x07, (byte)0x05, (byte)0x02, (byte)0x02, (byte)0x10, 
					(byte)0x00, (byte)0x00, (byte)0x07, (byte)0x05, (byte)0x83, (byte)0x02, (byte)0x10, (byte)0x00, (byte)0x00 
			};
				
			buf = new byte[255];
			lenbuf = new int[1];
			extraBuf = new byte[255];
			result = true;
			
			lenbuf[0] = expected.length;
				
			if(hw.usbGetDesc(buf, 0x80, 0x06, 0x200, 0, extraBuf, lenbuf)) {
				for(int i = 0; i < expected.length; i++) {
					if(buf[i] != expected[i]) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
				
			if(result) {
				expected = new byte[] {
						(byte)0x74, (byte)0x0E, (byte)0x00, (byte)0x00
				};
				
				buf = new byte[255];
				lenbuf = new int[1];
				extraBuf = new byte[255];
				result = true;
				lenbuf[0] = expected.length;
				
				if(hw.usbGetDesc(buf, 0xA1, 0x02, 0, 0, extraBuf, lenbuf)) {
					for(int i = 0; i < expected.length; i++) {
						if(buf[i] != expected[i]) {
							result = false;
							break;
						}
					}
				} else
					result = false;
				
				if(result) {
					expected = new byte[] {
							(byte)0x0F, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0xC5, (byte)0x07, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xB7, (byte)0x09, (byte)0x00, (byte)0x00, 
							(byte)0xF3, (byte)0x0C, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0x0E, (byte)0x00, (byte)0x00, 
							(byte)0x8A, (byte)0x0F, (byte)0x00, (byte)0x00, 
							(byte)0xD2, (byte)0x12, (byte)0x00, (byte)0x00, 
							(byte)0x6D, (byte)0x13, (byte)0x00, (byte)0x00, 
							(byte)0xE7, (byte)0x19, (byte)0x00, (byte)0x00, 
							(byte)0x3B, (byte)0x1C, (byte)0x00, (byte)0x00, 
							(byte)0x15, (byte)0x1F, (byte)0x00, (byte)0x00, 
							(byte)0xA3, (byte)0x25, (byte)0x00, (byte)0x00, 
							(byte)0xDA, (byte)0x26, (byte)0x00, (byte)0x00, 
							(byte)0xCE, (byte)0x33, (byte)0x00, (byte)0x00, 
							(byte)0x75, (byte)0x38, (byte)0x00, (byte)0x00, 
							(byte)0x2A, (byte)0x3E, (byte)0x00, (byte)0x00, 
							(byte)0x47, (byte)0x4B, (byte)0x00, (byte)0x00, 
							(byte)0xB4, (byte)0x4D, (byte)0x00, (byte)0x00, 
							(byte)0xB0, (byte)0x54, (byte)0x00, (byte)0x00, 
							(byte)0x3F, (byte)0x5D, (byte)0x00, (byte)0x00, 
							(byte)0x9B, (byte)0x67, (byte)0x00, (byte)0x00, 
							(byte)0xEA, (byte)0x70, (byte)0x00, (byte)0x00, 
							(byte)0x8F, (byte)0x74, (byte)0x00, (byte)0x00, 
							(byte)0x54, (byte)0x7C, (byte)0x00, (byte)0x00, 
							(byte)0x25, (byte)0x8D, (byte)0x00, (byte)0x00, 
							(byte)0x8E, (byte)0x96, (byte)0x00, (byte)0x00, 
							(byte)0x69, (byte)0x9B, (byte)0x00, (byte)0x00, 
							(byte)0x5F, (byte)0xA9, (byte)0x00, (byte)0x00, 
							(byte)0x31, (byte)0xBC, (byte)0x00, (byte)0x00, 
							(byte)0x43, (byte)0xC2, (byte)0x00, (byte)0x00, 
							(byte)0x37, (byte)0xCF, (byte)0x00, (byte)0x00, 
							(byte)0xD5, (byte)0xE1, (byte)0x00, (byte)0x00, 
							(byte)0x1D, (byte)0xE9, (byte)0x00, (byte)0x00, 
							(byte)0xA8, (byte)0xF8, (byte)0x00, (byte)0x00, 
							(byte)0x04, (byte)0x03, (byte)0x01, (byte)0x00, 
							(byte)0x4A, (byte)0x1A, (byte)0x01, (byte)0x00, 
							(byte)0x1B, (byte)0x2D, (byte)0x01, (byte)0x00, 
							(byte)0xD2, (byte)0x36, (byte)0x01, (byte)0x00, 
							(byte)0xBF, (byte)0x52, (byte)0x01, (byte)0x00, 
							(byte)0x62, (byte)0x78, (byte)0x01, (byte)0x00, 
							(byte)0x86, (byte)0x84, (byte)0x01, (byte)0x00, 
							(byte)0x6D, (byte)0x9E, (byte)0x01, (byte)0x00, 
							(byte)0xA9, (byte)0xC3, (byte)0x01, (byte)0x00, 
							(byte)0x3B, (byte)0xD2, (byte)0x01, (byte)0x00, 
							(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x00, 
							(byte)0x93, (byte)0x34, (byte)0x02, (byte)0x00, 
							(byte)0x37, (byte)0x5A, (byte)0x02, (byte)0x00, 
							(byte)0xA4, (byte)0x6D, (byte)0x02, (byte)0x00, 
							(byte)0x0D, (byte)0x09, (byte)0x03, (byte)0x00, 
							(byte)0xDA, (byte)0x3C, (byte)0x03, (byte)0x00, 
							(byte)0x52, (byte)0x87, (byte)0x03, (byte)0x00, 
							(byte)0x48, (byte)0xDB, (byte)0x04, (byte)0x00 
					};
					
					buf = new byte[255];
					lenbuf = new int[1];
					extraBuf = new byte[255];
					result = true;
					lenbuf[0] = expected.length;
					
					if(hw.usbGetDesc(buf, 0xA1, 0x03, 0, 0, extraBuf, lenbuf)) {
						for(int i = 0; i < expected.length; i++) {
							if(buf[i] != expected[i]) {
								result = false;
								break;
							}
						}
					} else
						result = false;
				} else
					result = false;
			} else
				result = false;
				
			if(result) {
				return true;
			}
			
			return false;
		
		// Unlisted product IDs never query the device.
		default:
			return false;
		}
	}
	
	/**
	 * Bit 0 of the first group's 0x80 byte, written by parse.
	 */
	public byte protocol;
	
	/**
	 * Copy of data[1]; its upper bits decide which bytes the first group holds.
	 */
	private byte formatByte; 
	
	/**
	 * The 0x40 byte of the first group, or 0 when its flag is clear.
	 */
	public byte guardTime;
	
	/**
	 * Header of the second group, taken from the first group's 0x80 byte.
	 */
	private byte nextHeader; 
	
	/**
	 * The 0x40 byte of the second group, or 0 when absent.
	 */
	public byte waitingIntegerT0;
	/**
	 * Header of the third group, taken from the second group's 0x80 byte; a value of 0 means the
	 * third group reads nothing.
	 */
	private byte thirdHeader;
	/**
	 * The 0x10 byte of the third group, or 0 when its flag is clear or when no third header is
	 * present.
	 */
	public byte ifsc;
	/**
	 * The 0x20 byte of the third group, set by the same rules as ifsc.
	 */
	public byte waitingIntegersT1;
	
	/**
	 * Public and writable; parse overwrites whatever a caller stored here.
	 */
	public byte valueF;
	

}
