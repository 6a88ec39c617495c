package ru.zalmevia.mobile.patient.login.plistparser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a dictionary of values by key, in file order
 */
public class PListDict extends PListObject<LinkedHashMap<String, PListObject<?>>>
{
	PListDict(LinkedHashMap<String, PListObject<?>> entries) {
		super(entries);
	}

	/**
	 * Throws if the key is missing or its value is not a string.
	 */
	public String getString(String key)
			throws PListException {
		PListObject<?> value = getValue().get(key);
		if (value == null) {
			throw new PListException("No key: " + key);
		}
		return value.getString();
	}

	Type getType() {
		return PListObject.Type.Dict;
	}

	void toString(StringBuffer sb, int spaceNum, int level) {
		insertSpaces(sb, spaceNum, level);
		sb.append("<dict>");
		sb.append('\n');
		for (Map.Entry<String, PListObject<?>> entry : getValue().entrySet()) {
			insertSpaces(sb, spaceNum, level + 1);
			sb.append("<key>");
			sb.append(entry.getKey());
			sb.append("</key>");
			sb.append('\n');
			entry.getValue().toString(sb, spaceNum, level + 1);
		}
		insertSpaces(sb, spaceNum, level);
		sb.append("</dict>");
		sb.append('\n');
	}
}
