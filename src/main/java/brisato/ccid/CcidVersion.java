package brisato.ccid;

/**
 * Selects a feature data block by device type, using the full block only
 * when the given version meets the minimum version.
 */
public final class CcidVersion {
   public  byte[]  features;
   private boolean supported;
   public  int     featureLength;
   /**
    * The minimum accepted version is major 1, minor 19.
    */
   private static final byte[] minimumVersion = new byte[] { 1, 19 };
   
   public CcidVersion(byte[] version, byte type) {
      // Any array that is not exactly two bytes long is rejected before the type is examined.
      if (version.length != 2) {
         throw new IllegalArgumentException("InvalidVersionArray");
      } else {
         // Type 1 and every type not listed below leave supported false, features null and
         // featureLength 0.
         this.supported = true;
         switch (type) {
            case 1:
               this.supported = false;
               break;
            case 2:
               if (isVersionSupported(version)) {
                  this.features   = CcidResponseTable.encodedData;
                  this.featureLength = this.features.length;
               } else {
                  this.features   = CcidResponseTable.emptyData;
                  this.featureLength = 0;
               }
               break;
            case 3:
               // Types 3 and 4 select the same table.
               if (isVersionSupported(version)) {
                  this.features   = CcidPayloadTableA.commandBytes;
                  this.featureLength = this.features.length;
               } else {
                  this.features   = CcidPayloadTableA.noBytes;
                  this.featureLength = 0;
               }
               break;
            case 4:
               if (isVersionSupported(version)) {
                  this.features   = CcidPayloadTableA.commandBytes;
                  this.featureLength = this.features.length;
               } else {
                  this.features   = CcidPayloadTableA.noBytes;
                  this.featureLength = 0;
               }
               break;
            case 5:
               if (isVersionSupported(version)) {
                  this.features   = CcidPayloadTableB.commandBytes;
                  this.featureLength = this.features.length;
               } else {
                  this.features   = CcidPayloadTableB.noBytes;
                  this.featureLength = 0;
               }
               break;
            case 9:
               if (isVersionSupported(version)) {
                  this.features   = CcidCommandTable.encodedData;
                  this.featureLength = this.features.length;
               } else {
                  this.features   = CcidCommandTable.emptyData;
                  this.featureLength = 0;
               }
               break;
            default:
               this.supported = false;
         }
         
      }
   }
   
   /**
    * Returns {@code true} if the device type given to the constructor has a feature block.
    *
    * @return {@code true} when the type is supported
    */
   public final boolean isSupported() {
      return this.supported;
   }
   
   /**
    * Returns {@code true} if {@code version[0..1]} is >= the minimum required version.
    *
    * @param version two-byte version number (major, minor)
    * @return {@code true} if the version is supported
    */
   private static boolean isVersionSupported(byte[] version) {
      // Compares major first, then minor. For example, 1.19 and 2.0 pass, while 1.18 and 0.99
      // fail. The bytes compare as signed, so values from 128 to 255 count as negative.
      return version[0] < minimumVersion[0] ? false : version[0] != minimumVersion[0] || version[1] >= minimumVersion[1];
   }
}
