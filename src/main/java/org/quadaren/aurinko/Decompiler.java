/*
 * Reads a stream of command bytes and prints each one as a Java-like statement. The low seven bits
 * of a command byte select a row of cmdmap. That row's strings are printed as they are, and each
 * of its marker objects consumes and prints operand bytes. main either treats its input as bare
 * commands or opens it through CPAFReader, prints the metadata, then prints the part before the
 * loop offset followed by the loop part inside a while block.
 */
package org.quadaren.aurinko;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Reads a binary file and outputs what it would do on the screen.
 */
public class Decompiler {

   /**
    * Marker objects are compared by identity in the printing loop; each one names one operand
    * encoding.
    */
   private static Object surface = new Object();
   private static Object word = new Object();
   private static Object color = new Object();
   /**
    * Reads a 16-bit count and prints nothing; the next bytearray or colorarray marker uses that
    * count.
    */
   private static Object getlength = new Object();
   private static Object bytearray = new Object();
   private static Object colorarray = new Object();
   /**
    * One byte copied into all four channels.
    */
   private static Object colorx4 = new Object();
   private static Object onebyte = new Object();


   /**
    * Row index equals opcode, so the row order must match the command byte values.
    */
   private final static Object[][] cmdmap = {
      { "// nop" },
      { surface, ".setPixel(", word, ",", word, ",", color, ");" },
      { surface, ".clear(", color, ");" },
      { surface, ".hline(", word, ",", word, ",", word, ",", color, ")" },
      { surface, ".vline(", word, ",", word, ",", word, ",", color, ")" },
      { "controller.flip();" },
      { surface, ".bltline(", word, ",", word, ",", getlength, ",", color, ",", colorarray, ");" },
      { "controller.uploadRAW(",  getlength, bytearray, ");"},
      { surface, ".draw(", word, ",", word, ",", word, ");" },
      { surface, ".colorShiftRight();" },
      { surface, ".colorShiftLeft();" },
      { surface, ".copyBuffer();" },
      { surface, ".setPixel(", onebyte, ",", onebyte, ",", colorx4, ");" },
      { "controller.seqMark();" },
      { "controller.seqSleep(", word, ");" },
      { surface, ".bltlinegray(", word, ",", word, ",", getlength, bytearray, ");" },
   };

   public static void decompile(PrintStream dest, InputStream src, String dent) throws IOException {
      int i, len = 0;
      boolean lastnop = false;
      while((i = src.read()) >= 0) {
         int idx = i & 0x7f;
         // A clear high bit targets the primary surface: 0x01 is setPixel on primary, while 0x81
         // is setPixel on the backbuffer.
         boolean primary = i == idx;
         if (i == 0) {
            if (lastnop) dest.print(" nop");
            else {
               dest.print(dent + "/* nop");
               lastnop = true;
            }
            continue;
         } else if (lastnop) {
            dest.println(" */");
            lastnop = false;
         }
         // No operand bytes are skipped here, so any bytes after an unknown opcode are read as
         // commands.
         if (idx >= cmdmap.length) {
            dest.println(dent + "// Invalid opcode: " + idx);
            continue;
         }
         dest.print(dent);
         for (Object o : cmdmap[idx]) {
            if (o instanceof String) dest.print(o);
            else if (o == word) {
               // Two bytes, low first: 0x2C then 0x01 give 300.
               i = src.read();
               i |= src.read() << 8;
               dest.print(i);
            } else if (o == onebyte) dest.print(src.read());
            else if (o == surface) dest.print(primary ? "primary" : "backbuffer");
            else if (o == color) {
               // Four bytes, low first, matching Col: 01 02 03 04 prints 0x4030201, since
               // toHexString drops leading zeros.
               long l = src.read() & 255;
               l |= (src.read() << 8) & 0xFF00;
               l |= (src.read() << 16) & 0xFF0000;
               l |= (src.read() << 24) & 0xFF000000;
               dest.print("0x" + Integer.toHexString((int)l));
            } else if (o == getlength) {
               len = src.read();
               len |= src.read() << 8;
            } else if (o == bytearray) {
               dest.print("new byte[] {");
               for (i = 0; i < len; i++) {
                  if (i != 0) dest.print(",");
                  dest.print(src.read());
               }
               dest.print("}");
            } else if (o == colorx4) {
               long l = src.read() & 255;
               l = l | (l << 8) | (l << 16) | (l << 24);
               dest.print("0x" + Integer.toHexString((int)l));
            } else if (o == colorarray) {
               dest.print("new int[] {");
               // Reads len colours of four bytes each, in the same byte order as a single colour.
               for (i = 0; i < len; i++) {
                  if (i != 0) dest.print(",");
                  long l = src.read() & 255;
                  l |= (src.read() << 8 ) & 0xFF00;
                  l |= (src.read() << 16) & 0xFF0000;
                  l |= (src.read() << 24) & 0xFF000000;
                  dest.print("0x" + Integer.toHexString((int)l));
               }
               dest.print("}");
            } else dest.print("/* Something strange: " + o + "*/");
         }
         dest.println();
      }
   }

   public static void main(String[] args) throws Exception {
      int i;
      InputStream in = System.in;
      boolean raw = false;
      // -h prints usage and exits with status 1, and -r selects bare commands. The first other
      // argument opens a file, and any later one only prints a warning.
      for (i = 0; i < args.length; i++)
         if (args[i].equals("-h") || args[i].equals("--help")) {
            System.out.println("Usage: java org.quadaren.aurinko.Decompiler [-h|--help] [-r] [input]");
            System.out.println("If no input is given, data is read from stdin");
            System.out.println("The -r indicates RAW data, otherwise a CPAF is expected");
            System.exit(1);
         } else if (args[i].equals("-r")) raw = true;
         else if (in != System.in) System.out.println("Invalid parameter. Use -h");
         else in = new FileInputStream(args[i]);
      // Bare input is printed in one pass, with no metadata and no loop split.
      if (raw) decompile(System.out, in, "");
      else {
         CPAFReader rdr = new CPAFReader(in);
         // CPAFReader has already read everything into memory, so the input can be closed.
         in.close();
         System.out.println("/* CPAF Metadata:");
         Enumeration<String> s = rdr.getMetaKeys();
         String key, value;
         while(s.hasMoreElements()) {
            key = s.nextElement();
            value = rdr.getMeta(key);
            System.out.println("   " + key + ": " + value);
         }
         System.out.println("   ----");
         System.out.println("   Video data size: " + rdr.getSize() + ", loop at " + rdr.getLoopPoint());
         System.out.println("*/");
         decompile(System.out, rdr.firstPartToStream(), "");
         System.out.println("while(animationRunning) {");
         decompile(System.out, rdr.loopPartToStream(), "    ");
         System.out.println("}");
      }
   }

}
