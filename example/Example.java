import creator.dicom.dcm.DcmDataObject;
import creator.dicom.dcm.DcmInputStream;
import creator.dicom.dcm.DcmOutputStream;
import creator.dicom.ima.SecondaryCaptureIOD;

import java.io.File;

// Builds an 8-bit gray Secondary Capture image, saves it as a Part 10 file, loads it back and
// prints it. Arguments: output file, patient name.
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // 16 by 16 gives 256 pixels, so the ramp holds each byte value from 0 to 255 exactly once.
    byte[] pixels = new byte[16 * 16];
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = (byte) i;

    SecondaryCaptureIOD sc = new SecondaryCaptureIOD();
    sc.patientName = args[1];
    sc.set8BitGrayImage(pixels, 16, 16);
    DcmDataObject ddo = sc.getDDO(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR,
                                  DcmDataObject.META_STORAGE, 1);

    DcmOutputStream.saveDDO(ddo, new File(args[0]));
    // This prints the object read back from the file, so the output shows what was actually saved.
    System.out.print(DcmInputStream.loadDDO(new File(args[0])).toString());
  }
}
