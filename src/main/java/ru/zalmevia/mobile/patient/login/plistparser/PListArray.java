/*
 * Holds a plist array's items in file order. size and get read the underlying list, so get throws
 * IndexOutOfBoundsException for an index out of range. toString writes the array tags around each
 * item one level deeper.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

import java.util.ArrayList;

/**
 * Represents an array of values
 */
public class PListArray extends PListObject<ArrayList<PListObject<?>>>
{
	PListArray(ArrayList<PListObject<?>> items) {
		super(items);
	}

	public int size() {
		return getValue().size();
	}

	public PListObject<?> get(int index) {
		return getValue().get(index);
	}

	Type getType() {
		return PListObject.Type.Array;
	}

	void toString(StringBuffer sb, int spaceNum, int level) {
		insertSpaces(sb, spaceNum, level);
		sb.append("<array>");
		sb.append('\n');
		for (PListObject<?> item : getValue()) {
			item.toString(sb, spaceNum, level + 1);
		}
		insertSpaces(sb, spaceNum, level);
		sb.append("</array>");
		sb.append('\n');
	}
}
