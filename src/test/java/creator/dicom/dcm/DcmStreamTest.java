/*
 * Round-trips DcmDataObjects through DcmOutputStream and DcmInputStream, in memory and in
 * temporary files. write turns an object into bytes and is shared with DcmDataObjectTest.
 * patientAndRows builds a small object in a chosen byte order, VR form and storage. The tests
 * check the Part 10 preamble and meta group, the padding of odd-length values, a refused syntax,
 * syntax detection on load, reading with a fixed syntax or a group limit, and recognition of DICOM
 * streams.
 */
package creator.dicom.dcm;

import static org.junit.Assert.*;

import creator.dicom.ima.SecondaryCaptureIOD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DcmStreamTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * These are the three syntaxes that can be written with a meta group; big endian implicit VR is
   * refused with META_STORAGE further down.
   */
  private static final int[][] SYNTAXES = {
    { DcmDataObject.LITTLE_ENDIAN, DcmDataObject.IMPLICITE_VR },
    { DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR },
    { DcmDataObject.BIG_ENDIAN, DcmDataObject.EXPLICITE_VR } };

  static byte[] write(DcmDataObject ddo) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DcmOutputStream(bytes).writeDDO(ddo);
    return bytes.toByteArray();
  }

  /**
   * Index 7 is SOP Class UID, 104 Patient's Name and 482 Rows, so the object spans groups 0x0008,
   * 0x0010 and 0x0028.
   */
  private static DcmDataObject patientAndRows(int encoding, int structure, int storage)
  {
    DcmDataObject ddo = new DcmDataObject(encoding, structure, storage);
    ddo.setString(7, DcmUID.SC_STORAGE_UID);
    ddo.setString(104, "Doe^Jane");
    ddo.setUS(482, 512);
    return ddo;
  }

  @Test
  public void part10FileHasPreambleMagicWordAndTransferSyntax() throws Exception
  {
    String[] uids = { DcmUID.LI_IM_TRANSFER_UID, DcmUID.LI_EX_TRANSFER_UID, DcmUID.BI_EX_TRANSFER_UID };
    for (int i = 0; i < SYNTAXES.length; i++)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DcmOutputStream out = new DcmOutputStream(bytes);
      // A 3-byte preamble is expected to be padded with zeros, since byte 3 is 0 and DICM still
      // starts at byte 128.
      out.setPreambel(new byte[] { 1, 2, 3 });
      out.writeDDO(patientAndRows(SYNTAXES[i][0], SYNTAXES[i][1], DcmDataObject.META_STORAGE));
      byte[] b = bytes.toByteArray();
      assertArrayEquals(new byte[] { 1, 2, 3, 0 }, new byte[] { b[0], b[1], b[2], b[3] });
      assertEquals("DICM", new String(b, 128, 4));

      // The meta group starts at 132, after 128 preamble bytes and the 4-byte DICM word. It is
      // read as little endian explicit VR for every syntax, and the limit of group 2 stops the
      // read there.
      ByteArrayInputStream in = new ByteArrayInputStream(b, 132, b.length - 132);
      DcmInputStream meta = new DcmInputStream(new BufferedInputStream(in));
      meta.setMaxGroupNumber(2);
      DcmDataObject group2 = meta.readDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
      // Transfer Syntax UID must name the data set's syntax, matched to SYNTAXES by position.
      assertEquals(uids[i], group2.getString(1394));
      assertEquals(DcmUID.SC_STORAGE_UID, group2.getString(1392));
    }
  }

  @Test
  public void oddValuesArePadded() throws Exception
  {
    DcmDataObject ddo = new DcmDataObject(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    ddo.setString(7, "1.2.3");
    ddo.setString(104, "ABC");
    // Offsets: (0008,0000) fills 0–11. The header of (0008,0016) fills 12–19 with its length at
    // 18, and "1.2.3" is NUL-padded to 6 bytes at 20–25. (0010,0000) fills 26–37. The Patient's
    // Name header fills 38–45 with its length at 44, and "ABC" is space-padded to 4 bytes at
    // 46–49, giving 50 bytes in all.
    byte[] b = write(ddo);
    // (0008,0000) takes 12 bytes, then the tag, VR and length of (0008,0016) take 8.
    assertEquals(6, b[18]);
    assertEquals("1.2.3\0", new String(b, 20, 6));
    assertEquals(4, b[44]);
    assertEquals("ABC ", new String(b, 46, 4));
    assertEquals(50, b.length);
  }

  /**
   * Big endian implicit VR has no meta group form, so writing it with META_STORAGE must throw.
   */
  @Test(expected = Exception.class)
  public void bigEndianImplicitWithMetaGroupIsRefused() throws Exception
  {
    write(patientAndRows(DcmDataObject.BIG_ENDIAN, DcmDataObject.IMPLICITE_VR, DcmDataObject.META_STORAGE));
  }

  @Test
  public void readDetectsStorageByteOrderAndVR() throws Exception
  {
    int[] storages = { DcmDataObject.META_STORAGE, DcmDataObject.PLAIN_STORAGE };
    for (int i = 0; i < SYNTAXES.length; i++)
    {
      for (int k = 0; k < storages.length; k++)
      {
        // The plain streams are shorter than the 132 bytes that detection peeks at.
        byte[] b = write(patientAndRows(SYNTAXES[i][0], SYNTAXES[i][1], storages[k]));
        // loadDDO gets only the bytes, so the storage, byte order and VR form it reports must come
        // from the stream itself.
        DcmDataObject back = DcmInputStream.loadDDO(new ByteArrayInputStream(b));
        assertEquals(SYNTAXES[i][0], back.getEncoding());
        assertEquals(SYNTAXES[i][1], back.getStructure());
        assertEquals(storages[k], back.getStorage());
        assertEquals("Doe^Jane", back.getString(104));
        assertEquals(512, back.getUS(482));
      }
    }
    // Big endian implicit VR is written only as a plain stream; its values swap by the dictionary's VR.
    byte[] b = write(patientAndRows(DcmDataObject.BIG_ENDIAN, DcmDataObject.IMPLICITE_VR, DcmDataObject.PLAIN_STORAGE));
    DcmDataObject back = DcmInputStream.loadDDO(new ByteArrayInputStream(b));
    assertEquals(DcmDataObject.BIG_ENDIAN, back.getEncoding());
    assertEquals(DcmDataObject.IMPLICITE_VR, back.getStructure());
    assertEquals(512, back.getUS(482));
  }

  @Test
  public void readWithFixedSyntaxAndMaxGroup() throws Exception
  {
    byte[] b = write(patientAndRows(DcmDataObject.BIG_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE));
    DcmInputStream in = new DcmInputStream(new BufferedInputStream(new ByteArrayInputStream(b)));
    // The syntax is passed in here rather than detected, and the object reports the PLAIN_STORAGE
    // it was given.
    DcmDataObject back = in.readDDO(DcmDataObject.BIG_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    assertEquals(512, back.getUS(482));
    assertEquals(DcmDataObject.PLAIN_STORAGE, back.getStorage());

    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.set8BitGrayImage(new byte[] { 1, 2 }, 1, 2);
    b = write(sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1));
    in = new DcmInputStream(new BufferedInputStream(new ByteArrayInputStream(b)));
    // 0x7FDF is the last group before 0x7FE0, so the header loads and the pixel data is left
    // unread.
    in.setMaxGroupNumber(0x7FDF);
    back = in.readDDO();
    assertEquals(2, back.getUS(483));
    assertFalse(back.isAvailable(1388));
  }

  @Test
  public void dicomStreamsAreRecognised() throws Exception
  {
    File part10 = folder.newFile();
    DcmOutputStream.saveDDO(patientAndRows(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE), part10);
    // Recognition works from a File, from a raw InputStream, and from a DcmInputStream instance.
    assertTrue(DcmInputStream.isDicomStream(part10));

    byte[] plain = write(patientAndRows(DcmDataObject.BIG_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE));
    // A plain stream, with neither preamble nor DICM word, is still recognised.
    assertTrue(DcmInputStream.isDicomStream(new ByteArrayInputStream(plain)));
    assertTrue(new DcmInputStream(new BufferedInputStream(new ByteArrayInputStream(plain))).isDicomStream());

    File text = folder.newFile();
    FileOutputStream out = new FileOutputStream(text);
    out.write("Just some text, no DICOM here.".getBytes());
    out.close();
    // Plain text must not be taken for DICOM.
    assertFalse(DcmInputStream.isDicomStream(text));
  }
}
