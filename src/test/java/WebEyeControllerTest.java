/*
 * Runs WebEyeController against a CameraStandIn server on loopback, then checks the replies it
 * gets and the server's state and log. Each test calls connect, which builds a fresh server from
 * the fixed options plus the test's own, stores it in camera and connects to it; stop closes that
 * server after the test. Picture frames are decoded through WebEyeViewer.updateFrame into a
 * WebEyeDecoder and compared with RGB by mean error. CameraStandIn handles one socket's commands
 * in order on one thread, so once a reply has been read, every command sent before its request has
 * already been applied.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebEyeControllerTest {
    /**
     * RGB fills a 720 by 486 image row by row, so it must hold 349920 pixels, each as 0xRRGGBB.
     */
    static final int[] RGB = FrameDecodeTest.picture(true, false);
    /**
     * Set by connect; a test that connects twice must close the older server itself, because stop
     * closes only the one held here.
     */
    CameraStandIn camera;

    /** Starts the stand-in on a free loopback port: channel 0 shows the test picture. */
    static CameraStandIn camera(String... args) throws IOException {
        BufferedImage image = new BufferedImage(720, 486, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 720, 486, RGB, 0, 720);
        // CameraStandIn loads each --channel picture from a file, so the image goes through a
        // temporary PNG that is removed when the JVM exits.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // Port 0 makes the server take a free port; admin may use both video controls and
        // pan/tilt/zoom, guest has neither right, and the picture becomes channel 0.
        String[] all = {"--port", "0", "--channel", file.getPath(), "--user", "admin:secret:vp", "--user", "guest:guest"};
        all = Arrays.copyOf(all, all.length + args.length);
        // Extra options go after the eight fixed entries; a further --channel is appended, so
        // "--channel none" becomes channel 1.
        System.arraycopy(args, 0, all, 8, args.length);
        CameraStandIn camera = new CameraStandIn(all);
        // start binds the socket before it returns and stores the bound port, so camera.port
        // already holds the real port when connect reads it.
        camera.start();
        return camera;
    }

    WebEyeController connect(String... args) throws IOException {
        camera = camera(args);
        WebEyeController controller = new WebEyeController(WaveletParm.RES_MEDIUM, 0, false);
        assertTrue(controller.connect("127.0.0.1", camera.port));
        return controller;
    }

    @AfterEach
    void stop() throws IOException {
        // Closing the server socket ends its accept loop; a client thread already serving a socket
        // keeps running until that socket ends.
        camera.close();
    }

    @Test
    void logInAndGetAFrameThatDecodesToThePicture() throws Exception {
        WebEyeController controller = connect();
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        WebEyeDecoder decoder = new WebEyeDecoder();
        assertTrue(WebEyeViewer.updateFrame(controller, decoder));
        // The decoded frame is read back at 360 by 243, half the 720 by 486 picture in each
        // direction, and must stay within a mean error of 4.
        int[] out = FrameDecodeTest.pixels(decoder.getImage(), 360, 243);
        assertTrue(FrameDecodeTest.meanError(RGB, true, out, 360, 243, false) < 4);
    }

    @Test
    void eachFrameIsDecodedWithTheFlagsOfItsOwnHeader() throws Exception {
        // With --key, CameraStandIn scrambles each frame with "k3y", so the decoder is given the
        // same bytes; PAL, rotation 1 and zoom reach the controller only through the reply
        // headers.
        WebEyeController controller = connect("--pal", "--rotate", "1", "--key", "k3y", "--zoom");
        WebEyeDecoder decoder = new WebEyeDecoder();
        decoder.encKey = "k3y".getBytes();
        // Resolution and gray mode are set before login, so the first frame request already
        // carries them.
        controller.setImageResolution(WaveletParm.RES_LOW);
        controller.setGrayMode(true);
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        // isZoomUse comes from the header bit that CameraStandIn sets for --zoom.
        assertTrue(controller.isZoomUse);
        assertTrue(WebEyeViewer.updateFrame(controller, decoder));
        // turned, and PAL cropped to NTSC height
        int[] out = FrameDecodeTest.pixels(decoder.getImage(), 122, 180);
        // In a gray frame every pixel must have equal red and blue bytes.
        assertTrue(Arrays.stream(out).allMatch(p -> (p >> 16 & 255) == (p & 255)));
    }

    @Test
    void parametersCarryTheCaptionWithCharacterReferences() throws Exception {
        // CameraStandIn sends each character above 127 as a decimal reference, here "&#233;" and
        // "&#19990;", and leaves the plain "&" as it is, so the controller must turn the
        // references back into characters.
        WebEyeController controller = connect("--caption", "Caf\u00e9 \u4e16 & co", "--caption-color", "black");
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        WebEyeController.ResponseParameter parameters = controller.resParam;
        assertEquals("Caf\u00e9 \u4e16 & co", parameters.userString);
        // displayType is 1 because the caption is shown, and mColor is 1 for a black caption;
        // quality 8 and ambient 5 are CameraStandIn's starting values.
        assertEquals(1, parameters.displayType);
        assertEquals(1, parameters.mColor);
        assertEquals(8, parameters.qualityLevel);
        assertEquals(5, parameters.qBOXAmbientLevel);
        // Closed here because connect overwrites camera, and stop closes only the newer server.
        camera.close();

        // "&#" that starts no number, or no ';', stays as it is
        controller = connect("--caption", "Hall &#x41; &#");
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals("Hall &#x41; &#", controller.resParam.userString);
    }

    @Test
    void errorFrameTypesComeBackInsteadOfAFrame() throws Exception {
        WebEyeController controller = connect();
        // Users are configured, so a connection without a login has no user, and every frame
        // request on it is refused.
        assertEquals(WebEyeController.TOF_UNAUTHORIZED_USER, controller.requestOneFrame());
        controller.sendAuthenticationCode("guest", "guest");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        // guest lacks the 'v' right, so CameraStandIn records a refusal, returns it with the next
        // frame reply and then clears it.
        controller.setQualityLevel((byte) 2);
        // Replies come one behind: the frame asked before the control, then the refusal
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_UNAUTHORIZED_VIDEO_ACCESS, controller.requestOneFrame());
        // The refused setting leaves quality at its starting value.
        assertEquals(8, camera.quality);
    }

    @Test
    void eachControlReachesTheCamera() throws Exception {
        WebEyeController controller = connect("--pan-tilt", "--zoom", "--channel", "none");
        controller.sendAuthenticationCode("admin", "secret");
        controller.setQualityLevel((byte) 3);
        controller.setEnableQBOX();
        controller.setAmbientLevel((byte) 7);
        controller.setFocusLevel((byte) 2);
        // Zoom is still 1, so each pan moves by a plain step: right at fast takes centreX from 0.5
        // to 0.7, bottom at slow takes centreY to 0.55, and tele at medium then sets the zoom to 1
        // * (1 + 2 * 0.1) = 1.2. The pans come first because each pan step is divided by the zoom
        // factor.
        controller.setPTZ(WebEyeController.PTZ_OP_RIGHT, WebEyeController.PTZ_SPEED_FAST, (byte) 0, (byte) 0, (byte) 0);
        controller.setPTZ(WebEyeController.PTZ_OP_BOTTOM, WebEyeController.PTZ_SPEED_SLOW, (byte) 0, (byte) 0, (byte) 0);
        controller.setPTZ(WebEyeController.PTZ_OP_TELE, WebEyeController.PTZ_SPEED_MEDIUM, (byte) 0, (byte) 0, (byte) 0);
        controller.setImageResolution(WaveletParm.RES_LOWEST);
        controller.setGrayMode(true);
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        // recv_frm_res is the resolution carried in the reply header, which CameraStandIn copies
        // from the request.
        assertEquals(WaveletParm.RES_LOWEST, controller.recv_frm_res);
        assertTrue(controller.isGrayMode);
        assertEquals(3, camera.quality);
        assertEquals(1, camera.qbox);
        assertEquals(7, camera.ambient);
        assertEquals(2, camera.focus);
        assertEquals(0.7, camera.centreX, 1e-9);
        assertEquals(0.55, camera.centreY, 1e-9);
        assertEquals(1.2, camera.zoomFactor, 1e-9);

        controller.setDisableQBOX();
        // At zoom 1.2 a fast pan moves 0.2 / 1.2, about 0.167, so centreX drops to about 0.533 and
        // centreY to about 0.383; wide at medium divides 1.2 by 1.2, and CameraStandIn never lets
        // the zoom go below 1.
        controller.setPTZ(WebEyeController.PTZ_OP_LEFT, WebEyeController.PTZ_SPEED_FAST, (byte) 0, (byte) 0, (byte) 0);
        controller.setPTZ(WebEyeController.PTZ_OP_TOP, WebEyeController.PTZ_SPEED_FAST, (byte) 0, (byte) 0, (byte) 0);
        controller.setPTZ(WebEyeController.PTZ_OP_WIDE, WebEyeController.PTZ_SPEED_MEDIUM, (byte) 0, (byte) 0, (byte) 0);
        assertTrue(controller.setVideoSource((byte) 1));
        // The first reply is still a frame taken from channel 0, the next carries parameters that
        // show the new settings, and only the third read answers for channel 1, which has no
        // video.
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals(0, controller.resParam.qBOXEnable);
        assertEquals(3, controller.resParam.qualityLevel);
        assertEquals(2, controller.resParam.focusSensitivityLevel);
        assertTrue(camera.centreX < 0.7 && camera.centreY < 0.55);
        assertEquals(1, camera.zoomFactor, 1e-9);
        assertEquals(WebEyeController.TOF_NO_VIDEO, controller.requestOneFrame());
        // HOME resets centre and zoom whether or not pan/tilt is fitted; no reply is read after
        // it, so the loop polls for up to 100 × 20 ms.
        controller.setPTZ(WebEyeController.PTZ_OP_HOME, WebEyeController.PTZ_SPEED_MEDIUM, (byte) 0, (byte) 0, (byte) 0);
        for (int i = 0; i < 100 && camera.centreX != 0.5; i++)
            Thread.sleep(20);
        assertEquals(0.5, camera.centreX, 1e-9);
        assertEquals(0.5, camera.centreY, 1e-9);
    }

    @Test
    void disconnectIsGraceful() throws Exception {
        WebEyeController controller = connect();
        // Without a login no reply is left on the way, which the camera could fail to send
        assertEquals(WebEyeController.TOF_UNAUTHORIZED_USER, controller.requestOneFrame());
        controller.disconnect();
        // After disconnect, a request returns __ERROR__ as a byte instead of a frame type.
        assertEquals((byte) WebEyeController.__ERROR__, controller.requestOneFrame());
        // CameraStandIn logs on its own socket thread, so the test polls for the line for up to 2
        // seconds.
        for (int i = 0; i < 100 && !camera.log.contains("REQ_DISCONNECT"); i++)
            Thread.sleep(20);
        assertTrue(camera.log.contains("REQ_DISCONNECT"));
    }

    @Test
    void resumeReconnectsToTheSavedEndpointAndWakesTheSuspendedLoop() throws Exception {
        WebEyeController controller = connect();
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        // After requestSuspend and disconnect, checkSuspend has to block, so the thread must still
        // be alive after 300 ms.
        controller.requestSuspend();
        controller.disconnect();
        Thread loop = new Thread(() -> {
            try {
                controller.checkSuspend();
            } catch (InterruptedException e) {
            }
        });
        loop.start();
        loop.join(300);
        assertTrue(loop.isAlive());
        // requestResume has to reconnect to the host and port given to connect and wake the
        // waiting thread within 5 seconds.
        assertTrue(controller.requestResume());
        loop.join(5000);
        assertFalse(loop.isAlive());
        // CameraStandIn starts every connection with no user, so the new connection needs its own
        // login.
        controller.sendAuthenticationCode("admin", "secret");
        assertEquals(WebEyeController.TOF_RES_PARM, controller.requestOneFrame());
        assertEquals(WebEyeController.TOF_NORMAL_FRAME, controller.requestOneFrame());
        // Each connection logs one accepted admin login, two in all.
        assertEquals(2, camera.log.stream().filter(line -> line.equals("REQ_AUTH admin accepted")).count());
    }
}
