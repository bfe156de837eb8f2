/*
 * Maps status, error-code and data reads onto one CcidChannel built from a null manager, device
 * and commands, so each channel call made here returns 255 and leaves the status array untouched.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidReader {
   private CcidChannel channel;
   private byte[]      config;
   
   public CcidReader(UsbManager manager, UsbDevice device, byte tag) {
      this.config     = new byte[4];
      this.channel    = new CcidChannel(null, null, null);
      this.config[0]  = 0;
      this.config[1]  = 0;
      this.config[2]  = 0;
      this.config[3]  = 3;
   }
   
   public final int readStatus() {
      int[] status = new int[2];
      this.channel.readStatusInto(status);
      // Values above 5 pick the second element, which readStatusInto never fills, so they read as
      // 0.
      return status[0] > 5 ? status[1] : status[0];
   }
   
   public final int getErrorCode() {
      return this.channel.powerOff();
   }
   
   public final int readData() {
      int[] status = new int[1];
      this.channel.readStatusInto(status);
      int result;
      // A nonzero power-off code is replaced by the status-read code, which is 255 with this
      // channel.
      if ((result = this.channel.powerOff()) != 0) {
         result = this.channel.readStatusInto(status);
      }
      
      return result;
   }
   
   public final void close() {
      this.channel.close();
   }
}
