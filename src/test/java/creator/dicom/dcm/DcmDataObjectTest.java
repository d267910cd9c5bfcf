/*
 * Exercises DcmDataObject directly. It covers typed setters and getters addressed by dictionary
 * index or by group and element, the defaults for absent elements, the group length elements the
 * object keeps up to date, ordered removal through pop, copies, removal, and printing. Several
 * tests build a full object through SecondaryCaptureIOD. Some then write it out and read it back
 * through DcmStreamTest.write and DcmInputStream to show it still encodes.
 */
package creator.dicom.dcm;

import static org.junit.Assert.*;

import creator.dicom.ima.SecondaryCaptureIOD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DcmDataObjectTest
{
  @Test
  public void typedValuesAreSetAndReadByIndexAndByTag()
  {
    DcmDataObject ddo = new DcmDataObject();
    ddo.setString(104, "Doe^Jane");
    // 65535 and 3000000000 sit at the top of the unsigned ranges, beyond short and int, so they
    // show that US and UL values come back unsigned.
    ddo.setUS(482, 65535);
    ddo.setSS(0x0009, 0x1001, (short) -2);
    ddo.setSL(0x0009, 0x1002, -70000);
    ddo.setUL(0x0009, 0x1003, 3000000000L);
    ddo.setFL(0x0009, 0x1004, 1.5f);
    ddo.setFD(0x0009, 0x1005, -2.25);
    // An empty string still creates the element: below, isAvailable is true for it while hasValue
    // is false.
    ddo.setString(22, "");

    assertEquals("Doe^Jane", ddo.getString(0x0010, 0x0010));
    assertEquals(65535, ddo.getUS(0x0028, 0x0010));
    assertEquals(-2, ddo.getSS(0x0009, 0x1001));
    assertEquals(-70000, ddo.getSL(0x0009, 0x1002));
    assertEquals(3000000000L, ddo.getUL(0x0009, 0x1003));
    assertEquals(1.5f, ddo.getFL(0x0009, 0x1004), 0);
    assertEquals(-2.25, ddo.getFD(0x0009, 0x1005), 0);

    assertTrue(ddo.isAvailable(22));
    assertFalse(ddo.hasValue(22));
    assertTrue(ddo.hasValue(104));
    // Absent elements read as defaults, namely an empty string, 0 or a zero-length array, rather
    // than null.
    assertFalse(ddo.isAvailable(105));
    assertEquals("", ddo.getString(105));
    assertEquals(0, ddo.getUS(483));
    assertEquals(0, ddo.getFD(0x0009, 0x1099), 0);
    assertEquals(0, ddo.getData(105).length);
  }

  @Test
  public void popGivesEachGroupLengthThenElementsInOrder()
  {
    DcmDataObject ddo = new DcmDataObject(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    ddo.setUS(483, 2);
    ddo.setString(104, "Doe^Jane");
    ddo.setUS(482, 1);
    // 8 bytes of tag, VR and length before each value
    assertEquals(20, ddo.getUL(0x0028, 0));

    // pop is expected to give groups in rising order and, within a group, the length element first
    // and then elements by rising number, whatever order they were set in. Here Columns was set
    // before Rows but comes after it.
    int[][] tags = { { 0x0010, 0 }, { 0x0010, 0x0010 }, { 0x0028, 0 }, { 0x0028, 0x0010 }, { 0x0028, 0x0011 } };
    for (int i = 0; i < tags.length; i++)
    {
      DcmValue v = ddo.pop();
      assertEquals(tags[i][0], v.getGroup());
      assertEquals(tags[i][1], v.getElement());
      // The third pop is (0x0028, 0x0000). Its 20 is two US values at 8 header bytes plus 2 value
      // bytes each: 2 × (8 + 2).
      if (i == 2) assertEquals(20, DcmValue.bufToUL(v.getData(), 0));
    }
    // Once every element has been popped the object is empty and pop gives null.
    assertNull(ddo.pop());
  }

  @Test
  public void copiesLeaveTheSourceWhole()
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.set8BitGrayImage(new byte[] { 1, 2 }, 1, 2);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);
    String all = ddo.toString();

    // The header copy is expected to leave out group 0x7FE0, both its length and the pixel data,
    // but keep header elements such as Columns.
    DcmDataObject header = ddo.getHeaderCopyOfMe();
    assertFalse(header.isAvailable(0x7FE0, 0));
    assertEquals(2, header.getUS(483));
    // Comparing the source's text before and after both copies shows that copying neither changes
    // nor empties it.
    assertEquals(all, ddo.getCopyOfMe().toString());
    assertEquals(all, ddo.toString());
  }

  @Test
  public void removalKeepsGroupLengthsAndDropsEmptiedGroups() throws Exception
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.set8BitGrayImage(new byte[] { 1, 2 }, 1, 2);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);
    long length = ddo.getUL(0x0010, 0);
    int nameLength = ddo.getData(104).length;
    // Removing Patient's Name should lower the group 0x0010 length by its 8 header bytes plus its
    // value length.
    ddo.removeObject(104);
    assertEquals(length - 8 - nameLength, ddo.getUL(0x0010, 0));

    ddo.removeObject(105);
    ddo.removeObject(107);
    ddo.removeObject(0x0010, 0x0040);
    // Once name, ID, birth date and sex are gone, group 0x0010's length element is expected to go
    // too.
    assertFalse(ddo.isAvailable(0x0010, 0));
    // Removing an element that is already gone must not throw.
    ddo.removeObject(0x0010, 0x0010);
    // Writing and reloading shows that the remaining groups still encode consistently after the
    // removals.
    DcmDataObject back = DcmInputStream.loadDDO(new ByteArrayInputStream(DcmStreamTest.write(ddo)));
    assertEquals(2, back.getUS(483));
    assertArrayEquals(new byte[] { 1, 2 }, back.getData(1388));
  }

  @Test
  public void unknownElementTakesTheLongExplicitForm() throws Exception
  {
    // (0x0009, 0x1001) is not in the dictionary, so its VR is UN, which takes 12 header bytes in
    // explicit VR: 12 + 4 value bytes gives the group length of 16.
    DcmDataObject ddo = new DcmDataObject(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    ddo.setString(0x0009, 0x1001, "abcd");
    assertEquals(16, ddo.getUL(0x0009, 0));
    // the group length element, then the group
    assertEquals(12 + 16, DcmStreamTest.write(ddo).length);
  }

  @Test
  public void printingShowsNamesTagsAndDecodedValues() throws Exception
  {
    DcmDataObject ddo = new DcmDataObject();
    ddo.setString(104, "Doe^Jane");
    ddo.setUS(482, 512);
    ddo.setString(22, "");
    // These four bytes are given VR AT explicitly, so they print as a group and element pair, not
    // as raw numbers.
    DcmValue pointer = new DcmValue(0x0028, 0x0009, new byte[] { 0x18, 0x00, 0x63, 0x10 });
    pointer.setVR(DcmDDE.AT);
    ddo.push(pointer);
    // 300 zero bytes, which print as length 0x0000012c.
    ddo.push(new DcmValue(1388, new byte[300]));

    String[] lines = ddo.toString().split("\n");
    // Each line pads the name to a fixed column and then gives group, element, length and VR. The
    // group 0x0008 length of 8 is just the empty Accession Number's 8 header bytes.
    assertEquals("Group Length                     [0x0008, 0x0000, 0x00000004, UL] = 8", lines[0]);
    assertEquals("Accession Number                 [0x0008, 0x0050, 0x00000000, SH] = <null>", lines[1]);
    assertEquals("Patient's Name                   [0x0010, 0x0010, 0x00000008, PN] = Doe^Jane", lines[3]);
    assertEquals("Unknown                          [0x0028, 0x0009, 0x00000004, AT] = (0x0018,0x1063)", lines[5]);
    assertEquals("Rows                             [0x0028, 0x0010, 0x00000002, US] = 512", lines[6]);
    // Long values are cut and end in <...>, keeping this line at 256 characters.
    assertTrue(lines[8].startsWith("Pixel Data                       [0x7fe0, 0x0010, 0x0000012c, OW] = 0x0000 0x0000"));
    assertTrue(lines[8].endsWith("<...>"));
    assertEquals(256, lines[8].length());
    // With these arguments only the value comes back, quoted, without the name and tag.
    assertEquals("\"Doe^Jane\"", ddo.getDcmValue(104).toString(false, 0, false, 64, true));
    DcmValue doubles = new DcmValue(0x0009, 0x1001, new byte[64]);
    doubles.setVR(DcmDDE.FD);
    // With 50 as the fourth argument, only six of the eight FD values held in 64 bytes print
    // before the cut marker.
    assertEquals("0.0 0.0 0.0 0.0 0.0 0.0<...>", doubles.toString(false, 0, false, 50, false));

    ByteArrayOutputStream dumped = new ByteArrayOutputStream();
    ddo.dump(new PrintStream(dumped));
    // dump is expected to print the same lines as toString.
    assertTrue(dumped.toString().contains(lines[3] + "\n"));
  }
}
