/*
 * Stand-in for the MR100 drone (the device itself), compiled with the tests and the start only,
 * never with the app. It listens on 127.0.0.1 on the ports MR100Devices names: the JSON command
 * channel (6699), the photo socket (40000), the rx/tx link on TCP and UDP (50000), RTSP (7070,
 * accepts and counts connections only) and FTP on 21 and 2121 (Apache FtpServer over a temporary
 * folder). It keeps what it receives so a run can print it.
 */
package com.velnorel.dronestandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class DroneStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int CMD_PORT = 6699;
    public static final int PHOTO_PORT = 40000;
    public static final int RXTX_PORT = 50000;
    public static final int RTSP_PORT = 7070;
    public static final int FTP_PORT = 21;
    public static final int FTP_FIRMWARE_PORT = 2121;
    /** The literal strings MR100CMDCommunicator logs in with, used as they are. */
    public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
    /** What the parameter query reports as Wifi_Param.mac and FirmWare. */
    public static final String MAC = "02:4d:52:31:30:30";
    public static final String FIRMWARE = "MR100_STANDIN_1.0";

    /** Drone -> app frame types. */
    public static final int TYPE_TAKE_PHOTO = 0x01;
    public static final int TYPE_RECORD_START = 0x02;
    public static final int TYPE_RECORD_STOP = 0x03;
    public static final int TYPE_BATTERY = 0x04;

    /** A decoded 9-byte OpticalFlowDroneProtocol control frame (app -> drone). */
    public static final class ControlFrame {
        public static final int TAKE_OFF = 0x01;
        public static final int LAND = 0x02;
        public static final int EMERGENCY_STOP = 0x04;
        public static final int CALIBRATE = 0x08;
        public static final int FLIP_360 = 0x10;
        public static final int HEADLESS = 0x20;
        public static final int UNLOCK = 0x40;
        public static final int LOCK = 0x80;

        public final int roll;
        public final int pitch;
        public final int throttle;
        public final int yaw;
        public final int commandBits;
        public final boolean checksumOk;
        public final boolean udp;
        private final byte[] raw;

        ControlFrame(byte[] f, boolean udp) {
            raw = f;
            roll = f[1] & 0xff;
            pitch = f[2] & 0xff;
            throttle = f[3] & 0xff;
            yaw = f[4] & 0xff;
            commandBits = f[5] & 0xff;
            checksumOk = xor(f, 1, 7) == (f[7] & 0xff);
            this.udp = udp;
        }

        public boolean has(int bit) {
            return (commandBits & bit) != 0;
        }

        public byte[] getRaw() {
            return raw.clone();
        }

        @Override
        public String toString() {
            return String.format("roll=%d pitch=%d throttle=%d yaw=%d cmd=0x%02x%s%s", roll, pitch, throttle,
                    yaw, commandBits, checksumOk ? "" : " BAD-CHECKSUM", udp ? " (udp)" : "");
        }
    }

    private interface ClientHandler {
        void handle(Socket socket) throws IOException;
    }

    private final File root;
    private final List<Closeable> servers = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptThreads = new CopyOnWriteArrayList<>();
    private final List<Socket> photoClients = new CopyOnWriteArrayList<>();
    private final List<Socket> rxTxClients = new CopyOnWriteArrayList<>();
    private volatile DatagramSocket udpSocket;
    private volatile SocketAddress lastUdpPeer;
    private volatile FtpServer ftpServer;
    private volatile boolean running;

    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<byte[]> rxTxReceived = new CopyOnWriteArrayList<>();
    private final List<ControlFrame> controlFrames = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final Map<Integer, AtomicInteger> connections = new ConcurrentHashMap<>();
    private final AtomicInteger photosSent = new AtomicInteger();

    private final Map<Integer, Integer> results = new ConcurrentHashMap<>();
    private volatile boolean answerCommands = true;
    private volatile String messageBeforeReply;
    private volatile boolean pushPhotoOnCapture = true;
    private volatile byte[] photo;
    private volatile int flip = 0;
    private volatile boolean sdOnline = true;
    private volatile long sdTotal = 30436;
    private volatile long sdFree = 28120;

    /** Serves a new temporary folder. */
    public DroneStandIn() throws IOException {
        this(Files.createTempDirectory("drone-standin").toFile());
    }

    public DroneStandIn(File root) {
        this.root = root;
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        running = true;
        for (String dir : new String[]{"mnt/video", "mnt/photo", "mnt/abnormal_flight", "temp"}) {
            new File(root, dir).mkdirs();
        }
        try {
            listen(CMD_PORT, null, new ClientHandler() {
                @Override
                public void handle(Socket socket) throws IOException {
                    readCommands(socket);
                }
            });
            listen(PHOTO_PORT, photoClients, new ClientHandler() {
                @Override
                public void handle(Socket socket) throws IOException {
                    holdOpen(socket);
                }
            });
            listen(RXTX_PORT, rxTxClients, new ClientHandler() {
                @Override
                public void handle(Socket socket) throws IOException {
                    readRxTx(socket);
                }
            });
            listen(RTSP_PORT, null, new ClientHandler() {
                @Override
                public void handle(Socket socket) throws IOException {
                    holdOpen(socket);
                }
            });
            startUdp();
            ftpServer = startFtp();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        } catch (FtpException e) {
            stop();
            throw new IOException(e);
        }
    }

    public synchronized void stop() {
        running = false;
        if (ftpServer != null) {
            ftpServer.stop();
            ftpServer = null;
        }
        for (Closeable c : servers) {
            closeQuietly(c);
        }
        servers.clear();
        // the ports are only free again once the threads blocked on them have left
        for (Thread t : acceptThreads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptThreads.clear();
        for (Socket s : clients) {
            closeQuietly(s);
        }
        clients.clear();
        udpSocket = null;
        lastUdpPeer = null;
    }

    // ---- settings ----

    /** false: commands are still recorded but get no reply (and capture pushes no photo). */
    public void setAnswerCommands(boolean answer) {
        answerCommands = answer;
    }

    public void setPushPhotoOnCapture(boolean push) {
        pushPhotoOnCapture = push;
    }

    /** A message (0-terminated on the wire) sent before each reply from now on; null: none. */
    public void setMessageBeforeReply(String message) {
        messageBeforeReply = message;
    }

    /** RESULT sent for that command from now on (default 0). */
    public void setCommandResult(ImageTransferCmd cmd, int result) {
        results.put(cmd.ordinal(), result);
    }

    /** The JPEG bytes pushed on the photo socket (default: a small solid-colour JPEG). */
    public void setPhotoBytes(byte[] bytes) {
        photo = bytes.clone();
    }

    public synchronized byte[] getPhotoBytes() {
        if (photo == null) {
            photo = makeJpeg(64, 48, new Color(40, 120, 200));
        }
        return photo.clone();
    }

    public void setSdCard(boolean online, long totalSpace, long freeSpace) {
        sdOnline = online;
        sdTotal = totalSpace;
        sdFree = freeSpace;
    }

    // ---- what it received ----

    public File getRoot() {
        return root;
    }

    /** Every command as the JSON text received, in order. */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public int getCommandCount(ImageTransferCmd cmd) {
        int count = 0;
        for (String json : commands) {
            if (cmdOf(json) == cmd.ordinal()) {
                count++;
            }
        }
        return count;
    }

    /** The last JSON text received for that command, or null. */
    public String getLastCommand(ImageTransferCmd cmd) {
        String last = null;
        for (String json : commands) {
            if (cmdOf(json) == cmd.ordinal()) {
                last = json;
            }
        }
        return last;
    }

    /** Raw rx/tx bytes as read: one entry per TCP read or UDP datagram. */
    public List<byte[]> getRxTxReceived() {
        return new ArrayList<>(rxTxReceived);
    }

    public List<ControlFrame> getControlFrames() {
        return new ArrayList<>(controlFrames);
    }

    public int getHeartbeatCount() {
        return heartbeats.get();
    }

    /** TCP connections accepted so far on that port (CMD_PORT, PHOTO_PORT, RXTX_PORT, RTSP_PORT). */
    public int getConnectionCount(int port) {
        AtomicInteger count = connections.get(port);
        return count == null ? 0 : count.get();
    }

    public boolean hasUdpPeer() {
        return lastUdpPeer != null;
    }

    public int getPhotosSent() {
        return photosSent.get();
    }

    /** A printable summary of everything received so far. */
    public String report() {
        StringBuilder sb = new StringBuilder("drone stand-in (FTP root ").append(root).append(")\n");
        sb.append("  connections by port: ").append(connections).append(", udp peer: ").append(lastUdpPeer).append('\n');
        for (String json : commands) {
            int cmd = cmdOf(json);
            String name = cmd >= 0 && cmd < ImageTransferCmd.values().length ? ImageTransferCmd.values()[cmd].name() : "?";
            sb.append("  command ").append(name).append(' ').append(json).append('\n');
        }
        sb.append("  photos sent: ").append(photosSent).append(", heartbeats: ").append(heartbeats)
                .append(", control frames: ").append(controlFrames.size()).append('\n');
        ControlFrame previous = null;
        for (ControlFrame f : controlFrames) {
            // identical consecutive frames (sticks at rest) would flood the output
            if (previous == null || !Arrays.equals(previous.raw, f.raw)) {
                sb.append("  frame ").append(f).append('\n');
            }
            previous = f;
        }
        appendFiles(sb, root, root);
        return sb.toString();
    }

    // ---- drone -> app ----

    public int sendDroneButton(int type) {
        return sendRxTx(droneFrame(type, 0, 0));
    }

    public int sendBattery(int level, int voltageTenths) {
        return sendRxTx(droneFrame(TYPE_BATTERY, level, voltageTenths));
    }

    /** [0x58, type, level, voltage x10, XOR of 1..3, 0x99]. */
    public static byte[] droneFrame(int type, int level, int voltageTenths) {
        byte[] f = {0x58, (byte) type, (byte) level, (byte) voltageTenths, 0, (byte) 0x99};
        f[4] = (byte) xor(f, 1, 4);
        return f;
    }

    /** Writes bytes as they are to every TCP rx/tx client and the last UDP peer; returns how many got them. */
    public int sendRxTx(byte[] bytes) {
        int sent = 0;
        for (Socket s : rxTxClients) {
            if (write(s, bytes)) {
                sent++;
            }
        }
        DatagramSocket udp = udpSocket;
        SocketAddress peer = lastUdpPeer;
        if (udp != null && peer != null) {
            try {
                udp.send(new DatagramPacket(bytes, bytes.length, peer));
                sent++;
            } catch (IOException e) {
                // the peer is gone
            }
        }
        return sent;
    }

    /** Closes the TCP rx/tx connections, as a drone dropping the link would. */
    public void dropRxTxClients() {
        for (Socket s : rxTxClients) {
            closeQuietly(s);
        }
    }

    // ---- photos ----

    /** Pushes the photo to every photo-socket client; returns how many got it. */
    public int pushPhoto() {
        byte[] jpg = getPhotoBytes();
        int sent = 0;
        for (Socket s : photoClients) {
            if (write(s, concat(lengthHeader(jpg.length), jpg))) {
                sent++;
                photosSent.incrementAndGet();
            }
        }
        return sent;
    }

    /** Announces the full photo, sends only its first bytes, then drops the photo connections. */
    public void pushAbortedPhoto(int bytesBeforeDrop) {
        byte[] jpg = getPhotoBytes();
        byte[] part = Arrays.copyOf(jpg, Math.max(0, Math.min(bytesBeforeDrop, jpg.length - 1)));
        for (Socket s : photoClients) {
            write(s, concat(lengthHeader(jpg.length), part));
            closeQuietly(s);
        }
    }

    public static byte[] makeJpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- internals ----

    /** Accepts on 127.0.0.1:port; each client is listed in registry (if any) while connected. */
    private void listen(final int port, final List<Socket> registry, final ClientHandler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        servers.add(server);
        bind(server, null, port);
        connections.putIfAbsent(port, new AtomicInteger());
        acceptThreads.add(daemon("drone-standin-accept-" + port, new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    clients.add(socket);
                    if (registry != null) {
                        registry.add(socket);
                    }
                    connections.get(port).incrementAndGet();
                    daemon("drone-standin-client-" + port, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.handle(socket);
                            } catch (IOException e) {
                                // the client went away
                            } finally {
                                closeQuietly(socket);
                                clients.remove(socket);
                                if (registry != null) {
                                    registry.remove(socket);
                                }
                            }
                        }
                    });
                }
            }
        }));
    }

    /** Splits the stream on balanced top-level braces: the app's requests have no terminator. */
    private void readCommands(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                if (depth == 0 && b != '{') {
                    continue;
                }
                msg.write(b);
                if (inString) {
                    if (escape) {
                        escape = false;
                    } else if (b == '\\') {
                        escape = true;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    onCommand(new String(msg.toByteArray(), StandardCharsets.UTF_8), socket);
                    msg.reset();
                }
            }
        }
    }

    private void onCommand(String json, Socket socket) {
        commands.add(json);
        int cmd = cmdOf(json);
        JsonElement param = null;
        try {
            param = JsonParser.parseString(json).getAsJsonObject().get("PARAM");
        } catch (RuntimeException e) {
            // not JSON: recorded, answered with CMD -1
        }
        if (cmd == ImageTransferCmd.CMD_REQ_FLIP_SET.ordinal() && param != null && param.isJsonPrimitive()) {
            flip = param.getAsInt();
        }
        if (!answerCommands) {
            return;
        }
        String before = messageBeforeReply;
        if (before != null) {
            write(socket, concat(before.getBytes(StandardCharsets.UTF_8), new byte[]{0}));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("CMD", String.valueOf(cmd));
        Integer result = results.get(cmd);
        reply.addProperty("RESULT", String.valueOf(result == null ? 0 : result));
        if (cmd == ImageTransferCmd.CMD_REQ_SYS_PARAM_GET.ordinal()) {
            reply.add("PARAM", deviceParam());
        }
        write(socket, concat(reply.toString().getBytes(StandardCharsets.UTF_8), new byte[]{0}));
        if (cmd == ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE.ordinal() && pushPhotoOnCapture) {
            int num = 1;
            if (param != null && param.isJsonObject() && param.getAsJsonObject().has("num")) {
                num = Math.max(1, Math.min(10, param.getAsJsonObject().get("num").getAsInt()));
            }
            for (int i = 0; i < num; i++) {
                pushPhoto();
            }
        }
    }

    private JsonObject deviceParam() {
        JsonObject wifi = new JsonObject();
        wifi.addProperty("mac", MAC);
        JsonObject sensor = new JsonObject();
        sensor.addProperty("flip", flip);
        sensor.addProperty("angle", 0);
        sensor.addProperty("flow_x", 0);
        sensor.addProperty("flow_y", 0);
        sensor.addProperty("flow_sensitivity", 50);
        JsonObject card = new JsonObject();
        card.addProperty("online", sdOnline ? 1 : 0);
        card.addProperty("freeSpace", sdOnline ? sdFree : 0);
        card.addProperty("usedSpace", sdOnline ? sdTotal - sdFree : 0);
        card.addProperty("totalSpace", sdOnline ? sdTotal : 0);
        JsonObject param = new JsonObject();
        param.add("Wifi_Param", wifi);
        param.add("Sensor_Param", sensor);
        param.addProperty("Client", "mr100-standin");
        param.addProperty("client", "mr100-standin");
        param.addProperty("video_flag", "0");
        param.addProperty("flow_protocol", "0");
        param.addProperty("FirmWare", FIRMWARE);
        param.addProperty("app_flag", Base64.getEncoder().encodeToString(new byte[]{1, 0, 0, 0}));
        param.add("M_CARD", card);
        return param;
    }

    /** The request's CMD number, -1 if unreadable. */
    private static int cmdOf(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject().get("CMD").getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void readRxTx(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] pending = new byte[0];
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) > 0) {
            byte[] chunk = Arrays.copyOf(buf, n);
            rxTxReceived.add(chunk);
            pending = parseRxTx(concat(pending, chunk), false);
        }
    }

    /** Takes control frames and 1-byte heartbeats off the front; returns the unfinished tail. */
    private byte[] parseRxTx(byte[] data, boolean udp) {
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            if (b == 0x66) {
                if (data.length - i < 9) {
                    break;
                }
                if ((data[i + 8] & 0xff) == 0x99) {
                    controlFrames.add(new ControlFrame(Arrays.copyOfRange(data, i, i + 9), udp));
                    i += 9;
                    continue;
                }
            } else if (b == 0) {
                heartbeats.incrementAndGet();
            }
            i++;
        }
        return Arrays.copyOfRange(data, i, data.length);
    }

    private void startUdp() throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        servers.add(socket);
        bind(null, socket, RXTX_PORT);
        udpSocket = socket;
        acceptThreads.add(daemon("drone-standin-udp", new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    lastUdpPeer = packet.getSocketAddress();
                    byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    rxTxReceived.add(data);
                    parseRxTx(data, true);
                }
            }
        }));
    }

    private FtpServer startFtp() throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", ftpListener(FTP_PORT));
        factory.addListener("firmware", ftpListener(FTP_FIRMWARE_PORT));
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        factory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static Listener ftpListener(int port) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setPassiveExternalAddress(HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        return listener.createListener();
    }

    /** Binds to 127.0.0.1, naming the port when it is taken (e.g. by another stand-in). */
    private static void bind(ServerSocket server, DatagramSocket udp, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(HOST), port);
        try {
            if (server != null) {
                server.bind(address);
            } else {
                udp.bind(address);
            }
        } catch (BindException e) {
            throw new BindException("drone stand-in: port " + port + " is in use (" + e.getMessage() + ")");
        }
    }

    /** Reads and drops whatever the client sends until it closes. */
    private static void holdOpen(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[1024];
        while (in.read(buf) >= 0) {
            // discard
        }
    }

    private static boolean write(Socket socket, byte[] bytes) {
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Thread daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static int xor(byte[] bytes, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= bytes[i] & 0xff;
        }
        return x;
    }

    private static byte[] lengthHeader(int n) {
        return new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void appendFiles(StringBuilder sb, File base, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                appendFiles(sb, base, f);
            } else {
                sb.append("  file ").append(base.toURI().relativize(f.toURI()).getPath())
                        .append(" (").append(f.length()).append(" bytes)\n");
            }
        }
    }
}
