/*
 * Maps between the library's entry indices ("type"), DICOM group and element tags, VR codes and VR
 * text by linear scans over two static tables. Lookups by index or by tag never give null: a miss
 * falls back to one shared unknown entry. Lookups by tag check element 0 before scanning, so the
 * group length entry answers for any group. VR text and VR code convert through the VR table and
 * give 0 or null when nothing matches.
 */
package creator.dicom.dcm;

/**
 * The data dictionary: the VR codes, the VR table and the entries that this library names by
 * index ("type"). Element 0000 of any group is the group length (UL); a tag not in the table is UN.
 */
public class DcmDDE
{
  // VR codes, in alphabetical order of the VRs:
  public final static int AE = 1;
  public final static int AS = 2;
  public final static int AT = 3;
  public final static int CS = 4;
  public final static int DA = 5;
  public final static int DS = 6;
  public final static int DT = 7;
  public final static int FL = 8;
  public final static int FD = 9;
  public final static int IS = 10;
  public final static int LO = 11;
  public final static int LT = 12;
  public final static int OB = 13;
  public final static int OW = 14;
  public final static int PN = 15;
  public final static int SH = 16;
  public final static int SL = 17;
  public final static int SQ = 18;
  public final static int SS = 19;
  public final static int ST = 20;
  public final static int TM = 21;
  public final static int UI = 22;
  public final static int UL = 23;
  public final static int UN = 24;
  public final static int US = 25;
  /**
   * UT is the highest code at 26 and the codes start at 1, which leaves 0 free to mean "no VR", as
   * vrStringToCode returns it.
   */
  public final static int UT = 26;

  /**
   * vrStringToCode and vrCodeToString scan these rows in order and stop at the first match; each
   * code and each text appears in one row only.
   */
  private final static DcmVRDictionaryElement[] vrDictionary =
  {
    new DcmVRDictionaryElement(AE, 0x4145, "AE"),
    new DcmVRDictionaryElement(AS, 0x4153, "AS"),
    new DcmVRDictionaryElement(AT, 0x4154, "AT"),
    new DcmVRDictionaryElement(CS, 0x4353, "CS"),
    new DcmVRDictionaryElement(DA, 0x4441, "DA"),
    new DcmVRDictionaryElement(DS, 0x4453, "DS"),
    new DcmVRDictionaryElement(DT, 0x4454, "DT"),
    new DcmVRDictionaryElement(FL, 0x464C, "FL"),
    new DcmVRDictionaryElement(FD, 0x4644, "FD"),
    new DcmVRDictionaryElement(IS, 0x4953, "IS"),
    new DcmVRDictionaryElement(LO, 0x4C4F, "LO"),
    new DcmVRDictionaryElement(LT, 0x4C54, "LT"),
    new DcmVRDictionaryElement(OB, 0x4F42, "OB"),
    new DcmVRDictionaryElement(OW, 0x4F57, "OW"),
    new DcmVRDictionaryElement(PN, 0x504E, "PN"),
    new DcmVRDictionaryElement(SH, 0x5348, "SH"),
    new DcmVRDictionaryElement(SL, 0x534C, "SL"),
    new DcmVRDictionaryElement(SQ, 0x5351, "SQ"),
    new DcmVRDictionaryElement(SS, 0x5353, "SS"),
    new DcmVRDictionaryElement(ST, 0x5354, "ST"),
    new DcmVRDictionaryElement(TM, 0x544D, "TM"),
    new DcmVRDictionaryElement(UI, 0x5549, "UI"),
    new DcmVRDictionaryElement(UL, 0x554C, "UL"),
    new DcmVRDictionaryElement(UN, 0x554E, "UN"),
    new DcmVRDictionaryElement(US, 0x5553, "US"),
    new DcmVRDictionaryElement(UT, 0x5554, "UT"),
  };

  /**
   * Index 0 is the group length and stands for element 0000 of every group.
   */
  private final static DcmDataDictionaryElement[] dataDictionary =
  {
    new DcmDataDictionaryElement(0x0000, 0x0000, UL, "Group Length", 0),
    new DcmDataDictionaryElement(0x0008, 0x0008, CS, "Image Type", 3),
    new DcmDataDictionaryElement(0x0008, 0x0016, UI, "SOP Class UID", 7),
    new DcmDataDictionaryElement(0x0008, 0x0018, UI, "SOP Instance UID", 8),
    new DcmDataDictionaryElement(0x0008, 0x0020, DA, "Study Date", 9),
    new DcmDataDictionaryElement(0x0008, 0x0023, DA, "Image Date", 12),
    new DcmDataDictionaryElement(0x0008, 0x0030, TM, "Study Time", 15),
    new DcmDataDictionaryElement(0x0008, 0x0033, TM, "Image Time", 18),
    new DcmDataDictionaryElement(0x0008, 0x0050, SH, "Accession Number", 22),
    new DcmDataDictionaryElement(0x0008, 0x0060, CS, "Modality", 26),
    new DcmDataDictionaryElement(0x0008, 0x0064, CS, "Conversion Type", 28),
    new DcmDataDictionaryElement(0x0008, 0x0090, PN, "Referring Physician's Name", 34),
    new DcmDataDictionaryElement(0x0010, 0x0010, PN, "Patient's Name", 104),
    new DcmDataDictionaryElement(0x0010, 0x0020, LO, "Patient ID", 105),
    new DcmDataDictionaryElement(0x0010, 0x0030, DA, "Patient's Birth Date", 107),
    new DcmDataDictionaryElement(0x0010, 0x0040, CS, "Patient's Sex", 109),
    new DcmDataDictionaryElement(0x0018, 0x1010, LO, "Secondary Capture Device ID", 187),
    new DcmDataDictionaryElement(0x0018, 0x1012, DA, "Date of Secondary Capture", 189),
    new DcmDataDictionaryElement(0x0018, 0x1014, TM, "Time of Secondary Capture", 190),
    new DcmDataDictionaryElement(0x0018, 0x1019, LO, "Secondary Capture Device Software Version(s)", 194),
    new DcmDataDictionaryElement(0x0020, 0x000D, UI, "Study Instance UID", 439),
    new DcmDataDictionaryElement(0x0020, 0x000E, UI, "Series Instance UID", 440),
    new DcmDataDictionaryElement(0x0020, 0x0010, SH, "Study ID", 441),
    new DcmDataDictionaryElement(0x0020, 0x0011, IS, "Series Number", 442),
    new DcmDataDictionaryElement(0x0020, 0x0013, IS, "Image Number", 444),
    new DcmDataDictionaryElement(0x0020, 0x0020, CS, "Patient Orientation", 451),
    new DcmDataDictionaryElement(0x0028, 0x0002, US, "Samples per Pixel", 477),
    new DcmDataDictionaryElement(0x0028, 0x0004, CS, "Photometric Interpretation", 478),
    new DcmDataDictionaryElement(0x0028, 0x0008, IS, "Number of Frames", 480),
    new DcmDataDictionaryElement(0x0028, 0x0010, US, "Rows", 482),
    new DcmDataDictionaryElement(0x0028, 0x0011, US, "Columns", 483),
    new DcmDataDictionaryElement(0x0028, 0x0030, DS, "Pixel Spacing", 486),
    new DcmDataDictionaryElement(0x0028, 0x0034, IS, "Pixel Aspect Ratio", 489),
    new DcmDataDictionaryElement(0x0028, 0x0100, US, "Bits Allocated", 491),
    new DcmDataDictionaryElement(0x0028, 0x0101, US, "Bits Stored", 492),
    new DcmDataDictionaryElement(0x0028, 0x0102, US, "High Bit", 493),
    new DcmDataDictionaryElement(0x0028, 0x0103, US, "Pixel Representation", 494),
    new DcmDataDictionaryElement(0x0028, 0x1050, DS, "Window Center", 506),
    new DcmDataDictionaryElement(0x0028, 0x1051, DS, "Window Width", 507),
    new DcmDataDictionaryElement(0x0028, 0x1101, US, "Red Palette Color Lookup Table Descriptor", 513),
    new DcmDataDictionaryElement(0x0028, 0x1102, US, "Green Palette Color Lookup Table Descriptor", 514),
    new DcmDataDictionaryElement(0x0028, 0x1103, US, "Blue Palette Color Lookup Table Descriptor", 515),
    new DcmDataDictionaryElement(0x0028, 0x1201, OW, "Red Palette Color Lookup Table Data", 517),
    new DcmDataDictionaryElement(0x0028, 0x1202, OW, "Green Palette Color Lookup Table Data", 518),
    new DcmDataDictionaryElement(0x0028, 0x1203, OW, "Blue Palette Color Lookup Table Data", 519),
    new DcmDataDictionaryElement(0x7FE0, 0x0010, OW, "Pixel Data", 1388),
    new DcmDataDictionaryElement(0x0002, 0x0001, OB, "File Meta Information Version", 1391),
    new DcmDataDictionaryElement(0x0002, 0x0002, UI, "Media Storage SOP Class UID", 1392),
    new DcmDataDictionaryElement(0x0002, 0x0003, UI, "Media Storage SOP Instance UID", 1393),
    new DcmDataDictionaryElement(0x0002, 0x0010, UI, "Transfer Syntax UID", 1394),
    new DcmDataDictionaryElement(0x0002, 0x0012, UI, "Implementation Class UID", 1395),
  };

  /**
   * Returned by both getEntry methods on a miss, so callers read group 0, element 0, name
   * "Unknown", VR UN and type -1. For example, getDictType(0x0009, 0x1001) gives -1.
   */
  private final static DcmDataDictionaryElement unknown =
    new DcmDataDictionaryElement(0x0000, 0x0000, UN, "Unknown", -1);

  /**
   * Scans the table from the start and returns the first row with this index. An index with no
   * row, such as 106, falls through to the unknown entry.
   */
  private static DcmDataDictionaryElement getEntry(int type)
  {
    for (int i = 0; i < dataDictionary.length; i++)
    {
      if (dataDictionary[i].type == type) return dataDictionary[i];
    }
    return unknown;
  }

  /**
   * Element 0 returns row 0 before any scan, so (0x7FE0, 0x0000) resolves to Group Length although
   * the table holds that row only as (0x0000, 0x0000). The entry returned keeps group 0, not the
   * caller's group.
   */
  private static DcmDataDictionaryElement getEntry(int group, int element)
  {
    if (element == 0) return dataDictionary[0];
    for (int i = 0; i < dataDictionary.length; i++)
    {
      // Both numbers must match, since tags such as (0x0010, 0x0010) and (0x0028, 0x0010) share an
      // element number.
      if ((dataDictionary[i].group == group) && (dataDictionary[i].element == element)) return dataDictionary[i];
    }
    return unknown;
  }

  /**
   * Gives 0 both for index 0 and for an index with no row, so a result of 0 does not tell those
   * two apart.
   */
  public static int getDictGroup(int type)
  {
    return getEntry(type).group;
  }

  public static int getDictElement(int type)
  {
    return getEntry(type).element;
  }

  /**
   * Gives "Unknown" for an index with no row, never null.
   */
  public static String getDictName(int type)
  {
    return getEntry(type).name;
  }

  /**
   * Gives 0 for element 0 of any group and -1 for any other tag not in the table.
   */
  public static int getDictType(int group, int element)
  {
    return getEntry(group, element).type;
  }

  /**
   * Gives UL for any group length, UN for unknown tags and the table's VR otherwise. For example,
   * (0x7FE0, 0x0010) gives OW.
   */
  public static int getDictVRCode(int group, int element)
  {
    return getEntry(group, element).vrCodeDef;
  }

  /**
   * Gives 0 for two letters that are no VR.
   */
  public static int vrStringToCode(String vrString)
  {
    // The match goes through String.equals, so it is case sensitive: "ob" gives 0. A null argument
    // never matches and also gives 0.
    for (int i = 0; i < vrDictionary.length; i++)
    {
      if (vrDictionary[i].vrString.equals(vrString)) return vrDictionary[i].vrCodeDef;
    }
    return 0;
  }

  /**
   * Gives null for a code that is no VR.
   */
  public static String vrCodeToString(int vrCodeDef)
  {
    // Code 0, negative codes and codes above 26 all give null.
    for (int i = 0; i < vrDictionary.length; i++)
    {
      if (vrDictionary[i].vrCodeDef == vrCodeDef) return vrDictionary[i].vrString;
    }
    return null;
  }
}
