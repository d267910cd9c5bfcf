/*
 * Collects UID strings as constants: the transfer syntax UIDs that DcmOutputStream puts into the
 * file meta group, three storage class UIDs, and UIDs made by appending numeric suffixes to
 * ORG_ROOT_UID. As interface fields, all of them are implicitly public, static and final.
 */
package creator.dicom.dcm;

public interface DcmUID  {

	public static final String DCM_VERSION = "3.0.1";
	public static final String ORG_ROOT_UID = "1.2.3.4711";
	public static final String STUDY_UID_SUFFIX = ".1";
	public static final String SERIES_UID_SUFFIX = ".2";
	public static final String SOP_UID_SUFFIX = ".3";	
	public static final String IMPLEMENTATION_UID_SUFFIX = ".4";	
	public static final String PROPERTY_UID_SUFFIX = ".5";	
	
	public static final String LI_IM_TRANSFER_UID = "1.2.840.10008.1.2";
	public static final String LI_EX_TRANSFER_UID = "1.2.840.10008.1.2.1";
	public static final String BI_EX_TRANSFER_UID = "1.2.840.10008.1.2.2";
	public static final String RLE_LOSSLESS_TRANSFER_UID = "1.2.840.10008.1.2.5";
	public static final String JPEG_JPEG_BSELINE_1_LOSSLESS_TRANSFER_UID = "1.2.840.10008.1.2.4.50";
	public static final String JPEG_JPEG_EXTENDED_2_4_LOSSLESS_TRANSFER_UID = "1.2.840.10008.1.2.4.51";
	
	public static final String CT_STORAGE_UID = "1.2.840.10008.5.1.4.1.1.2";
	public static final String MR_STORAGE_UID = "1.2.840.10008.5.1.4.1.1.4";
	public static final String SC_STORAGE_UID = "1.2.840.10008.5.1.4.1.1.7";
	
	/**
	 * Concatenated as ORG_ROOT_UID, then ".5", then ".1". Changing the root or PROPERTY_UID_SUFFIX
	 * changes both property UIDs and the implementation UID derived the same way.
	 */
	public static final String DCM_STRING_HEADER_PROPERTY = ORG_ROOT_UID + PROPERTY_UID_SUFFIX + ".1";
	public static final String DCM_BIN_HEADER_PROPERTY = ORG_ROOT_UID + PROPERTY_UID_SUFFIX + ".2";
	
	
}
