/*
 * Parses a 16 byte header, all little-endian: bytes 0 to 7 must match the signature, 8 to 9 hold
 * the loop offset, 10 to 11 the metadata length and 12 to 15 the animation data length. It then
 * reads the NUL-separated metadata and the data into memory. The render and stream methods expose
 * either the whole data, the part before the loop offset, or the part from the offset to the end.
 */
package org.quadaren.aurinko;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a CPAF file (header, metadata and animation data), or raw
 * animation data preceded by a zeroed 16 byte header.
 */
public class CPAFReader extends CPAFCommon {
 
   ////// PROPERTIES /////////////////////////////////////////////////////
   private byte[] data;   
   
   ////// METHODS ////////////////////////////////////////////////////////
   
   public int getSize() {
      return data.length;
   }
   
   public CPAFReader(InputStream istr) throws IOException {
      byte[] buf = new byte[128];
      // A single read call that returns fewer than 16 bytes counts as failure, even if more bytes
      // would follow.
      if (istr.read(buf, 0, 16) != 16) throw new IOException("Short read while getting header");
      for (int i = 0; i < 8; i++)
         if (buf[i] != magic[i]) {
            for (i = 0; i < 16;    i++)
               if (buf[i] != 0) throw new IOException("This is not a valid CPAF file");
            //Assume raw data
            if ((i = (istr.read() & 0x7f)) == 0x0D) {
               meta.put(META_NAME, "Unknown (RAW)");
               ByteArrayOutputStream reader = new ByteArrayOutputStream();
               reader.write(0x0D);
               while ((i = istr.read(buf)) > 0) reader.write(buf,0,i);
               data = reader.toByteArray();
               return;
            } else throw new IOException("This is not a valid CPAF file. Expected 0x0D, got 0x" + Integer.toHexString(i));
         }
      // Low byte first: bytes 0x10 and 0x02 give 0x0210, that is 528.
      loopbyte = (buf[ 8] & 255) | ((buf[ 9] & 255) << 8);
      byte[] metadata = new byte[(buf[10] & 255) | ((buf[11] & 255) << 8)];
      int len = (buf[12] & 255) | ((buf[13] & 255) << 8) |
              ((buf[14] & 255) << 16) | ((buf[15] & 255) << 24);
      // A set top bit in byte 15 makes the int negative.
      if (len < 0) throw new IOException("Invalid animation data size: " + (len & 0xFFFFFFFFL));
      if (loopbyte > len) throw new IOException("Loop point " + loopbyte + " is beyond the end of the animation data (" + len + " bytes)");
      if (istr.read(metadata) != metadata.length) throw new IOException("Short read while getting metadata");
      String name = null;
      // Strings alternate between key and value, each ended by a zero byte; a key with no value
      // after it is not stored.
      for (int i=1, j = 0; i < metadata.length; i++)
         if (metadata[i] == 0) {
            if (name == null)
               name = new String(metadata, j, i - j, "utf-8");
            else {
               meta.put(name, new String(metadata, j, i - j, "utf-8"));
               name = null;
            }
            j = i + 1;
         }
      // Capacity is capped at 64K so a large declared length does not allocate that much up front.
      ByteArrayOutputStream reader = new ByteArrayOutputStream(Math.min(len, 65536));
      byte[] chunk = new byte[8192];
      int left = len, n;
      // Never asks for more than left bytes, so nothing past the declared data is consumed.
      while (left > 0 && (n = istr.read(chunk, 0, Math.min(chunk.length, left))) > 0) {
         reader.write(chunk, 0, n);
         left -= n;
      }
      if (left > 0) throw new IOException("Short read while getting animation data");
      data = reader.toByteArray();
   }
   
   public void renderFirst(OutputStream target) throws IOException {
      target.write(data);
   }
   
   public void renderAgain(OutputStream target) throws IOException {
      target.write(data, loopbyte, data.length - loopbyte);
   }
   
   public ByteArrayInputStream toStream() {
      return new ByteArrayInputStream(data);
   }
   
   public ByteArrayInputStream firstPartToStream() {
      return new ByteArrayInputStream(data, 0, loopbyte);
   }
   
   public ByteArrayInputStream loopPartToStream() {
      return new ByteArrayInputStream(data, loopbyte, data.length - loopbyte);
   }
   
}
