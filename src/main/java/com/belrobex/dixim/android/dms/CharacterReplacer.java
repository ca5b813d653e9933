/*
 * Builds a map from single characters to replacement strings out of an XML stream, then rewrites
 * strings one char at a time with it. The constructor reads the parser up to END_DOCUMENT. Each
 * item element's code attribute becomes a key, and the jp attribute of a text element inside that
 * item becomes its value. replace only reads the finished map.
 */
package com.belrobex.dixim.android.dms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CharacterReplacer 
{
	private Map<Character, String> charMap = new HashMap<Character, String>();
	
	public CharacterReplacer(XmlPullParser parser)
			throws IOException, XmlPullParserException
	{
		if (parser != null) {
			// Key of the item currently open. It is cleared at the item's end tag, so a text
			// element outside any item is rejected.
			Character key = null;
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("item")) {
						// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so
						// "0x3042" and "12354" give the same key.
						int c = Integer.decode(parser.getAttributeValue(null,
										"code"));
						if (key == null) {
							// Only 1 to 0xFFFF fit in a char; 0 and negative codes are rejected as
							// well.
							if (c > 0 && c <= '\uFFFF') {
								key = Character.valueOf((char) c);
							} else {
								throw new IOException(
										"xml format error: invalid code value: "
												+ c);
							}
						} else {
							throw new IOException(
									"xml format error: nested items");
						}
					} else if (parser.getName().equalsIgnoreCase("text")) {
						if (key != null) {
							String jp = parser.getAttributeValue(null, "jp");
							if (jp != null) {
								// A later text in the same item, or a repeated code, overwrites
								// the earlier replacement.
								charMap.put(key, jp);
							} else {
								throw new IOException(
										"xml format error: no replacement string");
							}
						} else {
							throw new IOException(
									"xml format error: text without an item");
						}
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("item")) {
						key = null;
					}
				}
				parser.next();
			}
		}
	}

	public String replace(String s) {
		StringBuffer buffer = new StringBuffer();

		int len = s.length();
		// Works on UTF-16 units, so a surrogate pair is looked up as two separate chars.
		for (int i = 0; i < len; i++) {
			Character c = Character.valueOf(s.charAt(i));
			String newChar = charMap.get(c);
			if (newChar == null) {
				buffer.append(c);
			} else {
				buffer.append(newChar);
			}
		}
		return new String(buffer);
	}
}
