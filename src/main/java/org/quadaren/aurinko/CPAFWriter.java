package org.quadaren.aurinko;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * Records drawing commands into a temporary file through a MatrixController. saveToStream then
 * writes header, metadata and the recorded data.
 */
public class CPAFWriter extends CPAFCommon implements Sequencer {
 
   ////// PROPERTIES /////////////////////////////////////////////////////
   private File tmp;
   private FileOutputStream tmptarg;
   private MatrixController target;
   private OutputStream strtarg;
   private int vram, mtxw, mtxh;

   ////// METHODS ////////////////////////////////////////////////////////

   public MatrixController getTarget() { return target; }
   
   public Surface getPrimary() { return target.getPrimary(); }
   
   @Override public void seqSleep(long ms) { target.seqSleep(ms); }
   
   @Override public void seqMark() { target.seqMark(); }
   
   public void setMeta(String name, String value) {
      meta.put(name, value);
   }
   
   /**
    * When this constructor is used, a temporary file will be created and you
    * need to call "saveToStream" to get your CPAF file.
    * 
    * @param mtxWidth Matrix width in pixels/dots
    * @param mtxHeight Matrix height in pixels/dots
    * @param vram Type/size of onboard memory
    * @throws IOException When temporary file can not be created
    */
   public CPAFWriter(int mtxWidth, int mtxHeight, int vram) throws IOException {
      mtxw = mtxWidth; mtxh = mtxHeight; this.vram = vram;
      tmp = File.createTempFile("cpaf",mtxWidth + "x" + mtxHeight + "x" + vram);
      target = new MatrixController(tmptarg = new FileOutputStream(tmp), mtxw, mtxh, vram, true);
      // Default metadata. Callers can overwrite any of it with setMeta before saving.
      setMeta(CPAFCommon.META_DATE, isodate.format(new Date()));
      setMeta(CPAFCommon.META_SOFTWARE, "blinkenlib");
      setMeta(CPAFCommon.META_PLATFORM, "Java " +
              System.getProperty("java.version") + " on " +
              System.getProperty("os.name") + " " +
              System.getProperty("os.version"));
      setMeta(CPAFCommon.META_SIZE, mtxw + "x" + mtxh + " v" + vram);
   }
   
   public void markLoop() {
      // Flush first so buffered commands reach the file. Otherwise the position read below would
      // be too small.
      target.flush();
      int i;
      try {
         // The stream was opened without append, so its channel position equals the number of
         // bytes recorded so far.
         i = (int)tmptarg.getChannel().position();
      } catch(IOException ex) {  //that should never happen
         throw new IllegalArgumentException("position() error? wtf?");
      }
      // The header stores the loop point in two bytes, so it must be at most 65535.
      if (i > 65535) throw new IllegalArgumentException("Loop out of range. Entry must be within 64K, current position is " + i);
      loopbyte = i;
   }

   public void saveToStream(OutputStream out) throws IOException {
      ByteArrayOutputStream metahdr = new ByteArrayOutputStream();
      Enumeration<String> e = meta.keys();
      while(e.hasMoreElements()) {
         String key   = e.nextElement();
         String value = meta.get(key);
         // Each key and each value is followed by a 0 byte, matching what CPAFReader splits on.
         metahdr.write(key.getBytes("utf-8"));   metahdr.write(0);
         metahdr.write(value.getBytes("utf-8")); metahdr.write(0);
      }
      byte[] metabytes = metahdr.toByteArray();
      // 65535 is the largest value the two byte metadata length field holds.
      if (metabytes.length > 65535) throw new IOException("Too much metadata. Maximum is 64K. Current data has " + metabytes.length + " bytes");
      // Close before reading tmp.length() so all recorded bytes are counted. No commands can be
      // recorded after this.
      tmptarg.close();
      int len = (int)tmp.length();
      out.write(magic);
      // Little-endian header fields. For example, a data length of 70000 (0x11170) is written as
      // 0x70,0x11,0x01,0x00.
      out.write(new byte[] {
         (byte)(loopbyte & 255), (byte)(loopbyte >> 8),
         (byte)(metabytes.length & 255), (byte)(metabytes.length >> 8),
         (byte)(len & 255), (byte)((len >> 8) & 255), (byte)((len >> 16) & 255), (byte)((len >> 24) & 255)
      });
      out.write(metabytes);
      InputStream tmpread = new FileInputStream(tmp);
      byte[] buf = new byte[8192];
      int bts;
      while ((bts = tmpread.read(buf,0,buf.length)) > 0) out.write(buf,0,bts);
      tmpread.close();
      // The temporary file is gone after this, so saveToStream works only once.
      tmp.delete();
      tmp = null;
   }
   
   /**
    * Closes and removes the temporary file if saveToStream was never called.
    */
   @Override public void finalize() {
      if (tmp != null) {
         try { tmptarg.close(); } catch (IOException ex) { }
         tmp.delete();
      }
   }
   
}
