/*
 * Checks that the event controller delivers each fired event to its listeners in the order they
 * were added, and that a removed listener hears nothing afterwards. Both listeners record into one
 * list, so the list's order shows the delivery order across the two events.
 */
package com.melbevan.ipp.applet.mgmEvent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MGMEventControllerTest {

    @Test
    public void firesToEachListenerInTurn() {
        List<String> vHeard = new ArrayList<String>();
        MGMEventListener oFirst = oEvent -> vHeard.add("first " + oEvent.getSMGMEventName());
        MGMEventListener oSecond = oEvent -> vHeard.add("second " + oEvent.getSMGMEventName());
        MGMEventController oController = new MGMEventController();
        oController.addMGMEventListener(oFirst);
        oController.addMGMEventListener(oSecond);

        // The event name getter returns the text form of the constant, here UploadSuccessful.
        oController.fireMGMEvent(new MGMEvent(this, MGMEvent.MGM_EVENT_UPLOAD_SUCCESSFUL, null));
        oController.removeMGMEventListener(oFirst);
        oController.fireMGMEvent(new MGMEvent(this, MGMEvent.MGM_EVENT_DOWNLOAD_FAILED, null));

        assertEquals(List.of("first UploadSuccessful", "second UploadSuccessful", "second DownloadFailed"), vHeard);
    }
}
