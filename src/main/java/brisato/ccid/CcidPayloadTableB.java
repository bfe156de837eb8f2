package brisato.ccid;

/**
 * Placeholder for the feature block that CcidVersion gives the reader for card mode 5 (AT88SC).
 * The real block's bytes are not in this library's sources, so this one is zero-filled; it is
 * longer than one 256-byte chunk, so Reader.switchMode uploads it in several.
 */
public final class CcidPayloadTableB {
   public static final byte[] commandBytes = new byte[1100];
   public static final byte[] noBytes = new byte[0];
}
