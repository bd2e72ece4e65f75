// Stand-in for a TV running the sync player's receiver: a device, not rebuilt here. It announces
// "_obrorio._tcp" over DNS-SD on the loopback address it is given, takes the play list and the
// files on port 27675 (checking each file's MD5), then plays them on its own clock and answers the
// player's commands on port 27876, as app.device.DeviceSocketClient and PlayerClientSocket expect.
// A second into each file it asks the sync player for the first TV's position (CURRENT_POSITION)
// and seeks to the answer, allowing for the time it took, so that a TV that started late catches up.
//
//   java tv.TvStandIn ADDRESS NAME [--file-length MS] [--start-delay MS] [--refuse] [--low-memory]
package tv;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class TvStandIn implements Closeable {
    public static final String SERVICE_TYPE = "_obrorio._tcp.local.";
    public static final int DEVICE_PORT = 27675;
    public static final int PLAYER_PORT = 27876;
    private static final int DEVICE_FRAME = 2048;
    private static final int PLAYER_FRAME = 256;
    /** How far into a file it asks for the first TV's position, in ms. */
    private static final long ASK_POSITION_AT = 1000;
    private static final Pattern UNPADDED_POSITION = Pattern.compile("(CURRENT_POSITION#-?\\d+#\\d+)(\\D.*)");

    private final String address;
    private final String name;
    /** How long each file plays, in ms. */
    public volatile long fileLength = 10000;
    /** How long it takes to start playing once it has the files, in ms. */
    public volatile long startDelay;
    /** Refuses the sync player's connection. */
    public volatile boolean refuse;
    /** Reports too little memory for the play list. */
    public volatile boolean lowMemory;

    /** The files of the play list whose bytes arrived with the right MD5, by name. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Every player command heard, in order, each once it is carried out. */
    public final List<String> heard = new CopyOnWriteArrayList<>();

    private final List<String> names = new ArrayList<>();
    private ServerSocket deviceServer;
    private ServerSocket playerServer;
    private JmDNS jmdns;
    private volatile Socket playerSocket;
    private volatile boolean closed;

    private int index = -1;
    private long position;
    private long resumedAt;
    private boolean paused;
    private boolean stopped;
    private boolean askedNext;
    private boolean askedPosition;

    public TvStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static void main(String[] args) throws IOException {
        TvStandIn tv = new TvStandIn(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--file-length")) {
                tv.fileLength = Long.parseLong(args[++i]);
            } else if (args[i].equals("--start-delay")) {
                tv.startDelay = Long.parseLong(args[++i]);
            } else if (args[i].equals("--refuse")) {
                tv.refuse = true;
            } else if (args[i].equals("--low-memory")) {
                tv.lowMemory = true;
            }
        }
        tv.start();
        Runtime.getRuntime().addShutdownHook(new Thread(tv::close));
    }

    public TvStandIn start() throws IOException {
        InetAddress host = InetAddress.getByName(address);
        deviceServer = new ServerSocket(DEVICE_PORT, 4, host);
        playerServer = new ServerSocket(PLAYER_PORT, 4, host);
        serve(deviceServer, true);
        serve(playerServer, false);
        jmdns = JmDNS.create(host, "tv-" + address.replace('.', '-'));
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "tv-" + address, DEVICE_PORT, 0, 0,
                Collections.singletonMap("name", name)));
        log("announced as " + name + " on " + address);
        new Thread(this::tick, "tv-clock").start();
        return this;
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (jmdns != null) {
                jmdns.unregisterAllServices();
                jmdns.close();
            }
            deviceServer.close();
            playerServer.close();
            if (playerSocket != null) {
                playerSocket.close();
            }
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    public synchronized int index() {
        return index;
    }

    public synchronized long position() {
        if (paused || stopped || index < 0) {
            return position;
        }
        return Math.min(fileLength, position + System.currentTimeMillis() - resumedAt);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /** Whether the sync player's player connection is open. */
    public boolean isPlayerConnected() {
        return playerSocket != null;
    }

    private void serve(ServerSocket server, boolean device) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try (Socket socket = server.accept()) {
                    if (device) {
                        sync(socket);
                    } else {
                        playerSocket = socket;
                        listen(socket);
                        playerSocket = null;
                    }
                } catch (IOException e) {
                    if (!closed) {
                        log((device ? "sync" : "player") + " connection ended: " + e.getMessage());
                    }
                }
            }
        }, device ? "tv-sync" : "tv-player");
        thread.start();
    }

    /** The device protocol: the play list, then each file with its MD5, then the start index. */
    private void sync(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (refuse) {
            frame(out, "REFUSE_CONNECT", DEVICE_FRAME);
            log("refused the sync player");
            return;
        }
        frame(out, "CONNECT_READY", DEVICE_FRAME);
        log("sync player says " + read(in));
        frame(out, "GET_PLAY_LIST", DEVICE_FRAME);
        String[] list = read(in).split("\\|");
        log("play list: " + String.join(", ", list));
        if (lowMemory) {
            frame(out, "MEMORY_NOT_ENOUGH", DEVICE_FRAME);
            log("not enough memory");
            read(in);
            return;
        }
        synchronized (this) {
            names.clear();
        }
        for (int i = 1; i + 1 < list.length; i += 2) {
            frame(out, "NAME|" + list[i], DEVICE_FRAME);
            String md5 = read(in).substring("MD5|".length());
            frame(out, "DOWNLOAD_START", DEVICE_FRAME);
            byte[] bytes = readFully(in, Integer.parseInt(list[i + 1]));
            if (!md5.equals(md5(bytes))) {
                log(list[i] + ": MD5 does not match");
                frame(out, "REFUSE_CONNECT", DEVICE_FRAME);
                return;
            }
            log(list[i] + ": " + bytes.length + " bytes, MD5 " + md5 + " checked");
            received.add(list[i]);
            synchronized (this) {
                names.add(list[i]);
            }
        }
        frame(out, "DOWNLOAD_FILE_FINISH", DEVICE_FRAME);
        frame(out, "GET_PLAY_INDEX|", DEVICE_FRAME);
        String start = read(in);
        try {
            Thread.sleep(startDelay);
        } catch (InterruptedException e) {
            return;
        }
        play(Integer.parseInt(start.substring(start.indexOf('|') + 1)));
        send("PLAY_STARTED");
        send("CURRENT_INDEX#" + index());
        while (!read(in).equals("CLOSE")) {
            // the sync player's keep-alive echoes; it ends with CLOSE or the end of the stream
        }
    }

    /** The player protocol: commands split at the frames' zero padding. */
    private void listen(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[PLAYER_FRAME];
        StringBuilder pending = new StringBuilder();
        int len;
        while ((len = in.read(buffer)) != -1) {
            for (int i = 0; i < len; i++) {
                if (buffer[i] != 0) {
                    pending.append((char) (buffer[i] & 0xff));
                } else if (pending.length() > 0) {
                    command(pending.toString());
                    pending.setLength(0);
                }
            }
            if (pending.length() > 0 && in.available() == 0) {
                command(pending.toString());
                pending.setLength(0);
            }
        }
    }

    private void command(String command) throws IOException {
        // the sync player writes its CURRENT_POSITION answer without padding: it ends with its time
        Matcher unpadded = UNPADDED_POSITION.matcher(command);
        if (unpadded.matches()) {
            command(unpadded.group(1));
            command(unpadded.group(2));
            return;
        }
        log("player: " + command);
        String[] parts = command.split("#");
        switch (parts[0]) {
            case "PAUSE_PLAY":
                setPaused(true);
                break;
            case "START_PLAY":
                setPaused(false);
                break;
            case "STOP_PLAY":
                synchronized (this) {
                    position = position();
                    stopped = true;
                }
                send("PLAY_STOPPED");
                break;
            case "PLAY_NEXT":
                // also how the sync player keeps the others on the first TV's file: a TV on
                // another file moves to file n, one on file n (or with none started yet) plays on
                int next = Integer.parseInt(parts[1]);
                if (index() >= 0 && next != index()) {
                    play(next);
                } else {
                    log("plays on");
                }
                send("CURRENT_INDEX#" + index());
                break;
            case "SEEK":
                seek(Long.parseLong(parts[1]));
                break;
            case "CURRENT_POSITION":
                seek(Long.parseLong(parts[1]) + System.currentTimeMillis() - Long.parseLong(parts[2]));
                break;
            case "GET_CURRENT_POSITION":
                // its position, its clock in epoch milliseconds and the file's length
                send("PLAY_PROGRESS#" + position() + "#" + System.currentTimeMillis() + "#" + fileLength);
                break;
            case "GET_CURRENT_INDEX":
                send("CURRENT_INDEX#" + index());
                break;
            case "CLOSE":
                playerSocket.close();
                break;
            default:
                break;
        }
        heard.add(command);
    }

    private synchronized void play(int newIndex) {
        index = newIndex;
        position = 0;
        resumedAt = System.currentTimeMillis();
        paused = false;
        stopped = false;
        askedNext = false;
        askedPosition = false;
        log("playing " + (index < names.size() ? names.get(index) : "#" + index));
    }

    private synchronized void seek(long to) {
        position = Math.max(0, Math.min(to, fileLength));
        resumedAt = System.currentTimeMillis();
        log("at " + position + " ms");
    }

    private synchronized void setPaused(boolean pause) {
        if (pause != paused) {
            position = position();
            resumedAt = System.currentTimeMillis();
            paused = pause;
        }
    }

    /** A second into a file it asks for the first TV's position, and at its end for the next file, once each. */
    private void tick() {
        while (!closed) {
            boolean ask;
            boolean askPosition;
            synchronized (this) {
                boolean playing = index >= 0 && !stopped;
                ask = playing && !askedNext && position() >= fileLength;
                askedNext |= ask;
                askPosition = playing && !askedPosition && position() >= ASK_POSITION_AT;
                askedPosition |= askPosition;
            }
            if (askPosition) {
                log("asks for the first TV's position");
                send("CURRENT_POSITION");
            }
            if (ask) {
                send("NEXT_INDEX");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(String command) {
        Socket socket = playerSocket;
        if (socket == null || socket.isClosed()) {
            return;
        }
        try {
            synchronized (socket) {
                frame(socket.getOutputStream(), command, PLAYER_FRAME);
            }
        } catch (IOException e) {
            log("send " + command + ": " + e.getMessage());
        }
    }

    private static void frame(OutputStream out, String command, int size) throws IOException {
        byte[] frame = new byte[size];
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, frame, 0, bytes.length);
        out.write(frame);
        out.flush();
    }

    /**
     * One reply of the device protocol, without its padding ("CLOSE" at the end of the stream): a
     * reply that fills its frame to the last byte goes on in the next frame.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] frame;
        do {
            frame = in.readNBytes(DEVICE_FRAME);
            reply.write(frame);
        } while (frame.length == DEVICE_FRAME && frame[DEVICE_FRAME - 1] != 0);
        return reply.size() == 0 ? "CLOSE" : new String(reply.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] bytes = in.readNBytes(size);
        if (bytes.length < size) {
            throw new IOException("the file ended after " + bytes.length + " of " + size + " bytes");
        }
        return bytes;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String line) {
        System.out.println("[TV " + name + " " + address + "] " + line);
    }
}
