/*
 * Bundles a group number, element number, VR code, name and type value into one record, set once
 * by its protected constructor and read directly by package code.
 */
package creator.dicom.dcm;

public class DcmDataDictionaryElement
{
	int group;
	int element;
	int type;
	int vrCodeDef;
	String name;

	protected DcmDataDictionaryElement(int group, int element, int vrCodeDef, String name, int type)
	{
		this.group = group;
		this.element = element;
		this.vrCodeDef = vrCodeDef;
		this.name = name;
		this.type = type;
	}
}
