/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it hands out a
 * DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion with a Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
   /**
    * Sprite transforms by [mirrored][clockwise quarter turns]; a MIDP mirrored transform reflects
    * first and then rotates clockwise.
    */
   private static final int[][] TRANSFORMS = {
      {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
      {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

   private DirectUtils() {
   }

   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
         }
      };
   }

   /**
    * A vertical flip is a horizontal one turned by 180 degrees, so the flips fold into one mirror
    * bit, and the counter-clockwise angle becomes clockwise quarter turns.
    */
   static int transform(int manipulation) {
      boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
      boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
      int counterClockwise = (manipulation & 0x1FF) / 90 + (flipV ? 2 : 0);
      return TRANSFORMS[flipH != flipV ? 1 : 0][(4 - counterClockwise % 4) % 4];
   }
}
