/*
 * Builds an AWT window around a WebEyeDecoder component that shows the camera picture, with login
 * fields, a Connect button and controls that call WebEyeController. Control messages go through
 * send, which holds lock; connectOrDisconnect and each request-and-reply step of the frame loop
 * hold the same lock, so one message's bytes and reply never interleave with another's. The first
 * successful Connect starts the daemon "frames" thread running run; later Connects resume that
 * thread instead. Each reply the loop reads either becomes a picture, updates the caption and the
 * level choices, or sets the status line, and a broken connection suspends the loop until Connect
 * resumes it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Starts the viewer: a window with the camera's live picture, login and the camera's controls.
 * Arguments: HOST [PORT [ID [PASSWORD [CHANNEL [RESOLUTION [GRAY [LANGUAGE [KEY]]]]]]]]
 */
public class WebEyeViewer extends Frame implements Runnable {
    /**
     * Shared by the event thread and the frame loop.
     */
    final WebEyeController controller;
    /**
     * Serves both as the component that shows the picture and as the decoder of each frame.
     */
    final WebEyeDecoder decoder;
    private final String host;
    private final int port;
    private final int lang;
    // Held while a message is written (and a reply read and shown), so that messages don't mix
    private final Object lock = new Object();
    private final TextField id = new TextField(10);
    private final TextField password = new TextField(10);
    private final Button connect = new Button();
    final Label status = new Label();
    /**
     * Items run from "1" to "10", so the level sent is the selected index plus one.
     */
    private final Choice quality = levels(1, 10);
    /**
     * Ambient and focus items run from "0" to "10", so the selected index is the level itself.
     */
    private final Choice ambient = levels(0, 10);
    private final Choice focus = levels(0, 10);
    /**
     * Changed only through setConnected, which also relabels the button; the frame loop clears it
     * when the connection breaks.
     */
    private boolean connected = false;
    /**
     * Stays null until the first successful connect, which lets connectOrDisconnect choose between
     * connect and requestResume.
     */
    private Thread loop = null;
    /**
     * The decoder's preferred size; showPicture replaces it when a decoded image has a different
     * size, and the window is then packed again.
     */
    private Dimension pictureSize = new Dimension(360, 243);
    /**
     * Null means no caption is drawn over the picture.
     */
    private String caption = null;
    private Color captionColor = Color.WHITE;

    public WebEyeViewer(String _host, int _port, String _id, String _password, int channel, int resolution,
            boolean gray, int _lang, byte[] key) {
        super("WebEye " + _host + ":" + _port);
        host = _host;
        port = _port;
        lang = _lang;
        controller = new WebEyeController(resolution, channel, gray);
        decoder = new WebEyeDecoder() {
            // The picture and the caption are drawn off the screen, then put on it in one step
            public void paint(Graphics g) {
                Image image = getImage();
                // The off-screen buffer is the size of the component, not of the image, so the
                // caption can be drawn even when there is no image yet.
                Image both = createImage(getWidth(), getHeight());
                Graphics b = both.getGraphics();
                if (image != null)
                    b.drawImage(image, 0, 0, this);
                if (caption != null) {
                    b.setColor(captionColor);
                    // Drawn at x 8 with its baseline at y 20, in the colour the last parameters
                    // reply chose.
                    b.drawString(caption, 8, 20);
                }
                b.dispose();
                g.drawImage(both, 0, 0, this);
            }

            // Calls paint directly, so every repaint goes through the off-screen buffer.
            public void update(Graphics g) {
                paint(g);
            }

            public Dimension getPreferredSize() {
                return pictureSize;
            }
        };
        // Null when no KEY argument was given.
        decoder.encKey = key;
        id.setText(_id);
        password.setText(_password);
        password.setEchoChar('*');

        Panel login = new Panel(new FlowLayout(FlowLayout.LEFT));
        login.add(new Label(StringTable.strID[lang]));
        login.add(id);
        login.add(new Label(StringTable.strPassword[lang]));
        login.add(password);
        login.add(connect);
        // One button serves both actions; setConnected swaps its label.
        connect.addActionListener(e -> connectOrDisconnect());

        Choice channels = levels(0, 7);
        channels.select(channel);
        // Channel items "0" to "7" map straight to the source number.
        channels.addItemListener(e -> send(() -> controller.setVideoSource((byte) channels.getSelectedIndex())));
        Choice resolutions = levels(0, 4);
        resolutions.select(resolution);
        // The selected index 0 to 4 is the resolution value itself.
        resolutions.addItemListener(e -> controller.setImageResolution(resolutions.getSelectedIndex()));
        Checkbox grayMode = new Checkbox("Gray", gray);
        grayMode.addItemListener(e -> controller.setGrayMode(grayMode.getState()));
        quality.addItemListener(e -> send(() -> controller.setQualityLevel((byte) (quality.getSelectedIndex() + 1))));
        ambient.addItemListener(e -> send(() -> controller.setAmbientLevel((byte) ambient.getSelectedIndex())));
        focus.addItemListener(e -> send(() -> controller.setFocusLevel((byte) focus.getSelectedIndex())));

        Panel controls = new Panel(new GridLayout(0, 2));
        addRow(controls, "Channel", channels);
        addRow(controls, "Resolution", resolutions);
        addRow(controls, "", grayMode);
        addRow(controls, StringTable.strImageQuality[lang], quality);
        addRow(controls, StringTable.strQualityBox[lang], button(StringTable.strEnQBOX[lang], controller::setEnableQBOX));
        addRow(controls, "", button(StringTable.strDisQBOX[lang], controller::setDisableQBOX));
        addRow(controls, StringTable.strAmbientLevel[lang], ambient);
        addRow(controls, StringTable.strFocusSensi[lang], focus);
        // names is indexed by the operation code, which requires PTZ_OP_LEFT to be 0 and the
        // operations up to PTZ_OP_TELE to be consecutive, seven in all.
        String[] names = {"Pan left", "Pan right", "Tilt up", "Tilt down", "Home", "Zoom wide", "Zoom tele"};
        for (byte op = WebEyeController.PTZ_OP_LEFT; op <= WebEyeController.PTZ_OP_TELE; op++) {
            // A per-iteration copy, since the lambda cannot capture the changing loop variable.
            byte ptzOp = op;
            controls.add(button(names[op], () -> ptz(ptzOp)));
        }

        add(login, BorderLayout.NORTH);
        add(decoder, BorderLayout.CENTER);
        Panel east = new Panel(new BorderLayout());
        east.add(controls, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
        add(status, BorderLayout.SOUTH);
        // Sets the Connect label before pack, so the button is sized for its text.
        setConnected(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closes the connection before the window goes and the JVM exits.
                controller.disconnect();
                dispose();
                System.exit(0);
            }
        });
        pack();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Arguments: HOST [PORT [ID [PASSWORD [CHANNEL [RESOLUTION [GRAY [LANGUAGE [KEY]]]]]]]]");
            return;
        }
        // Missing arguments default to port 8839, an empty ID and password, channel 0,
        // WaveletParm.RES_MEDIUM, colour, language 0 and no key; the key's bytes come from the
        // platform's default charset.
        WebEyeViewer viewer = new WebEyeViewer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8839,
                args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : "",
                args.length > 4 ? Integer.parseInt(args[4]) : 0, args.length > 5 ? Integer.parseInt(args[5]) : WaveletParm.RES_MEDIUM,
                args.length > 6 && Boolean.parseBoolean(args[6]), args.length > 7 ? Integer.parseInt(args[7]) : 0,
                args.length > 8 ? args[8].getBytes() : null);
        viewer.setVisible(true);
        // Connects straight away with the ID and password from the command line.
        viewer.connectOrDisconnect();
    }

    /**
     * Item i holds the number from + i as text, which is why showParameters can select a level by
     * its string.
     */
    private static Choice levels(int from, int to) {
        Choice choice = new Choice();
        for (int i = from; i <= to; i++)
            choice.add(String.valueOf(i));
        return choice;
    }

    private void addRow(Panel panel, String label, Component component) {
        panel.add(new Label(label));
        panel.add(component);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(label);
        button.addActionListener(e -> send(action));
        return button;
    }

    /**
     * Runs one control message under lock, so it cannot land between a frame request and its reply
     * in the frame loop.
     */
    private void send(Runnable message) {
        synchronized (lock) {
            message.run();
        }
    }

    /**
     * Ptz runs inside send, so it already holds lock. Codes from PTZ_OP_WIDE upward are zoom
     * operations; on a camera without zoom they only show a status, and the rest are sent at
     * medium speed.
     */
    private void ptz(byte op) {
        if (op >= WebEyeController.PTZ_OP_WIDE && !controller.isZoomUse)
            setStatus(StringTable.strZoomControlDevice[lang]);
        else
            controller.setPTZ(op, WebEyeController.PTZ_SPEED_MEDIUM, (byte) 0, (byte) 0, (byte) 0);
    }

    private void setConnected(boolean _connected) {
        connected = _connected;
        connect.setLabel(connected ? StringTable.strDisconnect[lang] : StringTable.strConnect[lang]);
        // Lays the window out again, since the button's label may have changed width.
        validate();
    }

    private void setStatus(String text) {
        // Setting the same text again is skipped; showPicture also reads this text back to decide
        // whether to clear it.
        if (!text.equals(status.getText()))
            status.setText(text);
    }

    /**
     * Connect connects, the first time, or resumes the frame loop through requestResume, which
     * reconnects to the same camera; both log in. Disconnect suspends the loop and disconnects.
     */
    void connectOrDisconnect() {
        // The whole connect or disconnect sequence holds lock, so the frame loop cannot read a
        // reply between its steps.
        synchronized (lock) {
            if (connected) {
                // The loop is told to suspend before the connection closes.
                controller.requestSuspend();
                controller.disconnect();
                setConnected(false);
                setStatus(StringTable.strDisconnected[lang]);
                return;
            }
            setStatus(StringTable.strConnecting[lang]);
            // With no loop yet this is a fresh connect; afterwards requestResume is used. After a
            // failure, connected stays false, so the next click tries again the same way.
            if (!(loop == null ? controller.connect(host, port) : controller.requestResume())) {
                setStatus(StringTable.strFailToConnect[lang]);
                return;
            }
            // Login is sent on both paths, after a fresh connect and after a resume.
            controller.sendAuthenticationCode(id.getText(), password.getText());
            setConnected(true);
            // Started only once; as a daemon thread it does not keep the JVM alive after the
            // window closes.
            if (loop == null) {
                loop = new Thread(this, "frames");
                loop.setDaemon(true);
                loop.start();
            }
        }
    }

    /** The frame loop: each reply is a picture, the camera's parameters or a status. */
    public void run() {
        while (true) {
            byte type;
            try {
                // Called before lock is taken, so any wait inside it leaves lock free for
                // connectOrDisconnect to resume.
                controller.checkSuspend();
                synchronized (lock) {
                    type = controller.requestOneFrame();
                    // A broken connection suspends the loop until Connect resumes it
                    if (type == (byte) WebEyeController.__ERROR__) {
                        controller.requestSuspend();
                        // Relabels the button to Connect, and because loop is no longer null, the
                        // next click resumes through requestResume.
                        setConnected(false);
                    }
                    // Shown under the lock too, so that a reply read before Disconnect can't
                    // overwrite its status
                    if (type == WebEyeController.TOF_NORMAL_FRAME)
                        showPicture();
                    else if (type == WebEyeController.TOF_RES_PARM)
                        showParameters(controller.resParam);
                    else
                        setStatus(statusText(type, lang));
                }
                // After a status reply, such as no video or an unauthorized user, the loop waits
                // 200 ms before asking again. After a picture, parameters or an error it goes on
                // at once, and after an error it goes straight back to checkSuspend.
                if (type != WebEyeController.TOF_NORMAL_FRAME && type != WebEyeController.TOF_RES_PARM
                        && type != (byte) WebEyeController.__ERROR__)
                    Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt ends the frame thread.
                return;
            }
        }
    }

    /** Decodes the controller's last frame with the flags of its own header. */
    static boolean updateFrame(WebEyeController controller, WebEyeDecoder decoder) {
        // Copies the flags of each frame's own header, so a change of resolution, rotation or
        // encryption on the camera side takes effect with the frame that carries it.
        decoder.resolution = controller.recv_frm_res;
        decoder.isNTSC = controller.isNTSC;
        decoder.isGrayMode = controller.isGrayMode;
        decoder.isProgressMode = controller.isProgressMode;
        decoder.isEncrypted = controller.isEncrypted;
        decoder.mRotate = controller.mRotate;
        decoder.chan_id = controller.chan_id;
        // Returns whatever the decoder reports for this frame's bytes.
        return decoder.updateFrame(controller.readFrame());
    }

    private void showPicture() {
        // A frame that does not decode keeps the last picture
        if (!updateFrame(controller, decoder))
            return;
        // A picture ends a connection or channel message; a refused control's message stays
        String text = status.getText();
        // For example, after a refused PTZ request the strNoPTZControl text stays even while
        // pictures keep arriving.
        if (!text.equals(StringTable.strNoVideoControl[lang]) && !text.equals(StringTable.strNoPTZControl[lang])
                && !text.equals(StringTable.strZoomControlDevice[lang]))
            setStatus("");
        Image image = decoder.getImage();
        Dimension size = new Dimension(image.getWidth(null), image.getHeight(null));
        // The size changes when the resolution changes or a rotation swaps width and height.
        if (!size.equals(pictureSize)) {
            pictureSize = size;
            // The frame thread is not the event thread, so the relayout and pack are queued onto
            // the event queue.
            EventQueue.invokeLater(() -> {
                decoder.invalidate();
                pack();
            });
        }
        decoder.repaint();
    }

    private void showParameters(WebEyeController.ResponseParameter parameters) {
        // With no parameters received, the caption and the choices keep their current state.
        if (parameters == null)
            return;
        // A displayType of 0 hides the caption.
        caption = parameters.displayType != 0 ? parameters.userString : null;
        // An mColor of 1 gives black text; any other value gives white.
        captionColor = parameters.mColor == 1 ? Color.BLACK : Color.WHITE;
        // Selects by text, so level 5 picks the item "5", which is index 4 of quality. AWT does
        // not fire an ItemEvent for a programmatic select, so showing the camera's levels does not
        // send them back to the camera.
        quality.select(String.valueOf(parameters.qualityLevel));
        ambient.select(String.valueOf(parameters.qBOXAmbientLevel));
        focus.select(String.valueOf(parameters.focusSensitivityLevel));
        decoder.repaint();
    }

    /** The status line for a reply that is not a picture; -1 is a broken connection. */
    static String statusText(byte type, int lang) {
        switch (type) {
            case WebEyeController.TOF_NO_VIDEO: return StringTable.strNoVideo[lang];
            case WebEyeController.TOF_UNAUTHORIZED: return StringTable.strUnauthIP[lang];
            case WebEyeController.TOF_SERVER_FULL: return StringTable.strServerIsFull[lang];
            case WebEyeController.TOF_DISABLED_CHANNEL: return StringTable.strChannelDisabled[lang];
            case WebEyeController.TOF_UNAUTHORIZED_USER: return StringTable.strUnauthUser[lang];
            case WebEyeController.TOF_UNAUTHORIZED_VIDEO_ACCESS: return StringTable.strNoVideoControl[lang];
            case WebEyeController.TOF_UNAUTHORIZED_PTZ_ACCESS: return StringTable.strNoPTZControl[lang];
            // The cast matches the byte that requestOneFrame returns for a broken connection.
            case (byte) WebEyeController.__ERROR__: return StringTable.strDisconnected[lang];
            // Any other reply type, including a picture passed here by mistake, gets the
            // unknown-type text.
            default: return StringTable.strUnknownTOF[lang];
        }
    }
}
