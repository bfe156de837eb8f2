package brisato.ccid;

/**
 * Placeholder for the feature block that CcidVersion gives the reader for card mode 9 (AT88SC102).
 * The real block's bytes are not in this library's sources, so this one is zero-filled; it is
 * longer than one 256-byte chunk, so Reader.switchMode uploads it in several.
 */
public final class CcidCommandTable {
   public static final byte[] encodedData = new byte[2048];
   public static final byte[] emptyData = new byte[0];
}
