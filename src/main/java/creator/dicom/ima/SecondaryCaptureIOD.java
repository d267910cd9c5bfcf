package creator.dicom.ima;

import creator.dicom.dcm.DcmDDE;
import creator.dicom.dcm.DcmDataObject;
import creator.dicom.dcm.DcmUID;
import creator.dicom.dcm.DcmValue;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Defines all fields of the Information Object Definition (IOD) for DICOM
  * Secondary Capture Image Storage.
  * DICOM Information Object Definitions are defined in part 3 of the DICOM Standard.
  *
  * @exclude
  */
public class SecondaryCaptureIOD {

/** Name of the Patient. Format: "Nachname^Vorname^^Präfix" */
  public String patientName = "Patient Name";
/** Unique ID of the Patient. */
  public String patientID = "Patient ID";
  public String patientBirthDate = "19991231";
  public String patientSex = "O";  //O=other, F=female, M=male
  public String referringPhysicianName = "";
/** The Study ID must be identical in the other IODs of the Study. */
  public String studyID = "ST000001";
  public String accessionNumber = "";
  public String seriesNumber = "1";
  public String imageNumber = "1";
  public String lrPatientOrientation = "";
  public String tbPatientOrientation = "";
/** The String holding the Transfer Syntax UID, in case the DDO for this IOD is
  * created with "setValue2", since in this case the Transfer Syntax UID is not
  * stored within the DDO. */
  public String COMPRESSED_TransferSyntaxUID ="";

  private String studyInstanceUID = "1.2.3.4711.1.0";
  private String studyDate = "19991231";
  private String studyTime = "235959.123";
  private String modality = "OT";
  private String seriesInstanceUID = "1.2.3.4711.2.0";
  private String imageDate = "19991231";
  private String imageTime = "235959.123";
  private final String imageType = "DERIVED\\SECONDARY";  //Value 1 must be: ORIGINAL, DERIVED or MIXED
  private String NumberOfFrames = "1";
  private final String conversionType = "WSD";
  private String secondaryCaptureDeviceID = "DICOM_Creator";
  private String secondaryCaptureDeviceSoftwareVersion = "1.0";
  private String dateOfSecondaryCapture = "19991231";
  private String timeOfSecondaryCapture = "235959.123";
  private boolean includeVOILUTModule = false;
  private String windowCenter = "0";
  private String windowWidth = "1";
  private final String sopClassUID = DcmUID.SC_STORAGE_UID;
  private String sopInstanceUID = "1.2.3.4711.3.0";
  private int samplesPerPixel = 1;  //1: Gray and Idx, 3: RGB
  private String photometricInterpretation = "MONOCHROME2";  //MONOCHROME1, MONOCHROME2, PALETTE COLOR, RBG, YBR_FULL, YBR_FULL_422
  private int rows = 1;
  private int columns = 1;
  private int bitsAllocated = 16;
  private int bitsStored = 12;  //must be smaller or equal bitsAllocated
  private int highBit = 11;  //must be 1 smaller than bitsStored
  private int pixelRepresentation = 0;  //0: unsigned Integer
  private byte[] pixelData = new byte[2];
  private final String pixelAspectRatio = "1\\1";
  private String PixelSpacing = "1\\1";
  private boolean includeLUTModule = false;  //set to true for pseudocolor
  private byte[] redPaletteColorLookupTableDescriptor = new byte[0];
  private byte[] greenPaletteColorLookupTableDescriptor = new byte[0];
  private byte[] bluePaletteColorLookupTableDescriptor = new byte[0];
  private byte[] redPaletteColorLookupTableData = new byte[0];
  private byte[] greenPaletteColorLookupTableData = new byte[0];
  private byte[] bluePaletteColorLookupTableData = new byte[0];
  private DcmDataObject ddo = null;
  private static String dateAndTimeSuffix;
  private static int dateAndTimeCount = 0;
/** The Root UIL used for DICOM data elements Study Instance UID, Series Instance
  * UID, and SOP Instance UID. */
  public String orgRootUID = DcmUID.ORG_ROOT_UID;


  /**
   * Keeps every field at its placeholder default until the caller sets it.
   */
  public SecondaryCaptureIOD() {
  }

  /** Sets some of the public fields. It is assumed, that the image does not
    * need specific settings of other IODs. It is also assumed that the image
    * does not need processing, e.g. windowing  */
  public SecondaryCaptureIOD(String patientName, String patientID,
                             String patientBirthdate, String patientSex,
                             String studyID, String seriesNumber,
                             String imageNumber, String modality,
                             String secondaryCaptureDeviceID,
                             String secondaryCaptureDeviceSoftwareVersion)
  {
    this.patientName = patientName;
    this.patientID = patientID;
    this.patientBirthDate = patientBirthdate;
    this.patientSex =  patientSex;
    this.studyID =  studyID;
    this.seriesNumber = seriesNumber;
    this.imageNumber = imageNumber;
    this.modality = modality;
    this.secondaryCaptureDeviceID = secondaryCaptureDeviceID;
    this.secondaryCaptureDeviceSoftwareVersion
        = secondaryCaptureDeviceSoftwareVersion;
  }

  public SecondaryCaptureIOD(String patientName, String patientID,
                             String patientBirthdate, String patientSex,
                             String studyID, String seriesNumber,
                             String imageNumber, String modality,
                             String secondaryCaptureDeviceID,
                             String secondaryCaptureDeviceSoftwareVersion,
                             String pixelSpacing)
  {
    this.patientName = patientName;
    this.patientID = patientID;
    this.patientBirthDate = patientBirthdate;
    this.patientSex =  patientSex;
    this.studyID =  studyID;
    this.seriesNumber = seriesNumber;
    this.imageNumber = imageNumber;
    this.modality = modality;
    this.secondaryCaptureDeviceID = secondaryCaptureDeviceID;
    this.secondaryCaptureDeviceSoftwareVersion
        = secondaryCaptureDeviceSoftwareVersion;
    // The spacing counts only if it has a backslash after at least one character; otherwise "0"
    // marks it as unknown and addImagePixelIE leaves it out. A null argument throws
    // NullPointerException.
    if(pixelSpacing.indexOf('\\')>0) PixelSpacing = pixelSpacing;
    else PixelSpacing = "0";
  }


  /** This method must be called after setting some fields of this class and the
    * DCM Dictionary, which must be used to create the data object. */
  public DcmDataObject getDDO(int encoding, int structure,
                              int storage, int frames) {
    // The frame count is stored as text because addImagePixelIE writes it with setString.
    NumberOfFrames = ""+frames;
    ddo = new DcmDataObject(encoding, structure, storage);
    // This must run before addInformationEntities, because the study, series and SOP instance UIDs
    // are built from dateAndTimeSuffix.
    setTimeAndDateData();
    addInformationEntities();
      return ddo;
  }

  public DcmDataObject getDDO(int encoding, int structure,
                              int storage, int frames, int comSyntax) {
    NumberOfFrames = ""+frames;

    ddo = new DcmDataObject(encoding, structure, storage, comSyntax);
    setTimeAndDateData();
    addInformationEntities();
      //select the Transfer Syntax UID matching the compression
      if(comSyntax != 999) {
      	// Only the values 1 to 3 set a UID. Any other value, 999 included, leaves the previous
      	// content, which may come from an earlier call. The UID is set after the attributes are
      	// added, so it is kept only in the public field.
      	if (comSyntax == DcmDataObject.RLE_LOSSLESS)
      		COMPRESSED_TransferSyntaxUID = DcmUID.RLE_LOSSLESS_TRANSFER_UID;
      	else if(comSyntax == DcmDataObject.JPEG_BASELINE_P1)
      		COMPRESSED_TransferSyntaxUID = DcmUID.JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID;
    	else if(comSyntax == DcmDataObject.JPEG_EXTENDED_P2_P4)
      		COMPRESSED_TransferSyntaxUID = DcmUID.JPEG_JPEG_EXTENDED_2_4_LOSSLESS_TRANSFER_UID;
      }
      return ddo;
  }


  /** Sets some of the public fields with information out of the data object. It
    * is assumed that the data object contains information elements describing a
    * patient, a study, a series and an image.
    */
  public void setPublicFields(DcmDataObject ddo) {
    // These dictionary indexes match the ones written by addPatientIE, addStudyIE, addSeriesIE and
    // addGeneralImageIE, so a DDO built here can be read back into the same fields.
    patientName = ddo.getString(104);
    patientID = ddo.getString(105);
    patientBirthDate = ddo.getString(107);
    patientSex = ddo.getString(109);
    referringPhysicianName = ddo.getString(34);
    studyID = ddo.getString(441);
    accessionNumber = ddo.getString(22);
    seriesNumber = ddo.getString(442);
    imageNumber = ddo.getString(444);
    String imageOrientation = ddo.getString(451);

    // Only the first two parts of the orientation are used. If a part is missing, its field keeps
    // its previous value.
    String[] s = DcmValue.str2StringArray(imageOrientation, "\\");
    if(s.length>0)
      lrPatientOrientation = s[0].trim();
    if(s.length>1)
      tbPatientOrientation = s[1].trim();
  }

  /** Generates and sets the values of the attributes containing time and date
    * information. */
  private void setTimeAndDateData() {
    SimpleDateFormat dateFormatter= new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat timeFormatter= new SimpleDateFormat("HHmmss.SSS");
    SimpleDateFormat dateAndTimeFormatter= new SimpleDateFormat("yyyyMMddHHmmssSSS");
    Date todaysDate= new Date();
    // The suffix is static and shared by every instance, and the last call sets it. It is 17
    // digits down to milliseconds and a count of the calls, so DDOs built in the same millisecond
    // still get their own instance UIDs.
    dateAndTimeSuffix = dateAndTimeFormatter.format(todaysDate) + "." + (++dateAndTimeCount);
    studyDate = dateFormatter.format(todaysDate);
    studyTime = timeFormatter.format(todaysDate);
    dateOfSecondaryCapture = dateFormatter.format(todaysDate);
    timeOfSecondaryCapture = timeFormatter.format(todaysDate);
    imageDate = dateFormatter.format(todaysDate);
    imageTime = timeFormatter.format(todaysDate);
  }

  /** If used, this method has to be called before "getDDO", since setVOILUTModule
    * switches includeVOILUTModule to "true", and the values windowCenter and
    * windowWidth are converted to Strings, which are later needed for copying them
    * into the data object. */
  public void setVOILUTModule(int windowCenter, int windowWidth) {
    this.windowCenter = Integer.toString(windowCenter);
    this.windowWidth = Integer.toString(windowWidth);
    this.includeVOILUTModule = true;
  }

  public void setRaw(File image,
                     int samplesPerPixel, String photometricInterpretation,
                     int rows, int columns,
                     int bitsAllocated, int bitsStored, int highBit,
                     int pixelRepresentation) throws Exception {
    this.samplesPerPixel = samplesPerPixel;
    this.photometricInterpretation = photometricInterpretation;
    this.rows = rows;
    this.columns = columns;
    this.bitsAllocated = bitsAllocated;
    this.bitsStored = bitsStored;
    this.highBit = highBit;
    this.pixelRepresentation = pixelRepresentation;

    //liest ein Grafik File ein
    pixelData = readFile(image.getAbsolutePath(),0,(int)(image.length()));
  }

  ///////////////////////////////////////////////////////////////////////////////
  //The following private methods add the attributes of a complete Information
  //Entity to the data object.
  ///////////////////////////////////////////////////////////////////////////////

  private void addInformationEntities() {
    addPatientIE();
    addStudyIE();
    addSeriesIE();
    addGeneralImageIE();
    addImagePixelIE();
    addSCEquipmentIE();
    addSCImageIE();
    addSOPCommon();
    // The LUT module is added only after set8BitColorImage, and the VOI LUT module only after
    // setVOILUTModule. Neither flag is reset, so both stay on for later getDDO calls on this
    // object.
    if(includeLUTModule) addLUTModule();
    if(includeVOILUTModule) addVOILUTModule();
  }

  /** Copies the Transfer Syntax UID to the data object. */
  private void addTransferUID() {
    if(COMPRESSED_TransferSyntaxUID.length() > 0)
      ddo.setString(1394,COMPRESSED_TransferSyntaxUID);
  }

  /** Adds attributes of the patient module for the Secondary Capture IOD to the data
    * object.
    * The format of Name is "Family^Given^Middle^Prefix" only. */
  private void addPatientIE() {
    ddo.setString(104,patientName);
    ddo.setString(105,patientID);
    ddo.setString(107,patientBirthDate);
    ddo.setString(109,patientSex);
  }

  private void addStudyIE() {
    // Study, series and SOP instance UIDs differ only in the ".1", ".2" or ".3" placed between
    // orgRootUID and the time suffix.
    ddo.setString(439,orgRootUID+DcmUID.STUDY_UID_SUFFIX+"."
                            +dateAndTimeSuffix);
    ddo.setString(9,studyDate);
    ddo.setString(15,studyTime);
    ddo.setString(34,referringPhysicianName);  //Type2
    ddo.setString(441,studyID);
    ddo.setString(22,accessionNumber);  //Type2
  }

  private void addSeriesIE() {
    ddo.setString(26,modality);
    ddo.setString(440,orgRootUID+DcmUID.SERIES_UID_SUFFIX+"."
                            +dateAndTimeSuffix);
    ddo.setString(442,seriesNumber);  //Type2
  }

  private void addSCEquipmentIE() {
    ddo.setString(28,conversionType);
    ddo.setString(187,secondaryCaptureDeviceID);  //Type3
    ddo.setString(194,secondaryCaptureDeviceSoftwareVersion);  //Type3
  }

  /** Copies all attributes of the Secondary Capture IOD's General Image Module
    * to the data object. */
  private void addGeneralImageIE() {
    ddo.setString(444,imageNumber);  //Type2
    // The two orientation values are joined with a backslash, so two empty values give a single
    // "\\".
    ddo.setString(451,lrPatientOrientation+"\\"+tbPatientOrientation);  //Type2
    ddo.setString(12,imageDate); //Type2
    ddo.setString(18,imageTime); //Type2
    ddo.setString(3,imageType); //Type1
  }

  /** Copies all attributes of the Secondary Capture IOD's Image Pixel Module
    * and the Image Pixel Macro, and the Secondary Capture IOD's Cine Module and
    * Mulit-frame Module to the data object. */
  private void addImagePixelIE() {
    ddo.setUS(477,samplesPerPixel);
    ddo.setString(478,photometricInterpretation);
    ddo.setUS(482,rows);
    ddo.setUS(483,columns);
    ddo.setUS(491,bitsAllocated);
    ddo.setUS(492,bitsStored);
    ddo.setUS(493,highBit);
    ddo.setUS(494,pixelRepresentation);
    //multiframe
    ddo.setString(480, NumberOfFrames);  //Type2
    DcmValue data = new DcmValue(1388, pixelData);
    // The VR choice depends only on bitsAllocated, so any setter that changes bitsAllocated also
    // changes how pixelData is tagged.
    if(bitsAllocated<=8) data.setVR(DcmDDE.OB);
    else data.setVR(DcmDDE.OW);
    ddo.push(data);
	// exclude PixelSpacing for US and for unknown spacing.
      if (!modality.equalsIgnoreCase("US") &&
          !(PixelSpacing.equalsIgnoreCase("0"))) {
        ddo.setString(486, PixelSpacing.trim());  //Type1C
      }
    ddo.setString(489, pixelAspectRatio);  //Type1C
  }

  private void addSCImageIE() {
    ddo.setString(189,dateOfSecondaryCapture);
    ddo.setString(190,timeOfSecondaryCapture);
  }

  private void addSOPCommon() {
    ddo.setString(7,sopClassUID);
    ddo.setString(8,orgRootUID+DcmUID.SOP_UID_SUFFIX+"."
      +dateAndTimeSuffix);
  }

  private void addVOILUTModule() {
    ddo.setString(506,windowCenter.trim());  //Type1C
    ddo.setString(507,windowWidth.trim());  //Type1C
  }

  private void addLUTModule() {
    ddo.push(new DcmValue(DcmDDE.getDictGroup(513),
                          DcmDDE.getDictElement(513),
                          redPaletteColorLookupTableDescriptor));  //Type1C
    ddo.push(new DcmValue(DcmDDE.getDictGroup(514),
                  DcmDDE.getDictElement(514),
                  greenPaletteColorLookupTableDescriptor));  //Type1C
    ddo.push(new DcmValue(DcmDDE.getDictGroup(515),
                  DcmDDE.getDictElement(515),
                  bluePaletteColorLookupTableDescriptor));  //Type1C
    ddo.push(new DcmValue(DcmDDE.getDictGroup(517),
                  DcmDDE.getDictElement(517),
                  redPaletteColorLookupTableData));  //Type1C
    ddo.push(new DcmValue(DcmDDE.getDictGroup(518),
                  DcmDDE.getDictElement(518),
                  greenPaletteColorLookupTableData));  //Type1C
    ddo.push(new DcmValue(DcmDDE.getDictGroup(519),
                  DcmDDE.getDictElement(519),
                  bluePaletteColorLookupTableData));  //Type1C
  }

  ///////////////////////////////////////////////////////////////////////////////
  //The next methods set image data of different types into the Secondary Capture
  //IOD.
  ///////////////////////////////////////////////////////////////////////////////

  public void set8BitGrayImage(byte[] pixelArray, int rows, int columns) {
    samplesPerPixel = 1;
    photometricInterpretation = "MONOCHROME2";
    this.rows = rows;
    this.columns = columns;
    bitsAllocated = 8;
    bitsStored = 8;
    highBit = 7;
    pixelRepresentation = 0;
    // pixelArray is copied, so later changes to the caller's array do not reach the DDO.
    pixelData = new byte[pixelArray.length];
    for(int i=0; i<pixelArray.length; ++i)
      pixelData[i] = pixelArray[i];
  }
  /** Methode zum einlesen von zum Beispiel den JPG Streams, alle Streams lassen sich Lesen */
  static byte[] readFile(String Pfad, int offset, int length) throws Exception
  {

      InputStream bufferGraficFile = new FileInputStream( Pfad );
      byte [] speicher = new byte[length];
      bufferGraficFile.skip(offset);
      bufferGraficFile.read(speicher,0,length);
      bufferGraficFile.close();
      return speicher;
  }

  public void set8BitColorImage(byte[] pixelArray, int rows, int columns,
                                ColorModel cm) {
    samplesPerPixel = 1;
    photometricInterpretation = "PALETTE COLOR";
    this.rows = rows;
    this.columns = columns;
    bitsAllocated = 8;
    bitsStored = 8;
    highBit = 7;
    pixelRepresentation = 0;
    pixelData = new byte[pixelArray.length];
    for(int i=0; i<pixelArray.length; ++i)
      pixelData[i] = pixelArray[i];

    includeLUTModule = true;
    // cm must be an IndexColorModel, otherwise this cast throws ClassCastException. The map size
    // becomes the entry count in the descriptor.
    int mS = ((IndexColorModel)cm).getMapSize();
    // The entry count is stored as a little-endian 16-bit value; mS = 256 gives the bytes 0x00,
    // 0x01.
    byte leLUT = (byte)(mS & 0xFF);
    byte beLUT = (byte)(mS >>> 8);
    byte[] redPCLUTDD = new byte[6];
    redPCLUTDD[0] = leLUT;
    redPCLUTDD[1] = beLUT;
    redPCLUTDD[2] = 0;
    redPCLUTDD[3] = 0;
    // The third descriptor value is 8, the bits per table entry; the second value, the first
    // mapped pixel value, is 0.
    redPCLUTDD[4] = 8;
    redPCLUTDD[5] = 0;
    redPaletteColorLookupTableDescriptor = redPCLUTDD;
    // All three descriptors refer to the same array, so changing one entry changes all of them.
    greenPaletteColorLookupTableDescriptor = redPCLUTDD;
    bluePaletteColorLookupTableDescriptor = redPCLUTDD;
    redPaletteColorLookupTableData = new byte[mS*2];
    greenPaletteColorLookupTableData = new byte[mS*2];
    bluePaletteColorLookupTableData = new byte[mS*2];
    byte[] lut = new byte[mS];
    ((IndexColorModel)cm).getReds(lut);
    int i = 0;
    int k = 0;
    while(i < lut.length) {
      // Each 8-bit table entry fills one 16-bit word, low byte first with a zero high byte; 0xC8
      // becomes C8 00, which doubles the data length to mS*2.
      redPaletteColorLookupTableData[k++] = lut[i++];
      redPaletteColorLookupTableData[k++] = 0;
    }
    ((IndexColorModel)cm).getGreens(lut);
    i = 0;
    k = 0;
    while(i < lut.length) {
      greenPaletteColorLookupTableData[k++] = lut[i++];
      greenPaletteColorLookupTableData[k++] = 0;
    }
    ((IndexColorModel)cm).getBlues(lut);
    i = 0;
    k = 0;
    while(i < lut.length) {
      bluePaletteColorLookupTableData[k++] = lut[i++];
      bluePaletteColorLookupTableData[k++] = 0;
    }
  }

  public void set16UBitGrayImage(short[] pixelArray, int rows, int columns,
                                 int bS) {
    // pixelRepresentation is set here because set16BitGrayImage leaves it unchanged.
    pixelRepresentation = 0;
    set16BitGrayImage(pixelArray, rows, columns, bS);
  }

  public void set16SBitGrayImage(short[] pixelArray, int rows, int columns,
                                 int bS) {
    pixelRepresentation = 1;
    set16BitGrayImage(pixelArray, rows, columns, bS);
  }

  private void set16BitGrayImage(short[] pixelArray, int rows, int columns,
                                 int bS) {
    samplesPerPixel = 1;
    photometricInterpretation = "MONOCHROME2";
    this.rows = rows;
    this.columns = columns;
    bitsAllocated = 16;
    bitsStored = bS;
    // The high bit is always one below bitsStored, e.g. 12 stored bits give 11.
    highBit = bS - 1;
    // The buffer is sized from rows and columns, but the loop runs over pixelArray. pixelArray
    // must not hold more than rows*columns samples; if it holds fewer, the remaining bytes stay
    // zero.
    byte[] tmpPD = new byte[rows*columns*2];
    int k = 0;
    short p;
    // 2^bS - 1 keeps the low bS bits; bS = 12 gives 4095 (0x0FFF). For bS = 16 the cast turns
    // 65535 into -1, so every bit is kept.
    short mask = (short)(Math.pow(2,bS) - 1);
    for(int i=0; i<pixelArray.length; ++i) {
      // Masking drops any bits above bS. For a signed image this also clears the sign extension,
      // e.g. -1 with bS = 12 becomes 0x0FFF.
      p = (short)(pixelArray[i] & mask);
      // Each sample is written low byte first, so 0x0ABC becomes the bytes 0xBC, 0x0A.
      tmpPD[k++] = (byte)(p & 0xFF);
      tmpPD[k++] = (byte)((p >>> 8) & 0xFF);
    }
    pixelData = tmpPD;
  }

}
