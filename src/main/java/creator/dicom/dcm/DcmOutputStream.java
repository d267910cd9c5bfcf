/*
 * Serializes a data object into the DICOM element layout on a byte stream. writeDDO copies the
 * object and reads its encoding, VR structure and storage mode into fields. It then, for meta
 * storage, writes the preamble, the DICM marker and a file meta group, and pops each element to
 * write its tag, length header, value and any pad byte. The integer writers read extEncoding, so
 * they give the right byte order only after writeDDO has set it. saveDDO wraps all of this for a
 * file.
 */
package creator.dicom.dcm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;

public class DcmOutputStream extends FilterOutputStream  {

	/**
	 * Holds the same stream given to the superclass. Every write goes straight to it, not through
	 * FilterOutputStream's write methods.
	 */
	private OutputStream outStream  = null;
	
	private DcmDataObject copyDDO   = null;
	
	/**
	 * Starts as 128 zero bytes. setPreambel overwrites a prefix of it, and writeFileMetaInfo
	 * always writes all 128 bytes.
	 */
	private byte[] metaFilePreambel = new byte[128];
	
	private int extEncoding           = 0;
	private int extCompressedEncoding = 0;
	private int extStructure          = 0;
	private int extStorage            = 0; 
	
	/**
	 * Only the FileOutputStream is closed, in the finally block, so the file is released whether
	 * writeDDO succeeds or throws. The exception is rethrown unchanged.
	 */
	public static void saveDDO(DcmDataObject ddo, File file) 
	throws Exception  {
		FileOutputStream stream = null;
		DcmOutputStream dicomOut = null;
		try {
			stream = new FileOutputStream(file);
			dicomOut = new DcmOutputStream(stream);
			dicomOut.writeDDO(ddo);
		} catch(Exception e) {
			throw e;
		} finally {
			if ( stream != null ) {
				stream.close();
			}
			stream = null;
			dicomOut = null;
		}

	}
	
	
	public DcmOutputStream(OutputStream outputStream) {
		super(outputStream);
		outStream = outputStream;
	}
	
	
	public void writeDDO(DcmDataObject ddo) 
			throws Exception  {
		
		// Elements are popped from this copy, not from the caller's object.
		copyDDO = ddo.getCopyOfMe();

		DcmValue dv = null;
		
		extEncoding = copyDDO.getEncoding();
		extStructure = copyDDO.getStructure();
		extStorage = copyDDO.getStorage();
		extCompressedEncoding = copyDDO.getCompressedEncoding();
		
		// part 10 file with preamble and meta information
		if (extStorage == DcmDataObject.META_STORAGE) writeFileMetaInfo();
		
		// Each pass writes one element. For example, in explicit VR little endian, tag (0028,0010)
		// with a 2-byte US value gives 28 00 10 00, the letters US, 02 00, and then the two value
		// bytes.
		while ((dv = copyDDO.pop()) != null) {
			int vr = dv.getVR();
			int dataLength = dv.getData().length;
			boolean isOdd = false;
			// Odd lengths are rounded up: a 9-byte UI value is announced as 10 and followed by one
			// pad byte.
			if (dataLength % 2 != 0) {
				dataLength++;
				isOdd = true;
			}
			this.writeUInt16(dv.getGroup());
			this.writeUInt16(dv.getElement());
			// Implicit VR writes no VR code, and the length is always four bytes.
			if (extStructure == DcmDataObject.IMPLICITE_VR) {
				writeUInt32(dataLength);
			} else {
				byte[] vrCode = DcmDDE.vrCodeToString(vr).getBytes();
				outStream.write(vrCode);
				// These four VRs get two zero reserved bytes and a 4-byte length. Every other VR
				// gets a 2-byte length, of which writeUInt16 keeps only the low 16 bits.
				boolean hasLongLength = (vr == DcmDDE.OB) |
								(vr == DcmDDE.OW) |
								(vr == DcmDDE.SQ) |									 
								(vr == DcmDDE.UN);
				if (hasLongLength) {
					writeUInt16(0x0000);
					writeUInt32(dataLength);
				} else {
					writeUInt16(dataLength);
				}
			}
			byte[] data = null;
			if (extEncoding == DcmDataObject.LITTLE_ENDIAN) {
				data = dv.getData();
			} else {
				// The value is cloned before swapBuf, so swapping does not alter the array the
				// element still holds.
				data = dv.getData().clone();
				DcmValue.swapBuf(data, vr);
			}
			outStream.write(data);
			if (isOdd) {
				byte[] b = new byte[1];
				// UI and OB are padded with a zero byte, and every other VR with a space (0x20).
				boolean padsWithZero = (vr == DcmDDE.UI) |
								(vr == DcmDDE.OB);
				if (padsWithZero) { 
					b[0] = 0x0;
				} else {
					b[0] = 0x20;
				}
				this.outStream.write(b);
			}
		}
	}
	

	/**
	 * Writes the low 16 bits. 0x0102 becomes 02 01 in little endian and 01 02 otherwise.
	 */
	private void writeUInt16(int i) throws Exception {
		byte[] buffer = new byte[2];
		if (extEncoding == DcmDataObject.LITTLE_ENDIAN) {
			buffer[0] = (byte) (i);
			buffer[1] = (byte) (i >>> 8);
		} else {
			buffer[1] = (byte) (i);
			buffer[0] = (byte) (i >>> 8);
		}
		this.outStream.write(buffer);
	}


	/**
	 * Uses the same scheme over four bytes: 10 becomes 0A 00 00 00 in little endian and 00 00 00
	 * 0A otherwise.
	 */
	private void writeUInt32(long i) throws Exception {
		byte[] buffer = new byte[4];
		if (extEncoding == DcmDataObject.LITTLE_ENDIAN) {
			buffer[0] = (byte) (i);
			buffer[1] = (byte) (i >>> 8);
			buffer[2] = (byte) (i >>> 16);
			buffer[3] = (byte) (i >>> 24);
		} else {
			buffer[3] = (byte) (i);
			buffer[2] = (byte) (i >>> 8);
			buffer[1] = (byte) (i >>> 16);
			buffer[0] = (byte) (i >>> 24);
		}
		this.outStream.write(buffer);
	}
	
	
	/**
	 * Copies at most 128 bytes, so a longer array is cut off and a shorter one leaves the
	 * remaining bytes as they were. It only affects output if called before writeDDO.
	 */
	public void setPreambel(byte[] data) {
		int maxBytes = 128;
		if (data.length < maxBytes) { maxBytes = data.length; }
		for (int i = 0; i < maxBytes; i++) {
			this.metaFilePreambel[i] = data[i];
		}
	}
	
	
	private void writeFileMetaInfo() throws Exception {
		// "DICM" prefix following the preamble
		byte[] dicm = new byte[4];
		dicm[0] = 0x44;
		dicm[1] = 0x49;
		dicm[2] = 0x43;
		dicm[3] = 0x4D;
		this.outStream.write(metaFilePreambel);
		this.outStream.write(dicm);
		// The meta group is always little endian explicit VR, whatever the data set uses. It is
		// built with PLAIN_STORAGE rather than META_STORAGE, so the nested writeDDO does not write
		// a second preamble.
		DcmDataObject ddo = new DcmDataObject(DcmDataObject.LITTLE_ENDIAN, DcmDataObject.EXPLICITE_VR, DcmDataObject.PLAIN_STORAGE);
		ddo.setUS(0x2, 0x0001,0x0100);
		ddo.setString(0x2, 0x0002, copyDDO.getString(7));
		ddo.setString(0x2, 0x0003, copyDDO.getString(8));
		// The transfer syntax UID (0002,0010) comes from the compressed encoding when that is not
		// 999, and otherwise from byte order and VR structure. A compressed code outside the three
		// listed leaves it unset, and big endian with implicit VR throws.
		if (copyDDO.getCompressedEncoding() != 999) {
			if (copyDDO.getCompressedEncoding() == DcmDataObject.RLE_LOSSLESS) {
				ddo.setString(0x2, 0x0010, DcmUID.RLE_LOSSLESS_TRANSFER_UID);				
			} else if (copyDDO.getCompressedEncoding() == DcmDataObject.JPEG_BASELINE_P1){
				ddo.setString(0x2, 0x0010, DcmUID.JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID);				
			} else if (copyDDO.getCompressedEncoding() == DcmDataObject.JPEG_EXTENDED_P2_P4) {
				ddo.setString(0x2, 0x0010, DcmUID.JPEG_JPEG_EXTENDED_2_4_LOSSLESS_TRANSFER_UID);				
			}
		} else {
			if (copyDDO.getEncoding() == DcmDataObject.LITTLE_ENDIAN) {
				if (copyDDO.getStructure() == DcmDataObject.IMPLICITE_VR) {
					ddo.setString(0x2, 0x0010, DcmUID.LI_IM_TRANSFER_UID);
				} else {
					ddo.setString(0x2, 0x0010, DcmUID.LI_EX_TRANSFER_UID);
				}
			} else {
				if (copyDDO.getStructure() == DcmDataObject.IMPLICITE_VR) {
					throw new Exception("Big Endian/Implicite VR is not a DICOM Transfersyntax");
				} else {
					ddo.setString(0x2, 0x0010, DcmUID.BI_EX_TRANSFER_UID);					
				}
			}
		}
		ddo.setString(0x2, 0x0012, DcmUID.ORG_ROOT_UID + DcmUID.IMPLEMENTATION_UID_SUFFIX);
		// The group is serialized into memory by a second DcmOutputStream and then copied to this
		// stream after the DICM marker.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DcmOutputStream out = new DcmOutputStream(bout);
		out.writeDDO(ddo);
		out.flush();
		byte[] buffer = bout.toByteArray();
		bout.close();
		out.close();
		this.outStream.write(buffer);
	}

	
}
