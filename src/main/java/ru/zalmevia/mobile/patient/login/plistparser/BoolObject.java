/*
 * Wraps a Boolean as a property-list node: getBool unboxes it, and toString writes an indented,
 * self-closing true or false element followed by a newline.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Represents a boolean value
 */
class BoolObject extends PListObject<Boolean>
{
	BoolObject(Boolean value) {
		super(value);
	}

	@Override
	public boolean getBool()
			throws PListException {
		return getValue().booleanValue();
	}

	@Override
	Type getType() {
		return PListObject.Type.Bool;
	}

	@Override
	public void toString(StringBuffer sb, int spaceNum, int level) {
		insertSpaces(sb, spaceNum, level);
		sb.append(getValue().booleanValue() ? "<true />" : "<false />");
		sb.append('\n');
	}
}
