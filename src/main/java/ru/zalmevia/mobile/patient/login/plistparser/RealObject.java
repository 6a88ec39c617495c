/*
 * Wraps a Double as a property-list node; getReal unboxes it, and toString writes an indented real
 * element whose text is the default string form of the Double, such as 2.5.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Represents a real number
 */
class RealObject extends PListObject<Double>
{
	RealObject(Double value)
	{
		super(value);
	}

	public double getReal()
			throws PListException {
		return getValue().doubleValue();
	}

	Type getType()
	{
		return PListObject.Type.Real;
	}

	public void toString(StringBuffer sb, int spaceNum, int level)
	{
		insertSpaces(sb, spaceNum, level);
		sb.append("<real>");
		sb.append(getValue());
		sb.append("</real>");
		sb.append('\n');
	}
}
