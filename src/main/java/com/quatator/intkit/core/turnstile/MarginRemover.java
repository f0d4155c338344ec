package com.quatator.intkit.core.turnstile;

import java.awt.image.BufferedImage;

/**
 * Turnstile graphic utilities.
 *
 */
public class MarginRemover {

  /**
   * When removing margins if all pixels have 255 for RGB, then it is pure white and 
   * we metaphorically strip it off. There are times when there is a white background 
   * with some digital static, so we require white pixels to have RGB of greater than 
   * this value. 
   */
  private static final int WHITE_THRESHOLD = 245;

  /**
   * When removing margins (white space) from the top and bottom of the image, keep 
   * this much space beyond the first non-white row we encounter.
   */
  private static final int MINIMUM_BUFFER = 40;

  private BufferedImage image;

  /**
   * Constructor
   * @param image The image that will have its margins removed.
   */
  public MarginRemover(BufferedImage image) {
    this.image = image;
  }


  /**
   * This buffered image contains the results of removing the horizontal margins.
   *
   * @return the image with the horizontal margins removed.
   */
  public BufferedImage removeHorizontalMargins() {
    int width = image.getWidth();
    int height = image.getHeight();
    int row = 0;

    // Calculate the bottom margin.
    // Keep subtracting while we are in white-land, but only over the bottom half. 
    for (row = height - 1; row > height / 2; row--) {
      // Rows at or above the midpoint are never checked, so at most the bottom half can count as
      // margin.
      if (!lineIsWhite(image, 0, row, width, row + 1)) {
        break;
      }
    }
    // Given the starting row, if there's more off the bottom than MINIMUM_BUFFER, 
    // replace image with a smaller image that has missing rows at the bottom and a
    // good buffer when done.
    if (height - row > MINIMUM_BUFFER) {
      // Keeps MINIMUM_BUFFER rows below the last content row. With height 1000 and content ending
      // at row 700, 300 > 40, so row becomes 740 and the new height is 741.
      row += MINIMUM_BUFFER; 
      image = image.getSubimage(0, 0, width, row+1);
    }

    // Calculate the top margin.
    for (row = 0; row < image.getHeight() / 2; row++) {
      if (!lineIsWhite(image, 0, row, width, row + 1)) {
        break;
      }
    }
    // Given the starting row, if there's more off the top than MINIMUM_BUFFER, 
    // replace image with a smaller image that has missing rows at the top and a
    // good buffer when done.
    if (row > MINIMUM_BUFFER) {
      // With content starting at row 100, 60 white rows above it are dropped and 40 are kept.
      row -= MINIMUM_BUFFER;
      int top = row;
      int newHeight = image.getHeight() - row;
      image = image.getSubimage(0, top, width, newHeight);
    }

    return image;
  }


  /**
   * Checks that nearly all of the pixels in a window are white.
   *
   * @param image the image to check
   * @param x1 start x line of the window to check
   * @param y1 start y line of the window to check
   * @param x2 end x line of the window to check
   * @param y2 end y line of the window to check
   * @return true if no more than 4 of the pixels in the window are non-white.
   */
  public static boolean lineIsWhite(BufferedImage image,int x1, int y1,int x2, int y2) {
    int blackPixelCount = 0;

    // Loop through the pixels in the window, checking each against pixelIsWhite
    for(int x = x1; x < x2; x++) {
      for(int y = y1; y < y2; y++) {

        // If the pixel isn't white, increment the count of black pixels. We allow some non-white
        // pixels for "noise"
        if(!pixelIsWhite(image.getRGB(x, y)) && ++blackPixelCount > 4) {
          // return false once we've encountered more than 4
          return false;
        }
      }
    }

    return true;
  }


  /**
   * Checks that all three components of a pixel's color exceed 245.
   *
   * @param pixel the pixel to check
   * @return true if all 3 of the RGB components exceed 245
   */  
  public static boolean pixelIsWhite(int pixel) {
    // The alpha byte is masked out, so transparency does not affect whiteness.
    int red =   (pixel & 0x00ff0000) >> 16;
    int green = (pixel & 0x0000ff00) >> 8;
    int blue =  pixel & 0x000000ff;
    // Each component must be strictly above 245, so 246 to 255 count as white.
    return red > WHITE_THRESHOLD && green > WHITE_THRESHOLD && blue > WHITE_THRESHOLD;
  }


}
