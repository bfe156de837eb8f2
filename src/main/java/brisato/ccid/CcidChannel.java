/*
 * Opens a UsbCcidTransport on the given device and hands it to the supplied CcidCommands for
 * slot-status and power-off exchanges; both calls return 255 when the transport or the commands
 * object is null.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidChannel {
   private CcidCommands     protocol;
   private UsbCcidTransport transport;
   
   public CcidChannel(UsbManager manager, UsbDevice device, CcidCommands commands) {
      protocol = commands;
      transport = new UsbCcidTransport();
      transport.open(manager, device);
   }
   
   public final int readStatusInto(int[] rxStatus) {
      byte[] slotInd = new byte[2];
      byte[] clockInd = new byte[2];
      if (transport != null && protocol != null) {
         int result = protocol.getSlotStatusUsb(transport, slotInd, clockInd);
         // Packs the slot status byte into bits 0-7 and the clock byte into bits 8-15, so 0x02 and
         // 0x01 give 0x0102.
         rxStatus[0] = (slotInd[0] & 0xFF) | (clockInd[0] & 0xFF) << 8;
         return result;
      } else {
         return 255;
      }
   }
   
   public final int powerOff() {
      return transport != null && protocol != null ? protocol.powerOffUsb(transport) : 255;
   }
   
   public final void close() {
      if (transport != null) {
         transport.close();
      }
      
   }
}
