package brisato.ccid;

import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Encapsulates the CCID command-response protocol.
 * Builds command frames and parses responses over a {@link HardwareInterface}
 * using the standard 10-byte CCID header.
 */
public final class CcidCommands {
   public byte   slotStatus;
   public byte[] buffer;
   public byte   flags;
   private int   lastError;
   /**
    * Guards every HardwareInterface exchange on this instance. tryLock never waits: a call made
    * while another exchange holds it gets 3 (busy) at once.
    */
   private Lock  lock;
   
   /**
    * Returns the last CCID error code received, or zero if no error.
    *
    * @return the last error code; {@code 0} if none
    */
   public final int getLastError() {
      return this.lastError;
   }
   
   /**
    * sequenceNumber is static, so building any instance restarts the frame numbering shared by all
    * instances.
    */
   public CcidCommands() {
      sequenceNumber  = 0;
      slotStatus      = 0;
      buffer          = new byte[2];
      flags           = 0;
      this.lock       = new ReentrantLock();
      altSequenceNumber = 0;
   }
   
   /**
    * Waits for a CCID response frame from the hardware.
    * Re-polls after 80 ms while the response status byte is 0x80.
    *
    * @param hw       the hardware interface
    * @param rxBuffer the receive buffer
    * @param rxLength single-element array; updated with the received byte count
    * @return {@code 0} on success, or {@code 1} on failure
    */
   private static int waitForResponse(HardwareInterface hw, byte[] rxBuffer, int[] rxLength) {
      // Stops on a receive failure, an oversize length, a message type other than 0x80, or a
      // status byte other than 0x80. While the status stays 0x80 it sleeps and polls again, with
      // no retry limit; an interrupt during the sleep ends the wait as a failure.
      while (true) {
         try {
            if (!hw.Rx(rxBuffer, rxLength)) {
               return 1;
            }
         } catch (Exception ex) {
            return 1;
         }
         
         // Anything over 271 does not fit the receive buffer: a 10-byte header plus at most 261
         // payload bytes.
         if (rxLength[0] > 271) {
            return 1;
         }
         if ((rxBuffer[0] & 0xFF) != 0x80) {
            return 1;
         }
         
         // Byte 7 is the status byte. 0x80 means the reader has not finished yet, so only other
         // values end the wait.
         if ((rxBuffer[7] & 0xFF) != 0x80) {
            return 0;
         }
         
         try {
            Thread.sleep(80L);
         } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 1;
         }
         
         // Rx overwrote the count with the received length, so it is reset to the full 271-byte
         // capacity before the next poll.
         rxLength[0] = 271;
      }
   }
   
   /**
    * Sends a CCID frame containing data in the bulk payload and waits for a
    * {@code RDR_to_PC_DataBlock} response (type 0x80).
    *
    * @param hw      the hardware interface
    * @param command the CCID command byte
    * @param slot    the reader slot number
    * @param params  3-byte parameter block (header bytes 7-9)
    * @param txData  outbound payload; may be {@code null}
    * @param txLen   number of bytes to send from {@code txData}
    * @param rxData  receive buffer for the response payload
    * @param rxLen   single-element array updated with the payload byte count
    * @return {@code 0} on success, {@code 1} on a transfer failure,
    *         {@code 2} on an error status, or {@code 3} if busy
    */
   private int exchangeData(HardwareInterface hw, byte command, byte slot, byte[] params, byte[] txData, int txLen, byte[] rxData, int[] rxLen) {
      // The frame is the 10-byte header followed by txLen payload bytes. txData may be null only
      // when txLen is 0.
      byte[] tx = new byte[10 + txLen];
      byte[] rx = new byte[271];
      int[] rxLength = new int[1];
      
      if (!this.lock.tryLock()) {
         return 3;
      }
      
      int result;
      // Cleared first, so any outcome other than an error status leaves 0 here.
      this.lastError = 0;
      
      try {
         tx[0] = command;
         // dwLength in little-endian order. For example, txLen 300 gives 0x2C then 0x01. Bytes 3-4
         // stay zero, so only lengths up to 65535 can be expressed.
         tx[1] = (byte)(txLen % 256);
         tx[2] = (byte)(txLen / 256);
         tx[3] = 0;
         tx[4] = 0;
         tx[5] = slot;
         // The byte counter wraps from 127 to -128, so the wire value runs 0x00 to 0xFF and then
         // back to 0x00.
         tx[6] = sequenceNumber++;
         tx[7] = params[0];
         tx[8] = params[1];
         tx[9] = params[2];
         
         int i;
         for (i = 0; i < txLen; i++) {
            tx[i + 10] = txData[i];
         }
         
         rxLength[0] = 271;
         
         // Each early return releases the lock itself because it skips the unlock at the end of
         // the method.
         if (!hw.Tx(tx, txLen + 10)) {
            this.lock.unlock();
            return 1;
         }
         
         // This is the only exchange that re-polls while the reader reports busy.
         int status = waitForResponse(hw, rx, rxLength);
         if (status != 0) {
            this.lock.unlock();
            return status;
         }
         
         int bStatus = rx[7] & 0xFF;
         // Only bits 6-7 are tested here. A response whose other status bits are set still counts
         // as success.
         if ((bStatus & 0xC0) == 0) {
            // The payload length is the frame length minus the 10-byte header. rxData must hold up
            // to 261 bytes.
            rxLen[0] = rxLength[0] - 10;
            
            for (i = 0; i < rxLength[0] - 10; i++) {
               rxData[i] = rx[i + 10];
            }
            
            this.lock.unlock();
            return 0;
         }
         
         result = 2;
         // The status byte goes in the high byte and the error byte in the low byte. For example,
         // status 0x41 with error 0xFE gives 0x41FE.
         this.lastError = (bStatus << 8) + (rx[8] & 0xFF);
      } catch (Exception ex) {
         result = 1;
      }
      
      this.lock.unlock();
      return result;
   }
   
   /**
    * Sends a CCID frame and waits for a {@code RDR_to_PC_SlotStatus} response
    * (type 0x81). Returns the slot status indicator and clock status, but does
    * not expect a large data payload.
    *
    * @param hw       the hardware interface
    * @param command  the CCID command byte
    * @param slot     the reader slot number
    * @param params   3-byte parameter block
    * @param slotInd  single-element output for the status byte
    * @param clockInd single-element output for the clock status byte
    * @return {@code 0} on success, {@code 1} on a transfer failure,
    *         {@code 2} on an error status, or {@code 3} if busy
    */
   private int exchangeStatus(HardwareInterface hw, byte command, byte slot, byte[] params, byte[] slotInd, byte[] clockInd) {
      byte[] tx = new byte[10];
      byte[] rx = new byte[10];
      int[] rxLength = new int[1];
      
      if (!this.lock.tryLock()) {
         return 3;
      }
      
      int result;
      this.lastError = 0;
      
      try {
         tx[0] = command;
         tx[1] = 0;
         tx[2] = 0;
         tx[3] = 0;
         tx[4] = 0;
         tx[5] = slot;
         tx[6] = sequenceNumber++;
         tx[7] = params[0];
         tx[8] = params[1];
         tx[9] = params[2];
         
         rxLength[0] = 10;
         
         if (!hw.Tx(tx, 10)) {
            this.lock.unlock();
            return 1;
         }
         
         // Reads once, with no polling while busy, unlike exchangeData.
         if (!hw.Rx(rx, rxLength)) {
            this.lock.unlock();
            return 1;
         }
         
         // Only an RDR_to_PC_SlotStatus reply is accepted. Any other type counts as a transfer
         // failure.
         if ((rx[0] & 0xFF) != 0x81) {
            this.lock.unlock();
            return 1;
         }
         
         int bStatus = rx[7] & 0xFF;
         // Written before the status check, so the caller sees the status byte even when 2 is
         // returned.
         slotInd[0]  = rx[7];
         // Any bit in the upper nibble is an error here, a wider mask than the 0xC0 used in
         // exchangeData.
         if ((bStatus & 0xF0) == 0) {
            // The clock status is written only on success.
            clockInd[0] = rx[9];
            this.lock.unlock();
            return 0;
         }
         
         result = 2;
         this.lastError = (bStatus << 8) + (rx[8] & 0xFF);
      } catch (Exception ex) {
         result = 1;
      }
      
      this.lock.unlock();
      return result;
   }
   
   /**
    * Sends a CCID frame with an optional outbound payload and waits for a
    * {@code RDR_to_PC_Parameters} response (type 0x82).
    *
    * @param hw      the hardware interface
    * @param command the CCID command byte
    * @param slot    the reader slot number
    * @param txData  outbound payload; may be {@code null}
    * @param txLen   number of bytes to send
    * @param rxData  receive buffer for the response payload
    * @param rxLen   single-element array updated with the payload byte count
    * @param params  parameter array; {@code params[0]} is sent and replaced by the response's byte 9
    * @return {@code 0} on success, {@code 1} on a transfer failure,
    *         {@code 2} on an error status, or {@code 3} if busy
    */
   private int exchangeWithPayload(HardwareInterface hw, byte command, byte slot, byte[] txData, int txLen, byte[] rxData, int[] rxLen, byte[] params) {
      byte[] tx = new byte[10 + txLen];
      byte[] rx = new byte[271];
      int[] rxLength = new int[1];
      
      if (!this.lock.tryLock()) {
         return 3;
      }
      
      int result;
      this.lastError = 0;
      
      try {
         tx[0] = command;
         // Only the low byte of txLen goes in dwLength, so txLen must stay below 256 for the
         // header to match the frame.
         tx[1] = (byte)txLen;
         tx[2] = 0;
         tx[3] = 0;
         tx[4] = 0;
         tx[5] = slot;
         tx[6] = sequenceNumber++;
         // Only params[0] is sent. Header bytes 8-9 are always zero for this exchange.
         tx[7] = params[0];
         tx[8] = 0;
         tx[9] = 0;
         rxLength[0] = 271;
         
         int i;
         for (i = 0; i < txLen; i++) {
            tx[i + 10] = txData[i];
         }
         
         if (!hw.Tx(tx, txLen + 10)) {
            this.lock.unlock();
            return 1;
         }
         
         if (!hw.Rx(rx, rxLength)) {
            this.lock.unlock();
            return 1;
         }
         
         if ((rx[0] & 0xFF) != 0x82) {
            this.lock.unlock();
            return 1;
         }
         
         int bStatus = rx[7] & 0xFF;
         if ((bStatus & 0xF0) == 0) {
            rxLen[0] = rxLength[0] - 10;
            // params[0] is replaced by response byte 9 only on success. On any failure it keeps
            // the value that was sent.
            params[0] = rx[9];
            
            for (i = 0; i < rxLength[0] - 10; i++) {
               rxData[i] = rx[i + 10];
            }
            
            this.lock.unlock();
            return 0;
         }
         
         result = 2;
         this.lastError = (bStatus << 8) + (rx[8] & 0xFF);
      } catch (Exception ex) {
         result = 1;
      }
      
      this.lock.unlock();
      return result;
   }
   
   /**
    * Powers on the card in the specified slot by sending {@code PC_to_RDR_IccPowerOn}.
    *
    * @param hw      the hardware interface
    * @param slot    the reader slot number
    * @param voltage voltage selection byte
    * @param rxData  receive buffer for the ATR or response data
    * @param rxLen   single-element array updated with the response byte count
    * @return {@code 0} or an error code on failure
    */
   public final int powerOn(HardwareInterface hw, byte slot, byte voltage, byte[] rxData, int[] rxLen) {
      byte[] params = new byte[3];
      params[0] = voltage;
      // No payload. The voltage goes in header byte 7, and bytes 8-9 are zero.
      return exchangeData(hw, (byte)0x62, slot, params, null, 0, rxData, rxLen);
   }
   
   /**
    * Powers off the card in the specified slot by sending {@code PC_to_RDR_IccPowerOff}.
    *
    * @param hw   the hardware interface
    * @param slot the reader slot number
    * @return {@code 0} or an error code on failure
    */
   public final int powerOff(HardwareInterface hw, byte slot) {
      byte[] slotInd  = new byte[1];
      // The status outputs are discarded, so only the return code reaches the caller.
      byte[] clockInd = new byte[2];
      byte[] params = new byte[3];
      return exchangeStatus(hw, (byte)0x63, slot, params, slotInd, clockInd);
   }
   
   /**
    * Queries the slot status by sending {@code PC_to_RDR_GetSlotStatus}.
    *
    * @param hw       the hardware interface
    * @param slot     the reader slot number
    * @param slotInd  single-element output for the status byte
    * @param clockInd single-element output for the clock status byte
    * @return {@code 0} or an error code on failure
    */
   public final int getSlotStatus(HardwareInterface hw, byte slot, byte[] slotInd, byte[] clockInd) {
      byte[] params = new byte[3];
      return exchangeStatus(hw, (byte)0x65, slot, params, slotInd, clockInd);
   }
   
   /**
    * Transfers a block of data to or from the card via
    * {@code PC_to_RDR_XfrBlock}.
    *
    * @param hw      the hardware interface
    * @param slot    the reader slot number
    * @param bwi     block waiting index
    * @param params  2-byte level parameter, placed in header bytes 8-9
    * @param txData  outbound APDU data; may be {@code null}
    * @param txLen   number of bytes to send
    * @param rxData  receive buffer for the response payload
    * @param rxLen   single-element array updated with the response byte count
    * @return {@code 0} or an error code on failure
    */
   public final int transferBlock(HardwareInterface hw, byte slot, byte bwi, byte[] params, byte[] txData, int txLen, byte[] rxData, int[] rxLen) {
      byte[] p = new byte[3];
      p[0] = bwi;
      p[1] = params[0];
      p[2] = params[1];
      return exchangeData(hw, (byte)0x6F, slot, p, txData, txLen, rxData, rxLen);
   }
   
   /**
    * Sends command 0x6C without a payload and waits for a 0x82 response.
    *
    * @param hw      the hardware interface
    * @param slot    the reader slot number
    * @param rxData  receive buffer for the response payload
    * @param rxLen   single-element array updated with the response byte count
    * @param params  parameter array; {@code params[0]} is cleared and then set from the response
    * @return {@code 0} or an error code on failure
    */
   public final int secure(HardwareInterface hw, byte slot, byte[] rxData, int[] rxLen, byte[] params) {
      // Cleared so that header byte 7 goes out as zero.
      params[0] = 0;
      return exchangeWithPayload(hw, (byte)0x6C, slot, null, 0, rxData, rxLen, params);
   }
   
   /**
    * Sends protocol parameters to the reader via {@code PC_to_RDR_SetParameters}.
    *
    * @param hw      the hardware interface
    * @param slot    the reader slot number
    * @param txData  parameter data to send
    * @param txLen   number of bytes to send
    * @param rxData  receive buffer
    * @param rxLen   single-element array updated with the response byte count
    * @param params  parameter array; {@code params[0]} is sent and updated from the response
    * @return {@code 0} or an error code on failure
    */
   public final int setParameters(HardwareInterface hw, byte slot, byte[] txData, int txLen, byte[] rxData, int[] rxLen, byte[] params) {
      return exchangeWithPayload(hw, (byte)0x61, slot, txData, txLen, rxData, rxLen, params);
   }
   
   /**
    * Sends a vendor-specific escape command via
    * {@code PC_to_RDR_Escape}.
    *
    * @param hw      the hardware interface
    * @param slot    the reader slot number
    * @param txData  command data to send
    * @param txLen   number of bytes to send
    * @param rxData  receive buffer for the response
    * @param rxLen   single-element array updated with the response byte count
    * @return {@code 0} or an error code on failure
    */
   public final int escape(HardwareInterface hw, byte slot, byte[] txData, int txLen, byte[] rxData, int[] rxLen) {
      byte[] tx = new byte[10 + txLen];
      byte[] rx = new byte[271];
      int[] rxLength = new int[1];
      
      if (!this.lock.tryLock()) {
         return 3;
      }
      
      int result;
      this.lastError = 0;
      
      try {
         tx[0] = (byte)0x6B;
         // The same little-endian length split as in exchangeData. For example, txLen 260 gives
         // 0x04 then 0x01.
         tx[1] = (byte)(txLen % 256);
         tx[2] = (byte)(txLen / 256);
         tx[3] = 0;
         tx[4] = 0;
         tx[5] = slot;
         tx[6] = sequenceNumber++;
         tx[7] = 0;
         tx[8] = 0;
         tx[9] = 0;
         
         int i;
         for (i = 0; i < txLen; i++) {
            tx[i + 10] = txData[i];
         }
         
         rxLength[0] = 271;
         
         if (!hw.Tx(tx, txLen + 10)) {
            this.lock.unlock();
            return 1;
         }
         
         if (!hw.Rx(rx, rxLength)) {
            this.lock.unlock();
            return 1;
         }
         
         // Only an escape reply of type 0x83 is accepted. Like exchangeStatus, it reads once
         // without polling while busy.
         if ((rx[0] & 0xFF) != 0x83) {
            this.lock.unlock();
            return 1;
         }
         
         int bStatus = rx[7] & 0xFF;
         if ((bStatus & 0xF0) == 0) {
            for (i = 0; i < rxLength[0] - 10; i++) {
               rxData[i] = rx[i + 10];
            }
            
            rxLen[0] = rxLength[0] - 10;
            this.lock.unlock();
            return 0;
         }
         
         result = 2;
         this.lastError = (bStatus << 8) + (rx[8] & 0xFF);
      } catch (Exception ex) {
         result = 1;
      }
      
      this.lock.unlock();
      return result;
   }
   
   /** Sequence-number counter for frames sent over {@link UsbCcidTransport}. */
   private byte altSequenceNumber;
   /** Shared rolling 8-bit sequence number for frames sent over {@link HardwareInterface}. */
   private static byte sequenceNumber = 0;
   
   /**
    * Sends a 10-byte CCID command frame over {@link UsbCcidTransport} and
    * waits for a {@code RDR_to_PC_SlotStatus} response (type 0x81).
    *
    * @param usb      the USB CCID transport
    * @param command  the CCID command byte
    * @param params   3-byte parameter array
    * @param slotInd  single-element output for the status byte
    * @param clockInd single-element output for the clock status byte
    * @return {@code 0} on success, {@code 1} on a transfer failure, or {@code 2} on an error status
    */
   private int exchangeSimple(UsbCcidTransport usb, byte command, byte[] params, byte[] slotInd, byte[] clockInd) {
      // No lock is taken, and header byte 5 (the slot) is always zero.
      byte[] tx = new byte[10];
      byte[] rx = new byte[10];
      int[] rxLength = new int[1];
      
      int result;
      
      try {
         tx[0] = command;
         tx[1] = 0;
         tx[2] = 0;
         tx[3] = 0;
         tx[4] = 0;
         tx[5] = 0;
         // Uses a per-instance counter, separate from the static counter used by the
         // HardwareInterface exchanges.
         tx[6] = altSequenceNumber++;
         tx[7] = params[0];
         tx[8] = params[1];
         tx[9] = params[2];
         
         rxLength[0] = 10;
         
         if (!usb.send(tx, 10)) {
            return 1;
         }
         
         if (!usb.receive(rxLength)) {
            return 1;
         }
         
         if ((rx[0] & 0xFF) != 0x81) {
            return 1;
         }
         
         int bStatus = rx[7] & 0xFF;
         slotInd[0]  = rx[7];
         // Uses the same upper-nibble error mask as exchangeStatus, but does not set lastError.
         if ((bStatus & 0xF0) == 0) {
            clockInd[0] = rx[9];
            return 0;
         }
         
         result = 2;
      } catch (Exception ex) {
         result = 1;
      }
      
      return result;
   }
   
   /**
    * Powers off the card via the USB CCID transport.
    *
    * @param usb the USB CCID transport
    * @return {@code 0} or an error code
    */
   public final int powerOffUsb(UsbCcidTransport usb) {
      byte[] slotInd  = new byte[1];
      byte[] clockInd = new byte[2];
      byte[] params = new byte[3];
      return exchangeSimple(usb, (byte)0x63, params, slotInd, clockInd);
   }
   
   /**
    * Queries the slot status via the USB CCID transport.
    *
    * @param usb      the USB CCID transport
    * @param slotInd  single-element output for the status byte
    * @param clockInd single-element output for the clock status byte
    * @return {@code 0} or an error code
    */
   public final int getSlotStatusUsb(UsbCcidTransport usb, byte[] slotInd, byte[] clockInd) {
      byte[] params = new byte[3];
      return exchangeSimple(usb, (byte)0x65, params, slotInd, clockInd);
   }
}
