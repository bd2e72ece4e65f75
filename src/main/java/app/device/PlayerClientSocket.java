/*
 * Keeps TCP connections to a list of playback hosts and coordinates them, with the first host to
 * report PLAY_STARTED acting as master (firstSocketIndex). connectServers dials each host and
 * starts one SocketReceiveThread per connection. Each receive thread turns incoming '#'-separated
 * commands into Handler messages and into replies or follow-up sends. Outgoing commands go through
 * SocketSendTask on a thread pool as zero-padded 256-byte frames. The master's PLAY_PROGRESS
 * reports set masterTime and receiveTime, from which seek and the CURRENT_POSITION replies
 * extrapolate the position. The parallel sockets and statuses lists are shared by all these
 * threads, and removals go through changeFirstSocket so the master index stays aligned.
 * connectServers must run first and stopServerListener last, because it nulls the executor that
 * every send method uses.
 */
package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import common.AppStore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PlayerClientSocket {
    /**
     * Created on the first successful connection, so it is null until then; slot i matches slot i
     * of statuses.
     */
    private ArrayList<Socket> sockets;
    /**
     * Slot i becomes true once host i sends PLAY_STARTED; the CURRENT_POSITION broadcast and
     * master re-election read it.
     */
    private ArrayList<Boolean> statuses;
    /**
     * Playlist index last reported by the master through CURRENT_INDEX; sendPlayNext and
     * sendPlayLast step from it.
     */
    private int currentIndex;
    private int playListSize;
    private Timer timer = new Timer();
    /**
     * Time the last position poll was queued; PLAY_PROGRESS uses it as an upper bound on the
     * reply's travel time.
     */
    private long lastTickTime = 0;
    /**
     * Master's position in milliseconds as estimated at receiveTime.
     */
    private int masterTime = 0;
    /**
     * Estimated clock offset between the master and this device, measured once from a fast reply;
     * 0 means it has not been measured yet.
     */
    private int systemTimeDiff = 0;
    private int progress = 0;
    private long receiveTime = 0;
    private int duration = 0;
    private boolean paused = false;
    private Handler handler;
    private ArrayList<String> hosts;
    private Context context;
    /**
     * Runs every SocketSendTask; stopServerListener shuts it down and sets it to null, so no send
     * method may be called after that.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set once the dial loop in connectServers ends, whether or not any host connected.
     */
    private boolean socketsReady = false;
    /**
     * True while positionTask is scheduled, so a repeated CURRENT_INDEX from the master does not
     * schedule a second poll.
     */
    private boolean timerScheduled = false;
    /**
     * Index in sockets of the master connection, or -1 when no host has started.
     */
    private int firstSocketIndex = -1;

    private final ReentrantLock socketLock = new ReentrantLock();
    /**
     * Set by stopServerListener under socketLock: no host is dialled after it, and a connection
     * made later is closed.
     */
    private volatile boolean stopped = false;

    /**
     * The position poll. A cancelled TimerTask cannot be scheduled again, so each new master gets
     * a new one.
     */
    TimerTask positionTask;

    /**
     * connectServers later removes unreachable hosts from this host list and saves the list back
     * through AppStore.
     */
    public PlayerClientSocket(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        hosts = AppStore.getInstance().getHostList();
    }

    public boolean isSocketsReady() {
        return socketsReady;
    }

    /**
     * One thread per connection: it reads frames until the peer closes or a read fails, then
     * removes its own socket from the lists.
     */
    private class SocketReceiveThread extends Thread {

        private Socket socket;

        private SocketReceiveThread(Socket socket) {
            this.socket = socket;
        }

        /**
         * The first '#'-separated part names the command and the rest are its arguments; an
         * unknown name or an empty string matches no branch and is ignored.
         */
        private void handleCommand(String receiveCmd) {
            Log.d("PlayerClientSocket", "respCommand");
            final String[] commands = receiveCmd.split("#");
            if (commands != null && commands.length > 0) {
                if (commands[0].equals("CLOSE")) {
                    //COMMAND_SOCKET_CLOSE
                    Log.d("PlayerClientSocket","receive COMMAND_SOCKET_CLOSE");
                    try {

                        // The Handler gets message 2 before the lock is taken and the socket is
                        // removed.
                        handler.sendEmptyMessage(2);
                        Log.d("PlayerClientSocket","send MSG_PLAYER_SERVER_SOCKET_CLOSED");
                        socketLock.lock();

                        // Sockets are matched by identity; after removing slot i from both lists,
                        // changeFirstSocket shifts or re-elects the master index.
                        for (int i = 0; i < sockets.size(); i ++) {

                            if (socket == sockets.get(i)) {
                                socket.getOutputStream().close();
                                socket.getInputStream().close();
                                socket.close();
                                sockets.remove(i);
                                statuses.remove(i);
                                changeFirstSocket(i);
                                break;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socketLock.unlock();
                    }
                } else if (commands[0].equals("GET_CURRENT_INDEX")) {
                    //COMMAND_GET_CURRENT_INDEX
                    Log.d("PlayerClientSocket","receive COMMAND_GET_CURRENT_INDEX");
                    // The reply is written directly, outside the lock and without the 256-byte
                    // padding SocketSendTask applies.
                    final String command = "GET_CURRENT_INDEX#" + currentIndex;
                    try {
                        socket.getOutputStream().write(command.getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (commands[0].equals("CURRENT_INDEX")) {
                    //COMMAND_CURRENT_INDEX
                    Log.d("PlayerClientSocket","receive COMMAND_CURRENT_INDEX");
                    if (commands.length > 1) {
                        try {
                            socketLock.lock();
                            Log.d("PlayerClientSocket", "mFirstSocket :" + firstSocketIndex);
                            // Only the master's index is used; the same command from any other
                            // host is ignored.
                            if ((firstSocketIndex != -1) && (socket == sockets.get(firstSocketIndex))) {
                                currentIndex = Integer.parseInt(commands[1]);
                                // Report the current index to the handler
                                Message msg = new Message();
                                msg.what = 3;
                                msg.arg1 = currentIndex;
                                handler.sendMessage(msg);

                                // The first index report from a master starts a position poll
                                // every 10 seconds, first running 10 seconds from now.
                                if (!timerScheduled) {
                                    positionTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            requestPlayPosition();
                                        }

                                    };
                                    timer.schedule(positionTask, 10000, 10000);
                                    timerScheduled = true;
                                }

                                // The other hosts are moved to the master's file, and a position
                                // poll goes out at once so they need not wait for the timer.
                                sendSyncPlayNext(currentIndex);

                                requestPlayPosition();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            socketLock.unlock();
                        }
                    }
                } else if (commands[0].equals("PLAY_STARTED")) {
                    //COMMAND_PLAY_STARTED
                    Log.d("PlayerClientSocket","receive COMMAND_PLAY_STARTED");
                    // hasStarted is computed before this host is marked, so only the first host to
                    // start becomes master and later starters leave it unchanged.
                    socketLock.lock();
                    if (sockets != null && !sockets.isEmpty()) {
                        boolean hasStarted = false;
                        for (int i = 0; i < sockets.size(); i ++) {
                            if (statuses.get(i)) {
                                hasStarted = true;
                                break;
                            }
                        }

                        for (int i = 0; i < sockets.size(); i ++) {
                            if (socket == sockets.get(i)) {
                                statuses.set(i, true);
                                if (!hasStarted) {
                                    firstSocketIndex = i;
                                }
                            }

                        }
                    }
                    socketLock.unlock();

                    // notify socket started
                    Message msg = new Message();
                    msg.what = 6;
                    // The Handler receives the sender's IP address as text.
                    msg.obj = socket.getInetAddress().getHostAddress();
                    handler.sendMessage(msg);
                } else if (commands[0].equals("PLAY_STOPPED")) {
                    //COMMAND_PLAY_STOPPED
                    Log.d("PlayerClientSocket","receive COMMAND_PLAY_STOPPED");
                    // The socket is closed and removed here; its receive thread's next read then
                    // fails, and the cleanup in run finds nothing left to remove.
                    socketLock.lock();
                    if (sockets != null && !sockets.isEmpty()) {
                        for (int i = 0; i < sockets.size(); i++) {
                            if (socket == sockets.get(i)) {
                                try {
                                    sockets.get(i).close();
                                    sockets.remove(i);
                                    statuses.remove(i);

                                    Message msg = new Message();
                                    msg.what = 14;
                                    msg.obj = socket.getInetAddress().getHostAddress();
                                    handler.sendMessage(msg);

                                    changeFirstSocket(i);
                                    break;
                                } catch (IOException e) {
                                    Log.d("PlayerClientSocket", "socket close failed.");
                                }
                            }
                        }
                    }
                    socketLock.unlock();

                } else if (commands[0].equals("PLAY_PROGRESS")) {
                    //COMMAND_PLAY_PROGRESS
                    Log.d("PlayerClientSocket","receive COMMAND_PLAY_PROGRESS");
                    // Expected form is PLAY_PROGRESS#progress#masterClock#duration, so four parts
                    // are required.
                    if (commands.length > 3) {
                        try {
                            socketLock.lock();
                            Log.d("PlayerClientSocket", "mFirstSocket :" + firstSocketIndex);
                            if ((firstSocketIndex != -1) && (socket == sockets.get(firstSocketIndex))) {
                                progress = Integer.parseInt(commands[1]);
                                long systemTime = Long.parseLong(commands[2]);
                                duration = Integer.parseInt(commands[3]);
                                Log.d("PlayerClientSocket", "get progress: " + progress + ",systemTime: " + systemTime + ",duration: " + duration);
                                // sockTimeDiff is travel time plus clock offset; timerTimeDiff is
                                // the time since the poll, which bounds the travel time. Example:
                                // poll 30 ms ago and a master stamp 530 ms behind the local clock
                                // give 530 and 30, so the offset becomes 500.
                                int sockTimeDiff = (int) (System.currentTimeMillis() - systemTime);
                                int timerTimeDiff = (int) (System.currentTimeMillis() - lastTickTime);
                                if (systemTimeDiff == 0 && timerTimeDiff < 50 && timerTimeDiff > 0 && sockTimeDiff > timerTimeDiff) {
                                    systemTimeDiff = sockTimeDiff - timerTimeDiff;
                                    Log.d("PlayerClientSocket", "get mSystemTimeDiff : " + systemTimeDiff);
                                }
                                // The travel time is the offset-corrected gap, capped at the poll
                                // round trip. Continuing the example: sockTimeDiff 520 and
                                // timerTimeDiff 40 give 520 - 500 = 20, which is at most 40, so
                                // masterTime = progress + 20.
                                if (sockTimeDiff - systemTimeDiff > timerTimeDiff) {
                                    masterTime = progress + timerTimeDiff;
                                } else {
                                    masterTime = progress + sockTimeDiff - systemTimeDiff;
                                }
                                // From here on, position is derived as masterTime + (now -
                                // receiveTime).
                                receiveTime = System.currentTimeMillis();

                                Log.d("PlayerClientSocket", "get masterTime : " + masterTime);

                                Message msg = new Message();
                                msg.what = 8;
                                msg.arg1 = masterTime;
                                msg.arg2 = duration;
                                handler.sendMessage(msg);
                            }
                        } catch (NumberFormatException e) {
                            Log.d("PlayerClientSocket", "printStackTrace.");
                            e.printStackTrace();
                        } finally {
                            socketLock.unlock();
                        }
                    }
                } else if (commands[0].equals("CONNECT_READY")) {
                    //COMMAND_CONNECT_READY
                    Log.d("PlayerClientSocket","receive COMMAND_CONNECT_READY");
                } else if (commands[0].equals("CURRENT_POSITION")) {
                    //COMMAND_CURRENT_POSITION
                    Log.d("PlayerClientSocket","receive COMMAND_CURRENT_POSITION");
                    // The position is extrapolated before the lock: masterTime 60000 received 2000
                    // ms ago gives 62000, sent with the local clock so the asking host can account
                    // for transit.
                    final long currentTime = System.currentTimeMillis();
                    int currentProgress = (int)(masterTime + (currentTime - receiveTime));

                    Log.d("PlayerClientSocket", "send currentProgress : " + currentProgress + " masterTime: "+masterTime+" currentTime : " + currentTime + " mReceiveTime : " + receiveTime);

                    socketLock.lock();
                    Log.d("PlayerClientSocket", "mFirstSocket :" + firstSocketIndex);
                    // Only non-master hosts get an answer, and none do while there is no master.
                    if ((firstSocketIndex != -1) && (socket != sockets.get(firstSocketIndex))) {
                        final String commandPosition = "CURRENT_POSITION#" + currentProgress + "#" + currentTime;
                        try {
                            socket.getOutputStream().write(commandPosition.getBytes(StandardCharsets.UTF_8));
                            socket.getOutputStream().flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    socketLock.unlock();
                } else if (commands[0].equals("NEXT_INDEX")) {
                    //COMMAND_NEXT_INDEX
                    Log.d("PlayerClientSocket","receive COMMAND_NEXT_INDEX");
                    socketLock.lock();
                    Log.d("PlayerClientSocket", "mFirstSocket :" + firstSocketIndex);
                    // Only a request from the master is passed to the Handler, as message 12.
                    if ((firstSocketIndex != -1) && (socket == sockets.get(firstSocketIndex))) {
                        Log.d("PlayerClientSocket","receive COMMAND_NEXT_INDEX");
                        handler.sendEmptyMessage(12);
                    }
                    socketLock.unlock();
                }
            }
        }

        @Override
        public void run() {
            if (socket != null && socket.isConnected()) {
                // The buffer matches the 256-byte frame size that SocketSendTask writes.
                byte[] temp = new byte[256];
                int len;
                try {
                    // The loop ends when read returns -1 because the peer closed, or when it
                    // throws, for example after another thread closed this socket.
                    while (socket != null
                        && (len = socket.getInputStream().read(temp)) != -1) {

                        // Outgoing frames are zero-padded to 256 bytes. trim() drops that padding,
                        // since '\0' counts as whitespace. Each read is handled as exactly one
                        // command, made of the bytes this read returned only.
                        final String receiveCmd = new String(temp, 0, len, StandardCharsets.UTF_8).trim();

                        Log.d("PlayerClientSocket","receive cmd = " + receiveCmd);

                        handleCommand(receiveCmd);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("PlayerClientSocket","SocketThread IOException");
                } finally {
                    Log.d("PlayerClientSocket","SocketThread finally");
                    // The socket may already have been removed by the CLOSE or PLAY_STOPPED
                    // branch, in which case the loop finds no match.
                    socketLock.lock();
                    try {
                        if (socket != null) {
                            for (int i = 0; i < sockets.size(); i++) {
                                if (socket == sockets.get(i)) {
                                    socket.getOutputStream().close();
                                    socket.getInputStream().close();
                                    socket.close();
                                    sockets.remove(i);
                                    statuses.remove(i);
                                    changeFirstSocket(i);
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socketLock.unlock();
                }
            } else {
                Log.d("PlayerClientSocket","mSocket is not conneted");
            }
        }
    }

    /**
     * lastTickTime is stamped before queueing, so the round trip measured in PLAY_PROGRESS
     * includes queue delay. The command contains CURRENT_POSITION, so SocketSendTask sends it to
     * every started host, and PLAY_PROGRESS uses only the master's reply.
     */
    public void requestPlayPosition() {
        Log.d("PlayerClientSocket","getPlayPosition.");
        lastTickTime = System.currentTimeMillis();
        executor.execute(new SocketSendTask("GET_CURRENT_POSITION#" + System.currentTimeMillis()));
    }

    /**
     * Called right after slot i is removed from both lists, to keep firstSocketIndex on the same
     * master. If i is above the master, nothing changes; if below, the index shifts down; if i is
     * the master, the lowest started slot takes over. Example: master 2 and slot 0 removed gives
     * master 1. With no master (-1), any i returns at once.
     */
    private void changeFirstSocket(int i) {
        Log.d("PlayerClientSocket", "changeFirstSocket enter mFirstSocket:" + firstSocketIndex);
        if (i > firstSocketIndex) {
            return;
        } else if (i < firstSocketIndex) {
            firstSocketIndex--;
        } else {
            boolean isFound = false;
            for (int j = 0; j < statuses.size(); j++) {
                if (statuses.get(j)) {
                    firstSocketIndex = j;
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                if (timerScheduled) {
                    // Only the task is cancelled, so the Timer itself can schedule a new task for
                    // the next master.
                    positionTask.cancel();
                    timerScheduled = false;
                }
                firstSocketIndex = -1;

                Message msg = new Message();
                msg.what = 9;
                handler.sendMessage(msg);
            }
        }
        Log.d("PlayerClientSocket", "changeFirstSocket exit mFirstSocket:" + firstSocketIndex);
    }

    /**
     * The branch is picked by substring of the command text, and each branch runs under
     * socketLock. Frames are the UTF-8 command copied into a zero-filled 256-byte array, so a
     * command must fit in 256 bytes.
     */
    private class SocketSendTask implements Runnable {
        private String command;

        private SocketSendTask(String command) {
            this.command = command;

            Log.d("PlayerClientSocket","send command: " + this.command);
        }

        @Override
        public void run() {
            Log.d("PlayerClientSocket","SocketSendThread run");

            socketLock.lock();

            if (sockets != null && !sockets.isEmpty()) {
                // Only the socket whose address text equals the given IP gets STOP_PLAY; a write
                // failure is logged and the socket is kept.
                if (command.indexOf("STOP_SINGLE_PLAY") != -1) {
                    String[] commandParts = command.split("#");
                    String ip = commandParts[1];

                    for (int i = 0; i < sockets.size(); i++) {
                        if (sockets.get(i) != null && sockets.get(i).isConnected()) {
                            if (sockets.get(i).getInetAddress().getHostAddress().equals(ip)) {
                                byte[] commandBytes = new byte[256];
                                byte[] commandPart = "STOP_PLAY".getBytes(StandardCharsets.UTF_8);
                                System.arraycopy(commandPart, 0, commandBytes, 0, commandPart.length);
                                try {
                                    sockets.get(i).getOutputStream().write(commandBytes);
                                    sockets.get(i).getOutputStream().flush();

                                    Log.d("PlayerClientSocket", "sendCommand success!");
                                } catch (IOException e) {
                                    Log.d("PlayerClientSocket", "sendCommand failed");
                                }
                            }
                        }
                    }
                } else if (command.indexOf("SYNC_PLAY_NEXT") != -1) {
                    // The command is rewritten to PLAY_NEXT and sent to every host except the
                    // master. A failed or disconnected socket is dropped, and i-- revisits the
                    // slot the next socket slid into.
                    String[] commandParts = command.split("#");
                    String command_index = commandParts[1];
                    command = "PLAY_NEXT#" + command_index;

                    for (int i = 0; i < sockets.size(); i++) {
                        if ((i != firstSocketIndex)) {
                            if (sockets.get(i) != null && sockets.get(i).isConnected()) {
                                byte[] commandBytes = new byte[256];
                                byte[] commandPart = command.getBytes(StandardCharsets.UTF_8);
                                System.arraycopy(commandPart, 0, commandBytes, 0, commandPart.length);
                                try {
                                    sockets.get(i).getOutputStream().write(commandBytes);
                                    sockets.get(i).getOutputStream().flush();

                                    Log.d("PlayerClientSocket", "sendCommand success!");
                                } catch (IOException e) {
                                    sockets.remove(i);
                                    statuses.remove(i);
                                    changeFirstSocket(i);
                                    i--;

                                    Log.d("PlayerClientSocket", "sendCommand failed");
                                }
                            } else {
                                sockets.remove(i);
                                statuses.remove(i);
                                changeFirstSocket(i);
                                i--;
                            }
                        }
                    }
                } else if (command.indexOf("GET_CURRENT_INDEX") != -1) {
                    // Only the master is asked; with no master nothing is sent.
                    if (firstSocketIndex != -1) {
                        if (sockets.get(firstSocketIndex) != null && sockets.get(firstSocketIndex).isConnected()) {
                            byte[] commandBytes = new byte[256];
                            byte[] commandPart = command.getBytes(StandardCharsets.UTF_8);
                            System.arraycopy(commandPart, 0, commandBytes, 0, commandPart.length);
                            try {
                                Log.d("PlayerClientSocket", "mFirstSocket :" + firstSocketIndex);
                                sockets.get(firstSocketIndex).getOutputStream().write(commandBytes);
                                sockets.get(firstSocketIndex).getOutputStream().flush();

                                Log.d("PlayerClientSocket", "sendCommand success!");
                            } catch (IOException e) {
                                // Removal is by index, and the master then changes through the
                                // equal-index case of changeFirstSocket.
                                sockets.remove(firstSocketIndex);

                                Log.d("PlayerClientSocket", "sendCommand failed");
                                statuses.remove(firstSocketIndex);
                                changeFirstSocket(firstSocketIndex);
                            }
                        } else {
                            sockets.remove(firstSocketIndex);
                            statuses.remove(firstSocketIndex);
                            changeFirstSocket(firstSocketIndex);
                        }
                    }
                } else {
                    // Default broadcast to every connected host. A command containing
                    // CURRENT_POSITION skips hosts not yet started, and failed or disconnected
                    // sockets are dropped with the same i-- step.
                    for (int i = 0; i < sockets.size(); i++) {
                        if (sockets.get(i) != null && sockets.get(i).isConnected()) {
                            if (command.indexOf("CURRENT_POSITION") != -1) {
                                if (!statuses.get(i)) {
                                    continue;
                                }
                            }
                            byte[] commandBytes = new byte[256];
                            byte[] commandPart = command.getBytes(StandardCharsets.UTF_8);
                            System.arraycopy(commandPart, 0, commandBytes, 0, commandPart.length);
                            Log.d("PlayerClientSocket", "sendCommand ip:" + sockets.get(i).getInetAddress().getHostAddress());
                            try {
                                sockets.get(i).getOutputStream().write(commandBytes);
                                sockets.get(i).getOutputStream().flush();
                                Log.d("PlayerClientSocket", "sendCommand success!ip:" + sockets.get(i).getInetAddress().getHostAddress());
                            } catch (IOException e) {
                                Log.d("PlayerClientSocket", "sendCommand failed!ip:" + sockets.get(i).getInetAddress().getHostAddress());
                                sockets.remove(i);
                                statuses.remove(i);
                                changeFirstSocket(i);
                                i--;
                            }
                        } else {
                            sockets.remove(i);
                            statuses.remove(i);
                            changeFirstSocket(i);
                            i--;
                        }
                    }
                }
            }

            socketLock.unlock();
        }
    }

    public void seek(int time) {
        //SEEK
        long currentTime = System.currentTimeMillis();
        // time is a millisecond offset added to the extrapolated position. Example: masterTime
        // 50000 received 3000 ms ago plus 10000 gives 63000; if duration is 60000, the next item
        // plays instead. Before any PLAY_PROGRESS, duration is 0, so any positive position moves
        // to the next item.
        int currentPosition = (int) (masterTime + (currentTime - receiveTime));
        currentPosition += time;
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        if (currentPosition > duration) {
            sendPlayNext();
        } else {
            final String command = "SEEK#" + currentPosition;
            executor.execute(new SocketSendTask(command));
        }
    }

    /**
     * Used after the master reports its index, so every other host plays the same item.
     */
    public void sendSyncPlayNext(int index) {
        final int newIndex = index;
        Log.d("PlayerClientSocket", "sendSyncPlayNextCmd newIndex is " + newIndex);
        executor.execute(new SocketSendTask("SYNC_PLAY_NEXT#" + newIndex));
    }

    public void sendPlayNext() {
        Log.d("PlayerClientSocket", "sendPlayNextCmd mSize is " + playListSize);
        // Wraps around: index 4 of a five-item list goes to 0. While playListSize is 0, the result
        // is always 0.
        int newIndex = currentIndex + 1;
        Log.d("PlayerClientSocket", "sendPlayNextCmd newIndex is " + newIndex);
        if (newIndex >= playListSize) {
            newIndex = 0;
        }
        final String command = "PLAY_NEXT#" + newIndex;
        executor.execute(new SocketSendTask(command));
    }

    public void sendPlayLast() {
        Log.d("PlayerClientSocket", "sendPlayLastCmd mSize is " + playListSize);
        int newIndex = currentIndex - 1;
        Log.d("PlayerClientSocket", "sendPlayLastCmd newIndex is " + newIndex);
        // Clamps at the first item without wrapping: currentIndex 0 gives -1, which becomes 0. The
        // move is sent as PLAY_NEXT with the lower index.
        if (newIndex <= 0) {
            newIndex = 0;
        }
        final String command = "PLAY_NEXT#" + newIndex;
        executor.execute(new SocketSendTask(command));
    }

    public void setPlayListSize(int size) {
        Log.d("PlayerClientSocket", "setPlayListSize playListSize is " + size);
        playListSize = size;
    }

    /**
     * A single background thread dials the hosts in order with a 20-second timeout each, so
     * unreachable hosts delay the ones after them. A failing host is reported to the Handler,
     * removed from the list, and the list saved; i-- keeps the loop on the host that slid into its
     * slot.
     */
    public void connectServers() {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < hosts.size() && !stopped; i++) {
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(hosts.get(i), 27876), 20000);
                        if (socket.isConnected()) {
                            socketLock.lock();
                            // Checked again under the lock because stopServerListener may have run
                            // during connect; the new socket is then closed instead of added.
                            if (stopped) {
                                socketLock.unlock();
                                socket.close();
                                break;
                            }
                            if (sockets == null) {
                                Log.d("PlayerClientSocket", "new mMemorySocket");
                                sockets = new ArrayList<>();
                            }
                            if (statuses == null) {
                                Log.d("PlayerClientSocket", "new mStatus");
                                statuses = new ArrayList<>();
                            }
                            sockets.add(socket);
                            statuses.add(false);
                            socketLock.unlock();

                            Log.d("PlayerClientSocket", "add mMemorySocket");

                            // The receive thread starts only after its socket is in the lists, so
                            // its first command finds a slot.
                            SocketReceiveThread thread = new SocketReceiveThread(socket);
                            thread.start();
                        }

                        Log.d("PlayerClientSocket", "add socket:" + hosts.get(i));
                    } catch (IOException e) {
                        Log.d("PlayerClientSocket", "play socket connect failed");
                        e.printStackTrace();

                        Message msg = new Message();
                        msg.what = 13;
                        msg.arg1 = 2;
                        msg.obj = hosts.get(i);
                        handler.sendMessage(msg);

                        hosts.remove(i);
                        AppStore.getInstance().saveHostList(hosts);
                        i--;
                    }
                }

                // This is also set when the loop exits because of stopped, or when every host
                // failed.
                socketsReady = true;
            }
        }.start();
    }

    /**
     * Order matters: the poll timer stops first, then queued sends get up to 2 seconds to finish,
     * and only then are the connections closed under the lock. Each peer is sent CLOSE from its
     * own thread.
     */
    public void stopServerListener() {
        Log.d("PlayerClientSocket", "stopSeverListener");
        cancelTimer();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
                //如果没有等待完成，就立即关闭线程池
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            //任务的等待过程被中断就立马关闭线程池
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
        executor = null;

        socketLock.lock();
        // Set under the same lock connectServers takes after connecting, so any connection
        // finishing later is closed rather than added.
        stopped = true;
        if (sockets != null && !sockets.isEmpty()) {
            for (int i = 0; i < sockets.size(); i++) {
                if (sockets.get(i) != null && sockets.get(i).isConnected()) {
                    Socket currentSocket = sockets.get(i);

                    Thread closeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentSocket != null) {
                                try {
                                    currentSocket.getOutputStream().write("CLOSE".getBytes(StandardCharsets.UTF_8));
                                    currentSocket.getOutputStream().flush();
                                    currentSocket.getOutputStream().close();
                                    currentSocket.getInputStream().close();
                                    currentSocket.close();
                                } catch (IOException e) {
                                    Log.d("PlayerClientSocket", "close socket IOException");
                                }
                            }
                        }
                    });
                    closeThread.start();
                }
            }
        }

        // The lists are cleared, under the lock, while the close threads may still run. Those
        // threads hold their own socket references.
        if (sockets != null) {
            sockets.clear();
        }
        if (statuses != null) {
            statuses.clear();
        }
        socketLock.unlock();
    }

    /**
     * The whole Timer is cancelled, and a cancelled Timer cannot schedule again. With no task
     * scheduled, the Timer is left untouched.
     */
    public void cancelTimer() {
        if (timerScheduled && (timer != null)) {
            timer.cancel();
        }
    }

    public void refreshSockets() {
        // Closes and drops connections whose host is no longer in the stored list. sockets must
        // already exist, so connectServers has to have added at least one.
        hosts = AppStore.getInstance().getHostList();
        // Host addresses are compared as text with the stored entries; unlike the send tasks, this
        // loop does not take socketLock.
        for (int i = 0; i < sockets.size(); i++) {
            boolean isFound = false;
            for (int j = 0; j < hosts.size(); j++) {
                if (sockets.get(i).getInetAddress().getHostAddress().equals(hosts.get(j))) {
                    isFound = true;
                }
            }
            if (!isFound) {
                try {
                    sockets.get(i).close();
                } catch (IOException e) {
                    Log.d("PlayerClientSocket", "close socket IOException");
                }
                sockets.remove(i);
                statuses.remove(i);
                // Keeps the master index aligned with the shrunken lists, and i-- revisits the
                // slot the next socket slid into.
                changeFirstSocket(i);
                i --;
            }
        }
    }

    /**
     * Asks the master for its index; its CURRENT_INDEX reply brings the others to the same file.
     */
    public void resumePlay() {
        // This reaches only the master; with no master, the send task sends nothing.
        executor.execute(new SocketSendTask("GET_CURRENT_INDEX"));
    }

    public void pausePlay() {
        // Broadcast through the default branch to every connected host, started or not.
        executor.execute(new SocketSendTask("PAUSE_PLAY"));
    }

    public void startPlay() {
        executor.execute(new SocketSendTask("START_PLAY"));
    }

    public void stopPlay() {
        executor.execute(new SocketSendTask("STOP_PLAY"));
    }
    public void stopSinglePlay(String host) {
        String message = "STOP_SINGLE_PLAY#" + host;
        // host is compared with each socket's address text, so it must be written the same way as
        // getHostAddress returns it.
        executor.execute(new SocketSendTask(message));
    }
}
