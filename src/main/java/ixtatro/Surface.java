/*
 * Copies this surface's pixel array, width, height and colour key into a new
 * org.quadaren.aurinko.Surface, writing the pixels through that class's lock and unlock pair.
 */
package ixtatro;

import java.io.Serializable;

public class Surface implements Serializable {

   static final long serialVersionUID = -3938208985497623550L;

   public static final int OPAQUE = -16777474;

   ////// PROPERTIES /////////////////////////////////////////////////////

   private int width, height;
   private int colorkey = OPAQUE;
   protected int[] data;

   public org.quadaren.aurinko.Surface convert() {
      org.quadaren.aurinko.Surface target =
              new org.quadaren.aurinko.Surface(width, height);
      int[] targbytes = target.lock(false);
      // Copies index for index, so if data is longer than the array lock returns, this throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < data.length; i++)
         targbytes[i] = data[i];
      target.unlock(targbytes);
      target.setColorKey(colorkey);

      return target;
   }
}
