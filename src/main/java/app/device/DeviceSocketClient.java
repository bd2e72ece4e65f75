/*
 * Dials each stored device address on a fixed port and answers the commands each device sends over
 * its socket. Replies are mostly a single zero-padded BUFF_SIZE frame: the play list, the current
 * play index, a file's MD5, or the raw file bytes. Device events go to the Handler as messages.
 * connect() starts one ConnectThread, which tries the addresses in order, drops the ones that fail
 * from the stored list, and starts a SocketThread for each connected socket. Every SocketThread
 * shares the copied item list, the volatile play index set through setPlayIndex, and the Handler.
 * disconnect() stops the dialling and sends a close notice to connected sockets.
 */
package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import model.MediaItem;
import common.AppStore;
import util.Md5Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DeviceSocketClient {

    private static final String TAG_DEVICE_CLIENT_SOCKET = "DeviceClientSocket";
    private static final int SERVER_PORT = 27675;
    /**
     * This is the connect timeout in milliseconds. Addresses are dialled one after another, so
     * three unreachable devices can delay the next one by up to 60 seconds.
     */
    private static final int SEARCH_TIMEOUT = 20000;
    /**
     * Frame size for both reading commands and writing replies. A play list longer than one frame
     * goes out in as many whole frames as it needs, still zero-padded after the payload.
     */
    private static final int BUFF_SIZE = 2048;
    private static final String SPLIT = "|";

    private static final String COMMAND_KEEP_ALIVE = "#";
    private static final String COMMAND_GET_PLAY_LIST = "GET_PLAY_LIST";
    private static final String COMMAND_START_DOWNLOAD_FILE = "DOWNLOAD_START";
    private static final String COMMAND_PREFIX_DOWNLOAD_FILE = "NAME|";
    private static final String COMMAND_PREFIX_M5 = "MD5|";
    /**
     * This command is matched with equals, trailing "|" included. The reply reuses it as a prefix,
     * for example "GET_PLAY_INDEX|3".
     */
    private static final String COMMAND_GET_CURRENT_PLAY_INDEX = "GET_PLAY_INDEX|";
    private static final String COMMAND_CLOSE = "CLOSE";
    private static final String COMMAND_DOWNLOAD_FILE_FINISH = "DOWNLOAD_FILE_FINISH";
    private static final String COMMAND_REFUSE = "REFUSE_CONNECT";
    private static final String COMMAND_CONNECT_READY = "CONNECT_READY";
    private static final String COMMAND_ADDRESS_MAC = "ADDRESS_MAC|";
    private static final String COMMAND_MEMORY_NOT_ENOUGH = "MEMORY_NOT_ENOUGH";

    /**
     * These what codes are the only link to the Handler's owner, which has to switch on the same
     * numbers.
     */
    private static final int MSG_DEVICE_SERVER_SOCKET_CLOSED = 1;
    private static final int MSG_TV_STORAGE_NOT_ENOUGH = 4;
    private static final int MSG_UPLOAD_STATUS = 5;
    private static final int MSG_DATA_LOADED = 6;
    private static final int MSG_DEVICE_SERVER_REFUSE = 7;
    private static final int MSG_DEVICE_SERVER_SOCKET_ERROR = 13;

    private ConnectThread connectThread;
    /**
     * The constructor copies the given list's elements into this list, so later changes to the
     * caller's list are not seen by replies.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * This is written by the caller's thread and read by every SocketThread, hence volatile.
     */
    private volatile int playIndex = 0;
    private ArrayList<String> deviceAddresses;
    private Handler handler;
    private Context context;

    public DeviceSocketClient(Context context, ArrayList<MediaItem> list, Handler handle) {
        this.items.addAll(list);
        this.handler = handle;
        this.context = context;
        deviceAddresses = AppStore.getInstance().getDeviceAddresses();
    }

    public void disconnect() {
        if (connectThread != null) {
            // Clearing the reference lets a later connect() start a new thread. SocketThreads
            // already running keep serving until their sockets end.
            connectThread.closeAll();
            connectThread = null;
        }
    }

    public void connect() {
        if (connectThread == null) {
            // Only one ConnectThread exists at a time, so a second connect() before disconnect()
            // does nothing.
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    public void setPlayIndex (int position) {
        this.playIndex = position;
    }

    private class ConnectThread extends Thread {
        /**
         * Both closeAll and the add in run synchronize on this ConnectThread, so a socket is
         * either added before closeAll walks the list or closed on arrival.
         */
        private ArrayList<Socket> sockets = new ArrayList<>();
        private volatile boolean stopped = false;

        /**
         * Only sockets still connected get a notice. Each is written on its own thread so the
         * caller never blocks on network I/O. This "CLOSE" is sent unpadded, not as a full
         * BUFF_SIZE frame. No address is dialled after this, and a socket that connects later is
         * closed.
         */
        private synchronized void closeAll() {
            Log.i(TAG_DEVICE_CLIENT_SOCKET, "closeThread");
            stopped = true;
            if (sockets != null && !sockets.isEmpty()) {
                for (int i = 0; i < sockets.size(); i++) {
                    if (sockets.get(i) != null && sockets.get(i).isConnected()) {
                        Socket target = sockets.get(i);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (target != null) {
                                    try {
                                        target.getOutputStream()
                                                .write("CLOSE".getBytes(StandardCharsets.UTF_8));
                                        target.getOutputStream().flush();
                                        target.getOutputStream().close();
                                        target.getInputStream().close();
                                        target.close();
                                    } catch (IOException e) {
                                        Log.d(TAG_DEVICE_CLIENT_SOCKET, "close mSocket IOException");
                                    }
                                }
                            }
                        }).start();

                    }
                }
            }
        }

        @Override
        public void run() {
            // The loop also checks stopped, so disconnect() ends dialling between addresses. A
            // connect already in progress still runs to its timeout.
            for (int i = 0; i < deviceAddresses.size() && !stopped; i++) {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(deviceAddresses.get(i),
                            SERVER_PORT), SEARCH_TIMEOUT);
                    if (socket.isConnected()) {
                        synchronized (this) {
                            // disconnect() may have run while connect() was blocked. In that case
                            // the fresh socket is closed and no further address is tried.
                            if (stopped) {
                                socket.close();
                                break;
                            }
                            if (sockets == null) {
                                sockets = new ArrayList<>();
                            }
                            sockets.add(socket);
                        }
                        // Each device gets its own reader thread, started after the lock is
                        // released.
                        new SocketThread(socket).start();
                    }
                } catch (IOException e) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "device socket connect failed");
                    e.printStackTrace();
                    // drop the device address that failed to connect.
                    Message msg = new Message();
                    msg.what = MSG_DEVICE_SERVER_SOCKET_ERROR;
                    msg.arg1 = 1;
                    msg.obj = deviceAddresses.get(i);
                    handler.sendMessage(msg);
                    deviceAddresses.remove(i);
                    AppStore.getInstance().setDeviceAddresses(deviceAddresses);
                    // Stepping back keeps the next address, which has shifted into slot i, from
                    // being skipped. For example, with A, B, C, a failure of B at i=1 removes it,
                    // i goes to 0 and then to 1, and C is tried.
                    i--;
                }
            }
        }
    }

    private class SocketThread extends Thread {
        private Socket socket;
        /**
         * This holds the path resolved by the last "NAME|" command on this socket. DOWNLOAD_START
         * sends it, so the device must name a file first.
         */
        private String fileName = null;

        private SocketThread(Socket socket) {
            this.socket = socket;
        }

        /**
         * Item names are compared exactly and the first match wins. The result is null for a null
         * name, an empty list or no match.
         */
        private String findFilePath(String fileName) {

            if (items != null && !items.isEmpty() && fileName != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getName().equals(fileName)) {
                        return items.get(i).getPath();
                    }
                }
            }
            return null;
        }

        private int getPlayIndex() {
            return playIndex;
        }

        /**
         * Items with (a,d1) and (b,d2) give "GET_PLAY_LIST|a|d1|b|d2". With no items the result is
         * the empty string, with no command prefix.
         */
        private String buildPlayList() {
            StringBuilder builder = new StringBuilder();
            if (items != null && !items.isEmpty()) {
                builder.append(COMMAND_GET_PLAY_LIST);
                builder.append(SPLIT);
                for (int i = 0; i < items.size(); i ++) {
                    builder.append(items.get(i).getName());
                    builder.append(SPLIT);
                    builder.append(items.get(i).getDetail());
                    if (i < items.size() - 1) {
                        builder.append(SPLIT);
                    }
                }
            }
            return builder.toString();
        }

        /**
         * execute command from client.
         */
        private void respondCommand(String command) {
            Log.d(TAG_DEVICE_CLIENT_SOCKET, "respCommand start cmd = " + command);
            if (command == null) {
                return;
            }
            try {
                // The keep-alive is echoed back as one full frame: "#" followed by 2047 zero
                // bytes.
                if (command.equals(COMMAND_KEEP_ALIVE)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "this is alive pack do nothing");
                    byte[] tmpbuf = new byte[BUFF_SIZE];
                    byte[] req = COMMAND_KEEP_ALIVE.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(req, 0, tmpbuf, 0, req.length);
                    socket.getOutputStream().write(tmpbuf, 0, BUFF_SIZE);
                    socket.getOutputStream().flush();
                } else if (command.equals(COMMAND_GET_PLAY_LIST)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive get playlist command");
                    String playList = buildPlayList();
                    Log.i(TAG_DEVICE_CLIENT_SOCKET, "getPlayList: " + buildPlayList());
                    byte[] req = playList.getBytes(StandardCharsets.UTF_8);
                    // Frames are counted as length/2048 + 1. So 100 bytes need 1 frame (2048),
                    // 3000 bytes need 2 frames (4096), and exactly 2048 bytes also take 4096, the
                    // second frame being all zeros.
                    byte[] tmpbuf = new byte[(req.length / BUFF_SIZE + 1) * BUFF_SIZE];
                    Log.i(TAG_DEVICE_CLIENT_SOCKET, "tmpbuf: " + req.length);
                    System.arraycopy(req, 0, tmpbuf, 0, req.length);
                    socket.getOutputStream().write(tmpbuf, 0, tmpbuf.length);
                    socket.getOutputStream().flush();
                } else if (command.equals(COMMAND_START_DOWNLOAD_FILE)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive client start download file command");
                    // fileName comes from an earlier "NAME|" command. If it is still null, or the
                    // file does not exist, nothing is written.
                    sendFile(fileName);
                } else if (command.startsWith(COMMAND_PREFIX_DOWNLOAD_FILE)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive client ready download file name command");
                    // "NAME|song.mp4" leaves "song.mp4" to match against item names.
                    String tmpStr = command.substring(COMMAND_PREFIX_DOWNLOAD_FILE.length());
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "fileName = " + tmpStr);
                    // This is overwritten even when no item matches, so a failed lookup also
                    // cancels any path resolved earlier.
                    fileName = findFilePath(tmpStr);
                    String md5 = Md5Utils.getFileMd5(fileName);
                    // When no MD5 comes back, the device gets no reply to its "NAME|" command.
                    if (md5 != null) {
                        Log.d(TAG_DEVICE_CLIENT_SOCKET, "md5 = " + md5);
                        byte[] tmpbuf = new byte[BUFF_SIZE];
                        byte[] req = (COMMAND_PREFIX_M5 + md5).getBytes(StandardCharsets.UTF_8);
                        System.arraycopy(req, 0, tmpbuf, 0, req.length);
                        socket.getOutputStream().write(tmpbuf, 0, BUFF_SIZE);
                        socket.getOutputStream().flush();
                    }
                } else if (command.equals(COMMAND_GET_CURRENT_PLAY_INDEX)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive client get current play index command");
                    byte[] tmpbuf = new byte[BUFF_SIZE];
                    // The reply payload must fit in 2048 bytes, since arraycopy into the single
                    // frame would otherwise throw.
                    byte[] req = (COMMAND_GET_CURRENT_PLAY_INDEX + getPlayIndex()).getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(req, 0, tmpbuf, 0, req.length);
                    socket.getOutputStream().write(tmpbuf, 0, BUFF_SIZE);
                    socket.getOutputStream().flush();
                } else if (command.equals(COMMAND_CLOSE)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive close message");
                    // The Handler is told before the socket closes. The next read in run then
                    // fails and leaves the loop through its IOException path.
                    handler.sendEmptyMessage(MSG_DEVICE_SERVER_SOCKET_CLOSED);
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "send MSG_DEVICE_SERVER_SOCKET_CLOSED");
                    socket.getOutputStream().close();
                    socket.getInputStream().close();
                    socket.close();
                } else if (command.equals(COMMAND_DOWNLOAD_FILE_FINISH)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive download finished command.");
                    Message msg = new Message();
                    msg.what = MSG_DATA_LOADED;
                    // The host address tells the Handler's owner which device finished.
                    msg.obj = socket.getInetAddress().getHostAddress();
                    handler.sendMessage(msg);
                } else if (command.equals(COMMAND_REFUSE)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive TV refuse message");
                    Message msg = new Message();
                    msg.what = MSG_DEVICE_SERVER_REFUSE;
                    msg.obj = socket.getInetAddress().getHostAddress();
                    handler.sendMessage(msg);
                    socket.getOutputStream().close();
                    socket.getInputStream().close();
                    socket.close();
                } else if (command.equals(COMMAND_CONNECT_READY)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive TV connect ready");

                    byte[] tmpbuf = new byte[BUFF_SIZE];
                    // The reply carries only the "ADDRESS_MAC|" prefix in a padded frame, with
                    // nothing after it.
                    byte[] req = (COMMAND_ADDRESS_MAC).getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(req, 0, tmpbuf, 0, req.length);
                    socket.getOutputStream().write(tmpbuf, 0, BUFF_SIZE);
                    socket.getOutputStream().flush();
                } else if (command.equals(COMMAND_MEMORY_NOT_ENOUGH)) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "receive COMMAND_MEMORY_NOT_ENOUGH");
                    if (socket != null) {
                        Message msg = new Message();
                        msg.what = MSG_TV_STORAGE_NOT_ENOUGH;
                        msg.obj = socket.getInetAddress().getHostAddress();
                        handler.sendMessage(msg);
                    }
                }

            } catch (IOException e) {
                Log.d(TAG_DEVICE_CLIENT_SOCKET, "respCommand IOException");
            }
            Log.d(TAG_DEVICE_CLIENT_SOCKET, "respCommand end");
        }

        private void sendFile(String fileName) {
            if (fileName == null) {
                return;
            }
            File file = new File(fileName);

            if (!file.exists()) {
                return;
            }

            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                int len;
                long size = 0;

                // 4096 << 10 is 4,194,304 bytes, so each read moves up to 4 MiB.
                final int DEFAULT_BUFFER_SIZE = 4096 << 10;

                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                while ((len = inputStream.read(buf)) != -1) {
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "len = " + len);

                    if (socket != null) {
                        // File bytes go out raw, without frame padding or a length header.
                        socket.getOutputStream().write(buf, 0, len);
                    }
                    size += len;

                    Message msg = new Message();
                    msg.what = MSG_UPLOAD_STATUS;

                    // The percentage is computed in long arithmetic. For example, 4 MiB sent of a
                    // 10 MiB file gives 40. An empty file never reaches this line, because its
                    // first read returns -1, so the divisor here is never zero.
                    msg.arg1 = (int) (size * 100 / file.length());
                    Log.d(TAG_DEVICE_CLIENT_SOCKET, "msg.arg1 = " + msg.arg1);
                    msg.obj = socket.getInetAddress().getHostAddress();
                    handler.sendMessage(msg);
                }
                if (socket != null) {
                    // Flushing happens once, after the whole file has been written.
                    socket.getOutputStream().flush();
                }
            } catch (IOException e) {
                Log.d(TAG_DEVICE_CLIENT_SOCKET, "sendFile IOException");
            }
        }

        @Override
        public void run() {
            if (socket == null || !socket.isConnected()) {
                return;
            }
            byte[] tmpbuf = new byte[BUFF_SIZE];
            int len;
            try {
                Log.d(TAG_DEVICE_CLIENT_SOCKET, "socket start");
                // Reads one frame at a time until the device closes the stream. Only the bytes
                // this read returned are a command, never what an earlier one left in the buffer.
                while (socket != null && (len = socket.getInputStream().read(tmpbuf)) != -1) {
                    String str = new String(tmpbuf, 0, len, StandardCharsets.UTF_8);
                    // trim strips every leading and trailing char at or below U+0020, NUL
                    // included. So a zero-padded frame such as "#" plus 2047 NULs becomes "#".
                    str = str.trim();
                    respondCommand(str);
                }
                Log.d(TAG_DEVICE_CLIENT_SOCKET, "socket end");
            } catch (IOException e) {
                Log.d(TAG_DEVICE_CLIENT_SOCKET, "SocketThread IOException");
            } finally {
                // Whether the loop ends on end of stream or on an I/O error, the streams and the
                // socket are closed here.
                if (socket != null) {
                    try {
                        socket.getInputStream().close();
                        socket.getOutputStream().close();
                        socket.close();
                    } catch (IOException e) {
                        Log.d(TAG_DEVICE_CLIENT_SOCKET, "finally close exception");
                    }
                }
            }
        }
    }
}
