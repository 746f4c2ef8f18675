/*
 * Checks the status text that WebEyeViewer.statusText picks for each frame type in both languages,
 * then runs the whole viewer from main against a CameraStandIn server. That run waits for a
 * decoded picture and compares a screen capture of the decoder component with the source picture.
 * It then calls connectOrDisconnect on the event thread three times: to disconnect, to reconnect
 * with a fresh login, and to disconnect again before dispose.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class WebEyeViewerTest {

    @Test
    void statusTextForEachFrameType() {
        // Each case pairs a frame type with its StringTable array, indexed by language; a bad
        // image format shows the text for an unknown frame type.
        Object[][] cases = {
            {WebEyeController.TOF_NO_VIDEO, StringTable.strNoVideo},
            {WebEyeController.TOF_UNAUTHORIZED, StringTable.strUnauthIP},
            {WebEyeController.TOF_SERVER_FULL, StringTable.strServerIsFull},
            {WebEyeController.TOF_DISABLED_CHANNEL, StringTable.strChannelDisabled},
            {WebEyeController.TOF_UNAUTHORIZED_USER, StringTable.strUnauthUser},
            {WebEyeController.TOF_UNAUTHORIZED_VIDEO_ACCESS, StringTable.strNoVideoControl},
            {WebEyeController.TOF_UNAUTHORIZED_PTZ_ACCESS, StringTable.strNoPTZControl},
            {WebEyeController.TOF_BAD_IMAGE_FORMAT, StringTable.strUnknownTOF},
            {(byte) WebEyeController.__ERROR__, StringTable.strDisconnected},
        };
        // Languages 0 and 1 are checked, so every array used here must hold at least two entries.
        for (int lang = 0; lang < 2; lang++)
            for (Object[] c : cases)
                assertEquals(((String[]) c[1])[lang], WebEyeViewer.statusText((Byte) c[0], lang));
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, then asserts once more so that a timeout
     * fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void viewerShowsTheCameraPictureThenDisconnectsAndResumes() throws Exception {
        CameraStandIn camera = WebEyeControllerTest.camera();
        try {
            // The arguments are host, port, user id and password; main opens the WebEyeViewer
            // frame that the next line looks up.
            WebEyeViewer.main(new String[] {"127.0.0.1", String.valueOf(camera.port), "admin", "secret"});
            WebEyeViewer viewer = (WebEyeViewer) Arrays.stream(Frame.getFrames())
                    .filter(frame -> frame instanceof WebEyeViewer).findFirst().get();
            // An empty status means a picture has been decoded and no error text is shown.
            waitFor(() -> viewer.decoder.getImage() != null && viewer.status.getText().isEmpty());
            Thread.sleep(500);
            Point at = viewer.decoder.getLocationOnScreen();
            // The capture reads the screen itself, so the decoder component must be visible at 360
            // by 243; the error bound of 6 is looser than the 4 used on the decoded image.
            BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x, at.y, 360, 243));
            int[] seen = shot.getRGB(0, 0, 360, 243, null, 0, 360);
            assertTrue(FrameDecodeTest.meanError(WebEyeControllerTest.RGB, true, seen, 360, 243, false) < 6);

            // invokeAndWait runs the toggle on the event thread and returns only once it has run.
            EventQueue.invokeAndWait(viewer::connectOrDisconnect);
            // once the frame loop has come to rest, a picture read before Disconnect has been shown
            Thread frames = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> thread.getName().equals("frames")).findFirst().get();
            waitFor(() -> frames.getState() == Thread.State.WAITING);
            assertEquals(StringTable.strDisconnected[0], viewer.status.getText());
            EventQueue.invokeAndWait(viewer::connectOrDisconnect);
            // A second accepted admin login shows that the viewer logged in again on its new
            // connection.
            waitFor(() -> viewer.status.getText().isEmpty()
                    && camera.log.stream().filter(line -> line.equals("REQ_AUTH admin accepted")).count() == 2);
            EventQueue.invokeAndWait(viewer::connectOrDisconnect);
            viewer.dispose();
        } finally {
            // Closing in finally frees the server even when an assertion fails.
            camera.close();
        }
    }
}
