/*
 * Builds Secondary Capture objects through SecondaryCaptureIOD from gray, palette color, signed
 * and raw-file pixels. It checks the elements getDDO produces, that they survive a Part 10 file,
 * and that setPublicFields reads them back. Elements are addressed by dictionary index: 104
 * Patient's Name, 478 Photometric Interpretation, 482 Rows, 483 Columns and 1388 Pixel Data.
 */
package creator.dicom.ima;

import static org.junit.Assert.*;

import creator.dicom.dcm.DcmDataObject;
import creator.dicom.dcm.DcmInputStream;
import creator.dicom.dcm.DcmOutputStream;
import creator.dicom.dcm.DcmUID;

import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecondaryCaptureIODTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void grayImageSurvivesPart10FileInEachSyntax() throws Exception
  {
    int[][] syntaxes = {
      { DcmDataObject.LITTLE_ENDIAN, DcmDataObject.IMPLICITE_VR },
      { DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR },
      { DcmDataObject.BIG_ENDIAN, DcmDataObject.EXPLICITE_VR } };
    byte[] pixels = { 0, 1, 2, (byte) 200, (byte) 255, 7 };
    for (int i = 0; i < syntaxes.length; i++)
    {
      SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
      sc.patientName = "Doe^Jane";
      // Going by the assertions below, the second argument is rows (2) and the third is columns
      // (3), for six pixels.
      sc.set8BitGrayImage(pixels, 2, 3);
      File file = folder.newFile();
      DcmOutputStream.saveDDO(sc.getDDO(syntaxes[i][0], syntaxes[i][1], DcmDataObject.META_STORAGE, 1), file);

      DcmDataObject back = DcmInputStream.loadDDO(file);
      assertEquals("Doe^Jane", back.getString(104));
      assertEquals(2, back.getUS(482));
      assertEquals(3, back.getUS(483));
      // The pixel bytes must come back exactly in every syntax, big endian included.
      assertArrayEquals(pixels, back.getData(1388));
    }
    // Images built one right after the other, some within one millisecond, still get their own UIDs.
    Hashtable uids = new Hashtable();
    // Index 8 is SOP Instance UID. Ten objects built in a tight loop must give ten distinct keys.
    for (int i = 0; i < 10; i++)
      uids.put(new SecondaryCaptureIOD().getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1).getString(8), "");
    assertEquals(10, uids.size());
  }

  @Test
  public void paletteColorImageTakesLookupTablesFromTheColorModel()
  {
    byte[] reds = { 0, (byte) 200, 10 };
    byte[] greens = { 1, 2, 3 };
    byte[] blues = { (byte) 255, 0, 5 };
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    // A 3-entry, 8-bit IndexColorModel supplies the red, green and blue lookup tables.
    sc.set8BitColorImage(new byte[] { 0, 1, 2, 1 }, 2, 2, new IndexColorModel(8, 3, reds, greens, blues));
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);

    assertEquals("PALETTE COLOR", ddo.getString(478));
    // Each descriptor is three little endian US values: 3 entries, first mapped value 0 and 8
    // bits. All three colors share it.
    byte[] descriptor = { 3, 0, 0, 0, 8, 0 };
    assertArrayEquals(descriptor, ddo.getData(513));
    assertArrayEquals(descriptor, ddo.getData(514));
    assertArrayEquals(descriptor, ddo.getData(515));
    // Each 8-bit table entry is widened to a 16-bit word with a zero high byte. For example, red
    // 200 becomes the bytes 200, 0.
    assertArrayEquals(new byte[] { 0, 0, (byte) 200, 0, 10, 0 }, ddo.getData(517));
    assertArrayEquals(new byte[] { 1, 0, 2, 0, 3, 0 }, ddo.getData(518));
    assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0, 5, 0 }, ddo.getData(519));
  }

  @Test
  public void signedGrayImageIsMaskedToTheBitsStored()
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    // With 12 bits stored, -1 (0xFFFF) is masked to 0x0FFF and 0x1234 to 0x0234, written little
    // endian as FF 0F and 34 02. High bit is 11, and pixel representation 1 marks signed pixels.
    sc.set16SBitGrayImage(new short[] { -1, 0x1234 }, 1, 2, 12);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);

    assertArrayEquals(new byte[] { (byte) 0xFF, 0x0F, 0x34, 0x02 }, ddo.getData(1388));
    assertEquals(16, ddo.getUS(491));
    assertEquals(12, ddo.getUS(492));
    assertEquals(11, ddo.getUS(493));
    assertEquals(1, ddo.getUS(494));
  }

  @Test
  public void rawPixelsComeFromAFile() throws Exception
  {
    byte[] raw = { 9, 8, 7, 6 };
    File file = folder.newFile();
    FileOutputStream out = new FileOutputStream(file);
    out.write(raw);
    out.close();
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.setRaw(file, 1, "MONOCHROME1", 2, 2, 8, 8, 7, 0);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);

    // The file's four bytes become the pixel data unchanged.
    assertArrayEquals(raw, ddo.getData(1388));
    assertEquals("MONOCHROME1", ddo.getString(478));
    assertEquals(2, ddo.getUS(482));
  }

  @Test
  public void pixelSpacingAndWindowAreAddedWhenGiven()
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD("Doe^Jane", "ID1", "20000101", "F", "ST1", "2", "3", "OT", "Dev", "2.0", "0.5\\0.5");
    // The window center and width given as numbers come back below as the strings "40" and "400".
    sc.setVOILUTModule(40, 400);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);
    assertEquals("0.5\\0.5", ddo.getString(486));
    assertEquals("40", ddo.getString(506));
    assertEquals("400", ddo.getString(507));

    // A spacing without a backslash counts as unknown and is left out.
    sc = new SecondaryCaptureIOD("Doe^Jane", "ID1", "20000101", "F", "ST1", "2", "3", "OT", "Dev", "2.0", "0.5");
    ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1);
    assertFalse(ddo.isAvailable(486));
    // Window Center is also absent here, because this object had no setVOILUTModule call.
    assertFalse(ddo.isAvailable(506));
  }

  @Test
  public void compressionCodeNamesTheTransferSyntax() throws Exception
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.set8BitGrayImage(new byte[] { 1, 2 }, 1, 2);
    // The extra code names a JPEG transfer syntax. It is kept both in the public field
    // COMPRESSED_TransferSyntaxUID and in the meta group.
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1,
                                  DcmDataObject.JPEG_BASELINE_P1);
    assertEquals(DcmUID.JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID, sc.COMPRESSED_TransferSyntaxUID);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DcmOutputStream(bytes).writeDDO(ddo);
    ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
    // Skipping the 128-byte preamble and the DICM word leaves the meta group at the front of the
    // stream.
    in.skip(132);
    DcmInputStream meta = new DcmInputStream(new BufferedInputStream(in));
    meta.setMaxGroupNumber(2);
    DcmDataObject group2 = meta.readDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    assertEquals(DcmUID.JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID, group2.getString(1394));
    // Despite the JPEG transfer syntax, the whole object still loads and Columns reads back.
    DcmDataObject back = DcmInputStream.loadDDO(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(2, back.getUS(483));
  }

  @Test
  public void publicFieldsAreFilledFromALoadedObject() throws Exception
  {
    SecondaryCaptureIOD sc = new SecondaryCaptureIOD("Doe^Jane", "ID1", "20000101", "F", "ST1", "2", "3", "OT", "Dev", "2.0");
    sc.referringPhysicianName = "Who^Dr";
    sc.accessionNumber = "ACC1";
    sc.lrPatientOrientation = "A";
    sc.tbPatientOrientation = "F";
    File file = folder.newFile();
    DcmOutputStream.saveDDO(sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.META_STORAGE, 1), file);

    SecondaryCaptureIOD read = new SecondaryCaptureIOD();
    // Elements set only through public fields before saving, such as referring physician,
    // accession number and both orientation parts, must come back into the matching fields of a
    // fresh object.
    read.setPublicFields(DcmInputStream.loadDDO(file));
    assertEquals("Doe^Jane", read.patientName);
    assertEquals("ID1", read.patientID);
    assertEquals("20000101", read.patientBirthDate);
    assertEquals("F", read.patientSex);
    assertEquals("Who^Dr", read.referringPhysicianName);
    assertEquals("ST1", read.studyID);
    assertEquals("ACC1", read.accessionNumber);
    assertEquals("2", read.seriesNumber);
    assertEquals("3", read.imageNumber);
    assertEquals("A", read.lrPatientOrientation);
    assertEquals("F", read.tbPatientOrientation);
  }
}
