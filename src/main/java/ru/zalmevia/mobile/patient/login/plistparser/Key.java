package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * Represents a key value
 *
 */
class Key extends PListObject<String>
{
	/**
	 * 
	 * @param key is the key value
	 */
	Key(String key) {
		super(key);
	}
	
	public String getString()
			throws PListException {
		return getValue();
	}

	Type getType() {
		return PListObject.Type.Key;
	}

	/**
	 * Appends nothing, so a Key adds no output when a tree is printed.
	 */
	public void toString(StringBuffer sb, int spaces, int level) {
	}
}
