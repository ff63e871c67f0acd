/*
 * Holds one transfer entry built by the manifest parser: its type, FPN, reference FPN, file and
 * location, plus any body lines. The constructor is package-private, so items are created only
 * within this package. The content list starts empty and is appended to one line at a time through
 * addSXferContent.
 */
package com.melbevan.ipp.applet.models;

import java.util.Vector;

public class TransferItem
{
  // Private Instance Variables - 
  private String sXferType;
  private String sXferFPN;
  private String sXferReferenceFPN;
  private String sXferFile;
  private String sXferLocation;
  /**
   * Grows in call order; getVXferContent returns this same Vector, so lines added after a caller
   * fetched it show through.
   */
  private Vector vXferContent;

  // Public Constants -
  public static final String XFER_TYP_STATIC  = "STATIC";
  public static final String XFER_TYP_CACHED  = "CACHED";
  public static final String XFER_TYP_DYNAMIC = "DYNAMIC";
  public static final String XFER_TYP_INLINE  = "INLINE";
  public static final String XFER_TYP_SESSION = "SESSION";
  /**
   * The manifest parser accepts exactly these six type strings, compared with equals, so case must
   * match.
   */
  public static final String XFER_TYP_COOKIE  = "COOKIE";

  /**
   *  class constructor
   */
  TransferItem(String sXferType,
               String sXferFPN, 
               String sXferReferenceFPN,
               String sXferFile, 
               String sXferLocation)
  {
    this.sXferType = sXferType;
    this.sXferFPN  = sXferFPN;
    this.sXferReferenceFPN = sXferReferenceFPN;
    this.sXferFile = sXferFile;
    this.sXferLocation = sXferLocation;
    this.vXferContent  = new Vector();
  }

  public String getSXferType()
  {
    return this.sXferType;
  }

  public String getSXferFPN()
  {
    return this.sXferFPN;
  }

  public String getSXferReferenceFPN()
  {
    return this.sXferReferenceFPN;
  }

  public String getSXferFile()
  {
    return this.sXferFile;
  }

  public String getSXferLocation()
  {
    return this.sXferLocation;
  }

  public void addSXferContent(String sXferContent)
  {
    this.vXferContent.add(sXferContent);
  }

  public Vector getVXferContent()
  {
    return this.vXferContent;
  }

}
