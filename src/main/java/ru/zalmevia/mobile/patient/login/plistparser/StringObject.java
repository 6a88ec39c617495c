/*
 * Wraps a String as a property-list node; getString returns it unchanged, and toString writes it
 * indented between string tags, appending the text exactly as stored.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Represents a string
 */
class StringObject extends PListObject<String>
{
	StringObject(String s)
	{
		super(s);
	}
	
	public String getString()
		throws PListException {
		return getValue();
	}

	Type getType() {
		return PListObject.Type.String;
	}
	
	public void toString(StringBuffer sb, int spaces, int level) {
        insertSpaces(sb, spaces, level);
        sb.append("<string>");
        sb.append(getValue());
        sb.append("</string>");
        sb.append('\n');
    }
}
