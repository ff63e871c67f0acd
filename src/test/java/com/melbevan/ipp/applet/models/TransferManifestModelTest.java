/*
 * Checks the transfer manifest parser on text built from the three fragments below: the list open
 * tag, a self-closing CACHED item, and the open tag of an INLINE item whose following lines are
 * its content. parse sets the text and then parses it. Every refusal is an
 * IllegalArgumentException whose message names the rule broken, which assertRefused matches by
 * substring. One test reads back the list, its items and their content; the others go through tag
 * order and required attributes.
 */
package com.melbevan.ipp.applet.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TransferManifestModelTest {

    /**
     * Each fragment ends in a newline, so joined fragments give one tag per line.
     */
    private static final String LIST = "<XferList vin=\"V1\" totalsize=\"42\">\n";
    private static final String CACHED = "<Xfer typ=\"CACHED\" fpn=\"p1\" file=\"SYNC\\p.xml\" loc=\"http://h/p.xml\"/>\n";
    private static final String INLINE = "<Xfer typ=\"INLINE\" file=\"SYNC\\i.txt\">\n";

    private static TransferManifestModel parse(String sManifest) throws Exception {
        TransferManifestModel oTransferManifestModel = new TransferManifestModel();
        oTransferManifestModel.setSTransferManifest(sManifest);
        oTransferManifestModel.parseTransferManifest();
        return oTransferManifestModel;
    }

    @Test
    public void parsesTheListItsItemsAndTheirContent() throws Exception {
        // The blank line between items is skipped; inside the INLINE item the leading spaces are
        // kept, the CDATA markers are dropped, and the one blank line survives as an empty entry.
        TransferManifestModel oModel = parse(LIST + CACHED + "\n" + INLINE + "  line one\n<![CDATA[\n\nline two\n]]>\n"
                + "</Xfer>\n</XferList>\n");

        assertEquals("V1", oModel.getSXferListVIN());
        // The total size is read as a Long.
        assertEquals(Long.valueOf(42), oModel.getLXferListTotalSize());
        assertEquals(2, oModel.getINbrTransferItems());
        TransferItem oCached = oModel.getOTransferItem(0);
        assertEquals("CACHED", oCached.getSXferType());
        assertEquals("p1", oCached.getSXferFPN());
        assertEquals("SYNC\\p.xml", oCached.getSXferFile());
        assertEquals("http://h/p.xml", oCached.getSXferLocation());
        // A self-closing CACHED item has no content lines.
        assertEquals(0, oCached.getVXferContent().size());
        TransferItem oInline = oModel.getOTransferItem(1);
        assertEquals("INLINE", oInline.getSXferType());
        assertEquals(Arrays.asList("  line one", "", "line two"), oInline.getVXferContent());
    }

    private static void assertRefused(String sManifest, String sMessage) {
        Exception oException = assertThrows(IllegalArgumentException.class, () -> parse(sManifest));
        assertTrue(oException.getMessage(), oException.getMessage().contains(sMessage));
    }

    @Test
    public void refusesTagsOutOfOrder() {
        assertRefused("", "No XferList Open Tag");
        assertRefused(LIST, "No XferList Close Tag");
        // The list tag must be on the first line, so even one blank line before it is refused.
        assertRefused("\n" + LIST + "</XferList>", "must be First Line");
        assertRefused(LIST + LIST + "</XferList>", "Multiple XferList Open Tags");
        assertRefused(CACHED + LIST + "</XferList>", "Xfer Open Tag before XferList Open Tag");
        assertRefused(LIST + "</XferList>\n" + CACHED, "Xfer Open Tag after XferList Close Tag");
        // While an Xfer is open, only a line holding "</Xfer" is read as a tag.
        assertRefused(LIST + INLINE + "<Xfer typ=\"INLINE\" file=\"</Xfer\"/>\n", "Xfer Open Tag before prior Xfer Tag is Closed");
        assertRefused("</Xfer>\n" + LIST, "Xfer Close Tag before XferList Open Tag");
        assertRefused(LIST + CACHED + "</Xfer>\n</XferList>", "Xfer Close Tag before Xfer Open Tag");
        assertRefused(LIST + "</XferList>\n</Xfer>", "Xfer Close Tag after XferList Close Tag");
        assertRefused("</XferList>\n" + LIST, "XferList Close Tag Before XferList Open Tag");
        assertRefused(LIST + "</XferList>\n</XferList>", "Multiple XferList Close Tags");
    }

    @Test
    public void refusesMissingOrInvalidAttributes() {
        assertRefused("<XferList totalsize=\"1\">\n</XferList>", "VIN: Missing Required Attribute");
        assertRefused("<XferList vin=\"V\">\n</XferList>", "Total Size: Missing Required Attribute");
        // A totalsize that is not a plain number, such as 12KB, is refused as an invalid value.
        assertRefused("<XferList vin=\"V\" totalsize=\"12KB\">\n</XferList>", "File Lines: Invalid Value");
        assertRefused(LIST + "<Xfer file=\"f\"/>\n</XferList>", "Type: Missing Required Attribute");
        // Type values are case sensitive: lower-case cached is refused.
        assertRefused(LIST + "<Xfer typ=\"cached\" file=\"f\"/>\n</XferList>", "Type: Invalid Value");
        // A CACHED item needs fpn as well as file and loc.
        assertRefused(LIST + "<Xfer typ=\"CACHED\" file=\"f\" loc=\"l\"/>\n</XferList>", "FPN: Missing Required Attribute");
        // file is required for INLINE items too.
        assertRefused(LIST + "<Xfer typ=\"INLINE\"/>\n</XferList>", "File: Missing Required Attribute");
        // A CACHED item without loc is refused with a message containing the same File text.
        assertRefused(LIST + "<Xfer typ=\"CACHED\" fpn=\"p\" file=\"f\"/>\n</XferList>", "File: Missing Required Attribute");
    }
}
