package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the bulk USB endpoints of the CCID interface.
 * Locates the CCID interface on the device, identifies bulk-out and
 * bulk-in endpoints, and provides low-level send/receive operations.
 */
public final class UsbCcidTransport {
   private UsbEndpoint         bulkIn;
   private UsbDevice           device;
   private UsbInterface        ccidInterface;
   private boolean             connected;
   private UsbDeviceConnection connection;
   private int[]               buffer;
   private UsbEndpoint         bulkOut;
   /**
    * Send and receive use tryLock, so a concurrent call returns false instead of waiting.
    */
   private Lock                lock;
   
   /**
    * Returns {@code true} if a device is attached and the transport is marked connected.
    *
    * @return {@code true} when the device is ready for I/O
    */
   private boolean isReady() {
      return this.device != null && this.connected;
   }
   
   /**
    * Resets all transport state back to the disconnected, unopened baseline.
    */
   private void reset() {
      this.bulkIn        = null;
      this.device        = null;
      this.ccidInterface = null;
      this.bulkOut       = null;
      this.connected     = false;
      this.connection    = null;
      this.buffer        = null;
   }
   
   public UsbCcidTransport() {
      this.reset();
      this.lock = new ReentrantLock();
   }
   
   /**
    * Finds the CCID interface and bulk endpoints for the given device and
    * marks the transport connected when both endpoints are found.
    * No {@link UsbDeviceConnection} is opened by this call.
    *
    * @param manager the USB manager; must be non-null
    * @param dev     the USB CCID device
    * @return {@code false} always
    */
   public final boolean open(UsbManager manager, UsbDevice dev) {
      this.reset();
      if (dev != null && manager != null) {
         this.device = dev;
         int count = this.device.getInterfaceCount();
         
         int i;
         UsbInterface iface;
         // If several interfaces match, the last one found is kept.
         for (i = 0; i < count; i++) {
            if ((iface = this.device.getInterface(i)).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && iface.getInterfaceSubclass() == 0) {
               this.ccidInterface = iface;
            }
         }
         
         if (this.ccidInterface != null) {
            UsbEndpoint endpoint;
            for (i = 0; i < this.ccidInterface.getEndpointCount(); i++) {
               if ((endpoint = this.ccidInterface.getEndpoint(i)).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                  // Any direction other than OUT is taken as bulk-in. A later bulk endpoint with
                  // the same direction replaces an earlier one.
                  if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                     this.bulkOut = endpoint;
                  } else {
                     this.bulkIn = endpoint;
                  }
               }
            }
            
            // The transport is marked connected only when both bulk endpoints were found. Every
            // branch returns false, so success can't be told from the result.
            if (this.bulkOut != null && this.bulkIn != null) {
               this.buffer = new int[2];
               this.connected = true;
               return false;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
   
   /**
    * Resets all transport state.
    *
    * @return {@code false} always
    */
   public final boolean close() {
      // Clears the endpoints, the device and the connected flag, so isReady is false afterwards
      // and send and receive fail.
      this.reset();
      return false;
   }
   
   /**
    * Copies the first 10 bytes of {@code dat} into zero-padded chunks of at most
    * {@code bulkOut.getMaxPacketSize()} bytes; no USB transfer is made.
    *
    * @param dat   the frame bytes
    * @param bytes the number of bytes given; the 10-byte frame length is used instead
    * @return {@code true} when done; {@code false} if not ready or the lock is held
    */
   public final boolean send(byte[] dat, int bytes) {
      int chunk = 0;
      int offset = 0;
      if (!this.isReady()) {
         return false;
      } else if (!this.lock.tryLock()) {
         return false;
      } else {
         byte[] packet = new byte[this.bulkOut.getMaxPacketSize()];
         do {
            // With a 64-byte packet, one pass copies all 10 bytes. With an 8-byte packet, the
            // passes copy 8 bytes and then 2.
            if (offset + packet.length >= 10) {
               chunk = 10 - offset;
            } else {
               chunk = packet.length;
            }
            
            // Zeroed on every pass, so a short final chunk is padded with zeros.
            for (int j = 0; j < packet.length; j++) {
               packet[j] = 0;
            }
            
            // dat must hold at least 10 bytes, whatever the value of the bytes argument.
            System.arraycopy(dat, offset, packet, 0, chunk);
         } while ((offset += packet.length) < 10);
         
         this.lock.unlock();
         return true;
      }
   }
   
   /**
    * Sets the received byte count to zero; no USB transfer is made.
    *
    * @param length single-element output array set to the received byte count
    * @return {@code true} when done; {@code false} if not ready or the lock is held
    */
   public final boolean receive(int[] length) {
      if (!this.isReady()) {
         return false;
      } else if (!this.lock.tryLock()) {
         return false;
      } else {
         length[0] = 0;
         this.lock.unlock();
         return true;
      }
   }
}
