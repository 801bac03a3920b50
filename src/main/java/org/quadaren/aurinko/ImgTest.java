/*
 * Plays a demo on a 16x16 matrix whose controller is built on standard output. Meanwhile a second
 * thread accepts TCP connections on a fixed port and forwards every received byte to the same
 * controller. The demo calls chk before most drawing steps, so it pauses for as long as iosock is
 * set.
 */
package org.quadaren.aurinko;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class ImgTest implements Runnable {

   /**
    * Non-null while a client is connected; volatile so that chk in the main thread sees the
    * change.
    */
   static volatile Socket iosock;
   static MatrixController controller;
   
   @Override
   public void run() {
      ServerSocket srvso;
      // If the port cannot be opened, the thread ends and the demo runs alone.
      try { srvso = new ServerSocket(54368);
      } catch (Exception ex) { ex.printStackTrace(); return; }
      while(true) {
         try {
            iosock = srvso.accept();
            InputStream src = iosock.getInputStream();
            int i;
            while((i = src.read()) != -1) {
               // Flushing after each byte passes remote commands on at once.
               controller.write(i);
               controller.flush();
            }
         } catch (Exception ex) { ex.printStackTrace(); }
         try { iosock.close(); } catch (Exception ex) { }
         // Clearing it lets chk in the main thread resume the demo.
         iosock = null;
      }
   }

   // Waits while a remote client is streaming to the matrix
   private static void chk() {
      while (iosock != null) try {
         Thread.sleep(1000);
      } catch (Exception e) {
         // nop
      }
   }
   
   public static void main(String[] args) throws Throwable {
      String src = "/home/demo/Desktop/sprites";
      controller = new MatrixController(System.out, 16, 16, 0);
      (new Thread(new ImgTest())).start();
      int i;
      while(true) {
         Surface p = controller.getPrimary();
         Surface b = controller.getBackBuffer();
         Surface[] pics = new Surface[8];
         // Images are loaded again on every pass, which restores ip2 after the fade below
         // overwrites its pixels.
         Surface
                 ip1 = new Surface(ImageIO.read(new File(src + "/sp01.png"))),
                 ip2 = new Surface(ImageIO.read(new File(src + "/sp02.png")));
         for (i = 0; i < 8; i++) {
         BufferedImage img = ImageIO.read(new File(src + "/0" + (i+1) + ".png"));
         pics[i] = new Surface(img);
         }
         b.draw(0, 0, ip1);
         p.clear(0);
         // Flips 30 times, with delays growing from 0 to 290 ms.
         for (i = 0; i < 30; i++) {
            chk();
            controller.flip();
            Thread.sleep(i * 10);
         }
         for (i = 0; i < 10; i++) {
            chk();
            p.hline(0, i, 6, Col.WHITE);
            controller.flush();
            Thread.sleep(50);
         }
         for (i = 9; i >= 0; i--) {
            chk();
            p.hline(0, i, 6, 0);
            controller.flush();
            Thread.sleep(50);
         }
         for (i = 0; i < 8; i++) {
            chk();
            b.draw(0, 0, pics[i]);
            controller.flip();
            Thread.sleep(500);
         }
         Thread.sleep(2000);
         chk();
         p.clear(0);
         for (i = 0; i < 2000; i++) {
            int c = (int)(Math.random() * 256);
            chk();
            int y = (int)(Math.random() * p.getHeight());
            // x is made even and then gets y modulo 2 added, so even rows use even columns and odd
            // rows use odd columns: with y at 3, a random 6 or 7 both give 7.
            p.setPixel(
                  ((int)(Math.random() * p.getWidth()) & 254) + (y % 2),
                  y, Col.RGBW(c, c, c, c)
            );
         }
         // i runs 255, 247, down to 7, which is 32 steps; each step shows ip2 and then sets every
         // non-zero pixel to gray level i for the next step.
         for (i = 255; i > 0; i-=8) {
            chk();
            b.draw(0,0,ip2);
            controller.flip();
            int[] surf = ip2.lock(false);
            for (int j = 0; j < surf.length; j++)
               if (surf[j] != 0) surf[j] = Col.RGBW(i, i ,i ,i);
            ip2.unlock(surf);
            chk();
            Thread.sleep(128);
         }
         p.clear(0);
      }
   }

}
