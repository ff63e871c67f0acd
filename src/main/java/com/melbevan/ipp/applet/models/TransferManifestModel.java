package com.melbevan.ipp.applet.models;

import com.melbevan.ipp.applet.utils.AppletUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses a line-based transfer manifest: an XferList open tag on the first line, then Xfer entries
 * whose following lines are their content, then an XferList close tag.
 */
public class TransferManifestModel
{
  // Private Instance Variables - 
  private String sTransferManifest;
  private String sXferListVIN;
  private String sXferListESN;
  /**
   * Boxed, so null means no XferList open tag has been read yet.
   */
  private Long   lXferListTotalSize;
  private Vector vTransferItems;

  // Public Constants - 
  public static final String TAG_XFERLIST_OPEN  = "XferList";
  public static final String TAG_XFERLIST_CLOSE = "/XferList";
  public static final String TAG_XFER_OPEN      = "Xfer";
  public static final String TAG_XFER_CLOSE     = "/Xfer";

  public static final String XFERLIST_ATTR_VIN       = "vin";
  public static final String XFERLIST_ATTR_ESN       = "esn";
  public static final String XFERLIST_ATTR_TOTALSIZE = "totalsize";

  public static final String XFER_ATTR_TYP    = "typ";
  public static final String XFER_ATTR_FPN    = "fpn";
  public static final String XFER_ATTR_REFFPN = "reffpn";
  public static final String XFER_ATTR_LOC    = "loc";
  public static final String XFER_ATTR_FILE   = "file";

  public static final String XML_CDATA_OPEN  = "<![CDATA[";
  public static final String XML_CDATA_CLOSE = "]]>";

  public TransferManifestModel()
  {
    this.sTransferManifest = null;
    this.sXferListVIN = null;
    this.sXferListESN = null;
    this.lXferListTotalSize = null;
    // Stays null until parseTransferManifest runs, so getINbrTransferItems and getOTransferItem
    // throw NullPointerException before then.
    this.vTransferItems = null;
  }

  /**
   * Fills VIN, ESN, total size and the item list. Throws IllegalArgumentException at the first tag that
   * is out of order or missing a required attribute, or when an Xfer is left open.
   */
  public void parseTransferManifest()
    throws Exception
  {
    AppletUtils.debug("Method Entry: TransferManifestModel.parseTransferManifest");
        
    AppletUtils.assertCondition((this.sTransferManifest != null),
      "Must first call setSTransferManifest()");

    // Results are reset on every call. If parsing throws, they keep whatever was read before the
    // failing line.
    this.sXferListVIN       = null;
    this.sXferListESN       = null;
    this.lXferListTotalSize = null;
    this.vTransferItems     = new Vector();

    // Splits on "\n" only, so with CRLF input each line keeps its trailing '\r'.
    String sTransferManifestLines[] =  this.sTransferManifest.split("\n");

    String sTransferManifestLine = null;
    Hashtable hXMLAttributes = null;
    String sXMLElement = null;

    boolean bXferListOpenFound  = false;
    boolean bXferListCloseFound = false;

    // Only one Xfer may be open at a time; a second open tag before its close is rejected.
    boolean bXferItemOpen       = false;
    TransferItem oTransferItem  = null;

    // Use the Split String to read the Transfer Manifest a Line at a time -
    for (int i = 0; i < sTransferManifestLines.length; i++)
    {
      // Step order matters: CDATA marker lines are dropped even inside an open Xfer, and the
      // content test runs before the blank-line test, so blank lines inside an item are kept as
      // content.
      sTransferManifestLine = sTransferManifestLines[i];

      // Remove leading space/null characters from the Transfer Manifest Line -
      while ((sTransferManifestLine.startsWith(" ")) ||
             ((sTransferManifestLine.length() > 0) &&
              (sTransferManifestLine.charAt(0) == (char) 0x0000)))
      {
        // Only spaces and NUL characters are stripped, so a tab-indented CDATA marker is not
        // skipped.
        sTransferManifestLine =
          sTransferManifestLine.substring(1);
      }

      // Skip the CDATA tag(s) -
      if ((sTransferManifestLine.startsWith(TransferManifestModel.XML_CDATA_OPEN)) ||
          (sTransferManifestLine.startsWith(TransferManifestModel.XML_CDATA_CLOSE)))
      {
        continue;   // Skip to the next Line -
      }

      // Check for XferItem File Content -
      if ((bXferItemOpen) && (sTransferManifestLine.indexOf("</" + TAG_XFER_OPEN) == -1))
      {
        // While an Xfer is open, every line without "</Xfer" is content. The open item is always
        // the last in the vector, because validateXferOpen appends it.
        oTransferItem =
          (TransferItem)this.vTransferItems.get(this.vTransferItems.size() - 1);
          
        // Adds the original line, not the stripped one, so content keeps its leading spaces.
        oTransferItem.addSXferContent(sTransferManifestLines[i]);

        continue;   // Skip to the next Line -
      }

      // If there is no line to process, skip it -
      if (sTransferManifestLine.length() == 0)
      {
        // Blank lines outside an item stop here. The rest go to parseXMLTag, and a result with no
        // entries, or an element other than the four tags, changes nothing.
        continue;   // Skip to the next Line -
      }

      // Check for next XML Tag -
      hXMLAttributes = AppletUtils.parseXMLTag(sTransferManifestLine);

      // If there are HashTable Entries, process this XMLTag - 
      if (hXMLAttributes.size() != 0)
      {
        // Get the XMLELEMENT Attribute Value from the hXMLAttributes HashTable - 
        sXMLElement = (String)hXMLAttributes.get(AppletUtils.PARSEXMLTAG_XML_ELEMENT);

        // Validate the XferList Open Tag -
        if (sXMLElement.equals(TransferManifestModel.TAG_XFERLIST_OPEN))
        {
          // Validate the XMLTAG Unconditionally - Exception() on any Error
          validateXferListOpen(hXMLAttributes,
                               bXferListOpenFound,  // If TRUE - Error - Multiple Tags
                               bXferListCloseFound,
                               // Pass Actual Files Lines Read - iLinesRead = i + 1
                               i + 1);              // Must be first Line Read

          // Initialize Open Flag to True -
          bXferListOpenFound = true;
        }

        // Validate the Xfer Open Tag -
        else if (sXMLElement.equals(TransferManifestModel.TAG_XFER_OPEN))
        {
          // Validate the XMLTAG Unconditionally - Exception() on any Error
          validateXferOpen(hXMLAttributes,
                           bXferListOpenFound,  // If FALSE - Error - Missing Open Tag
                           bXferListCloseFound, // If TRUE  - Error - Transfer Open After Close
                           bXferItemOpen);      // If TRUE  - Error - Transfer Open Before Close

          // Set the Transfer Item Open Flag - A self-closing tag has no Transfer Item
          // Content and is Already Closed - Set Flag based on "SELFCLOSINGTAG" Attribute
          bXferItemOpen = !((Boolean)hXMLAttributes.get(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG)).booleanValue();
        }

        // Validate the Xfer Close Tag -
        else if (sXMLElement.equals(TransferManifestModel.TAG_XFER_CLOSE))
        {
          // Validate the XMLTAG Unconditionally - Exception() on any Error
          validateXferClose(hXMLAttributes,
                            bXferListOpenFound,  // If FALSE - Error - Missing Open Tag
                            bXferListCloseFound, // If TRUE  - Error - Transfer Close After XferList Close
                            bXferItemOpen);      // If FALSE - Error - Transfer Close Before Open

          // Reset the Transfer Item Open Flag -
          bXferItemOpen = false;
        }

        // Validate the XferList Close Tag -
        else if (sXMLElement.equals(TransferManifestModel.TAG_XFERLIST_CLOSE))
        {
          // Validate the XMLTAG Unconditionally - Exception() on any Error
          validateXferListClose(hXMLAttributes,          
                                bXferListOpenFound,  // If FALSE - Error - Close Tag Before Open
                                bXferListCloseFound);// If TRUE  - Error - Multiple  Tag

          // Initialize Close Flag to True -
          bXferListCloseFound = true;
        }

      } // if (hXMLAttributes.size() != 0)

    } // for (int i = 0; i < sTransferManifestLines.length; i++)

    // Validate XferList Tag Found After Processing All Lines - 
    if (!bXferListOpenFound)
    {
      // Reached only when every tag passed validation. An empty manifest splits into one blank
      // line and ends here.
      throw new IllegalArgumentException("TransferManifestModel.parseTransferManifest: No XferList Open Tag");
    }

    // Validate XferList Tag Found After Processing All Lines - 
    if (!bXferListCloseFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.parseTransferManifest: No XferList Close Tag");
    }

    // Validate the Last Xfer Tag was Closed before the XferList Close Tag -
    if (bXferItemOpen)
    {
      throw new IllegalArgumentException("TransferManifestModel.parseTransferManifest: Xfer Close Tag Missing");
    }

    AppletUtils.debug("Method Exit: TransferManifestModel.parseTransferManifest");
  }

  /**
   * XferList must be on the first line and appear once; vin and totalsize are required.
   */
  private void validateXferListOpen(Hashtable hXMLAttributes,
                                    boolean   bXferListOpenFound,
                                    boolean   bXferListCloseFound,
                                    int       iLinesRead)
  {
    AppletUtils.debug("Method Entry: TransferManifestModel.validateXferListOpen");

    // Check for Multiple XferList Open Tags
    if (bXferListOpenFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferListOpen: Multiple XferList Open Tags");
    }

    // Check for XferList Tag as First Manifest File Line Read (iLinesRead = i + 1) -
    if (iLinesRead != 1)
    {
      // iLinesRead counts split lines from 1, including CDATA marker and blank lines, so a
      // manifest starting with "<![CDATA[" puts XferList on line 2 and fails here.
      throw new IllegalArgumentException("TransferManifestModel.validateXferListOpen: XferList Open Tag must be First Line");
    }

    // Get the XMLAttribute Values from the Cache - ESN is optional
    this.sXferListVIN = (String)hXMLAttributes.get(TransferManifestModel.XFERLIST_ATTR_VIN);
    this.sXferListESN = (String)hXMLAttributes.get(TransferManifestModel.XFERLIST_ATTR_ESN);

    // Validate the XMLAttribute Value -
    if ((this.sXferListVIN == null) || (this.sXferListVIN.length() == 0))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferListOpen: VIN: Missing Required Attribute");
    }

    // Get the XMLAttribute Value from the Cache -
    String sXferListTotalSize =
      (String)hXMLAttributes.get(TransferManifestModel.XFERLIST_ATTR_TOTALSIZE);

    // Validate the XMLAttribute Value -
    if ((sXferListTotalSize == null) ||
        (sXferListTotalSize.length() == 0))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferListOpen: Total Size: Missing Required Attribute");
    }

    // Validate XMLAttribute Value is a Long Value - 
    try
    {
      // "1048576" gives 1048576. A sign is accepted, so "-5" passes, while "12KB" or a value past
      // Long.MAX_VALUE fails.
      this.lXferListTotalSize = new Long(Long.parseLong(sXferListTotalSize));
    }
    catch (Exception oException)
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferListOpen: File Lines: Invalid Value");
    }

    AppletUtils.debug("Method Exit: TransferManifestModel.validateXferListOpen");
  }

  /**
   * Type must match one of the six constants exactly, case included. fpn is required for STATIC,
   * CACHED and DYNAMIC; loc for STATIC, CACHED, SESSION and COOKIE; file always; reffpn never. An
   * INLINE entry needs only file.
   */
  private void validateXferOpen(Hashtable hXMLAttributes,
                                boolean   bXferListOpenFound,
                                boolean   bXferListCloseFound,
                                boolean   bXferItemOpen)
  {
    AppletUtils.debug("Method Entry: TransferManifestModel.validateXferOpen");

    // Check for Open XferList Tag before Transfer Open Tag
    if (!bXferListOpenFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: Xfer Open Tag before XferList Open Tag");
    }

    // Check for Transfer Open after XferList Close Tag
    if (bXferListCloseFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: Xfer Open Tag after XferList Close Tag");
    }

    // Check for Transfer Open before prior Transfer Close Tag
    if (bXferItemOpen)
    {
      // bXferItemOpen is set only for an Xfer that is not self-closing, so a self-closing one
      // takes no content and needs no close tag.
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: Xfer Open Tag before prior Xfer Tag is Closed");
    }

    // Get the XMLAttribute Value from the Cache -
    String sXferType =
      (String)hXMLAttributes.get(TransferManifestModel.XFER_ATTR_TYP);

    // Validate the XMLAttribute Value -
    if ((sXferType == null) || (sXferType.length() == 0))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: Type: Missing Required Attribute");
    }

    // Validate the XMLAttribute Value - Type Must be "STATIC | CACHED | DYNAMIC | INLINE | SESSION | COOKIE"
    if ((sXferType.equals(TransferItem.XFER_TYP_STATIC  ) == false) &&
        (sXferType.equals(TransferItem.XFER_TYP_CACHED  ) == false) &&
        (sXferType.equals(TransferItem.XFER_TYP_DYNAMIC ) == false) &&
        (sXferType.equals(TransferItem.XFER_TYP_INLINE  ) == false) &&
        (sXferType.equals(TransferItem.XFER_TYP_SESSION ) == false) &&
        (sXferType.equals(TransferItem.XFER_TYP_COOKIE  ) == false))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: Type: Invalid Value");
    }

    // Get the XMLAttribute Value from the Cache -
    String sXferFPN =
      (String)hXMLAttributes.get(TransferManifestModel.XFER_ATTR_FPN);

    // Validate the XMLAttribute Value - FPN required for STATIC | CACHED | DYNAMIC
    if ((sXferType.equals(TransferItem.XFER_TYP_STATIC)  ||
         sXferType.equals(TransferItem.XFER_TYP_CACHED)  ||
         sXferType.equals(TransferItem.XFER_TYP_DYNAMIC)) &&
        ((sXferFPN == null) || (sXferFPN.length()  == 0)))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: FPN: Missing Required Attribute");
    }

    // Get the XMLAttribute Value from the Cache -
    String sXferReferenceFPN =
      (String)hXMLAttributes.get(TransferManifestModel.XFER_ATTR_REFFPN);

    // Get the XMLAttribute Value from the Cache -
    String sXferFile =
      (String)hXMLAttributes.get(TransferManifestModel.XFER_ATTR_FILE);

    // Validate the XMLAttribute Value - File is Non-Blank
    if ((sXferFile == null) || (sXferFile.length()  == 0))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: File: Missing Required Attribute");
    }

    // Get the XMLAttribute Value from the Cache -
    String sXferLocation =
      (String)hXMLAttributes.get(TransferManifestModel.XFER_ATTR_LOC);

    // Validate the XMLAttribute Value - Location required for STATIC | CACHED | SESSION | COOKIE
    if ((sXferType.equals(TransferItem.XFER_TYP_STATIC)  ||
         sXferType.equals(TransferItem.XFER_TYP_CACHED)  ||
         sXferType.equals(TransferItem.XFER_TYP_SESSION) ||
         sXferType.equals(TransferItem.XFER_TYP_COOKIE)) &&
        ((sXferLocation == null) || (sXferLocation.length()  == 0)))
    {
      // Fail the XMLAttribute Value -
      throw new IllegalArgumentException("TransferManifestModel.validateXferOpen: File: Missing Required Attribute");
    }

    // Appending here lets parseTransferManifest find the open item at the end of the vector when
    // content lines follow.
    this.vTransferItems.add(new TransferItem(sXferType,
                                             sXferFPN,
                                             sXferReferenceFPN,
                                             sXferFile,
                                             sXferLocation));

    AppletUtils.debug("Method Exit: TransferManifestModel.validateXferOpen");
  }

  /**
   * Checks nesting only; the close tag's attributes are not read.
   */
  private void validateXferClose(Hashtable hXMLAttributes,
                                 boolean   bXferListOpenFound,
                                 boolean   bXferListCloseFound,
                                 boolean   bXferItemOpen)
  {
    AppletUtils.debug("Method Entry: TransferManifestModel.validateXferClose");

    // Check for Open XferList Tag before Transfer Close Tag
    if (!bXferListOpenFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferClose: Xfer Close Tag before XferList Open Tag");
    }

    // Check for Transfer Close after XferList Close Tag
    if (bXferListCloseFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferClose: Xfer Close Tag after XferList Close Tag");
    }

    // Check for Transfer Close before Transfer Open Tag
    if (!bXferItemOpen)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferClose: Xfer Close Tag before Xfer Open Tag");
    }

    AppletUtils.debug("Method Exit: TransferManifestModel.validateXferClose");
  }

  /**
   * The XferList close tag must follow its open tag and appear once.
   */
  private void validateXferListClose(Hashtable hXMLAttributes,
                                     boolean   bXferListOpenFound,
                                     boolean   bXferListCloseFound)
  {
    AppletUtils.debug("Method Entry: TransferManifestModel.validateXferListClose");

    // Check for Open XferList Tag before XferList Close Tag
    if (!bXferListOpenFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferListClose: XferList Close Tag Before XferList Open Tag");
    }

    // Check for Multiple XferList Close Tags
    if (bXferListCloseFound)
    {
      throw new IllegalArgumentException("TransferManifestModel.validateXferListClose: Multiple XferList Close Tags");
    }

    AppletUtils.debug("Method Exit: TransferManifestModel.validateXferListClose");
  }

  /**
   * Does not clear earlier results; they change only when parseTransferManifest runs.
   */
  public void setSTransferManifest(String sTransferManifest)
  {
    this.sTransferManifest = sTransferManifest;
  }

  public String getSTransferManifest()
  {
    return this.sTransferManifest;
  }

  public String getSXferListVIN()
  {
    return this.sXferListVIN;
  }

  public String getSXferListESN()
  {
    return this.sXferListESN;
  }

  public Long getLXferListTotalSize()
  {
    return this.lXferListTotalSize;
  }

  public int getINbrTransferItems()
  {
    return this.vTransferItems.size();
  }

  public TransferItem getOTransferItem(int iTransferItemIndex)
  {
    return (TransferItem)this.vTransferItems.get(iTransferItemIndex);
  }

}
