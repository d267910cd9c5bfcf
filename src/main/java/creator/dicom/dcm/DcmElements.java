/*
 * Holds one group's values keyed by element number, plus a running byte length that DcmDataObject
 * adjusts on every store, replacement and removal, using calcLength for one element's encoded
 * size.
 */
package creator.dicom.dcm;

import java.util.Hashtable;

public class DcmElements extends Hashtable
{
  /**
   * Sum of calcLength over the stored values; Hashtable's own put and remove leave it untouched,
   * so callers must adjust it on each change.
   */
  private int length = 0;

  protected int getLength()
  {
    return length;
  }

  protected void addLength(DcmValue d, int structure)
  {
    length += calcLength(d, structure);
  }

  protected void subLength(DcmValue d, int structure)
  {
    length -= calcLength(d, structure);
  }

  // Only define the length of one object
  protected int calcLength(DcmValue d, int structure)
  {
    // A null value counts as 0. Example: a 5-byte value pads to 6, and with the 8-byte header it
    // counts 14; a 10-byte OB value under explicit VR counts 10 + 8 + 4 = 22.
    if (d == null) return 0;

    int len = d.getData().length;
    int vr = d.getVR();

    if ((len % 2) == 1) len++;

    len += 8;

    if (structure == DcmDataObject.EXPLICITE_VR)
    {
      // Explicite length enthält die Länge der Vr RESERVED
      boolean isReserved = false;
      isReserved |= ( vr == DcmDDE.OB );
      isReserved |= ( vr == DcmDDE.OW );
      isReserved |= ( vr == DcmDDE.SQ );
      isReserved |= ( vr == DcmDDE.UN );
      if (isReserved)
         len += 4;
    }
    return len;
  }
}
