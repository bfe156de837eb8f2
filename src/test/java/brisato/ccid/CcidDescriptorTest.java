/*
 * Feeds hex ATRs through CcidDescriptor.parse and checks which interface bytes fill which fields,
 * the hex dump text, and that parse keeps its own copy, which reset drops; the hex strings become
 * bytes through ReaderTest.hex.
 */
package brisato.ccid;

import org.junit.Test;

import static org.junit.Assert.*;

public class CcidDescriptorTest {
	private static CcidDescriptor parsed(String hex) {
		CcidDescriptor atr = new CcidDescriptor();
		byte[] data = ReaderTest.hex(hex);
		atr.parse(data, data.length);
		return atr;
	}

	@Test
	public void headerBitsSelectWhichBytesLandInWhichField() {
		// T0 F3: TA1 96, TB1 00, TC1 01, TD1 81; TD1 selects TD2 31 only; TD2 selects TA3 FE, TB3 45
		CcidDescriptor t1 = parsed("3BF396000181" + "31FE45" + "425253BA");
		assertEquals(1, t1.protocol);
		assertEquals(0x01, t1.guardTime);
		assertEquals(0, t1.waitingIntegerT0);
		// ifsc is compared with a byte cast, so 0xFE must arrive as the signed byte; fields with
		// no matching interface byte stay 0, as the T=0 case shows for TA3 and TB3.
		assertEquals((byte)0xFE, t1.ifsc);
		assertEquals(0x45, t1.waitingIntegersT1);

		// T0 E2: TB1 00, TC1 02, TD1 40; TD1 selects TC2 0A; no TD2
		CcidDescriptor t0 = parsed("3BE20002400A1234");
		assertEquals(0, t0.protocol);
		assertEquals(0x02, t0.guardTime);
		assertEquals(0x0A, t0.waitingIntegerT0);
		assertEquals(0, t0.ifsc);
		assertEquals(0, t0.waitingIntegersT1);
	}

	@Test
	public void hexDumpIsOneLineOfUppercasePairs() {
		CcidDescriptor atr = parsed("3B9A00000000000000000000000000000000000000");
		// Every pair, the last one included, is followed by a space.
		assertEquals("3B 9A 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ", atr.getHexDump());
	}

	@Test
	public void dataIsAPrivateCopyAndGoneAfterReset() {
		CcidDescriptor atr = new CcidDescriptor();
		assertNull(atr.getData());
		assertNull(atr.getHexDump());

		byte[] data = { 0x3B, 0x00 };
		atr.parse(data, 2);
		data[0] = 0;
		assertArrayEquals(new byte[] { 0x3B, 0x00 }, atr.getData());

		atr.reset();
		assertNull(atr.getData());
		assertNull(atr.getHexDump());
	}
}
