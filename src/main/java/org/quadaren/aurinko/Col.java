/*
 * Packs four 8-bit channels into one int: red in the lowest byte, then green, then blue, and white
 * in the top byte. The get methods unpack the channels and RGBW packs them.
 */
package org.quadaren.aurinko;

/**
 * This class simplifies the handling of RGB color values.
 *
 */
public class Col { 

   ////// PROPERTIES /////////////////////////////////////////////////////
   public final static int RED  = 0x000000ff;
   public final static int GREEN= 0x0000ff00;
   public final static int BLUE = 0x00ff0000;
   
   public final static int WHITE= 0xffffffff;
   public final static int GRAY = 0x88888888;

   private Col() {}
              
   ////// METHODS ////////////////////////////////////////////////////////

   public static int getRValue(int col) { return col & 255; }
   public static int getGValue(int col) { return (col >> 8) & 255; }
   public static int getBValue(int col) { return (col >> 16) & 255; }
   /**
    * The mask undoes the sign extension of >>, so WHITE yields 255, not -1.
    */
   public static int getWValue(int col) { return (col >> 24) & 255; }
   
   public static int RGBW(int r, int g, int b, int w) {
      // For example, RGBW(1,2,3,4) = 0x04030201.
      return r & 0xFF | ((g << 8) & 0xFF00) | ((b << 16) & 0xFF0000) | ((w << 24) & 0xFF000000);
   }
   
   /**
    * Returns the top channel as a signed byte, so 200 comes back as -56.
    */
   public static byte getWByte(int col) { return (byte)((col >> 24) & 255); }
   
}
