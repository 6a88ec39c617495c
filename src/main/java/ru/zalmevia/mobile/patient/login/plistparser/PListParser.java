/*
 * Recursive pull parser for plist XML. parse checks the plist root and hands the first value to
 * readObject, which calls itself for each child of an array or dict. Each call leaves the parser
 * on the value's end tag, so the caller's nextTag lands on the next sibling. XML, I/O and number
 * errors all come out as PListException.
 */
package ru.zalmevia.mobile.patient.login.plistparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a PList XML file into PListObject values
 */
public class PListParser
{
	/**
	 * No instances; parse is static.
	 */
	private PListParser() {
	}

	/**
	 * Returns the root value inside the plist element; the stream is not closed.
	 */
	public static PListObject<?> parse(InputStream inputStream)
			throws PListException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);
			// nextTag skips whitespace and the XML declaration to reach the plist start tag.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "plist");
			parser.nextTag();
			return readObject(parser);
		} catch (XmlPullParserException | IOException | NumberFormatException e) {
			throw new PListException(e.getMessage());
		}
	}

	/**
	 * Starts on the value's start tag and ends on its end tag.
	 */
	private static PListObject<?> readObject(XmlPullParser parser)
			throws XmlPullParserException, IOException, PListException {
		String name = parser.getName();
		switch (name) {
			case "array":
				ArrayList<PListObject<?>> items = new ArrayList<>();
				// nextTag returns END_TAG at the closing array tag, which ends the loop; an empty
				// array gives no items.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					items.add(readObject(parser));
				}
				return new PListArray(items);
			case "dict":
				LinkedHashMap<String, PListObject<?>> entries = new LinkedHashMap<>();
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					PListObject<?> key = readObject(parser);
					// Each entry must begin with a key element.
					if (key.getType() != PListObject.Type.Key) {
						throw new PListException("Dict value without key: " + parser.getName());
					}
					// Moves from the key's end tag to the value's start tag.
					parser.nextTag();
					// A repeated key replaces the earlier value but keeps that key's first
					// position.
					entries.put(key.getString(), readObject(parser));
				}
				return new PListDict(entries);
			case "key":
				return new Key(parser.nextText());
			case "string":
				return new StringObject(parser.nextText());
			case "integer":
				// Whitespace is trimmed first. Text that is not an int, for example 3000000000,
				// throws NumberFormatException, which parse turns into a PListException.
				return new IntegerObject(Integer.valueOf(parser.nextText().trim()));
			case "real":
				return new RealObject(Double.valueOf(parser.nextText().trim()));
			case "true":
				// An empty true element still produces an end tag, and this moves onto it as
				// nextText does for the text cases.
				parser.nextTag();
				return new BoolObject(Boolean.TRUE);
			case "false":
				parser.nextTag();
				return new BoolObject(Boolean.FALSE);
			case "date":
				// PList dates are UTC, for example 2020-01-31T12:00:00Z.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					return new DateObject(format.parse(parser.nextText().trim()));
				} catch (ParseException e) {
					throw new PListException(e.getMessage());
				}
			default:
				throw new PListException("Unknown element: " + name);
		}
	}
}
