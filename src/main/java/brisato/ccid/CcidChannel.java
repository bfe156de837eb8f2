package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidChannel {
   private CcidCommands     protocol;
   private UsbCcidTransport transport;
   
   public CcidChannel(UsbManager txMgr, UsbDevice txDev, CcidCommands txProto) {
      protocol = txProto;
      transport = new UsbCcidTransport();
      // A null manager or device does not throw. open just leaves the transport unconnected.
      transport.open(txMgr, txDev);
   }
   
   public final int readStatusInto(int[] rxStatus) {
      byte[] txInA = new byte[2];
      byte[] txInB = new byte[2];
      // 255 means the channel has no transport or protocol. Otherwise the code comes from
      // CcidCommands: 0, 1 or 2.
      if (transport != null && protocol != null) {
         int txErr = protocol.getSlotStatusUsb(transport, txInA, txInB);
         rxStatus[0] = (txInA[0] & 0xFF) | (txInB[0] & 0xFF) << 8;
         return txErr;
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
