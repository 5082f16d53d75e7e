/*
 * Stand-in for the IP broadcast server and its terminals, written from the app's own callers
 * (SendDataToServer builds the requests, DealDataFromServer reads the replies). It is not the real
 * server: it keeps users, zones, terminals, zone controllers and a music folder from a settings
 * file, plays tasks on its terminals by the clock, receives a voice broadcast and streams a tone
 * for listening, all on this machine only.
 *
 * Start: java stubs/BroadcastServer.java [stubs/server.properties]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class BroadcastServer {
    static final Charset GBK = Charset.forName("GBK");
    static final int AUDIO_BASE_PORT = 10062;
    static final int TASK_BELL = 1, TASK_FILE = 2, TASK_TTS = 4, TASK_CALL = 6;
    static final int MAX_VOLUME = 15;
    static final int BLOCK_SIZE = 1024;

    static class User {
        String password;
        int rights;
        boolean appAllowed;
    }

    static class Terminal {
        int id;
        String name;
        int zone;
        int volume;
    }

    static class Song {
        String path;
        String name;
        int seconds;
    }

    /** A task on terminals: file play, bell, TTS or a voice broadcast. */
    static class Task {
        int id;
        int type;
        Set<Integer> terminals = new LinkedHashSet<>();
        Session owner;
        String label = "";
        long endsAt;
        List<Song> songs = new ArrayList<>();
        int mode;
        int index;
        long songStart;
        long pausedAt;
        DatagramSocket audio;
        long packets, bytes, taggedPackets;
    }

    static class Session {
        String user;
        int phoneId;
        boolean playEnded;
        ListenSession listen;
    }

    static class ListenSession {
        DatagramSocket command;
        volatile Thread stream;
        int terminalId;
    }

    static class Upload {
        File target;
        int size;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    static class Download {
        byte[] data;
        int pos;
    }

    final int port;
    final InetAddress address;
    final int samplingRate;
    final File musicDir;
    final Map<String, User> users = new HashMap<>();
    final Map<Integer, String> zones = new TreeMap<>();
    final Map<Integer, Terminal> terminals = new TreeMap<>();
    final Map<Integer, Integer> controllers = new TreeMap<>();
    final Map<SocketAddress, Session> sessions = new HashMap<>();
    final Map<Integer, Task> tasks = new TreeMap<>();
    final Map<SocketAddress, Upload> uploads = new HashMap<>();
    final Map<SocketAddress, Download> downloads = new HashMap<>();
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final PrintStream out;
    final Random random = new Random();
    DatagramSocket socket;
    Thread serveThread;
    volatile boolean running;
    int nextTaskId = 1;
    int nextPhoneId = 100;

    public BroadcastServer(Properties settings, File musicDir, PrintStream out) throws IOException {
        this.out = out;
        this.musicDir = musicDir.getCanonicalFile();
        port = Integer.parseInt(settings.getProperty("port", "10060"));
        address = InetAddress.getByName(settings.getProperty("address", "127.0.0.1"));
        samplingRate = Integer.parseInt(settings.getProperty("samplingRate", "2"));
        for (String key : settings.stringPropertyNames()) {
            String[] v = settings.getProperty(key).split(",");
            String name = key.substring(key.indexOf('.') + 1);
            if (key.startsWith("user.")) {
                User u = new User();
                u.password = v[0];
                u.rights = Integer.parseInt(v[1].trim());
                u.appAllowed = "1".equals(v[2].trim());
                users.put(name, u);
            } else if (key.startsWith("zone.")) {
                zones.put(Integer.parseInt(name), v[0]);
            } else if (key.startsWith("terminal.")) {
                Terminal t = new Terminal();
                t.id = Integer.parseInt(name);
                t.name = v[0];
                t.zone = Integer.parseInt(v[1].trim());
                t.volume = Integer.parseInt(v[2].trim());
                terminals.put(t.id, t);
            } else if (key.startsWith("controller.")) {
                controllers.put(Integer.parseInt(name), Integer.parseInt(v[0].trim()));
            }
        }
    }

    public static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/server.properties");
        Properties p = load(file);
        File music = new File(file.getAbsoluteFile().getParentFile(), p.getProperty("musicDir", "music"));
        BroadcastServer server = new BroadcastServer(p, music, System.out);
        server.start();
        System.out.println("broadcast server stand-in on " + server.address.getHostAddress() + ":" + server.port
                + ", music folder " + server.musicDir);
    }

    public void start() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        running = true;
        serveThread = new Thread(this::serve, "broadcast-server");
        serveThread.start();
    }

    /** Stops answering and closes every port it holds; the server port is free on return. */
    public void stop() throws InterruptedException {
        synchronized (this) {
            running = false;
            socket.close();
            for (Task task : tasks.values()) {
                if (task.audio != null) {
                    task.audio.close();
                }
            }
            for (Session s : sessions.values()) {
                stopListen(s);
            }
        }
        serveThread.join(2000);
    }

    void log(String line) {
        log.add(line);
        out.println(line);
    }

    /** Log lines that contain the given text. */
    public List<String> logLines(String text) {
        List<String> found = new ArrayList<>();
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    public synchronized int volume(int terminalId) {
        return terminals.get(terminalId).volume;
    }

    public synchronized int controllerOutputs(int id) {
        return controllers.get(id);
    }

    /** The task type a terminal shows now (0 idle). */
    public synchronized int taskType(int terminalId) {
        Task t = current(terminalId);
        return t == null ? 0 : t.type;
    }

    /** The song or text a terminal shows now. */
    public synchronized String showing(int terminalId) {
        return label(current(terminalId));
    }

    void serve() {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break;
            }
            if (p.getLength() < 3) {
                continue;
            }
            ByteBuffer in = ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())).order(ByteOrder.LITTLE_ENDIAN);
            try {
                handle(in, p.getSocketAddress());
            } catch (RuntimeException | IOException e) {
                log(p.getSocketAddress() + " bad request: " + e);
            }
        }
    }

    synchronized void handle(ByteBuffer in, SocketAddress from) throws IOException {
        int cmd = in.get(2) & 0xFF;
        advance(System.currentTimeMillis());
        Session s = sessions.get(from);
        if (cmd != 0x30 && cmd != 0xF0 && s == null) {
            log(String.format("0x%02X from %s ignored: not logged in", cmd, from));
            return;
        }
        switch (cmd) {
            case 0x30: login(in, from); break;
            case 0xF0: reply(from, packet(0xF0).put((byte) 1).put((byte) (s == null ? 0 : 1))
                    .put((byte) samplingRate).put((byte) 0).put((byte) 0));
                log("0xF0 heartbeat from " + (s == null ? from + " (no session)" : s.user)); break;
            case 0x61: listTerminals(in, from); break;
            case 0x64: states(in, from, s); break;
            case 0xA9: case 0xA6: play(in, from, s, cmd); break;
            case 0xAB: nextSong(in, from); break;
            case 0xA0: pause(in); break;
            case 0x3C: case 0x3D: volumeStep(in, cmd == 0x3C ? 1 : -1); break;
            case 0x63: remoteKey(in.get(3) & 0xFF, s); break;
            case 0x42: tts(in, s); break;
            case 0x82: controllerIds(from); break;
            case 0x84: controllerStates(from); break;
            case 0x83: setControllers(in, from); break;
            case 0x18: call(in, from, s); break;
            case 0x2A: listen(in, from, s); break;
            case 0x32: musicList(in, from); break;
            case 0x35: case 0x36: case 0x37: musicChange(in, from, cmd); break;
            case 0x38: uploadStart(in, from); break;
            case 0xD0: uploadBlock(in, from); break;
            case 0x39: downloadStart(in, from); break;
            case 0xD1: downloadBlock(from); break;
            case 0x3A: log("0x3A time-task list requested by " + s.user); break;
            case 0xD4: case 0xD6:
                log(String.format("0x%02X time task %s by %s", cmd, cmd == 0xD4 ? "added" : "deleted " + in.getShort(4), s.user));
                reply(from, packet(cmd).put((byte) 0).putShort((short) 0).put((byte) 0)); break;
            default: log(String.format("0x%02X from %s not handled", cmd, s.user));
        }
    }

    // ---- packets ----

    static ByteBuffer packet(int cmd) {
        ByteBuffer b = ByteBuffer.allocate(22000).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).put((byte) 0xAA).put((byte) cmd);
        return b;
    }

    void reply(SocketAddress to, ByteBuffer b) throws IOException {
        socket.send(new DatagramPacket(b.array(), b.position(), to));
    }

    static String text(ByteBuffer in, int from, int to) {
        byte[] b = Arrays.copyOfRange(in.array(), from, Math.min(to, in.limit()));
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, GBK).trim();
    }

    Set<Integer> bitmask(ByteBuffer in, int offset, int length) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int id : terminals.keySet()) {
            int i = offset + id / 8;
            if (id / 8 < length && i < in.limit() && ((in.get(i) >> (id % 8)) & 1) == 1) {
                ids.add(id);
            }
        }
        return ids;
    }

    // ---- login, terminals, states ----

    void login(ByteBuffer in, SocketAddress from) throws IOException {
        String name = text(in, 8, 29);
        if (in.get(3) == 0) {
            Session s = sessions.remove(from);
            if (s != null) {
                stopListen(s);
            }
            log("0x30 logout " + name);
            return;
        }
        User u = users.get(name);
        int result = u == null ? 1 : !u.password.equals(text(in, 29, 50)) ? 2 : !u.appAllowed ? 3 : 0;
        int phoneId = 0;
        if (result == 0) {
            Session s = sessions.get(from);
            if (s == null) {
                s = new Session();
                s.phoneId = nextPhoneId++;
                sessions.put(from, s);
            }
            s.user = name;
            phoneId = s.phoneId;
        }
        reply(from, packet(0x30).put((byte) 0).put((byte) (u == null ? 0 : u.rights)).put((byte) result)
                .put((byte) 1).put((byte) phoneId).putShort((short) 0));
        log("0x30 login " + name + " result " + result);
    }

    void listTerminals(ByteBuffer in, SocketAddress from) throws IOException {
        if (in.get(3) == 1) {
            ByteBuffer b = packet(0x61).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) zones.size()).put((byte) 0);
            for (Map.Entry<Integer, String> z : zones.entrySet()) {
                byte[] name = z.getValue().getBytes(GBK);
                b.putShort(z.getKey().shortValue()).put((byte) name.length).put(name).put((byte) 0);
            }
            reply(from, b);
            log("0x61 zones: " + zones.size());
            return;
        }
        List<Terminal> all = new ArrayList<>(terminals.values());
        int chunk = 20;
        for (int start = 0; start == 0 || start < all.size(); start += chunk) {
            List<Terminal> part = all.subList(start, Math.min(all.size(), start + chunk));
            boolean last = start + chunk >= all.size();
            ByteBuffer b = packet(0x61).put((byte) 0).put((byte) (start == 0 ? 1 : 0)).put((byte) (last ? 1 : 0))
                    .put((byte) part.size()).put((byte) 0);
            for (Terminal t : part) {
                byte[] name = t.name.getBytes(GBK);
                byte[] song = label(current(t.id)).getBytes(GBK);
                b.putShort((short) t.id).put((byte) t.volume).putShort((short) t.zone).put(flags(t))
                        .put((byte) count(t.id)).putInt(0x0100007F).put((byte) name.length).put((byte) song.length)
                        .put(name).put(song).put((byte) 0);
            }
            reply(from, b);
        }
        log("0x61 terminals: " + all.size());
    }

    void states(ByteBuffer in, SocketAddress from, Session s) throws IOException {
        boolean volumes = in.get(3) == 1;
        int ack = volumes ? 1 : 0;
        if (!volumes && s.playEnded) {
            ack = 2;
            s.playEnded = false;
        }
        ByteBuffer b = packet(0x64).put((byte) ack).putShort((short) terminals.size()).put((byte) 1).put((byte) 1);
        for (Terminal t : terminals.values()) {
            byte[] song = label(current(t.id)).getBytes(GBK);
            b.put((byte) t.volume).put(flags(t)).put((byte) count(t.id)).putInt(0x0100007F)
                    .put((byte) song.length).put(song).put((byte) 0);
        }
        reply(from, b);
        log("0x64 " + (volumes ? "volumes" : "states") + " for " + s.user + (ack == 2 ? ", file play ended" : ""));
    }

    byte flags(Terminal t) {
        Task task = current(t.id);
        return (byte) (0x80 | (task == null ? 0 : task.type));
    }

    Task current(int terminalId) {
        Task found = null;
        for (Task t : tasks.values()) {
            if (t.terminals.contains(terminalId)) {
                found = t;
            }
        }
        return found;
    }

    int count(int terminalId) {
        int n = 0;
        for (Task t : tasks.values()) {
            n += t.terminals.contains(terminalId) ? 1 : 0;
        }
        return n;
    }

    static String label(Task t) {
        if (t == null) {
            return "";
        }
        return t.type == TASK_FILE ? t.songs.get(t.index).name : t.label;
    }

    // ---- tasks ----

    Task newTask(int type, Set<Integer> on, Session owner) {
        Task t = new Task();
        while (tasks.containsKey(nextTaskId) || nextTaskId == 0xFF) {
            nextTaskId = nextTaskId % 250 + 1;
        }
        t.id = nextTaskId;
        nextTaskId = nextTaskId % 250 + 1;
        t.type = type;
        t.terminals.addAll(on);
        t.owner = owner;
        tasks.put(t.id, t);
        return t;
    }

    void end(Task t, String why) {
        tasks.remove(t.id);
        if (t.audio != null) {
            t.audio.close();
        }
        log("task " + t.id + " ended: " + why);
    }

    /** Moves file play on by the clock and ends what has run out. */
    void advance(long now) {
        for (Task t : new ArrayList<>(tasks.values())) {
            if (t.type == TASK_FILE && t.pausedAt == 0) {
                while (tasks.containsKey(t.id) && now - t.songStart >= Math.max(1, t.songs.get(t.index).seconds) * 1000L) {
                    t.songStart += Math.max(1, t.songs.get(t.index).seconds) * 1000L;
                    if (t.mode == 1 && t.index == t.songs.size() - 1) {
                        end(t, "play list done");
                        t.owner.playEnded = true;
                    } else if (t.mode == 4) {
                        t.index = random.nextInt(t.songs.size());
                    } else if (t.mode != 3) {
                        t.index = (t.index + 1) % t.songs.size();
                    }
                }
            } else if (t.endsAt != 0 && now >= t.endsAt) {
                end(t, "time up");
            }
        }
    }

    void play(ByteBuffer in, SocketAddress from, Session s, int cmd) throws IOException {
        boolean start = cmd == 0xA9 ? in.get(3) != 0 : in.get(3) == 0;
        int taskId = 0xFF;
        int result = 1;
        if (start) {
            List<Song> songs = new ArrayList<>();
            int maskAt;
            if (cmd == 0xA9) {
                int n = in.get(6) & 0xFF;
                for (int i = 0; i < n; i++) {
                    Song song = songById(in.getShort(10 + 2 * i) & 0xFFFF);
                    if (song != null) {
                        songs.add(song);
                    }
                }
                maskAt = 10 + 2 * n;
            } else {
                int len = in.get(6) & 0xFF;
                File f = resolve(text(in, 8, 8 + len));
                if (f != null && f.isFile()) {
                    songs.add(song(f));
                }
                maskAt = 8 + len;
            }
            Set<Integer> on = bitmask(in, maskAt, 125);
            if (!songs.isEmpty() && !on.isEmpty()) {
                Task t = newTask(TASK_FILE, on, s);
                t.songs = songs;
                t.mode = cmd == 0xA9 ? in.get(3) & 0xFF : 1;
                t.songStart = System.currentTimeMillis();
                taskId = t.id;
                result = 0;
            }
            log(String.format("0x%02X play %d songs mode %d on %s: task %s", cmd, songs.size(), in.get(3) & 0xFF, on,
                    result == 0 ? taskId : "none"));
        } else {
            // the terminals in the stop's mask leave the task; it ends when none is left
            Task t = tasks.get(in.get(6) & 0xFF);
            Set<Integer> off = bitmask(in, 8, 125);
            if (t != null && t.type == TASK_FILE) {
                t.terminals.removeAll(off);
                if (t.terminals.isEmpty()) {
                    end(t, "stopped by " + s.user);
                }
                taskId = t.id;
                result = 0;
            }
            log(String.format("0x%02X stop task %d on %s", cmd, in.get(6) & 0xFF, off));
        }
        reply(from, packet(cmd).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) taskId).put((byte) result));
    }

    void nextSong(ByteBuffer in, SocketAddress from) throws IOException {
        Task t = tasks.get(in.get(6) & 0xFF);
        int step = in.get(3) == 1 ? -1 : 1;
        if (t != null && t.type == TASK_FILE) {
            t.index = (t.index + step + t.songs.size()) % t.songs.size();
            t.songStart = t.pausedAt != 0 ? t.pausedAt : System.currentTimeMillis();
        }
        log("0xAB " + (step < 0 ? "previous" : "next") + " song, task " + (in.get(6) & 0xFF) + ": " + label(t));
        reply(from, packet(0xAB).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) (in.get(6) & 0xFF)).put((byte) 0));
    }

    void pause(ByteBuffer in) {
        Task t = tasks.get(in.get(6) & 0xFF);
        long now = System.currentTimeMillis();
        if (t != null && t.type == TASK_FILE) {
            if (in.get(3) == 0 && t.pausedAt == 0) {
                t.pausedAt = now;
            } else if (in.get(3) == 1 && t.pausedAt != 0) {
                t.songStart += now - t.pausedAt;
                t.pausedAt = 0;
            }
        }
        log("0xA0 " + (in.get(3) == 0 ? "pause" : "resume") + " task " + (in.get(6) & 0xFF));
    }

    void volumeStep(ByteBuffer in, int step) {
        volumeStep(bitmask(in, 8, 125), step);
    }

    void volumeStep(Set<Integer> on, int step) {
        for (int id : on) {
            Terminal t = terminals.get(id);
            t.volume = Math.max(0, Math.min(MAX_VOLUME, t.volume + step));
        }
        log("volume " + (step > 0 ? "up" : "down") + " on " + on);
    }

    void remoteKey(int code, Session s) {
        Task bell = null;
        for (Task t : tasks.values()) {
            if (t.type == TASK_BELL) {
                bell = t;
            }
        }
        if (code >= 1 && code <= 20) {
            if (bell != null) {
                end(bell, "next bell key");
            }
            newTask(TASK_BELL, terminals.keySet(), s).label = "打铃任务" + code;
        } else if (code == 30 || code == 31) {
            volumeStep(bell == null ? terminals.keySet() : bell.terminals, code == 30 ? 1 : -1);
        } else if (code == 32 && bell != null) {
            end(bell, "remote stop");
        }
        log("0x63 remote key " + code + " from " + s.user);
    }

    void tts(ByteBuffer in, Session s) {
        int len = in.get(6) & 0xFF;
        Set<Integer> on = bitmask(in, 8, len);
        String text = text(in, 8 + len, in.limit());
        if (!on.isEmpty() && !text.isEmpty()) {
            Task t = newTask(TASK_TTS, on, s);
            t.label = text;
            t.endsAt = System.currentTimeMillis() + 1000 + 250L * text.length();
        }
        log("0x42 TTS on " + on + ": " + text);
    }

    // ---- zone controllers ----

    void controllerIds(SocketAddress from) throws IOException {
        ByteBuffer b = packet(0x82).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) controllers.size()).put((byte) 0);
        for (int id : controllers.keySet()) {
            b.putShort((short) id);
        }
        reply(from, b);
        log("0x82 zone controllers: " + controllers.keySet());
    }

    void controllerStates(SocketAddress from) throws IOException {
        ByteBuffer b = packet(0x84).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) controllers.size()).put((byte) 0);
        for (Map.Entry<Integer, Integer> c : controllers.entrySet()) {
            b.putShort(c.getKey().shortValue()).putShort(c.getValue().shortValue());
        }
        reply(from, b);
        log("0x84 zone controller outputs: " + controllers);
    }

    void setControllers(ByteBuffer in, SocketAddress from) throws IOException {
        int n = in.get(6) & 0xFF;
        for (int i = 0; i < n; i++) {
            int id = in.getShort(8 + 4 * i);
            if (controllers.containsKey(id)) {
                controllers.put(id, in.getShort(10 + 4 * i) & 0xFF);
            }
        }
        reply(from, packet(0x83).put((byte) 0).put((byte) 0).put((byte) 0));
        log("0x83 zone controller outputs set: " + controllers);
    }

    // ---- voice broadcast and listening ----

    void call(ByteBuffer in, SocketAddress from, Session s) throws IOException {
        if (in.get(3) == 0) {
            Task t = tasks.get(in.get(7) & 0xFF);
            if (t != null && t.type == TASK_CALL) {
                end(t, "call stopped, received " + t.packets + " audio packets (" + t.taggedPackets
                        + " with the task id), " + t.bytes + " bytes");
            }
            log("0x18 call stop, task " + (in.get(7) & 0xFF));
            return;
        }
        Set<Integer> on = bitmask(in, 8, 125);
        Task t = newTask(TASK_CALL, on, s);
        t.label = "语音广播";
        try {
            t.audio = new DatagramSocket(new InetSocketAddress(address, AUDIO_BASE_PORT + t.id));
        } catch (SocketException e) {
            tasks.remove(t.id);
            reply(from, packet(0x18).put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0));
            log("0x18 call refused: " + e.getMessage());
            return;
        }
        final Task call = t;
        new Thread(() -> receiveCall(call), "call-" + t.id).start();
        reply(from, packet(0x18).put((byte) 1).put((byte) 1).put((byte) on.size()).put((byte) 0).put((byte) t.id));
        log("0x18 call from " + s.user + " on " + on + ": task " + t.id + ", audio port " + (AUDIO_BASE_PORT + t.id)
                + ", rate " + (in.getShort(6) & 0xFFFF));
    }

    void receiveCall(Task t) {
        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                t.audio.receive(p);
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                t.packets++;
                t.bytes += p.getLength();
                t.taggedPackets += (buf[0] & 0xFF) == t.id ? 1 : 0;
            }
        }
    }

    /** Audio packets received by the voice broadcast task, or -1 when there is none. */
    public synchronized long callPackets(int taskId, boolean withTaskId) {
        Task t = tasks.get(taskId);
        return t == null || t.type != TASK_CALL ? -1 : withTaskId ? t.taggedPackets : t.packets;
    }

    void listen(ByteBuffer in, SocketAddress from, Session s) throws IOException {
        int terminalId = in.getShort(6);
        stopListen(s);
        if (in.get(3) == 0) {
            log("0x2A listen stop, terminal " + terminalId);
            return;
        }
        boolean ok = terminals.containsKey(terminalId);
        ListenSession l = new ListenSession();
        int listenPort = 0;
        if (ok) {
            l.terminalId = terminalId;
            l.command = openInRange(10200);
            listenPort = freePort(10100);
            s.listen = l;
            final DatagramSocket command = l.command;
            new Thread(() -> terminalCommands(command, l), "terminal-" + terminalId).start();
        }
        reply(from, packet(0x2A).put((byte) (ok ? 1 : 0)).putInt(0x0100007F).putShort((short) 0).putShort((short) 0)
                .putInt(0x7F000001).putShort((short) listenPort).putShort((short) (ok ? l.command.getLocalPort() : 0)));
        log("0x2A listen to terminal " + terminalId + (ok ? ": listen port " + listenPort + ", command port "
                + l.command.getLocalPort() : ": no such terminal"));
    }

    /** The terminal's command port: 0x2B start streams a tone to the sender's listen port, stop ends it. */
    void terminalCommands(DatagramSocket command, ListenSession l) {
        byte[] buf = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                command.receive(p);
            } catch (IOException e) {
                return;
            }
            ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (p.getLength() < 11 || (in.get(2) & 0xFF) != 0x2B) {
                continue;
            }
            boolean start = in.get(3) == 1;
            int listenPort = in.getShort(6) & 0xFFFF;
            log("0x2B terminal " + l.terminalId + " " + (start ? "start" : "stop") + " streaming to port " + listenPort);
            Thread old = l.stream;
            l.stream = null;
            if (old != null) {
                old.interrupt();
            }
            if (start) {
                InetSocketAddress to = new InetSocketAddress(((InetSocketAddress) p.getSocketAddress()).getAddress(), listenPort);
                Thread t = new Thread(() -> streamTone(command, to, l), "tone-" + l.terminalId);
                l.stream = t;
                t.start();
            }
        }
    }

    /** 440 Hz, 16 kHz mono 16-bit, 20 ms a packet at real-time pace, five seconds at most. */
    void streamTone(DatagramSocket from, InetSocketAddress to, ListenSession l) {
        int sent = 0;
        long start = System.currentTimeMillis();
        for (int packet = 0; packet < 250 && l.stream == Thread.currentThread(); packet++) {
            ByteBuffer b = ByteBuffer.allocate(1 + 640).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 0);
            for (int i = 0; i < 320; i++) {
                b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (packet * 320 + i) / 16000.0)));
            }
            try {
                from.send(new DatagramPacket(b.array(), b.capacity(), to));
                sent++;
                long due = start + (packet + 1) * 20L - System.currentTimeMillis();
                if (due > 0) {
                    Thread.sleep(due);
                }
            } catch (IOException | InterruptedException e) {
                break;
            }
        }
        log("terminal " + l.terminalId + " streamed " + sent + " audio packets to " + to);
    }

    void stopListen(Session s) {
        if (s.listen != null) {
            Thread t = s.listen.stream;
            s.listen.stream = null;
            if (t != null) {
                t.interrupt();
            }
            s.listen.command.close();
            s.listen = null;
        }
    }

    DatagramSocket openInRange(int base) throws SocketException {
        for (int p = base; p < base + 100; p++) {
            try {
                return new DatagramSocket(new InetSocketAddress(address, p));
            } catch (SocketException e) {
                // taken, try the next one
            }
        }
        throw new SocketException("no free port from " + base);
    }

    /** The app reads ports as signed shorts, so they stay below 32768. */
    int freePort(int base) throws SocketException {
        DatagramSocket d = openInRange(base);
        int port = d.getLocalPort();
        d.close();
        return port;
    }

    // ---- music library ----

    /** A path inside the library folder, or null. */
    File resolve(String path) throws IOException {
        File f = new File(musicDir, path).getCanonicalFile();
        return f.equals(musicDir) || f.getPath().startsWith(musicDir.getPath() + File.separator) ? f : null;
    }

    String relative(File f) {
        return f.getPath().substring(musicDir.getPath().length()).replace(File.separatorChar, '/').replaceAll("^/", "");
    }

    Song song(File f) {
        Song s = new Song();
        s.path = relative(f);
        s.name = f.getName();
        s.seconds = wavSeconds(f);
        return s;
    }

    static int songId(String path) {
        return path.hashCode() & 0xFFFF;
    }

    Song songById(int id) throws IOException {
        List<File> all = new ArrayList<>();
        collect(musicDir, all);
        for (File f : all) {
            if (songId(relative(f)) == id) {
                return song(f);
            }
        }
        return null;
    }

    void collect(File dir, List<File> all) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                collect(f, all);
            } else {
                all.add(f);
            }
        }
    }

    /** Seconds from a WAV header's data size and byte rate, 0 for other files. */
    static int wavSeconds(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            r.readFully(head);
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return 0;
            }
            int byteRate = 0;
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] chunk = new byte[8];
                r.readFully(chunk);
                ByteBuffer c = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                long size = c.getInt(4) & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[12];
                    r.readFully(fmt);
                    byteRate = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                    r.seek(r.getFilePointer() - 12);
                } else if (id.equals("data")) {
                    return byteRate <= 0 ? 0 : (int) Math.min(0xFFFF, size / byteRate);
                }
                r.seek(r.getFilePointer() + size + (size & 1));
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    void musicList(ByteBuffer in, SocketAddress from) throws IOException {
        String path = text(in, 8, in.limit());
        File dir = resolve(path);
        List<String> entries = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            for (File f : files) {
                if (f.getName().contains(":") || f.getName().contains("*")) {
                    continue;
                }
                Song s = f.isDirectory() ? null : song(f);
                entries.add(s == null ? "0" + f.getName()
                        : String.format("1%04X%04X%s", s.seconds, songId(s.path), s.name));
            }
        }
        String tail = dir == null || dir.equals(musicDir) ? "" : "*" + relative(dir);
        int chunk = 40;
        for (int start = 0; start == 0 || start < entries.size(); start += chunk) {
            List<String> part = entries.subList(start, Math.min(entries.size(), start + chunk));
            boolean last = start + chunk >= entries.size();
            ByteBuffer b = packet(0x32).put((byte) 0).put((byte) (start == 0 ? 1 : 0)).put((byte) (last ? 1 : 0))
                    .put((byte) part.size()).put((byte) 0);
            if (!part.isEmpty()) {
                b.put((String.join(":", part) + tail).getBytes(GBK));
            }
            reply(from, b);
        }
        log("0x32 music list of /" + path + ": " + entries.size() + " entries");
    }

    void musicChange(ByteBuffer in, SocketAddress from, int cmd) throws IOException {
        boolean ok;
        String what;
        if (cmd == 0x35) {
            File dir = resolve(text(in, 8, in.limit()));
            ok = dir != null && !dir.exists() && dir.mkdir();
            what = "new folder " + (dir == null ? "outside" : relative(dir));
        } else if (cmd == 0x36) {
            File f = resolve(text(in, 8, in.limit()));
            ok = f != null && !f.equals(musicDir) && f.exists() && delete(f);
            what = "delete " + (f == null ? "outside" : relative(f));
        } else {
            String album = text(in, 8, 208);
            File from0 = resolve(in.get(3) == 1 ? album + "/" + text(in, 208, 408) : album);
            File to = from0 == null || from0.equals(musicDir) ? null : resolve(relative(from0.getParentFile()) + "/" + text(in, 408, 568));
            ok = to != null && !to.exists() && to.getParentFile().equals(from0.getParentFile()) && from0.renameTo(to);
            what = "rename " + (from0 == null ? "outside" : relative(from0)) + " to " + (to == null ? "outside" : relative(to));
        }
        reply(from, packet(cmd).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) (ok ? 0 : 1)));
        log(String.format("0x%02X %s: %s", cmd, what, ok ? "done" : "refused"));
    }

    static boolean delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
        }
        return f.delete();
    }

    void uploadStart(ByteBuffer in, SocketAddress from) throws IOException {
        int size = in.getInt(4);
        File target = resolve(text(in, 8, in.limit()));
        boolean ok = target != null && !target.exists() && target.getParentFile().isDirectory() && size >= 0;
        if (ok) {
            Upload u = new Upload();
            u.target = target;
            u.size = size;
            uploads.put(from, u);
            finishUpload(from, u);
        }
        reply(from, packet(0x38).put((byte) (ok ? 1 : 0)));
        log("0x38 upload " + (target == null ? "outside" : relative(target)) + " (" + size + " bytes): " + (ok ? "accepted" : "refused"));
    }

    void uploadBlock(ByteBuffer in, SocketAddress from) throws IOException {
        Upload u = uploads.get(from);
        int len = in.getShort(6) & 0xFFFF;
        if (u != null) {
            u.data.write(in.array(), 8, Math.min(len, in.limit() - 8));
            finishUpload(from, u);
        }
        reply(from, packet(0xD0).put((byte) (u == null ? 0 : 1)));
        log("0xD0 upload block " + (in.get(4) & 0xFF) + " of " + (in.get(3) & 0xFF) + ", " + len + " bytes");
    }

    void finishUpload(SocketAddress from, Upload u) throws IOException {
        if (u.data.size() >= u.size) {
            Files.write(u.target.toPath(), u.data.toByteArray());
            uploads.remove(from);
            log("upload written: " + relative(u.target) + ", " + u.data.size() + " bytes");
        }
    }

    void downloadStart(ByteBuffer in, SocketAddress from) throws IOException {
        File f = resolve(text(in, 8, in.limit()));
        boolean ok = f != null && f.isFile();
        Download d = new Download();
        if (ok) {
            d.data = Files.readAllBytes(f.toPath());
            downloads.put(from, d);
        }
        reply(from, packet(0x39).put((byte) (ok ? 1 : 0)).putInt(ok ? d.data.length : 0));
        log("0x39 download " + (f == null ? "outside" : relative(f)) + ": " + (ok ? d.data.length + " bytes" : "not found"));
    }

    void downloadBlock(SocketAddress from) throws IOException {
        Download d = downloads.get(from);
        if (d == null) {
            return;
        }
        int n = Math.min(BLOCK_SIZE, d.data.length - d.pos);
        boolean last = d.pos + n >= d.data.length;
        reply(from, packet(0xD1).put((byte) (d.pos == 0 ? 1 : 0)).put((byte) (last ? 1 : 0)).put((byte) 0)
                .putShort((short) n).put(d.data, d.pos, n));
        d.pos += n;
        if (last) {
            downloads.remove(from);
        }
        log("0xD1 download block, " + n + " bytes" + (last ? ", last" : ""));
    }
}
