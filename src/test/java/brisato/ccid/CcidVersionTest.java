/*
 * Checks which feature block CcidVersion picks for each card mode and firmware version; assertSame
 * compares identity, so features must be the shared table array itself, not a copy.
 */
package brisato.ccid;

import org.junit.Test;

import static org.junit.Assert.*;

public class CcidVersionTest {
	private static final byte[] V1_19 = { 1, 19 };

	@Test
	public void eachModeChoosesItsBlock() {
		assertSame(CcidResponseTable.encodedData, new CcidVersion(V1_19, (byte)2).features);
		assertSame(CcidPayloadTableA.commandBytes, new CcidVersion(V1_19, (byte)3).features);
		assertSame(CcidPayloadTableA.commandBytes, new CcidVersion(V1_19, (byte)4).features);
		assertSame(CcidPayloadTableB.commandBytes, new CcidVersion(V1_19, (byte)5).features);
		CcidVersion at88 = new CcidVersion(V1_19, (byte)9);
		assertSame(CcidCommandTable.encodedData, at88.features);
		assertEquals(CcidCommandTable.encodedData.length, at88.featureLength);
		assertTrue(at88.isSupported());

		for (byte mode : new byte[] { 1, 6 }) {
			CcidVersion none = new CcidVersion(V1_19, mode);
			assertFalse(none.isSupported());
			assertNull(none.features);
		}
	}

	@Test
	public void versionsBelow119GetTheEmptyBlock() {
		// Version 1.18 still counts as supported but gets the zero-length block; 2.0 gets the full
		// one although its minor byte 0 is below 19, so the major byte decides first.
		CcidVersion old = new CcidVersion(new byte[] { 1, 18 }, (byte)5);
		assertTrue(old.isSupported());
		assertSame(CcidPayloadTableB.noBytes, old.features);
		assertEquals(0, old.featureLength);
		assertSame(CcidPayloadTableB.commandBytes, new CcidVersion(new byte[] { 2, 0 }, (byte)5).features);
	}

	@Test(expected = IllegalArgumentException.class)
	public void versionMustBeTwoBytes() {
		// Only a two-byte array of major and minor is accepted.
		new CcidVersion(new byte[] { 1, 19, 0 }, (byte)2);
	}
}
