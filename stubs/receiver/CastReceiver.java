// Stand-in for the cast receiver (a device, not rebuilt here): the other end of the UDP transport
// in com/syvovio/mmp/srtdroid/models/Socket.kt. On the loopback address and port it is given, it
// accepts a caller whose passphrase matches, prints the stream id and what arrives, reads the
// MPEG-TS it carries (the service's name and provider, the streams and their packets, the video's
// PTS) and measures the video's bitrate and frame rate, printing them once a second; it keeps the
// user data it gets, and can send user data back: playback stop, an orientation, a touch event.
//
//   java receiver.CastReceiver ADDRESS PORT [--passphrase P] [--rtt MS]
package receiver;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CastReceiver implements Closeable {
    private static final byte HANDSHAKE = 1, ACCEPT = 2, REJECT = 3, DATA = 4, USER_DATA = 5,
            KEEP_ALIVE = 6, ECHO = 7, SHUTDOWN = 8;
    private static final int USERDATA_PLAYBACK = 4, USERDATA_TOUCH = 8, USERDATA_ORIENTATION = 16;

    private final String address;
    private final int port;
    private final String passphrase;
    private DatagramSocket socket;
    private volatile SocketAddress peer;
    private volatile long lastHeard;

    /** How long each keep-alive echo is held back, in ms: a longer round trip. */
    public volatile int extraRttMs;
    /** What the caller gave in its handshake, last first. */
    public volatile String streamId;
    public volatile String offeredPassphrase;
    public volatile boolean connected;
    public volatile int rejected;
    public volatile boolean peerClosed;
    /** The data messages and their bytes. */
    public volatile int messages;
    public volatile long bytes;
    /** The last user data of each kind: playback state, orientation. */
    public volatile int playbackState;
    public volatile int orientation;
    /** What the MPEG-TS carries. */
    public volatile String serviceName;
    public volatile String providerName;
    /** Stream type (0x1b H.264, 0x24 H.265, 0x0f AAC) by PID, and the TS packets of each PID. */
    public final Map<Integer, Integer> streamTypes = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> packets = new ConcurrentHashMap<>();
    private volatile int pmtPid = -1;
    /** The video's last PTS (90 kHz), and its PES packets whose PTS was not later than the one before. */
    public volatile long videoPts = -1;
    public volatile int videoPtsNotRising;
    /** The video's bits and frames in the last whole second. */
    public volatile long videoBitsPerSecond;
    public volatile int videoFramesPerSecond;
    private long windowStart;
    private long windowBytes;
    private int windowFrames;

    public CastReceiver(String address, int port, String passphrase) {
        this.address = address;
        this.port = port;
        this.passphrase = passphrase;
    }

    public static void main(String[] args) throws IOException {
        String passphrase = "";
        int rttMs = 0;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--passphrase")) {
                passphrase = args[++i];
            } else if (args[i].equals("--rtt")) {
                rttMs = Integer.parseInt(args[++i]);
            }
        }
        CastReceiver receiver = new CastReceiver(args[0], Integer.parseInt(args[1]), passphrase);
        receiver.extraRttMs = rttMs;
        receiver.start();
        System.out.println("receiver listening on " + args[0] + ":" + args[1]);
    }

    public CastReceiver start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        new Thread(this::receive, "receiver").start();
        new Thread(this::keepAlive, "receiver-keepalive").start();
        return this;
    }

    /** Goes away with a shutdown message. */
    @Override
    public void close() {
        if (connected) {
            send(new byte[]{SHUTDOWN});
        }
        connected = false;
        socket.close();
    }

    /** Tells the sender that playback stopped. */
    public void sendStop() {
        sendUserData(USERDATA_PLAYBACK, ByteBuffer.allocate(4).putInt(4).array());
    }

    public void sendOrientation(int value) {
        sendUserData(USERDATA_ORIENTATION, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** Sends interaction events: the bytes with their length before them. */
    public void sendTouch(byte[] event) {
        sendUserData(USERDATA_TOUCH, ByteBuffer.allocate(4 + event.length).putInt(event.length).put(event).array());
    }

    private void sendUserData(int type, byte[] body) {
        ByteBuffer data = ByteBuffer.allocate(1 + 8 + 4 + body.length);
        data.put(USER_DATA).put("USERDATA".getBytes(StandardCharsets.UTF_8)).putInt(type).put(body);
        send(data.array());
    }

    private void send(byte[] data) {
        SocketAddress to = peer;
        if (to == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            log("send: " + e.getMessage());
        }
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
            byte kind = in.get();
            if (kind == HANDSHAKE) {
                handshake(in, packet.getSocketAddress());
            } else if (!packet.getSocketAddress().equals(peer)) {
                continue;
            }
            lastHeard = System.currentTimeMillis();
            switch (kind) {
                case DATA:
                    in.get();
                    in.getLong();
                    messages++;
                    bytes += in.remaining();
                    readTransportStream(in);
                    break;
                case USER_DATA:
                    userData(in);
                    break;
                case KEEP_ALIVE:
                    echo(in.getLong());
                    break;
                case SHUTDOWN:
                    log("the sender closed the connection");
                    peerClosed = true;
                    connected = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handshake(ByteBuffer in, SocketAddress from) {
        streamId = string(in);
        offeredPassphrase = string(in);
        if (!offeredPassphrase.equals(passphrase)) {
            rejected++;
            log("rejected " + from + ": wrong passphrase");
            try {
                socket.send(new DatagramPacket(new byte[]{REJECT}, 1, from));
            } catch (IOException e) {
                log("reject: " + e.getMessage());
            }
            return;
        }
        peer = from;
        connected = true;
        peerClosed = false;
        send(new byte[]{ACCEPT});
        log("accepted " + from + ", stream id " + streamId);
    }

    private void echo(long time) {
        final byte[] echo = ByteBuffer.allocate(9).put(ECHO).putLong(time).array();
        if (extraRttMs == 0) {
            send(echo);
        } else {
            new Thread(() -> {
                try {
                    Thread.sleep(extraRttMs);
                } catch (InterruptedException e) {
                    return;
                }
                send(echo);
            }).start();
        }
    }

    private void userData(ByteBuffer in) {
        in.position(in.position() + 8);
        int type = in.getInt();
        if (type == USERDATA_PLAYBACK) {
            playbackState = in.getInt();
            log("playback state " + playbackState);
        } else if (type == USERDATA_ORIENTATION) {
            orientation = in.getInt();
            log("orientation " + orientation);
        } else {
            log("user data of type " + type);
        }
    }

    private void keepAlive() {
        while (!socket.isClosed()) {
            if (connected) {
                send(ByteBuffer.allocate(9).put(KEEP_ALIVE).putLong(System.currentTimeMillis()).array());
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Reads the 188-byte TS packets of a message: PAT, PMT and SDT sections, and counts. */
    private void readTransportStream(ByteBuffer in) {
        while (in.remaining() >= 188) {
            int start = in.position();
            if (in.get(start) != 0x47) {
                log("lost TS sync");
                return;
            }
            int pid = field(in, start + 1, 0x1f);
            boolean unitStart = (in.get(start + 1) & 0x40) != 0;
            int adaptation = (in.get(start + 3) >> 4) & 3;
            int payload = start + 4 + (adaptation >= 2 ? 1 + (in.get(start + 4) & 0xff) : 0);
            packets.merge(pid, 1, Integer::sum);
            if (streamTypes.containsKey(pid) && streamTypes.get(pid) != 0x0f) {
                countVideo(unitStart);
                if (unitStart && (in.get(payload + 7) & 0x80) != 0) {
                    readPts(in, payload + 9);
                }
            }
            if (unitStart && (pid == 0 || pid == pmtPid || pid == 0x11) && payload < start + 188) {
                int section = payload + 1 + (in.get(payload) & 0xff);
                readSection(in, pid, section);
            }
            in.position(start + 188);
        }
    }

    /** A PES header's 33-bit PTS, spread over five bytes with marker bits. */
    private void readPts(ByteBuffer in, int at) {
        long pts = (long) (in.get(at) >> 1 & 7) << 30 | (in.get(at + 1) & 0xff) << 22
                | (in.get(at + 2) >> 1 & 0x7f) << 15 | (in.get(at + 3) & 0xff) << 7 | (in.get(at + 4) >> 1 & 0x7f);
        if (pts <= videoPts) {
            videoPtsNotRising++;
        }
        videoPts = pts;
    }

    /** Measures the video over each whole second, and prints what the stream carries then. */
    private void countVideo(boolean frameStart) {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            long window = Math.max(1000, now - windowStart);
            videoBitsPerSecond = windowBytes * 8 * 1000 / window;
            videoFramesPerSecond = (int) (windowFrames * 1000 / window);
            windowStart = now;
            windowBytes = 0;
            windowFrames = 0;
            StringBuilder streams = new StringBuilder();
            streamTypes.forEach((pid, type) -> streams.append(String.format(" 0x%x:0x%02x", pid, type)));
            StringBuilder counts = new StringBuilder();
            packets.forEach((pid, count) -> counts.append(String.format(" 0x%x:%d", pid, count)));
            log("service " + serviceName + " of " + providerName + ", streams (PID:type)" + streams
                    + ", TS packets (PID:count)" + counts + ", video " + videoBitsPerSecond / 1000 + " kbit/s, "
                    + videoFramesPerSecond + " frames/s, PTS " + videoPts);
        }
        windowBytes += 188;
        if (frameStart) {
            windowFrames++;
        }
    }

    private void readSection(ByteBuffer in, int pid, int at) {
        int length = field(in, at + 1, 0x0f);
        int end = at + 3 + length - 4;
        if (pid == 0) {
            for (int p = at + 8; p + 4 <= end; p += 4) {
                if (field(in, p, 0xff) != 0) {
                    pmtPid = field(in, p + 2, 0x1f);
                }
            }
        } else if (pid == 0x11) {
            int p = at + 11;
            int descriptors = p + 5;
            int descriptorsEnd = descriptors + field(in, p + 3, 0x0f);
            for (int d = descriptors; d < descriptorsEnd; d += 2 + (in.get(d + 1) & 0xff)) {
                if (in.get(d) == 0x48) {
                    int providerLength = in.get(d + 3) & 0xff;
                    providerName = text(in, d + 4, providerLength);
                    serviceName = text(in, d + 5 + providerLength, in.get(d + 4 + providerLength) & 0xff);
                }
            }
        } else {
            int infoLength = field(in, at + 10, 0x0f);
            for (int p = at + 12 + infoLength; p + 5 <= end; p += 5 + field(in, p + 3, 0x0f)) {
                streamTypes.put(field(in, p + 1, 0x1f), in.get(p) & 0xff);
            }
        }
    }

    /** A 16-bit field whose first byte is masked: a PID (0x1f) or a length (0x0f). */
    private static int field(ByteBuffer in, int at, int mask) {
        return (in.get(at) & mask) << 8 | in.get(at + 1) & 0xff;
    }

    private static String text(ByteBuffer in, int at, int length) {
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            text[i] = in.get(at + i);
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    private static String string(ByteBuffer in) {
        byte[] text = new byte[in.getShort()];
        in.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private void log(String line) {
        System.out.println("[receiver " + address + ":" + port + "] " + line);
    }
}
