/*
 * Wraps a java.util.Date as a property-list node; getDate returns the stored instance, and
 * toString writes it indented inside a date element, using the text form of Date.toString.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

import java.util.Date;

/**
 * Represents a date value
 *
 */
class DateObject extends PListObject<Date>
{
	/**
	 * 
	 * @param value is a Date value
	 */
	DateObject(Date value) {
		super(value);
	}
	
	public Date getDate()
		throws PListException {
		return getValue();
	}
	
	Type getType() {
		return PListObject.Type.Date;
	}

	void toString(StringBuffer sb, int spacesNum, int level) {
		insertSpaces(sb, spacesNum, level);
		sb.append("<date>");
		sb.append((getValue().toString()));
		sb.append("</date>");
		sb.append('\n');
	}
}
