// Stand-in for a device that sends its screen to the app's screen video player (a device, not
// rebuilt here). On the loopback address and port it is given, it sends each connection a stream
// of packets, each a 16-byte big-endian header (type, pts in microseconds, size) and the payload:
// the NAL units of an H.264 Annex B file, or generated ones, at the given rate; then it closes.
//
//   java screensender.ScreenSender ADDRESS PORT [--file H264] [--frames N] [--fps N]
package screensender;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreenSender implements Closeable {
    private static final int TYPE_VIDEO = 1;
    private final String address;
    private final int port;
    private ServerSocket server;
    /** The payloads to send; generated ones unless a file is given. */
    public List<byte[]> frames = generated(30);
    public int fps = 30;
    /** Packets sent so far, to all connections. */
    public volatile int sent;

    public ScreenSender(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        ScreenSender sender = new ScreenSender(args[0], Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--file")) {
                sender.frames = nalUnits(Files.readAllBytes(Paths.get(args[++i])));
            } else if (args[i].equals("--frames")) {
                sender.frames = generated(Integer.parseInt(args[++i]));
            } else if (args[i].equals("--fps")) {
                sender.fps = Integer.parseInt(args[++i]);
            }
        }
        sender.start();
        System.out.println("sending " + sender.frames.size() + " frames on " + args[0] + ":" + args[1]);
    }

    public ScreenSender start() throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getByName(address));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    send(new DataOutputStream(socket.getOutputStream()));
                } catch (IOException | InterruptedException e) {
                    if (!server.isClosed()) {
                        System.out.println("screen sender: " + e.getMessage());
                    }
                }
            }
        }, "screen-sender");
        thread.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void send(DataOutputStream out) throws IOException, InterruptedException {
        long pts = 0;
        for (byte[] frame : frames) {
            out.writeInt(TYPE_VIDEO);
            out.writeLong(pts);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            sent++;
            pts += 1_000_000 / fps;
            Thread.sleep(1000 / fps);
        }
    }

    /** Access units with a start code, an IDR NAL header and a counter. */
    static List<byte[]> generated(int count) {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(new byte[]{0, 0, 0, 1, 0x65, (byte) (i >> 8), (byte) i, (byte) 0x80});
        }
        return frames;
    }

    /** Splits an Annex B stream at its 4-byte start codes, keeping each start code. */
    static List<byte[]> nalUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1) {
                if (start >= 0) {
                    units.add(Arrays.copyOfRange(stream, start, i));
                }
                start = i;
            }
        }
        if (start >= 0) {
            units.add(Arrays.copyOfRange(stream, start, stream.length));
        }
        return units;
    }
}
