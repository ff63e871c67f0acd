/*
 * Static helpers for the applet. They read browser cookies through LiveConnect, look up
 * environment-prefixed properties, parse CSV lines and single XML tags, hex-encode bytes, check
 * preconditions, and print debug output gated by one global flag. The property helpers build keys
 * as env.name, or as numbered lists env.name.001, env.name.002 and so on. Both parsers repeatedly
 * find the next delimiter, take the text before it, and cut the string down, throwing
 * IllegalArgumentException on input they cannot handle.
 */
package com.melbevan.ipp.applet.utils;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/***********************************************************************************************
 * AppletUtils : Java class
 *
 * This class defines applet utility methods.
 *
 **********************************************************************************************/
public class AppletUtils {

   /**
    * Being static, this single switch controls the debug output of every caller; it is off until
    * setBDebug(true).
    */
   private static boolean bDebug = false;
   
   /**
    * Reserved keys under which parseXMLTag stores the element name and a Boolean self-closing
    * flag, in the same Hashtable as the attribute names.
    */
   public static final String PARSEXMLTAG_XML_ELEMENT = "XMLELEMENT";
   public static final String PARSEXMLTAG_SELF_CLOSING_TAG = "SELFCLOSINGTAG";

   public static String getCookies (JApplet oJApplet) {
      AppletUtils.debug("Method Entry: AppletUtilities.getCookies");

      // This needs the applet to be running in a browser page with LiveConnect. document.cookie
      // comes back as one string of name=value pairs separated by semicolons, and only its length
      // is logged.
      JSObject oBrowser = JSObject.getWindow(oJApplet);
      JSObject oDocument = (JSObject)oBrowser.getMember("document");
      String sCookie = (String)oDocument.getMember("cookie");
      AppletUtils.debug("sCookie length = " + (sCookie == null ? 0 : sCookie.length()));

      AppletUtils.debug("Method Exit: AppletUtilities.getCookies");
      return sCookie;
   }

   public static String getProperty (Properties oProperties, String sEnvironment, String sPropertyName) {
      AppletUtils.debug("Method Entry: AppletUtilities.getProperty");

      String sPropertyKey = null;
      String sPropertyValue = null;

      // With environment prod and name url, the key is prod.url; a null or empty environment uses
      // url alone. The result is null when the key is absent.
      if (sEnvironment != null && sEnvironment.length() > 0) {
         sPropertyKey = sEnvironment + "." + sPropertyName;
      } else {
         sPropertyKey = sPropertyName;
      }
      sPropertyValue = oProperties.getProperty(sPropertyKey);

      AppletUtils.debug("Method Exit: AppletUtilities.getProperty");
      return sPropertyValue;
   }

   public static Vector getProperties (Properties oProperties, String sEnvironment, String sPropertyName) {
      AppletUtils.debug("Method Entry: AppletUtilities.getProperties");

      Vector vProperties = new Vector();
      String sPropertyPrefix = null;
      String sPropertyKey = null;
      String sPropertyValue = null;
      boolean bEndOfValues = false;

      // Three fixed integer digits turn 1 into 001, giving keys such as prod.url.001 and
      // prod.url.002.
      NumberFormat oNumberFormat = NumberFormat.getInstance();
      oNumberFormat.setMinimumIntegerDigits(3);
      oNumberFormat.setMaximumIntegerDigits(3);

      if (sEnvironment != null && sEnvironment.length() > 0) {
         sPropertyPrefix = sEnvironment + "." + sPropertyName + ".";
      } else {
         // A null name gives the prefix "null.".
         sPropertyPrefix = sPropertyName + ".";
      }
      // Reading stops at the first missing or empty value, so with 001 and 003 defined only 001 is
      // returned. At most 998 values are read, and an empty Vector is returned when 001 is absent.
      for (int i = 1; i < 999 && !bEndOfValues; i++) {
         sPropertyKey = sPropertyPrefix + oNumberFormat.format(i);
         sPropertyValue = oProperties.getProperty(sPropertyKey);
         if (sPropertyValue != null && sPropertyValue.length() > 0) {
            vProperties.add(sPropertyValue);
         } else {
            bEndOfValues = true;
         }
      }

      AppletUtils.debug("Method Exit: AppletUtilities.getProperties");
      return vProperties;
   }

   public static Vector parseCSVLine (String sCSVLine) {
      AppletUtils.debug("Method Entry: AppletUtilities.parseCSVLine");

      Vector vCSVLine = new Vector();
      int iCommaPosition = 0;
      int iFirstQuotePosition = 0;
      int iSecondQuotePosition = 0;

      // Trace of "a,b", c: the first quote comes before the comma, so "a,b" is taken whole. The
      // remaining ", c" then loses its spaces and one comma, leaving c as the last token. The
      // result is [a,b] [c].
      while (sCSVLine.startsWith(" ")) {
         sCSVLine = sCSVLine.substring(1);
      }
      while (sCSVLine.length() > 0) {
         iCommaPosition = sCSVLine.indexOf(",");
         iFirstQuotePosition = sCSVLine.indexOf("\"");
         iSecondQuotePosition = sCSVLine.indexOf("\"", (iFirstQuotePosition + 1));

         if (iCommaPosition < 0 && iFirstQuotePosition < 0) {
            vCSVLine.add(sCSVLine.trim());
            sCSVLine = "";
         } else if (iCommaPosition >= 0 && (iFirstQuotePosition < 0 || iCommaPosition < iFirstQuotePosition)) {
            vCSVLine.add(sCSVLine.substring(0, iCommaPosition).trim());
            sCSVLine = sCSVLine.substring(iCommaPosition + 1);
         } else {
            // A quote is accepted only at the start of a field and must be closed. For example,
            // ab"c" or an unterminated "abc both throw, and a quoted value cannot contain a quote.
            if (iFirstQuotePosition == 0 && iSecondQuotePosition >= 0) {
               vCSVLine.add(sCSVLine.substring(1, iSecondQuotePosition).trim());
               sCSVLine = sCSVLine.substring(iSecondQuotePosition + 1);
            } else {
               throw new IllegalArgumentException("AppletUtils: parseCSVLine: Invalid Format");
            }
         }

         while (sCSVLine.startsWith(" ")) {
            sCSVLine = sCSVLine.substring(1);
         }
         if (sCSVLine.startsWith(",")) {
            sCSVLine = sCSVLine.substring(1);
         }
         while (sCSVLine.startsWith(" ")) {
            sCSVLine = sCSVLine.substring(1);
         }
      }

      AppletUtils.debug("Method Exit: AppletUtilities.parseCSVLine");
      return vCSVLine;
   }

   public static Hashtable parseXMLTag (String sXMLTag) {
      AppletUtils.debug("Method Entry: AppletUtilities.parseXMLTag");
      AppletUtils.debug("sXMLTag: " + sXMLTag);

      Hashtable hXMLAttributes = new Hashtable();
      String sXMLAttributeKey;
      String sXMLAttributeValue;
      int iSpacePosition = 0;
      int iEqualsPosition = 0;
      int iFirstQuotePosition = 0;
      int iSecondQuotePosition = 0;

      sXMLTag = AppletUtils.trimLeadingSpaces(sXMLTag.trim());

      // Ensure XMLTag starts with "<" and ends with ">".

      if (!sXMLTag.startsWith("<")) {
         throw new IllegalArgumentException("AppletUtils: parseXMLTag: XML Tag must start with \"<\"");
      }
      if (!sXMLTag.endsWith(">")) {
         throw new IllegalArgumentException("AppletUtils: parseXMLTag: XML Tag must end with \">\"");
      }
      // Example: <File name="a.log" size="3"/> gives element File, self-closing true, and the
      // attributes name=a.log and size=3.
      sXMLTag = AppletUtils.trimLeadingSpaces(sXMLTag.substring(1, sXMLTag.length() - 1).trim());

      // Extract and save the XMLElement portion of the XMLTag.

      iSpacePosition = sXMLTag.indexOf(" ");
      if (iSpacePosition < 0 && sXMLTag.endsWith("/")) {
         // A self-closing tag such as <Element/>; keep the "/" for the check below.
         hXMLAttributes.put(AppletUtils.PARSEXMLTAG_XML_ELEMENT, sXMLTag.substring(0, sXMLTag.length() - 1));
         sXMLTag = "/";
      } else if (iSpacePosition < 0) {
         hXMLAttributes.put(AppletUtils.PARSEXMLTAG_XML_ELEMENT, sXMLTag);
         sXMLTag = "";
      } else {
         hXMLAttributes.put(AppletUtils.PARSEXMLTAG_XML_ELEMENT, sXMLTag.substring(0, iSpacePosition));
         sXMLTag = AppletUtils.trimLeadingSpaces(sXMLTag.substring(iSpacePosition + 1));
      }

      // Check for, and handle, self-closing tag ("/"), which should be final attribute.

      if (sXMLTag.endsWith("/")) {
         hXMLAttributes.put(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG, new Boolean(true));
         sXMLTag = sXMLTag.substring(0, sXMLTag.length() - 1).trim();
      } else {
         hXMLAttributes.put(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG, new Boolean(false));
      }

      // Parse, save each XML attribute.

      while (sXMLTag.length() > 0) {
         iEqualsPosition = sXMLTag.indexOf("=");
         iFirstQuotePosition = sXMLTag.indexOf("\"");
         iSecondQuotePosition = sXMLTag.indexOf("\"", (iFirstQuotePosition + 1));

         // Each attribute must be key="value", with the = before the first quote. Values cannot
         // contain a quote, and a repeated key keeps its last value because Hashtable.put replaces
         // it.
         if (iEqualsPosition < 0 || iFirstQuotePosition < 0 || iSecondQuotePosition < 0
                  || iEqualsPosition > iFirstQuotePosition) {
            throw new IllegalArgumentException("AppletUtils: parseXMLTag: Malformed Attribute");
         }
         sXMLAttributeKey = sXMLTag.substring(0, iEqualsPosition).trim();
         sXMLAttributeValue = sXMLTag.substring(iFirstQuotePosition + 1, iSecondQuotePosition);

         // Ensure no spaces in the XMLAttributeKey.

         if (sXMLAttributeKey.indexOf(" ") > -1) {
            throw new IllegalArgumentException("AppletUtils: parseXMLTag: Malformed Attribute");
         }

         hXMLAttributes.put(sXMLAttributeKey, sXMLAttributeValue);
         sXMLTag = sXMLTag.substring(iSecondQuotePosition + 1);
         sXMLTag = AppletUtils.trimLeadingSpaces(sXMLTag);
      }

      AppletUtils.debug("Method Exit: AppletUtilities.parseXMLTag");
      return hXMLAttributes;
   }

   public static String trimLeadingSpaces (String sString) {

      // Strips leading spaces from the input string.

      while (sString.startsWith(" ")) {
         // Only space characters are removed; tabs and other whitespace remain.
         sString = sString.substring(1);
      }
      return sString;
   }

   public static String byteArrayToHexString (byte[] bArray) {
      byte bCharacter = 0;
      String[] sHexDigits = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
      StringBuffer sbResult = new StringBuffer();
      for (int i = 0; i < bArray.length; i++) {
         // Masking is needed because a byte of 0x80 or more is negative and widens with sign bits.
         // For 0xA7, the >>> on the widened value leaves 0xFA after the byte cast, and the & 0x0f
         // reduces it to 0x0A, giving A; the low nibble 7 then gives A7.
         bCharacter = (byte)(bArray[i] & 0xf0);
         bCharacter >>>= 4;
         bCharacter &= 0x0f;
         sbResult.append(sHexDigits[bCharacter]);
         bCharacter = (byte)(bArray[i] & 0x0f);
         sbResult.append(sHexDigits[bCharacter]);
      }	 
      return new String(sbResult);
   }

   public static void assertCondition (boolean bCondition, String sMessage) {
      if (!bCondition) {
         // The exception is unchecked, so a failed check unwinds to the nearest catch; for
         // UploadModel, that is the catch in its run method.
         throw new IllegalArgumentException (sMessage);
      }
   }

   public static void debug (String sMessage) {
      if (bDebug) {
         System.out.println (sMessage);
      }
   }

   public static boolean isBDebug() {
      return bDebug;
   }

   public static void setBDebug(boolean aBDebug) {
      bDebug = aBDebug;
   }

}
