/*
 * Holds one value representation entry, two integer codes and a text form, which the protected
 * constructor sets and package code reads directly.
 */
package creator.dicom.dcm;

public class DcmVRDictionaryElement  {
	
	int vrCodeDef = 0;
	int vrCode 	= 0;
	String vrString = "";
	
	protected DcmVRDictionaryElement(int vrCodeDef, int vrCode, String vrString) {
		this.vrCodeDef = vrCodeDef;
		this.vrCode = vrCode;
		this.vrString = vrString;
	}
		
}
