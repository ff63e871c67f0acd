package com.melbevan.ipp.applet.utils;

/**
 * <p>
 * Title: MGMException
 * </p>
 * <p>
 * Description: Reports a use case error of the remote service; the message is the text of its
 * MGMError header (a CONTROL| code)
 * </p>
 */
public class MGMException extends Exception {

   /**
    * @param String sMessage - text of the service's MGMError header
    */
   public MGMException(String sMessage) {
      super(sMessage);
   }
}
