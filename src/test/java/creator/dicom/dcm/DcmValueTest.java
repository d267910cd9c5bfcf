/*
 * Checks DcmValue's static helpers: typed numbers written into a byte buffer and read back, byte
 * swapping by the unit size of a VR, and string parsing that falls back to a default.
 */
package creator.dicom.dcm;

import static org.junit.Assert.*;

import org.junit.Test;

public class DcmValueTest
{
  @Test
  public void bufferReadersAndWritersRoundTrip()
  {
    byte[] b = new byte[8];
    DcmValue.ssToBuf((short) -300, b, 0);
    assertEquals(-300, DcmValue.bufToSS(b, 0));
    DcmValue.usToBuf(0xFFFE, b, 0);
    assertEquals(0xFFFE, DcmValue.bufToUS(b, 0));
    DcmValue.slToBuf(-100000, b, 0);
    assertEquals(-100000, DcmValue.bufToSL(b, 0));
    DcmValue.ulToBuf(0xFFFFFFF0L, b, 0);
    assertEquals(0xFFFFFFF0L, DcmValue.bufToUL(b, 0));
    DcmValue.flToBuf(-0.75f, b, 0);
    assertEquals(-0.75f, DcmValue.bufToFL(b, 0), 0);
    DcmValue.fdToBuf(-1.0e300, b, 0);
    assertEquals(-1.0e300, DcmValue.bufToFD(b, 0), 0);
  }

  @Test
  public void swapReversesEachUnitOfTheVR()
  {
    byte[] b = { 1, 2, 3, 4, 5, 6, 7, 8 };
    // Each VR reverses bytes within its own unit size: 2 for OW, 4 for UL, 8 for FD. OB is single
    // bytes, so its data is left as it is.
    DcmValue.swapBuf(b, DcmDDE.OW);
    assertArrayEquals(new byte[] { 2, 1, 4, 3, 6, 5, 8, 7 }, b);
    b = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
    DcmValue.swapBuf(b, DcmDDE.UL);
    assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5 }, b);
    b = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
    DcmValue.swapBuf(b, DcmDDE.FD);
    assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, b);
    DcmValue.swapBuf(b, DcmDDE.OB);
    assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, b);
  }

  @Test
  public void stringsConvertWithDefaults()
  {
    // Spaces around the digits are accepted, but any other character makes the whole string give
    // the default.
    assertEquals(42, DcmValue.str2Long(" 42 ", -1));
    assertEquals(-1, DcmValue.str2Long("4x2", -1));
    assertEquals(0.5, DcmValue.str2Double("0.5", 9), 0);
    assertEquals(9, DcmValue.str2Double("abc", 9), 0);
    // Empty fields between or after separators are dropped, and null gives an empty array rather
    // than null.
    assertArrayEquals(new String[] { "A", "B" }, DcmValue.str2StringArray("A\\\\B\\", "\\"));
    assertEquals(0, DcmValue.str2StringArray(null, "\\").length);
  }
}
