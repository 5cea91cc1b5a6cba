/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawing an image
 * flipped and/or rotated. Only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;

   /**
    * Draws the image with a manipulation: FLIP_HORIZONTAL, FLIP_VERTICAL and a counter-clockwise
    * rotation of 90, 180 or 270 degrees, combined by OR; flips apply before the rotation.
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
