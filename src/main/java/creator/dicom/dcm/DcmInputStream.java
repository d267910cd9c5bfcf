/*
 * Reads a tagged binary stream into a DcmDataObject element by element, until the stream ends or
 * an optional group limit is passed. readDDO first resolves byte order, VR structure and storage,
 * either from the caller or by peeking with mark and reset in testTransferSyntax. When a "DICM"
 * marker sits at offset 128, testMetaStorage parses the meta group through a nested DcmInputStream
 * and leaves the stream positioned after it. The resolved settings live in the ext fields, which
 * readUInt16 and readUInt32 consult for byte order, while readData and readBlock set isEOF instead
 * of throwing at the end of the stream.
 */
package creator.dicom.dcm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class DcmInputStream extends FilterInputStream
{
  private BufferedInputStream binStream = null;
  /**
   * Set by readData or readBlock when the stream ends; the read loop checks it after each group
   * number.
   */
  private boolean isEOF = false;
  private boolean isMaxGroupNumber = false;
  private int maxGroupNumber = Integer.MAX_VALUE;
  /**
   * Settings in effect for the current read; readUInt16 and readUInt32 treat any value other than
   * LITTLE_ENDIAN as big endian.
   */
  private int extEncoding, extStructure, extStorage;
  /**
   * Detection results, copied into the ext fields only for the settings the caller left on AUTO.
   */
  private int testEncoding, testStructure, testStorage;

  /**
   * Any failure to open or read counts as no match; the file stream is closed either way.
   */
  public static boolean isDicomStream(File inputfile)
  {
    InputStream inputStream = null;
    try
    {
      inputStream = new FileInputStream(inputfile);
      return isDicomStream(new BufferedInputStream(inputStream));
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      if (inputStream!=null) try {inputStream.close();} catch (Exception e) {}
    }
  }

  public static boolean isDicomStream(InputStream inputStream)
  {
    return isDicomStream(new BufferedInputStream(inputStream));
  }

  public static boolean isDicomStream(BufferedInputStream binarystream)
  {
    // Reads 132 (0x84) bytes and resets, so the stream position is unchanged; a single read may
    // return fewer bytes, and the rest of the buffer stays zero.
    binarystream.mark(0x84);
    byte b[] = new byte[0x84];
    try
    {
      binarystream.read(b, 0, b.length);
      binarystream.reset();
    }
    catch (Exception e)
    {
      return false;
    }

    if ((b[0x80] == 'D') &
        (b[0x81] == 'I') &
        (b[0x82] == 'C') &
        (b[0x83] == 'M'))
      return true;

    // Without the marker, a first group of 0x0008 is accepted in either byte order: 08 00 as
    // little endian, 00 08 as big endian.
    if ((b[0] == 0x08) & (b[1] == 0x00))
    {
      return true;
    }
    if ((b[0] == 0x00) & (b[1] == 0x08))
    {
      return true;
    }

    return false;
  }

  /**
   * Closes the file stream it opens even when reading fails; exceptions pass through unchanged.
   */
  public static DcmDataObject loadDDO(File inputfile) throws Exception
  {
    InputStream inputStream = null;
    BufferedInputStream binarystream = null;
    DcmInputStream dcmstream = null;
    try
    {
      DcmDataObject object = null;
      inputStream = new FileInputStream(inputfile);
      binarystream = new BufferedInputStream(inputStream);
      dcmstream = new DcmInputStream(binarystream);
      object = dcmstream.readDDO();
      return object;
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (inputStream != null) inputStream.close();
      inputStream = null;
      binarystream = null;
      dcmstream = null;
    }
  }

  /**
   * Leaves the caller's stream open.
   */
  public static DcmDataObject loadDDO(InputStream inputStream) throws Exception
  {
    BufferedInputStream binarystream = null;
    DcmInputStream dcmstream = null;

    try
    {
      DcmDataObject object = null;
      binarystream = new BufferedInputStream(inputStream);
      dcmstream = new DcmInputStream(binarystream);
      object = dcmstream.readDDO();
      return object;
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      inputStream = null;
      binarystream = null;
      dcmstream = null;
    }
  }

  public DcmInputStream(BufferedInputStream instream)
  {
    super(instream);
    this.binStream = instream;
  }

  public DcmDataObject readDDO() throws Exception
  {
    return readDDO(DcmDataObject.AUTO_ENDIAN, DcmDataObject.AUTO_VR, DcmDataObject.AUTO_STORAGE);
  }

  /**
   * Each argument left on its AUTO value is replaced by the detected one; when none is AUTO,
   * nothing is peeked and reading starts at the current position.
   */
  public DcmDataObject readDDO(int encoding, int structure, int storage) throws Exception
  {
    this.extEncoding            = encoding;
    this.extStructure = structure;
    this.extStorage          = storage;

    if ((extEncoding == DcmDataObject.AUTO_ENDIAN) | (extStructure == DcmDataObject.AUTO_VR) | (extStorage == DcmDataObject.AUTO_STORAGE))
      testTransferSyntax();
    // The detection's peek may reach the end of a short stream; the read starts again after it.
    isEOF = false;
    if (extEncoding == DcmDataObject.AUTO_ENDIAN)
      extEncoding = testEncoding;
    if (extStructure == DcmDataObject.AUTO_VR)
      extStructure = testStructure;
    if (extStorage == DcmDataObject.AUTO_STORAGE)
      extStorage = testStorage;

    DcmDataObject object = new DcmDataObject(extEncoding, extStructure, extStorage);

    // Warning: implicite syntax - nothing is explicitely coded !

    int group, element, vr, length;
    byte[] data;

    while (true)
    {
      // At the end of the stream readData leaves zeros, so this group number is only trusted after
      // the isEOF check below.
      group = readUInt16();

      // The limit is checked after the group number is consumed: setMaxGroupNumber(0x7FDF) stops
      // just before group 0x7FE0, with that tag's first two bytes already read.
      if (isMaxGroupNumber && (group > maxGroupNumber)) break;
      if (isEOF) break;
      element = readUInt16();

      // Implicit VR: a 32-bit length follows the tag directly, and the VR is set to 0.
      if (extStructure == DcmDataObject.IMPLICITE_VR)
      {
        length = (int) readUInt32();
        vr = 0;
      }
      else
      {
        data = new byte[2];
        readData(data);
        vr = DcmDDE.vrStringToCode(new String(data));

        // VR codes followed by two reserved bytes and a 32-bit length
        if ((vr == DcmDDE.OB) |
            (vr == DcmDDE.OW) |
            (vr == DcmDDE.SQ) |
            (vr == DcmDDE.UN))
        {
          // reserved
          readData(new byte[2]);
          length = (int) readUInt32();
        }
        else
        {
          length = readUInt16();
        }
      }

      // The 32-bit lengths are cast to int, so values of 0x80000000 and up become negative and
      // readBlock throws; an undefined length of 0xFFFFFFFF is reported as 4294967295.
      data = readBlock(length);

      DcmValue temp = new DcmValue(group, element, data);
      temp.setVR(vr);
      // Swapped by the same VR as the writer's: the dictionary's when the stream carries none.
      if (extEncoding == DcmDataObject.BIG_ENDIAN)
        DcmValue.swapBuf(data, temp.getVR());
      // push drops group-length elements (element 0), so the object recomputes them from what was
      // read.
      object.push(temp);

    }

    return object;
  }

  /**
   * Groups above the limit end the read; clearMaxGroupNumber turns the check off and keeps the
   * stored number.
   */
  public void setMaxGroupNumber(int maxGroupNumber)
  {
    isMaxGroupNumber = true;
    this.maxGroupNumber = maxGroupNumber;
  }

  public void clearMaxGroupNumber()
  {
    isMaxGroupNumber = false;
  }

  /**
   * Keeps reading until the buffer is full; at the end of the stream it sets isEOF and returns,
   * leaving the unread tail as zeros.
   */
  private void readData(byte[] data) throws Exception
  {
    int done = 0;
    int n;
    for (int remaining = data.length; remaining > 0; remaining -= n)
    {
      n = binStream.read(data, done, remaining);
      if (n == -1)
      {
        isEOF = true;
        return;
      }
      done += n;
    }
  }

  // Reads up to length bytes, growing the buffer only as data actually arrives
  private byte[] readBlock(int length) throws Exception
  {
    if (length < 0)
      throw new Exception("Invalid element length: " + (length & 0xFFFFFFFFL));
    // Starts at no more than 64 KiB and doubles as bytes arrive, capped at length, so a large
    // length costs memory only for data actually present: for 200000 the buffer grows from 65536
    // to 131072 to 200000.
    byte[] data = new byte[Math.min(length, 0x10000)];
    int done = 0;
    while (done < length)
    {
      if (done == data.length)
        data = Arrays.copyOf(data, (int) Math.min((long) data.length * 2, (long) length));
      int n = binStream.read(data, done, data.length - done);
      if (n == -1)
      {
        isEOF = true;
        break;
      }
      done += n;
    }
    // A stream that ends early returns only the bytes read, with isEOF set.
    return (done == data.length) ? data : Arrays.copyOf(data, done);
  }

  /**
   * Little endian takes the first byte as the low byte: bytes 10 00 give 0x0010, while any other
   * encoding gives 0x1000.
   */
  private int readUInt16() throws Exception
  {
    byte[] twobytes = new byte[2];
    readData(twobytes);
    int a = twobytes[0] & 0x00FF;
    int b = twobytes[1] & 0x00FF;
    if (extEncoding == DcmDataObject.LITTLE_ENDIAN)
      return a | (b << 8);
    else
      return b | (a << 8);
  }

  private long readUInt32() throws Exception
  {
    byte[] fourbytes = new byte[4];
    readData(fourbytes);

    long a = fourbytes[0] & 0x00FF;
    long b = fourbytes[1] & 0x00FF;
    long c = fourbytes[2] & 0x00FF;
    long d = fourbytes[3] & 0x00FF;
    if (extEncoding == DcmDataObject.LITTLE_ENDIAN)
      return a | (b << 8) | (c << 16) | (d << 24);
    else
      return d | (c << 8) | (b << 16) | (a << 24);
  }

  public boolean isDicomStream()
  {
    return isDicomStream(binStream);
  }

  /**
   * Peeks for the 4-byte "DICM" marker at offset 128 and resets. A meta file goes to
   * testMetaStorage, which consumes the meta group. A plain stream's settings are guessed from its
   * first 16 bytes, which are left unread.
   */
  private void testTransferSyntax() throws Exception
  {
    // let's see if it's a META file with magic word 'DICM'
    final int greatesthdrlen = 0x200;
    binStream.mark(greatesthdrlen);
    byte[] header = new byte[128];
    readData(header);
    header = new byte[4];
    readData(header);
    binStream.reset();

    if ((header[0] == 'D') &
        (header[1] == 'I') &
        (header[2] == 'C') &
        (header[3] == 'M'))
    {
      testMetaStorage();
      testStorage = DcmDataObject.META_STORAGE;
      return;
    }
    else
    {
      testStorage = DcmDataObject.PLAIN_STORAGE;
      testEncoding = DcmDataObject.LITTLE_ENDIAN;
      testStructure = DcmDataObject.IMPLICITE_VR;
      binStream.mark(greatesthdrlen);
      header = new byte[16];
      readData(header);
      binStream.reset();
      // A zero first byte followed by a nonzero one is read as a big-endian group number such as
      // 00 08.
      if (header[0] == 0 & header[1] != 0)
      {
        testEncoding = DcmDataObject.BIG_ENDIAN;
      }
      // Explicit VR is recognized when bytes 4 and 5 spell OB, OW, SQ or UN and the two reserved
      // bytes after them are zero.
      if ((header[6] == 0) & (header[7] == 0) &
          ((header[4] == 'O') & (header[5] == 'B') |
           (header[4] == 'O') & (header[5] == 'W') |
           (header[4] == 'S') & (header[5] == 'Q') |
           (header[4] == 'U') & (header[5] == 'N')))
      {
        testStructure = DcmDataObject.EXPLICITE_VR;
        return;
      }

      // Otherwise, any two bytes at 4 and 5 in the range 0x41 to 0x7F are taken as VR letters;
      // bytes are signed, so 0x80 and above fail. In implicit VR these positions hold part of the
      // 32-bit length.
      if (header[4] >= 'A' & header [5] >= 'A')
      {
        testStructure = DcmDataObject.EXPLICITE_VR;
      }
      return;
    }
  }

  /**
   * Reads the meta group length at offset 140, parses the meta group as little endian explicit VR,
   * and maps its transfer syntax UID, compressed ones included, to encoding and structure; unknown
   * UIDs leave them unset.
   */
  private void testMetaStorage() throws Exception
  {
    long grouplength = 0;

    final int greatesthdrlen = 0x800;

    binStream.mark(greatesthdrlen);

    // Offset 140 is the 128 preamble bytes, the 4 marker bytes and the 8-byte explicit VR header
    // (tag, VR, 16-bit length) of the group length element.
    byte[] testgrouplen = new byte[140];
    readData(testgrouplen);
    testgrouplen = new byte[4];
    readData(testgrouplen);
    binStream.reset();

    long a = testgrouplen[0] & 0x00FF;
    long b = testgrouplen[1] & 0x00FF;
    long c = testgrouplen[2] & 0x00FF;
    long d = testgrouplen[3] & 0x00FF;

    // include the 12 bytes of the group length element itself
    grouplength = (a | (b << 8) | (c << 16) | (d << 24)) + 12;
    // The cap keeps 132 + grouplength within int range for the final readBlock.
    if (grouplength > Integer.MAX_VALUE - 132)
      throw new Exception("Invalid meta group length: " + grouplength);

    // skip preamble and magic word
    readData(new byte[132]);
    // Reads the group length element and the rest of the group, then rewinds to the mark so the
    // final readBlock can consume preamble and group in one pass.
    byte[] metaheader = readBlock((int) grouplength);
    binStream.reset();

    DcmInputStream metastream =
      new DcmInputStream(new BufferedInputStream(new ByteArrayInputStream(metaheader)));

    // The nested stream is read with fixed settings, so no detection runs inside it; push drops
    // the meta group's own length element and keeps the rest.
    DcmDataObject ddo = metastream.readDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
    // getString drops one trailing pad byte before the comparisons below.
    String syntax =  ddo.getString(2, 0x0010);

    // Test Transfer Syntax:
    if (syntax.compareTo(DcmUID.LI_IM_TRANSFER_UID) == 0)
    {
      testEncoding = DcmDataObject.LITTLE_ENDIAN;
      testStructure = DcmDataObject.IMPLICITE_VR;
    }
    if (syntax.compareTo(DcmUID.LI_EX_TRANSFER_UID) == 0)
    {
      testEncoding = DcmDataObject.LITTLE_ENDIAN;
      testStructure = DcmDataObject.EXPLICITE_VR;
    }
    if (syntax.compareTo(DcmUID.BI_EX_TRANSFER_UID) == 0)
    {
      testEncoding = DcmDataObject.BIG_ENDIAN;
      testStructure = DcmDataObject.EXPLICITE_VR;
    }
    // The compressed syntaxes that the writer names are little endian explicit VR.
    if ((syntax.compareTo(DcmUID.RLE_LOSSLESS_TRANSFER_UID) == 0) |
        (syntax.compareTo(DcmUID.JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID) == 0) |
        (syntax.compareTo(DcmUID.JPEG_JPEG_EXTENDED_2_4_LOSSLESS_TRANSFER_UID) == 0))
    {
      testEncoding = DcmDataObject.LITTLE_ENDIAN;
      testStructure = DcmDataObject.EXPLICITE_VR;
    }

    // Consumes the preamble, the marker and the meta group so readDDO's loop starts at the first
    // element after them; the meta values do not appear in the returned object.
    readBlock(132 + (int) grouplength);
  }
}
