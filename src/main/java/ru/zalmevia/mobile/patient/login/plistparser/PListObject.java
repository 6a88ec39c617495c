package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Base of every value read from a PList file
 */
public abstract class PListObject<T>
{
	public enum Type
	{
		Array, Dict, Key, String, Int, Real, Bool, Date
	}

	private final T mValue;

	PListObject(T value) {
		mValue = value;
	}

	public T getValue() {
		return mValue;
	}

	abstract Type getType();

	public boolean getBool()
			throws PListException {
		throw new PListException("Not a boolean: " + getType());
	}

	public String getString()
			throws PListException {
		throw new PListException("Not a string: " + getType());
	}

	/**
	 * Appends the value as PList XML, indented by spaceNum spaces per nesting level.
	 */
	abstract void toString(StringBuffer sb, int spaceNum, int level);

	void insertSpaces(StringBuffer sb, int spaceNum, int level) {
		for (int i = 0; i < spaceNum * level; i++) {
			sb.append(' ');
		}
	}
}
