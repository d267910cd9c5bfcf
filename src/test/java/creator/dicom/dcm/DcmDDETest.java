/*
 * Checks DcmDDE lookups in both directions, the fallbacks for group lengths and unknown tags, and
 * the conversions between VR text and VR code.
 */
package creator.dicom.dcm;

import static org.junit.Assert.*;

import org.junit.Test;

public class DcmDDETest
{
  @Test
  public void indexAndTagLookUpEachOther()
  {
    assertEquals(0x0010, DcmDDE.getDictGroup(104));
    assertEquals(0x0010, DcmDDE.getDictElement(104));
    assertEquals(1388, DcmDDE.getDictType(0x7FE0, 0x0010));
    assertEquals("Pixel Data", DcmDDE.getDictName(1388));
    assertEquals(DcmDDE.OW, DcmDDE.getDictVRCode(0x7FE0, 0x0010));
    // an index not in the table
    assertEquals(0, DcmDDE.getDictGroup(106));
    assertEquals(0, DcmDDE.getDictElement(106));
  }

  @Test
  public void groupLengthsAreULAndUnknownTagsUN()
  {
    // Group 0x0009 has no rows in the table, yet its element 0 still maps to UL through the
    // element-0 shortcut.
    assertEquals(DcmDDE.UL, DcmDDE.getDictVRCode(0x0009, 0x0000));
    assertEquals("Group Length", DcmDDE.getDictName(DcmDDE.getDictType(0x7FE0, 0x0000)));
    // Any other element of that group falls back to the unknown entry.
    assertEquals(DcmDDE.UN, DcmDDE.getDictVRCode(0x0009, 0x1001));
    assertEquals("Unknown", DcmDDE.getDictName(DcmDDE.getDictType(0x0009, 0x1001)));
  }

  @Test
  public void vrTextAndCodeConvert()
  {
    assertEquals(DcmDDE.UN, DcmDDE.vrStringToCode("UN"));
    assertEquals(13, DcmDDE.vrStringToCode("OB"));
    assertEquals(0, DcmDDE.vrStringToCode("XX"));
    assertEquals("AE", DcmDDE.vrCodeToString(DcmDDE.AE));
    assertEquals("UT", DcmDDE.vrCodeToString(26));
  }
}
