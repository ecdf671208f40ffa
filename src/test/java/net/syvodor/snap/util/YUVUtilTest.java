/*
 * Checks NV21 rotation on a 4x2 frame: 0 degrees returns the same array, while 90, 180 and 270
 * turn the luminance plane and the V/U pairs together.
 */
package net.syvodor.snap.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class YUVUtilTest {
  @Test
  public void turnsBothPlanesOfAnNv21Frame() {
    // A 4x2 frame: luminance 0..7, then the V/U pairs of its two 2x2 blocks.
    byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
    assertSame(frame, YUVUtil.rotateYUV21Image(0, frame, 4, 2));
    // At 90 degrees (clockwise) the result is 2 wide and 4 high, and its first row, 4 then 0, is
    // the first column read bottom-up.
    assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, YUVUtil.rotateYUV21Image(90, frame, 4, 2));
    assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, YUVUtil.rotateYUV21Image(180, frame, 4, 2));
    assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, YUVUtil.rotateYUV21Image(270, frame, 4, 2));
  }
}
