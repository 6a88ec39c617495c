/*
 * Wraps an Integer as a property-list node: getInt unboxes it, and toString appends indentation,
 * then an integer element holding the decimal value, then a newline.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Represents an integer
 */
class IntegerObject extends PListObject<Integer>
{
	IntegerObject(Integer value) {
		super(value);
	}
	
	public int getInt()
		throws PListException {
		return getValue().intValue();
	}
	
	Type getType() {
		return PListObject.Type.Int;
	}
	
	void toString(StringBuffer sb, int spacesNum, int level) {
		insertSpaces(sb, spacesNum, level);
		sb.append("<integer>");
		sb.append(getValue());
		sb.append("</integer>");
		sb.append('\n');
	}
}
