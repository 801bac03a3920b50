/*
 * Holds what the CPAF reader and writer share: the eight signature bytes that open a file, the
 * metadata table keyed by the META_ names, and the loop offset. CPAFReader fills meta and loopbyte
 * while parsing, and CPAFWriter sets them through setMeta and markLoop before saveToStream writes
 * them out.
 */
package org.quadaren.aurinko;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

abstract class CPAFCommon {
 
   ////// PROPERTIES /////////////////////////////////////////////////////
   final byte[] magic = {
      (byte) 'v', (byte) 'w', (byte) 'p', (byte) 'a', (byte) 0x00,
      (byte) 0x98, (byte) 0x29, (byte) 0x00 };

   public static final SimpleDateFormat isodate =
           new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
   
   public static final String META_NAME        = "name";
   public static final String META_ARTIST      = "artist";
   public static final String META_DATE        = "date";
   public static final String META_SOFTWARE    = "software";
   public static final String META_PLATFORM    = "platform";
   public static final String META_SIZE        = "size";
   public static final String META_URL         = "url";
   
   /**
    * Byte offset into the animation data where replay restarts; 0 means the whole data loops.
    */
   protected int loopbyte = 0;
   /**
    * Hashtable rejects null keys and values, and its key enumeration has no set order.
    */
   Hashtable<String, String> meta = new Hashtable<String, String>();
   
   ////// METHODS ////////////////////////////////////////////////////////

   public String getMeta(String name) {
      return meta.get(name);
   }
   
   public Enumeration<String> getMetaKeys() {
      return meta.keys();
   }
   
   public int getLoopPoint() {
      return loopbyte;
   }
   
}
