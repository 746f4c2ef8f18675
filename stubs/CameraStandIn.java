/*
 * Stand-in for the network camera (a device that is not rebuilt here): a plain TCP server on
 * loopback that speaks WebEyeController's protocol and sends frames that CameraEncoder makes from
 * picture files. It prints one line for each command it receives.
 *
 *   java -cp target/classes:target/test-classes CameraStandIn [options]
 *   --port N                 port on 127.0.0.1 (default 8839; 0 takes a free one)
 *   --user ID:PASSWORD[:vp]  a user, with the right to video control (v) and to pan/tilt/zoom (p);
 *                            without any user, everyone may do everything
 *   --channel FILE|none|disabled   the next channel: a picture, no video input, or disabled
 *   --pal                    PAL instead of NTSC
 *   --rotate N               rotation 0-3 sent in each frame
 *   --scramble | --key KEY   scramble frames with no key, or with KEY
 *   --max-clients N          clients served at once (default: no limit)
 *   --allow ADDRESS          the one client address allowed
 *   --caption TEXT, --caption-color white|black, --hide-caption
 *   --pan-tilt, --zoom       pan/tilt, zoom fitted
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class CameraStandIn {
    int port = 8839;
    final Map<String, String[]> users = new HashMap<>();
    final List<String> channels = new ArrayList<>();
    final List<BufferedImage> pictures = new ArrayList<>();
    boolean ntsc = true;
    int rotate = 0;
    boolean scramble = false;
    byte[] key = null;
    int maxClients = 0;
    String allowed = null;
    String caption = "";
    boolean captionBlack = false;
    boolean showCaption = true;
    boolean panTilt = false;
    boolean zoom = false;

    // The camera's state, shared by its clients
    int quality = 8;
    int qbox = 0;
    int ambient = 5;
    int focus = 5;
    double centreX = 0.5, centreY = 0.5, zoomFactor = 1;
    int counter = 0;
    int clients = 0;
    final List<String> log = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public CameraStandIn(String... args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--user": String[] user = args[++i].split(":", 3);
                    users.put(user[0], new String[] {user[1], user.length > 2 ? user[2] : ""}); break;
                case "--channel": String channel = args[++i];
                    channels.add(channel);
                    boolean isFile = !channel.equals("none") && !channel.equals("disabled");
                    BufferedImage picture = isFile ? ImageIO.read(new File(channel)) : null;
                    if (isFile && picture == null)
                        throw new IOException("Not a picture: " + channel);
                    pictures.add(picture);
                    break;
                case "--pal": ntsc = false; break;
                case "--rotate": rotate = Integer.parseInt(args[++i]) & 3; break;
                case "--scramble": scramble = true; break;
                case "--key": scramble = true; key = args[++i].getBytes(); break;
                case "--max-clients": maxClients = Integer.parseInt(args[++i]); break;
                case "--allow": allowed = args[++i]; break;
                case "--caption": caption = args[++i]; break;
                case "--caption-color": captionBlack = args[++i].equals("black"); break;
                case "--hide-caption": showCaption = false; break;
                case "--pan-tilt": panTilt = true; break;
                case "--zoom": zoom = true; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new CameraStandIn(args).start();
    }

    /** Listens on loopback and serves each client on a thread of its own; returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        System.out.println("Camera stand-in listening on port " + port);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                }
            }
        }).start();
        return port;
    }

    public void close() throws IOException {
        server.close();
    }

    private void print(Socket socket, String line) {
        log.add(line);
        System.out.println(socket.getRemoteSocketAddress() + " " + line);
    }

    private void serve(Socket socket) {
        byte refusal = 0;
        synchronized (this) {
            if (allowed != null && !allowed.equals(socket.getInetAddress().getHostAddress()))
                refusal = WebEyeController.TOF_UNAUTHORIZED;
            else if (maxClients > 0 && clients >= maxClients)
                refusal = WebEyeController.TOF_SERVER_FULL;
            else
                clients++;
        }
        String[] user = users.isEmpty() ? new String[] {"", "vp"} : null;
        int channel = 0, res = 0;
        boolean gray = false;
        byte denied = 0;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int command = in.read();
                switch (command) {
                    case WebEyeController.REQ_AUTH:
                        byte[] auth = new byte[20];
                        in.readFully(auth);
                        String id = text(auth, 0), password = text(auth, 10);
                        if (!users.isEmpty())
                            user = users.containsKey(id) && users.get(id)[0].equals(password) ? users.get(id) : null;
                        print(socket, "REQ_AUTH " + id + (user == null ? " refused" : " accepted"));
                        break;
                    case WebEyeController.REQ_FRAME:
                        int arg = in.readUnsignedByte();
                        res = arg & WebEyeController.M1_RESOLUTION_BITS;
                        gray = (arg & WebEyeController.M1_GRAY_MODE_BIT) != 0;
                        print(socket, "REQ_FRAME resolution " + res + (gray ? " gray" : ""));
                        byte type = refusal != 0 ? refusal : user == null ? WebEyeController.TOF_UNAUTHORIZED_USER
                                : denied != 0 ? denied : res > 4 ? WebEyeController.TOF_BAD_IMAGE_FORMAT
                                : channel >= channels.size() || channels.get(channel).equals("disabled") ? WebEyeController.TOF_DISABLED_CHANNEL
                                : channels.get(channel).equals("none") ? WebEyeController.TOF_NO_VIDEO : WebEyeController.TOF_NORMAL_FRAME;
                        denied = 0;
                        reply(out, type, res, gray, channel, type == WebEyeController.TOF_NORMAL_FRAME ? frame(pictures.get(channel), res, gray) : new byte[0]);
                        break;
                    case WebEyeController.SET_VIDEO_SOURCE:
                        channel = in.readUnsignedByte();
                        print(socket, "SET_VIDEO_SOURCE " + channel);
                        break;
                    case WebEyeController.REQ_PARM:
                        in.readInt();
                        print(socket, "REQ_PARM");
                        type = refusal != 0 ? refusal : user == null ? WebEyeController.TOF_UNAUTHORIZED_USER : WebEyeController.TOF_RES_PARM;
                        reply(out, type, res, gray, channel, type == WebEyeController.TOF_RES_PARM ? parameters() : new byte[0]);
                        break;
                    case WebEyeController.SET_QUALITY_BOX:
                    case WebEyeController.SET_QUALITY_LEVEL:
                    case WebEyeController.SET_QBOX_AMBIENT_LEVEL:
                    case WebEyeController.SET_FOCUS_LEVEL:
                        int level = in.readUnsignedByte();
                        if (command == WebEyeController.SET_QUALITY_BOX)
                            in.readLong();
                        print(socket, String.format("SET 0x%X %d", command, level));
                        if (user == null || user[1].indexOf('v') < 0)
                            denied = WebEyeController.TOF_UNAUTHORIZED_VIDEO_ACCESS;
                        else
                            setLevel(command, level);
                        break;
                    case WebEyeController.REQ_PTZ:
                        int op = in.readUnsignedByte(), speed = in.readUnsignedByte();
                        in.readUnsignedShort();
                        in.readUnsignedByte();
                        print(socket, "REQ_PTZ " + op + " speed " + speed);
                        if (user == null || user[1].indexOf('p') < 0)
                            denied = WebEyeController.TOF_UNAUTHORIZED_PTZ_ACCESS;
                        else
                            ptz(op, speed);
                        break;
                    case WebEyeController.REQ_DISCONNECT:
                        print(socket, "REQ_DISCONNECT");
                        return;
                    default:
                        print(socket, command < 0 ? "closed" : "unknown command " + command);
                        return;
                }
            }
        } catch (IOException e) {
            print(socket, e.toString());
        } finally {
            if (refusal == 0)
                synchronized (this) {
                    clients--;
                }
        }
    }

    private static String text(byte[] bytes, int offset) {
        int end = offset;
        while (end < offset + 10 && bytes[end] != 0)
            end++;
        return new String(bytes, offset, end - offset);
    }

    /** The 8-byte header (version, frame type, m1 and m2 flags, little-endian size), then the payload. */
    private void reply(DataOutputStream out, byte type, int res, boolean gray, int channel, byte[] payload) throws IOException {
        int m1 = res | (ntsc ? WebEyeController.M1_SIGNAL_TYPE_BIT : 0) | (gray ? WebEyeController.M1_GRAY_MODE_BIT : 0)
                | (panTilt ? WebEyeController.M1_PANTILT_USE_BIT : 0) | (zoom ? WebEyeController.M1_ZOOM_USE_BIT : 0);
        int m2 = rotate | (scramble ? WebEyeController.M2_IMG_ENC_BIT : 0) | channel << 3;
        out.write(new byte[] {WebEyeController.VER_MAJOR, type, (byte) m1, (byte) m2});
        out.writeInt(Integer.reverseBytes(payload.length));
        out.write(payload);
        out.flush();
    }

    private synchronized void setLevel(int command, int level) {
        switch (command) {
            case WebEyeController.SET_QUALITY_BOX: qbox = level; break;
            case WebEyeController.SET_QUALITY_LEVEL: quality = Math.max(1, Math.min(10, level)); break;
            case WebEyeController.SET_QBOX_AMBIENT_LEVEL: ambient = level; break;
            default: focus = level;
        }
    }

    private synchronized void ptz(int op, int speed) {
        double step = new double[] {0.05, 0.1, 0.2}[Math.min(speed, 2)];
        switch (op) {
            case WebEyeController.PTZ_OP_LEFT: if (panTilt) centreX -= step / zoomFactor; break;
            case WebEyeController.PTZ_OP_RIGHT: if (panTilt) centreX += step / zoomFactor; break;
            case WebEyeController.PTZ_OP_TOP: if (panTilt) centreY -= step / zoomFactor; break;
            case WebEyeController.PTZ_OP_BOTTOM: if (panTilt) centreY += step / zoomFactor; break;
            case WebEyeController.PTZ_OP_HOME: centreX = 0.5; centreY = 0.5; zoomFactor = 1; break;
            case WebEyeController.PTZ_OP_WIDE: if (zoom) zoomFactor = Math.max(1, zoomFactor / (1 + 2 * step)); break;
            case WebEyeController.PTZ_OP_TELE: if (zoom) zoomFactor *= 1 + 2 * step; break;
        }
    }

    /** quality, QBOX flag, ambient, focus, an unused int and double, display type, colour, caption */
    private synchronized byte[] parameters() {
        StringBuilder text = new StringBuilder();
        for (char c : caption.toCharArray())
            text.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
        byte[] bytes = text.toString().getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(156).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(quality).put((byte) qbox).putInt(ambient).putInt(focus).putInt(0).putDouble(0);
        buffer.put((byte) (showCaption ? 1 : 0)).put((byte) (captionBlack ? 1 : 0));
        buffer.put(bytes, 0, Math.min(bytes.length, 128));
        return buffer.array();
    }

    /** The picture seen through pan, tilt and zoom, with the frame counter drawn on it. */
    private synchronized byte[] frame(BufferedImage picture, int res, boolean gray) {
        int height = ntsc ? 486 : 576;
        BufferedImage image = new BufferedImage(CameraEncoder.WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.translate(CameraEncoder.WIDTH / 2, height / 2);
        g.scale(zoomFactor * CameraEncoder.WIDTH / picture.getWidth(), zoomFactor * height / picture.getHeight());
        g.translate(-centreX * picture.getWidth(), -centreY * picture.getHeight());
        g.drawImage(picture, 0, 0, null);
        g.setTransform(new AffineTransform());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(String.valueOf(++counter), 24, height - 24);
        g.dispose();
        byte[] payload = CameraEncoder.encode(image.getRGB(0, 0, CameraEncoder.WIDTH, height, null, 0, CameraEncoder.WIDTH),
                ntsc, res, gray, 11 - quality, counter);
        return scramble ? CameraEncoder.scramble(payload, key) : payload;
    }
}
