package com.melbevan.ipp.applet.utils;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers for property lookup, simple line and tag parsing, hex output and debug logging.
 * The debug flag is one static value shared by every caller.
 */
public class AppletUtils {
	// When bDebug is false, no debug messages are printed.
	private static boolean bDebug = false;

	/**
	 * Keys under which parseXMLTag() stores the element name and the self-closing flag, alongside
	 * the attribute names.
	 */
	public static final String PARSEXMLTAG_XML_ELEMENT = "XMLELEMENT";
	public static final String PARSEXMLTAG_SELF_CLOSING_TAG = "SELFCLOSINGTAG";

	public AppletUtils() {
		super();
	} // End public AppletUtils()

	/**
	 * With environment "prod" and name "url" the key is "prod.url"; a null or empty environment
	 * uses "url" alone. There is no fallback to the bare name when the prefixed key is missing, so
	 * null is returned.
	 */
	public static String getProperty(Properties oProperties, String sEnvironment, String sPropertyName) {
		debug("Method Entry: AppletUtilities.getProperty");
		String sPropertyKey = null;
		String sPropertyValue = null;

		// If there is an environment, then prefix the key with it.
		if (sEnvironment != null && sEnvironment.length() > 0) {
			sPropertyKey = sEnvironment + "." + sPropertyName;
		} else {
			sPropertyKey = sPropertyName;
		} // End if (sEnvironment != null)

		sPropertyValue = oProperties.getProperty(sPropertyKey);

		debug("Method Exit: AppletUtilities.getProperty");

		return sPropertyValue;
	} // End public static String getProperty(Properties oProperties,
	// String sEnvironment, String sPropertyName)

	public static Vector getProperties(Properties oProperties,
			String sEnvironment, String sPropertyName) {
		debug("Method Entry: AppletUtilities.getProperties");
		Vector vProperties = new Vector();
		String sPropertyPrefix = null;
		String sPropertyKey = null;
		String sPropertyValue = null;
		boolean bEndOfValues = false;
		NumberFormat oNumberFormat = NumberFormat.getInstance();
		// Pads the index to three digits, so 1 becomes "001" and 42 becomes "042".
		oNumberFormat.setMinimumIntegerDigits(3);
		oNumberFormat.setMaximumIntegerDigits(3);

		// If there is an environment, then prefix the key with it.
		if (sEnvironment != null && sEnvironment.length() > 0) {
			sPropertyPrefix = sEnvironment + "." + sPropertyName + ".";
		} else {
			sPropertyPrefix = sPropertyName + ".";
		} // End if (sEnvironment != null)

		// Read the numbered values 001 through 998 until one is missing or empty.
		for (int i = 1; i < 999 && !bEndOfValues; i++) {
			// With environment "prod" and name "mirror" the keys are "prod.mirror.001",
			// "prod.mirror.002" and so on, up to "prod.mirror.998".
			sPropertyKey = sPropertyPrefix + oNumberFormat.format(i);
			sPropertyValue = oProperties.getProperty(sPropertyKey);
			// The first missing or empty value ends the list, so values after a gap are never
			// read.
			if (sPropertyValue != null && sPropertyValue.length() > 0) {
				vProperties.add(sPropertyValue);
			} else {
				bEndOfValues = true;
			} // End if (sPropertyValue != null)
		} // End for (int i = 1; i < 999 && !bEndOfValues; i++)

		debug("Method Exit: AppletUtilities.getProperties");
		return vProperties;
	} // End public static Vector getProperties(Properties oProperties, String
	// sEnvironment, String sPropertyName)

	// This method takes a Comma Seperated list and returns a vector containing the 
	// individual values in the list.  A value may be quoted, in which case it
	// may contain commas.
	public static Vector parseCSVLine(String sCSVLine) {
		// Example: a, "b,c" , d gives "a", "b,c" and "d". An empty string gives an empty vector.
		debug("Method Entry: AppletUtilities.parseCSVLine");
		Vector vCSVLine = new Vector();
		int iCommaPosition = 0;
		int iFirstQuotePosition = 0;
		int iSecondQuotePosition = 0;

		// First trim off leading spaces.
		while (sCSVLine.startsWith(" ")) {
			sCSVLine = sCSVLine.substring(1);
		} // End while (sCSVLine.startsWith(" "))

		// Look for a comma or quote.
		while (sCSVLine.length() > 0) {
			// With no quote, iFirstQuotePosition is -1 and the second search starts at 0, so it is
			// -1 too.
			iCommaPosition = sCSVLine.indexOf(",");
			iFirstQuotePosition = sCSVLine.indexOf("\"");
			iSecondQuotePosition = sCSVLine.indexOf("\"",
					iFirstQuotePosition + 1);
			// If iCommaPosition is a negative number and iFirstQuotePosition
			// is a negative number, then there are no more commas or quotes.
			if (iCommaPosition < 0 && iFirstQuotePosition < 0) {
				vCSVLine.add(sCSVLine.trim());
				sCSVLine = "";
				// If iCommaPosition is a positive number and iFirstQuotePosition
				// is a negative number, then there are no more quotes.  Also
				// if iCommaPosition is before iFirstQuotePosition.
			} else if (iCommaPosition >= 0 && (iFirstQuotePosition < 0
					|| iCommaPosition < iFirstQuotePosition)) {
				// Empty middle and trailing values are dropped, since the next comma is removed
				// below: "a,,b" gives "a" and "b", and "a," gives only "a". A leading comma still
				// yields an empty value: ",b" gives "" and "b".
				vCSVLine.add(sCSVLine.substring(0, iCommaPosition).trim());
				sCSVLine = sCSVLine.substring(iCommaPosition + 1);
				// If iFirstQuotePosition is 0 and iSecondQuotePosition is a positive
				// number, then handle the quote.
			} else if (iFirstQuotePosition == 0
					&& iSecondQuotePosition >= 0) {
				// Quoted text is trimmed, so " x " becomes "x". There is no escape for a quote
				// inside a value.
				vCSVLine.add(sCSVLine.substring(iFirstQuotePosition + 1, 
						iSecondQuotePosition).trim());
				sCSVLine = sCSVLine.substring(iSecondQuotePosition + 1);
				// A quote that is not at the start of the value or is not closed.
			} else {
				// Reached for a quote that does not open the value, as in a"b", or for a quote
				// that is never closed.
				throw new IllegalArgumentException("AppletUtils: parseCSVLine: " + 
						"Invalid Format");
			}
			
			// First trim off leading spaces.
			while (sCSVLine.startsWith(" ")) {
				sCSVLine = sCSVLine.substring(1);
			} // End while (sCSVLine.startsWith(" "))

			// If a comma is the next char in the string, remove it.
			if (sCSVLine.startsWith(",")) {
				sCSVLine = sCSVLine.substring(1);
			} // End if (sCSVLine.startsWith(","))
				
			// First trim off leading spaces.
			while (sCSVLine.startsWith(" ")) {
				sCSVLine = sCSVLine.substring(1);
			} // End while (sCSVLine.startsWith(" "))
		} // End while (sCSVLine.length() > 0)

		debug("Method Exit: AppletUtilities.parseCSVLine");

		return vCSVLine;
	} // End public static Vector parseCSVLine(String sCSVLine)

	// This method is used to parse a standard XML tag.  The element and any
	// attributes are stored in a hashtable.  Attribute values must be quoted.
	public static Hashtable parseXMLTag(String sXMLTag) {
		// Example: <File name="a.zip" size="10"/> gives XMLELEMENT=File, SELFCLOSINGTAG=true,
		// name=a.zip and size=10. Malformed input throws IllegalArgumentException.
		debug("Method Entry: AppletUtilities.parseXMLTag");
		debug("sXMLTag: " + sXMLTag);
		Hashtable hXMLAttributes = new Hashtable();
		int iSpacePosition = 0;
		int iEqualsPosition = 0;
		int iFirstQuotePosition = 0;
		int iSecondQuotePosition = 0;
		
		// First trim off leading and trailing spaces.
		sXMLTag = trimLeadingSpaces(sXMLTag.trim());
		
		if (!sXMLTag.startsWith("<")) {
			throw new IllegalArgumentException("AppletUtils: parseXMLTag: " +
				"XML Tag must start with \"<\"");
		} // End if (!sXMLTag.startsWith("<"))
		if (!sXMLTag.endsWith(">")) {
			throw new IllegalArgumentException("AppletUtils: parseXMLTag: " +
				"XML Tag must end with \">\"");
		} // End if (!sXMLTag.endsWith(">"))

		// Now remove the leading < and trailing > charachters.
		sXMLTag = trimLeadingSpaces(sXMLTag.substring(1, 
				sXMLTag.length() - 1).trim());
		
		// Now look to get the element.  A tag should look like this:
		// <Element attribute1="value1" attribute2="value2" /> or
		// <Element attribute1="value1" attribute2="value2">

		iSpacePosition = sXMLTag.indexOf(" ");
		
		if (iSpacePosition < 0) {
			// Then there are no attributes, just get the element.
			if (sXMLTag.endsWith("/")) {
				// A self closing tag such as <Element/>; keep the "/" for the check below.
				hXMLAttributes.put(PARSEXMLTAG_XML_ELEMENT, 
						sXMLTag.substring(0, sXMLTag.length() - 1));
				sXMLTag = "/";
			} else {
				hXMLAttributes.put(PARSEXMLTAG_XML_ELEMENT, sXMLTag);
				sXMLTag = "";
			}
		} else {
			// Remove the space.  Any remaining leading spaces will be removed
			// when parsing each attribute.
			hXMLAttributes.put(PARSEXMLTAG_XML_ELEMENT, sXMLTag.
					substring(0, iSpacePosition));
			sXMLTag = 
				trimLeadingSpaces(sXMLTag.substring(iSpacePosition + 1));
		} // End if (iSpacePosition < 0)

		// If at this point there is a "/", then remove it from the xml.
		// Also set up special cond for self closing tags.
		if (sXMLTag.endsWith("/")) {
			// Stored as a Boolean object, so callers must cast the table value.
			hXMLAttributes.put(PARSEXMLTAG_SELF_CLOSING_TAG, new Boolean(true));
			sXMLTag = sXMLTag.substring(0, sXMLTag.length() - 1).trim();
		} else {
			hXMLAttributes.put(PARSEXMLTAG_SELF_CLOSING_TAG, new Boolean(false));
		} // End if (sXMLTag.endsWith("/"))
		
		// Now for each attribute found, add the attribute name and value to
		// the hashtable.
		while (sXMLTag.length() > 0) {
			// The first "=" belongs to the current key. A value may therefore contain "=" but
			// never a double quote.
			iEqualsPosition = sXMLTag.indexOf("=");
			iFirstQuotePosition = sXMLTag.indexOf("\"");
			iSecondQuotePosition = sXMLTag.indexOf("\"",
					iFirstQuotePosition + 1);
			if (iEqualsPosition < 0 || iFirstQuotePosition < 0 || 
					iSecondQuotePosition < 0 || iEqualsPosition > 
					iFirstQuotePosition) {
				throw new IllegalArgumentException("AppletUtils: parseXMLTag: " + 
					"Malformed Attribute");
			} // End if (iEqualsPosition < 0 || iFirstQuotePosition < 0 || 
			   // iSecondQuotePosition < 0 || iEqualsPosition > 
				// iFirstQuotePosition)
			String sXMLAttributeKey = 
					sXMLTag.substring(0, iEqualsPosition).trim();
			// Unlike the key, the value is not trimmed.
			String sXMLAttributeValue = 
					sXMLTag.substring(iFirstQuotePosition + 1, 
					iSecondQuotePosition);
			// There should not be any spaces in the attribute key.  If there are
			// then there is a malformatted attribute.
			if (sXMLAttributeKey.indexOf(" ") > -1) {
				throw new IllegalArgumentException("AppletUtils: parseXMLTag: " + 
					"Malformed Attribute");
			} // End if (sXMLAttributeKey.indexOf(" ") > -1)		
		
			// A repeated attribute name keeps the last value.
			hXMLAttributes.put(sXMLAttributeKey, sXMLAttributeValue);
			
			// No space is needed between attributes, so a="1"b="2" parses as two attributes.
			sXMLTag = sXMLTag.substring(iSecondQuotePosition + 1);
			sXMLTag = trimLeadingSpaces(sXMLTag);
		} // End while (sXMLTag.length() > 0)

		debug("Method Exit: AppletUtilities.parseXMLTag");

		return hXMLAttributes;
	} // End public static Hashtable parseXMLTag(String sXMLTag)

	// This method takes a string and removes leading spaces.
	public static String trimLeadingSpaces(String sString) {
		while (sString.startsWith(" ")) {
			sString = sString.substring(1);
		} // End while (sString.startsWith(" "))
		return sString;
	} // End public static String trimLeadingSpaces(String sString)
	
	/**
	 * Converts a byte array to a string of upper case hex digits.
	 */
	public static String byteArrayToHexString(byte[] bArray) {
	/** Stores each nibble of the raw binary with which it is associated. */
	byte bCharacter = 0;
	/** Stores an array of each nibble. */
	String[] sHexDigits = {
		"0",
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"A",
		"B",
		"C",
		"D",
		"E",
		"F"
	};

	/** Stores the return value. */
	StringBuffer sbResult = new StringBuffer();

		/** Indexing integer. */
		for (int i = 0; i < bArray.length; i++) {
			// Mask off the high order 4 bits.
			bCharacter = (byte) (bArray[i] & 0xf0);
			// Push the nibble to the low order position.
			bCharacter = (byte) (bCharacter >>> 4);
			// Mask off any sign extension that may have occurred.
			bCharacter = (byte) (bCharacter & 0xf);
			// Get the ASCII content of the nibble.
			sbResult.append(sHexDigits[bCharacter]);
			// Mask off the low order 4 bits.
			bCharacter = (byte) (bArray[i] & 0xf);
			// Get the ASCII content of the nibble.
			sbResult.append(sHexDigits[bCharacter]);
		} // End for int i..
	// Produces two upper case digits per byte: {0x0A, (byte) 0xFF} gives "0AFF". An empty array
	// gives "".
	return new String(sbResult);
	} // End public static String byteArrayToHexString(byte[] bArray)

	/**
	 * This method is used to assert any condition that should be true.  If the
	 * condition is not = true, then throw a IllegalArgumentException with the
	 * message passed in.
	 */
	public static void assertCondition(boolean bCondition, String sMessage) {
		if (!bCondition) {
			// Unchecked, so callers need no throws clause.
			throw new IllegalArgumentException(sMessage);
		} // End if (!bCondition)
	} // End public static void assertCondition(boolean bCondition, String sMessage)
	
	/**
	 * The message argument is built by the caller even when debugging is off.
	 */
	public static void debug(String sMessage) {
		if (bDebug) {
			System.out.println(sMessage);
		} // End if (bDebug)
	} // End public static void debug(String sMessage)

	public static boolean isBDebug() {
		return bDebug;
	} // End public static boolean isBDebug()

	/**
	 * Applies to every user of this class, since the flag is static.
	 */
	public static void setBDebug(boolean bDebug) {
		AppletUtils.bDebug = bDebug;
	} // End public static void setBDebug(boolean bDebug)

} // End public class AppletUtils
