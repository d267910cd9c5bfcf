/*
 * Represents one data element as a group, an element number and raw value bytes, and supplies
 * little-endian conversions between byte arrays and numbers. The VR and type fall back to
 * dictionary lookups by group and element unless set explicitly. toString uses them to choose how
 * the bytes are decoded for display. swapBuf reverses byte order per value size, and
 * DcmOutputStream applies it to a clone when writing big endian. The str2 helpers parse strings,
 * falling back to a default.
 */
package creator.dicom.dcm;

import java.util.StringTokenizer;

public class DcmValue {
	
	private int group = 0;
	private int element = 0;
	private byte[] data = null;
	/**
	 * Zero means unset, and getType then asks the dictionary. No setter is shown, so this field
	 * stays zero.
	 */
	private int type = 0;
	/**
	 * Zero means unset, and getVR then asks the dictionary; setVR overrides it.
	 */
	private int vr = 0;
	
	
	/**
	 * Resolves the group and element from a dictionary index, then delegates to the three-argument
	 * constructor.
	 */
	public DcmValue(int idx, byte[] data) {
		this(DcmDDE.getDictGroup(idx), DcmDDE.getDictElement(idx), data);
	}
	
	public DcmValue(int group, int element, byte[] data) {
		
		this.group = group;
		this.element = element;
		// A null value is stored as an empty array, so getData and the length calculations never
		// see null.
		if (data != null) {
			this.data = data;
		} else { 
			this.data = new byte[0]; 
		}
	}
	

	public DcmValue() {
		this.group = 0;
		this.element = 0;
		this.data = new byte[0]; 
	}

	public int getGroup() {
		return this.group;
	}
	
	public int getElement() {
		return this.element;
	}
	
	public byte[] getData() {
		if (this.data != null) {
			return this.data;
		} else {
			return new byte[0];
		}
	}
	
	
	public int getType() {
		if (type != 0) {
			return type;
		} else {
			return DcmDDE.getDictType(group, element);
		}
	}
	
	
	public int getVR() {
		if (vr != 0) {
			return vr;
		} else {
			return DcmDDE.getDictVRCode(group, element);
		}
	}
	
	public void setVR(int vr) {
		this.vr = vr;
	}

	
	/**
	 * Builds one display line: an optional padded name, an optional bracket of group, element,
	 * length and VR in hex, then the value decoded by VR. maxLength caps both the bytes decoded
	 * and the text length, and any cut is marked with <...>.
	 */
	public String toString(boolean showName, int nameWidth, boolean showElement, int maxLength, boolean quotedString) {
		
		String out = "";
		String postOut = "";
		int type = this.getType();
		int vr = this.getVR();
		String vrName = DcmDDE.vrCodeToString(vr);
		String name = DcmDDE.getDictName(type);
		if (showName) { out += padOrTruncate(name, nameWidth) + " "; }		

		if (showElement) {
			out += "["+ toHexString((short) this.getGroup()) +
				   ", " + toHexString((short) this.getElement()) +
				   ", " + toHexString(this.getData().length) +
				   ", " + padOrTruncate(vrName, 2) + "] "; 
		}
		
		if (showName || showElement) { out += "= "; }

		byte[] bDataTmp = this.getData();
		if (bDataTmp.length < 1) { return out + "<null>"; }
		
		byte[] bData2 = bDataTmp;
		// Over-long values are decoded only from their first maxLength bytes, and the output ends
		// with <...>; a number cut short there is not printed.
		if (bDataTmp.length > maxLength) { 
			bData2 = new byte[maxLength];
			for (int i = 0; i < maxLength; i++) { bData2[i] = bDataTmp[i]; }
			postOut = "<...>";
		}

		// Numeric VRs step through the bytes in value-sized strides and stop before an incomplete
		// value. For example, 5 bytes of US give two numbers, and the fifth byte is ignored.
		switch(vr) {
		case DcmDDE.SS :
				short value = 0;
				for (int i = 0; i + 1 < bData2.length; i += 2) {
					value = DcmValue.bufToSS(bData2, i);
					out += (String.valueOf(value)) + " ";					
				}
			break;
		case DcmDDE.SL :
				int intValue = 0;
				for (int i = 0; i + 3 < bData2.length; i += 4) {
					intValue = DcmValue.bufToSL(bData2, i);
					out += (String.valueOf(intValue) + " ");					
				}
			break;
		case DcmDDE.US:
				intValue = 0;
				for (int i = 0; i + 1 < bData2.length; i += 2) {
					intValue = DcmValue.bufToUS(bData2, i);
					out += (String.valueOf(intValue) + " ");					
				}
			break;
		case DcmDDE.AS:
		case DcmDDE.AE:
		case DcmDDE.CS:
		case DcmDDE.DA:
		case DcmDDE.DS:
		case DcmDDE.DT:
		case DcmDDE.IS:
		case DcmDDE.LO:
		case DcmDDE.LT:
		case DcmDDE.PN:
		case DcmDDE.SH:
		case DcmDDE.ST:
		case DcmDDE.TM:
		case DcmDDE.UI:
		case DcmDDE.UT:
				String sOut = new String(bData2);
				if (quotedString) {
					out += ("\"" + sOut + "\"");
				} else {
					out += sOut;
				}
			break;
		case DcmDDE.FL:
				for (int i = 0; i + 3 < bData2.length; i += 4) {
					float floatValue = DcmValue.bufToFL(bData2, i);
					out += (String.valueOf(floatValue) + " ");					
				}
			break;
		case DcmDDE.FD:
				for (int i = 0; i + 7 < bData2.length; i += 8) {
					double doubleValue = DcmValue.bufToFD(bData2, i);
					out += (String.valueOf(doubleValue) + " ");					
				}
			break;
		case DcmDDE.OB:
		case DcmDDE.UN:
				for (int i = 0; i < bData2.length; i++) {
					out += (this.toHexString(bData2[i]) + " ");					
				}
			break;
		case DcmDDE.OW:
				for (int i = 0; i + 1 < bData2.length; i += 2) {
					short wordValue = (short) DcmValue.bufToUS(bData2, i);
					out += (this.toHexString(wordValue) + " ");
				}
			break;
		// Uses bytes 0 through 3 without checking the length.
		case DcmDDE.AT :
				// Reads group from offset 0 and element from offset 2.
				int tagGroup = DcmValue.bufToUS(bData2, 0);
				int tagElement = DcmValue.bufToUS(bData2, 2);
				out +=  "(" + this.toHexString((short) tagGroup) + ",";
				out += this.toHexString((short) tagElement) + ")";						
			break;
		case DcmDDE.UL :
				long uiValue = 0;
				for (int i = 0;i + 3 < bData2.length; i+=4) {
					uiValue = DcmValue.bufToUL(bData2, i);
					out += (String.valueOf(uiValue) + " ");					
				}
			break;
		case DcmDDE.SQ :
				out += "<Sequence Item>";
			break;
		default:
				for (int i = 0; i < bData2.length; i++) {
					out += (this.toHexString(bDataTmp[i]) + " ");					
				}
			break;
		}
		
		// Cuts long text to maxLength - 5 characters so the 5-character marker brings it back to
		// maxLength: with a maxLength of 20, a 30-character line becomes 15 characters plus <...>.
		// A marker set by the byte cut is kept.
		if (out.length() > maxLength) {
			out = out.substring(0, (maxLength - 5));
			postOut = "<...>";
		}

		out = out.trim() + postOut;
		return out;
		
	}

	
	/**
	 * Integer.toHexString sign-extends a negative byte, so (byte) 0x80 gives ffffff80, and
	 * addLeadingZeros keeps the last two digits, 80. The short version keeps four.
	 */
	private String toHexString(byte b) {
		return "0x" + addLeadingZeros(Integer.toHexString(b), 2);
	}


	private String toHexString(short i) {
		return "0x" + addLeadingZeros(Integer.toHexString(i), 4);
	}

	
	private String toHexString(int i) {
		return "0x" + addLeadingZeros(Integer.toHexString(i), 8);
	}

	
	/**
	 * Pads with spaces to the width and then cuts to it. "PN" with width 4 becomes "PN  ", and
	 * null is returned unchanged.
	 */
	private String padOrTruncate(String data, int maxLength) {
		if (data == null) { return data; }
		while (data.length() < maxLength) {
			data += " ";
		}
		return truncate(data, maxLength);
	}
	
	
	private String truncate(String data, int maxLength) {
		if (data == null) { return data; }
		if (data.length() > maxLength) {
			data = data.substring(0, maxLength);
		}
		return data;
	}
	
	
	/**
	 * Prefixes zeros and keeps the last maxLength characters: "1a" with 4 gives "001a". This holds
	 * for widths up to 19 more than the input length.
	 */
	private String addLeadingZeros(String data, int maxLength) {
		String s = "0000000000000000000" + data;
		return s.substring(s.length() - maxLength);
	}
	
	

	/**
	 * Reads two bytes low first as a signed value: FE FF gives 0xFFFE, cast to -2.
	 */
	public static short bufToSS(byte[] buf, int offs) {
		short h = 0;
		short l = 0;
		l = buf[offs++];
		l = (short) (l & 0xFF);
		h = buf[offs];
		h = (short) (h & 0xFF);
		short value = (short) (l | (h << 8));
		return value;
	}

	
	/**
	 * The fourth byte shifted by 24 lands in the sign bit, so FF FF FF FF gives -1.
	 */
	public static int bufToSL(byte[] buf, int offs) {
		short ll = 0;
		short lh = 0;
		short hl = 0;
		short hh = 0;
		ll = (short) (buf[offs++] & 0xFF);
		lh = (short) (buf[offs++] & 0xFF);
		hl = (short) (buf[offs++] & 0xFF);
		hh = (short) (buf[offs] & 0xFF);
		int valueSL = ll | (lh << 8) | (hl << 16) | (hh << 24);
		return valueSL;
	}

	public static float bufToFL(byte[] buf, int offs) {
		int i = DcmValue.bufToSL(buf, offs);
		float f = Float.intBitsToFloat(i);
		return f;
	}

	/**
	 * The first six bytes are masked into longs and the last two with 0xFFL, so each shift stays
	 * within 64 bits and no byte sign-extends.
	 */
	public static double bufToFD(byte[] buf, int offs) {
		long l = 0;
		long ll = 0;
		long lh = 0;
		long hl = 0;
		long hh = 0;
		long hhh = 0;
		long hhhh = 0;
		ll = buf[offs++] & 0xFF;
		lh = buf[offs++] & 0xFF;
		hl = buf[offs++] & 0xFF;
		hh = buf[offs++] & 0xFF;
		hhh = buf[offs++] & 0xFF;
		hhhh = buf[offs++] & 0xFF;
		l = ll | (lh << 8) | (hl << 16) | (hh << 24) | (hhh << 32) | (hhhh << 40)
				| ((buf[offs++] & 0xFFL) << 48) | ((buf[offs] & 0xFFL) << 56);
		return Double.longBitsToDouble(l);
	}

	/**
	 * Unsigned 16-bit result in an int: FF FF gives 65535, not -1.
	 */
	public static int bufToUS(byte[] buf, int offs) {
		short l = 0;
		short h = 0;
		l = buf[offs++];
		l = (short) (l & 0xFF);
		h = buf[offs];
		h = (short) (h & 0xFF);
		int value = l | (h << 8);
		return value;
	}

	/**
	 * Held in a long so all 32 bits stay positive: FF FF FF FF gives 4294967295.
	 */
	public static long bufToUL(byte[] buf, int offs) {
		long ll = 0;
		long lh = 0;
		long hl = 0;
		long hh = 0;
		ll = buf[offs++] & 0xFF;
		lh = buf[offs++] & 0xFF;
		hl = buf[offs++] & 0xFF;
		hh = buf[offs] & 0xFF;
		long valueUL = ll | (lh << 8) | (hl << 16) | (hh << 24);
		return valueUL;
	}

	
	/**
	 * Writes low byte first, mirroring bufToSS. Each to-buffer method needs room at offs for its
	 * full width.
	 */
	public static void ssToBuf(short value, byte[] buf, int offs) {
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs] = (byte) ((value >> 8) & 0xFF);
	}

	

	
	public static void slToBuf(int value, byte[] buf, int offs) {
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs++] = (byte) ((value >> 8) & 0xFF);
		buf[offs++] = (byte) ((value >> 16) & 0xFF);
		buf[offs] = (byte) ((value >> 24) & 0xFF);
	}

	public static void usToBuf(int value, byte[] buf, int offs) {
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs] = (byte) ((value >>> 8) & 0xFF);
	}

	
	public static void ulToBuf(long value, byte[] buf, int offs) {
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs++] = (byte) ((value >>> 8) & 0xFF);
		buf[offs++] = (byte) ((value >>> 16) & 0xFF);
		buf[offs] = (byte) ((value >>> 24) & 0xFF);
	}

	
	public static void flToBuf(float fValue, byte[] buf, int offs) {
		int value = Float.floatToIntBits(fValue);
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs++] = (byte) ((value >>> 8) & 0xFF);
		buf[offs++] = (byte) ((value >>> 16) & 0xFF);
		buf[offs] = (byte) ((value >>> 24) & 0xFF);
	}

	
	public static void fdToBuf(double dValue, byte[] buf, int offs) {
		long value = Double.doubleToLongBits(dValue);
		buf[offs++] = (byte) (value & 0xFF);
		buf[offs++] = (byte) ((value >>> 8) & 0xFF);
		buf[offs++] = (byte) ((value >>> 16) & 0xFF);
		buf[offs++] = (byte) ((value >>> 24) & 0xFF);
		buf[offs++] = (byte) ((value >>> 32) & 0xFF);
		buf[offs++] = (byte) ((value >>> 40) & 0xFF);
		buf[offs++] = (byte) ((value >>> 48) & 0xFF);
		buf[offs] = (byte) ((value >>> 56) & 0xFF);
	}

	/**
	 * Reverses each 2-, 4- or 8-byte group in place according to the VR and leaves other VRs, such
	 * as strings and OB, unchanged. The data length must be a multiple of the group size, or the
	 * index runs past the end. For example, US bytes 01 02 03 04 become 02 01 04 03.
	 */
	public static void swapBuf(byte[] data, int vr) {
		byte tmp;
		switch (vr) {
		case DcmDDE.US :
		case DcmDDE.SS :
		case DcmDDE.OW :
		case DcmDDE.AT :
				for (int i = 0; i < data.length; i += 2) {
					tmp = data[i];
					data[i] = data[i + 1];
					data[i + 1] = tmp;
				}
			break;
			
		case DcmDDE.SL :
		case DcmDDE.UL :
		case DcmDDE.FL :
				for (int i = 0; i < data.length; i += 4) {
					tmp = data[i];
					data[i] = data[i + 3];
					data[i + 3] = tmp;
					tmp = data[i + 1];
					data[i + 1] = data[i + 2];
					data[i + 2] = tmp;
				}
			break;
			
		case DcmDDE.FD :
				for (int i = 0; i < data.length; i += 8) {
					tmp = data[i];
					data[i] = data[i + 7];
					data[i + 7] = tmp;
					tmp = data[i + 1];
					data[i + 1] = data[i + 6];
					data[i + 6] = tmp;
					tmp = data[i + 2];
					data[i + 2] = data[i + 5];
					data[i + 5] = tmp;
					tmp = data[i + 3];
					data[i + 3] = data[i + 4];
					data[i + 4] = tmp;
				}
		}
	}
	
	
	/**
	 * Trims and parses. null or text that is not a whole number, such as "4.2", returns
	 * defaultVal, while " 42 " gives 42.
	 */
	public static long str2Long(String str, long defaultVal) {
		long val = defaultVal;
		try {
			val = Long.parseLong(str.trim());
		} catch (Exception e) {}
		return val;
	}
	
	
	/**
	 * Same pattern as str2Long, but accepts decimal and exponent forms such as "1.5e3".
	 */
	public static double str2Double(String str, double defaultVal) {
		double val = defaultVal;
		try {
			val = Double.valueOf(str.trim()).doubleValue();
		} catch (Exception e) {}
		return val;
	}
	
	
	/**
	 * null or an empty string gives an empty array. Every character of delimiter separates tokens,
	 * and empty tokens are dropped, so "a,,b" with "," gives a and b.
	 */
	public static String[] str2StringArray(String str, String delimiter) {
		int numOfTokens = 0;
		if ( str == null || str.length() == 0 ) return new String [0];
		StringTokenizer st = new StringTokenizer(str,delimiter);
		numOfTokens = st.countTokens();
		String[] resultString = new String[numOfTokens];
		for (int i = 0; i < numOfTokens; i++) {
			resultString[i] = st.nextToken();
		}
		return resultString;
	}
	

}
