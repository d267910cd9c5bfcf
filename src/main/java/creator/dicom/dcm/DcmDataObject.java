/*
 * Keeps a set of tagged values sorted into groups, with each group tracking the encoded byte
 * length of its elements under the object's VR structure. push stores or replaces values and keeps
 * those lengths current. pop drains the set in ascending group and element order and yields a
 * synthesized group-length value (element 0) before each group's elements. Typed getters and
 * setters convert between numbers or strings and the byte arrays held in DcmValue, and dictionary
 * codes are resolved to group and element through DcmDDE. pop's order depends on the popNewGroup
 * flag, so copying and string output drain the table and then refill it.
 */
package creator.dicom.dcm;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DcmDataObject
{
  // Encoding:
  public final static int LITTLE_ENDIAN    = 1;
  public final static int BIG_ENDIAN       = 2;
  public final static int AUTO_ENDIAN      = 4;

  // Structure:
  public final static int IMPLICITE_VR     = 8;
  public final static int EXPLICITE_VR     = 16;
  public final static int AUTO_VR          = 32;

  // Storage:
  public final static int PLAIN_STORAGE    = 64;
  public final static int META_STORAGE     = 128;
  public final static int AUTO_STORAGE     = 256;

  /**
   * Maps each group number (Integer) to a DcmElements table of that group's values keyed by
   * element number; a group stays in the table only while it holds at least one value.
   */
  Hashtable grouptable = new Hashtable();
  /**
   * True when the next pop must emit the lowest group's length value; it is cleared after that
   * value is emitted and set again when a group empties or the table is found empty.
   */
  private boolean     popNewGroup = true;
  /**
   * Defaults used by the no-argument constructor: little endian, explicit VR, meta storage.
   */
  private int encoding = LITTLE_ENDIAN;
  /**
   * Passed to DcmElements whenever lengths are added or subtracted, so it decides whether OB, OW,
   * SQ and UN values count 4 extra header bytes.
   */
  private int structure = EXPLICITE_VR;
  private int storage = META_STORAGE;
  private int compressedEncoding = 999;

  // Compression:
  public final static int RLE_LOSSLESS             = 1;
  public final static int JPEG_BASELINE_P1         = 2;
  public final static int JPEG_EXTENDED_P2_P4      = 3;

  public DcmDataObject()
  {
  }

  /**
   * Settings are stored as given, without checks; compressedEncoding keeps its default here.
   */
  public DcmDataObject(int encoding, int structure, int storage)
  {
    this.encoding = encoding;
    this.structure = structure;
    this.storage = storage;
  }

  public DcmDataObject(int encoding, int structure, int storage, int compressedEncoding)
  {
    this.compressedEncoding = compressedEncoding;
    this.encoding = encoding;
    this.structure = structure;
    this.storage = storage;
  }

  public int getEncoding()
  {
    return encoding;
  }

  public int getCompressedEncoding()
  {
    return compressedEncoding;
  }

  public int getStructure()
  {
    return structure;
  }

  public int getStorage()
  {
    return storage;
  }

  public void setStorage(int storage)
  {
    this.storage = storage;
  }

  /**
   * Drains this object with pop, pushes each value into both the copy and a backup, then drains
   * the backup back into this object. The copy and this object end up sharing the same DcmValue
   * instances. The group-length values that pop emits are dropped again by push.
   */
  public DcmDataObject getCopyOfMe()
  {
    DcmDataObject ddo = new DcmDataObject(this.encoding, this.structure, this.storage, this.compressedEncoding);
    DcmDataObject backup = new DcmDataObject();
    DcmValue v;
    while ((v = this.pop()) != null)
    {
      ddo.push(v);
      backup.push(v);
    }
    while ((v = backup.pop()) != null)
    {
      this.push(v);
    }
    return ddo;
  }

  // Copies everything except the pixel data (group 0x7FE0)
  public DcmDataObject getHeaderCopyOfMe()
  {
    DcmDataObject ddo = new DcmDataObject(this.encoding, this.structure, this.storage, this.compressedEncoding);
    DcmDataObject backup = new DcmDataObject();
    DcmValue v;
    while ((v = this.pop()) != null)
    {
      // Every value, pixel data included, goes to the backup, so this object is restored whole
      // while the copy lacks group 0x7FE0.
      backup.push(v);

      // Do not copy the pixel data (group 0x7FE0):
      if (v.getGroup() != 0x7FE0)
      {
        ddo.push(v);
      }
    }
    while ((v = backup.pop()) != null)
    {
      this.push(v);
    }
    return ddo;
  }

  /**
   * Values with element 0 are ignored, so group lengths are never stored and are always recomputed
   * from the stored values; a null value does nothing.
   */
  public void push(DcmValue v)
  {
    if (v != null)
    {
      if (v.getElement() != 0)
      {
        Integer group = new Integer(v.getGroup());
        Integer element = new Integer(v.getElement());
        DcmElements el = (DcmElements) grouptable.get(group);
        if (el == null)
        {
          el = new DcmElements();
          grouptable.put(group, el);
        }
        DcmValue d = (DcmValue) el.get(element);
        // Replacing an existing element first removes its old length contribution, so the group
        // length counts each element once.
        if (d != null)
        {
          el.subLength(d, structure);
        }
        el.put(element, v);
        el.addLength(v, structure);
      }
    }
  }

  /**
   * Returns null and rearms popNewGroup once nothing is left. Example: with group 0x0008 holding
   * 0x0060 and group 0x0010 holding 0x0010 and 0x0020, successive calls give (0008,0000),
   * (0008,0060), (0010,0000), (0010,0010), (0010,0020) and then null.
   */
  public DcmValue pop()
  {
    // first get group:
    int group = 0x10000;
    // Both minimums start at 0x10000, above any 16-bit number, so the searches below always settle
    // on a real key.
    int element = 0x10000;

    if (grouptable.size() == 0)
    {
      popNewGroup = true;
      return null;
    }

    Enumeration groups = grouptable.keys();
    while (groups.hasMoreElements())
    {
      int nextgroup = ((Integer)groups.nextElement()).intValue();
      if (nextgroup < group)
      {
        group = nextgroup;
      }
    }

    DcmElements el = (DcmElements) grouptable.get(new Integer(group));

    if (popNewGroup)
    {
      // start of a group: return its group length element
      popNewGroup = false;
      // The length value is built fresh from the group's running total as 4 bytes through
      // DcmValue.ulToBuf; it is not a stored value.
      byte data[] = new byte[4];
      DcmValue.ulToBuf(el.getLength(), data, 0);
      return new DcmValue(group, 0, data);
    }
    else
    {
      // search group element:
      Enumeration elements = el.keys();
      while (elements.hasMoreElements())
      {
        int nextel = ((Integer)elements.nextElement()).intValue();
        if (nextel < element)
        {
          element = nextel;
        }
      }
      // The value is removed as it is returned, so pop consumes the object.
      DcmValue v = (DcmValue) el.get(new Integer(element));
      el.remove(new Integer(element));
      if (el.size() == 0)
      {
        grouptable.remove(new Integer(group));
        popNewGroup = true;
      }
      return v;
    }
  }

  /**
   * Each code-based overload resolves the code to a group and element through DcmDDE and defers to
   * its group and element form.
   */
  public boolean isAvailable(int code)
  {
    return isAvailable(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * True for element 0 whenever the group holds any value, because getDcmValue synthesizes group
   * lengths.
   */
  public boolean isAvailable(int group, int element)
  {
    if (getDcmValue(group, element) != null)
      return true;
    else
      return false;
  }

  public boolean hasValue(int code)
  {
    return hasValue(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * False for absent values and also for values whose byte array is empty.
   */
  public boolean hasValue(int group, int element)
  {
    if (!isAvailable(group, element)) return false;
    boolean hasValue = false;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length > 0)
        hasValue = true;
    }
    return hasValue;
  }

  public DcmValue getDcmValue(int code)
  {
    return getDcmValue(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * Element 0 yields a new 4-byte group-length value computed from the running total rather than a
   * stored value; a missing group or element gives null.
   */
  public DcmValue getDcmValue(int group, int element)
  {
    DcmElements d = (DcmElements) grouptable.get(new Integer(group));
    if (d != null)
    {
      if (element == 0)
      {
        byte data[] = new byte[4];
        DcmValue.ulToBuf(d.getLength(), data, 0);
        return new DcmValue(group, element, data);
      }
      return (DcmValue) d.get(new Integer(element));
    }
    else
    {
      return null;
    }
  }

  public byte[] getData(int code)
  {
    return getData(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * Absent values give an empty array, so the result alone can't tell absent from empty.
   */
  public byte[] getData(int group, int element)
  {
    byte[] data;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
      data = temp.getData();
    else
      data = new byte[0];
    return data;
  }

  public void removeObject(int code)
  {
    removeObject(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * Reduces the group's running length by the removed element and drops a group it empties; a
   * group that is not there is left alone.
   */
  public void removeObject(int group, int element)
  {
    DcmElements d = (DcmElements) grouptable.get(new Integer(group));
    if (d == null) return;
    // An absent element makes remove return null, which subLength counts as 0, so the total is
    // unchanged.
    d.subLength((DcmValue) d.remove(new Integer(element)), structure);
    if (d.size() == 0) grouptable.remove(new Integer(group));
  }

  public String getString(int code)
  {
    return getString(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * Bytes become text through the platform default charset. One trailing pad byte is dropped, and
   * only when the length is even: "ABC " (4 bytes) gives "ABC", "AB  " gives "AB ", and an
   * odd-length "ABC" is kept whole. Absent or empty values give an empty string.
   */
  public String getString(int group, int element)
  {
    String value = "";
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length > 0)
      {
        // Spaces or 0x00 are allowed to pad the string to an even number
        if (data.length % 2 == 0)
        {
          if (data[data.length - 1] == 0  || data[data.length - 1] == 32)
          {
            value = new String(data, 0, data.length - 1);
          }
          else
          {
            value =  new String(data);
          }
        }
        else
        {
          value =  new String(data);
        }
      }
    }
    return value;
  }

  public short getSS(int code)
  {
    return getSS(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  /**
   * Each numeric getter reads from offset 0 and returns 0 when the value is absent or shorter than
   * the type's size (2, 4 or 8 bytes), so 0 also stands for missing.
   */
  public short getSS(int group, int element)
  {
    short value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 2)
      {
        value = DcmValue.bufToSS(data, 0);
      }
    }
    return value;
  }

  public int getSL(int code)
  {
    return getSL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  public int getSL(int group, int element)
  {
    int value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 4)
      {
        value = DcmValue.bufToSL(data, 0);
      }
    }
    return value;
  }

  public int getUS(int code)
  {
    return getUS(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  public int getUS(int group, int element)
  {
    int value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 2)
      {
        value = DcmValue.bufToUS(data, 0);
      }
    }
    return value;
  }

  public long getUL(int code)
  {
    return getUL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  public long getUL(int group, int element)
  {
    long value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 4)
      {
        value = DcmValue.bufToUL(data, 0);
      }
    }
    return value;
  }

  public float getFL(int code)
  {
    return getFL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  public float getFL(int group, int element)
  {
    float value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 4)
      {
        value = DcmValue.bufToFL(data, 0);
      }
    }
    return value;
  }

  public double getFD(int code)
  {
    return getFD(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code));
  }

  public double getFD(int group, int element)
  {
    double value = 0;
    byte data[] = null;
    DcmValue temp = getDcmValue(group, element);
    if (temp != null)
    {
      data = temp.getData();
      if (data.length >= 8)
      {
        value = DcmValue.bufToFD(data, 0);
      }
    }
    return value;
  }

  public void setString(int code, String content)
  {
    setString(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), content);
  }

  /**
   * Stores the string's bytes in the platform default charset with no padding added; push replaces
   * any value at the same tag and silently ignores element 0.
   */
  public void setString(int group, int element, String content)
  {
    push(new DcmValue(group, element, content.getBytes()));
  }

  public void setSS(int code, short value)
  {
    setSS(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  /**
   * Each numeric setter encodes into a buffer of the type's size (2, 4 or 8 bytes) through
   * DcmValue and stores it with push, replacing any value already at that tag.
   */
  public void setSS(int group, int element, short value)
  {
    byte data[] = new byte[2];
    DcmValue.ssToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  public void setUS(int code, int value)
  {
    setUS(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  public void setUS(int group, int element, int value)
  {
    byte data[] = new byte[2];
    DcmValue.usToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  public void setSL(int code, int value)
  {
    setSL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  public void setSL(int group, int element, int value)
  {
    byte data[] = new byte[4];
    DcmValue.slToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  public void setUL(int code, long value)
  {
    setUL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  public void setUL(int group, int element, long value)
  {
    byte data[] = new byte[4];
    DcmValue.ulToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  public void setFL(int code, float value)
  {
    setFL(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  public void setFL(int group, int element, float value)
  {
    byte data[] = new byte[4];
    DcmValue.flToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  public void setFD(int code, double value)
  {
    setFD(DcmDDE.getDictGroup(code), DcmDDE.getDictElement(code), value);
  }

  public void setFD(int group, int element, double value)
  {
    byte data[] = new byte[8];
    DcmValue.fdToBuf(value, data, 0);
    push(new DcmValue(group, element, data));
  }

  /**
   * Drains a copy instead of this object, so the output lists group lengths and values in
   * ascending group and element order, and getCopyOfMe has already put this object's contents
   * back.
   */
  public String toString()
  {
    String strout = "";

    DcmDataObject ddo = this.getCopyOfMe();
    DcmValue v;

    while ((v = ddo.pop()) != null)
    {
      strout += v.toString(true, 32, true, 256, false) + "\n";
    }

    return strout;
  }

  /**
   * Walks the tables directly without popping, so nothing is consumed; values appear in hashtable
   * order, and no group-length lines are printed.
   */
  public void dump(PrintStream out)
  {
    Enumeration groups = grouptable.elements();
    DcmElements d;
    while (groups.hasMoreElements())
    {
      d = (DcmElements) groups.nextElement();
      Enumeration elements = d.elements();
      while (elements.hasMoreElements())
      {
        out.println(((DcmValue) elements.nextElement()).toString(true, 32, true, 256, false));
      }
    }
  }
}
