/*
 * Runs the upload model directly against a small HTTP server whose answer body is whatever sAnswer
 * holds, so each test chooses the per-file statuses the service reports. Setup gives a fresh model
 * a shared vector of log files, a limit of two files and ten bytes per file. logFile writes a file
 * into a temporary folder, wraps it as a selected or unselected LogFile and adds it to that
 * vector. After run, the tests read each LogFile's status, the recorded upload exception and
 * whether the file is still on disk.
 */
package com.melbevan.ipp.applet.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbevan.ipp.applet.AppletTestSupport;
import com.melbevan.ipp.applet.mgmEvent.MGMEventController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessController;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The upload's limits and its reading of the service's answer, which the test serves itself.
 */
public class UploadModelTest {

    /**
     * The one answer for every request; each line has the form "file=<path>", status=<code>, as
     * line builds it.
     */
    private String sAnswer;
    private HttpServer oServer;
    private File oFolder;
    private Vector vLogFiles;
    private UploadModel oUploadModel;

    @Before
    public void serve() throws IOException {
        oServer = AppletTestSupport.serve(this::answer);
        oFolder = Files.createTempDirectory("logs").toFile();
        vLogFiles = new Vector();
        oUploadModel = new UploadModel();
        oUploadModel.setVLocalLogFiles(vLogFiles);
        oUploadModel.setOLogFileHandlerURL(new URL("http://localhost:" + oServer.getAddress().getPort() + "/"));
        // At most two files per upload, each at most ten bytes long.
        oUploadModel.setIUploadMaxLogFiles(2);
        oUploadModel.setLUploadMaxLogFileLength(10);
        oUploadModel.setIUploadBufferSize(64);
        oUploadModel.setOMGMEventController(new MGMEventController());
        oUploadModel.setOAccessControlContext(AccessController.getContext());
    }

    @After
    public void stop() throws IOException {
        oServer.stop(0);
        AppletTestSupport.remove(oFolder);
    }

    private void answer(HttpExchange oExchange) throws IOException {
        oExchange.getRequestBody().readAllBytes();
        oExchange.sendResponseHeaders(200, 0);
        oExchange.getResponseBody().write(sAnswer.getBytes());
        oExchange.close();
    }

    private LogFile logFile(String sName, String sContent, boolean bSelected) throws IOException {
        File oFile = new File(oFolder, sName);
        Files.write(oFile.toPath(), sContent.getBytes());
        LogFile oLogFile = new LogFile(oFile.getPath(), oFile.getAbsolutePath(), oFile.length(), oFile);
        oLogFile.setBLogFileSelectedForUpload(bSelected);
        vLogFiles.add(oLogFile);
        return oLogFile;
    }

    private String line(LogFile oLogFile, String sStatus) {
        // For a file at /tmp/x/sent.log and status 0 this gives "file=/tmp/x/sent.log", status=0
        // followed by a newline.
        return "\"file=" + oLogFile.getSLogFilePath() + "\", status=" + sStatus + "\n";
    }

    @Test
    public void limitsSkipLongFilesAndFilesPastTheCount() throws Exception {
        // Selected, but 19 bytes long, which is over the ten-byte limit.
        LogFile oLong = logFile("long.log", "more than ten bytes", true);
        LogFile oSent = logFile("sent.log", "short", true);
        LogFile oPast = logFile("past.log", "short", true);
        LogFile oUnselected = logFile("unselected.log", "short", false);
        // The answer names only sent.log, the only file within both limits.
        sAnswer = line(oSent, "0");

        oUploadModel.run();

        assertNull(oUploadModel.getOUploadException());
        assertTrue(oUploadModel.isBUploadDone());
        // The long file still counts toward the limit of two.
        assertEquals("NotUploadedMaxLengthExceeded", oLong.getSLogFileStatus());
        assertEquals("UploadSuccessfulDeleted", oSent.getSLogFileStatus());
        // Traced in vector order: long.log takes the first of the two places, sent.log the second,
        // and past.log would be the third; unselected.log is never counted.
        assertEquals("NotUploadedMaxFilesExceeded", oPast.getSLogFileStatus());
        assertEquals("NotUploaded", oUnselected.getSLogFileStatus());
        // Status 0 marks success and deletes the sent file, while the skipped file stays on disk.
        assertFalse(new File(oSent.getSLogFilePath()).exists());
        assertTrue(new File(oPast.getSLogFilePath()).exists());
    }

    @Test
    public void answerSetsEachFilesStatus() throws Exception {
        LogFile oKept = logFile("kept.log", "a", true);
        LogFile oFailed = logFile("failed.log", "b", true);
        oUploadModel.setIUploadMaxLogFiles(5);
        // The limit is raised to five so both files are sent, and each gets its own line in the
        // answer.
        sAnswer = line(oKept, "E|42") + line(oFailed, "E|500");

        oUploadModel.run();

        assertNull(oUploadModel.getOUploadException());
        // For these two answers, E|42 is kept as the file's status text and the file stays on
        // disk, while E|500 is reported as UploadFailed.
        assertEquals("E|42", oKept.getSLogFileStatus());
        assertEquals("UploadFailed", oFailed.getSLogFileStatus());
        assertTrue(new File(oKept.getSLogFilePath()).exists());
    }

    @Test
    public void answerErrorsFailTheUpload() throws Exception {
        LogFile oLogFile = logFile("a.log", "a", true);
        // Each pair is an answer body and the text that its recorded exception must contain.
        String[][] aAnswers = {
            {"status=0", "Log File Name: Missing Parm"},
            {"\"file=" + oLogFile.getSLogFilePath() + "\"", "Log File Status: Missing Parm"},
            {line(oLogFile, "0").trim() + ",file=x", "Log File Name: Multiple Parms"},
            {line(oLogFile, "0").trim() + ",status=1", "Log File Status: Multiple Parms"},
            {line(oLogFile, "0").trim() + ",size=1", "Invalid Parameter"},
            {"file=/no/such.log,status=0", "Log File Name: Invalid Value"}};
        for (String[] aAnswer : aAnswers) {
            sAnswer = aAnswer[0];
            // The same model and log list are run again for each answer.
            oUploadModel.run();
            assertTrue(oUploadModel.isBUploadDone());
            assertTrue(aAnswer[1], String.valueOf(oUploadModel.getOUploadException()).contains(aAnswer[1]));
            // A refused answer deletes nothing.
            assertTrue(new File(oLogFile.getSLogFilePath()).exists());
        }
    }
}
