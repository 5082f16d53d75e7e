/*
 * Tests voice broadcast from the microphone and listening to a terminal, using Robolectric's audio
 * shadows in place of real devices. silentMicrophone installs a recording source that sleeps on
 * each read and records which threads read, so tests can pace the recording loop and count its
 * workers. clearAudio removes the source after each test. Other tests count the bytes written to
 * AudioTrack, make every read fail, or check that the UDP listen port is free again; the
 * server-side effects are read from the stub server's log and counters.
 */
package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.widget.Button;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndListenTest extends AppTestBase {

    @After
    public void clearAudio() {
        ShadowAudioRecord.clearSource();
    }

    /** A microphone that gives silence, each read taking the given time; the set gathers who reads. */
    private static Set<Thread> silentMicrophone(long millisPerRead) {
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                try {
                    Thread.sleep(millisPerRead);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes, so a stopping worker is not held in the
                    // sleep.
                    return 0;
                }
                // Returning the full size reports a full buffer whose contents are left unchanged.
                return size;
            }
        });
        return readers;
    }

    @Test
    public void voiceBroadcastReachesTheServerAndStops() throws Exception {
        // 512 bytes a read at the pace of 16 kHz 16-bit mono
        silentMicrophone(16);
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 0);
        click(main, R.id.button_call);
        assertEquals("停止广播", ((Button) main.findViewById(R.id.button_call)).getText().toString());
        // More than 10 packets under the current call task id show that audio is flowing to the
        // server.
        assertTrue(waitFor(() -> server.callPackets(GlobalConfigData.callTaskID, false) > 10, 5000));
        int task = GlobalConfigData.callTaskID;
        assertEquals(6, server.taskType(0));
        assertEquals(0, server.taskType(1));
        click(main, R.id.button_call);
        assertEquals("语音广播", ((Button) main.findViewById(R.id.button_call)).getText().toString());
        // callPackets gives -1 once the server has ended the task. The backreference \1 in the
        // pattern requires the received-packet count to equal the count carrying the task id.
        assertTrue(waitFor(() -> server.callPackets(task, false) == -1, 3000));
        String ended = server.logLines("task " + task + " ended").get(0);
        assertTrue(ended, ended.matches(".*received (\\d+) audio packets \\(\\1 with the task id\\).*"));
    }

    @Test
    public void restartedBroadcastRecordsOnce() throws Exception {
        // slow reads: a worker is still inside read() when the broadcast starts again
        Set<Thread> readers = silentMicrophone(300);
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 0);
        click(main, R.id.button_call);
        assertTrue(waitFor(() -> !readers.isEmpty(), 3000));
        // Stop and restart come while a worker is asleep in a 300 ms read. readers is cleared in
        // between, so after a second of recording only one thread may have read, and the old
        // worker has not kept reading.
        click(main, R.id.button_call);
        readers.clear();
        click(main, R.id.button_call);
        assertTrue(waitFor(() -> !readers.isEmpty(), 3000));
        pause(1000);
        assertEquals(1, readers.size());
    }

    @Test
    public void lostMicrophoneEndsTheRecordingQuietly() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler gathers exceptions thrown on the app's threads so they can be
        // asserted. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            startServer();
            MainActivity main = loginToMain("admin", "admin123");
            tapRow(main, R.id.lxvdevice, 0);
            click(main, R.id.button_call);
            assertTrue(waitFor(() -> reads.get() > 0, 3000));
            pause(300);
            // Every read reports a dead object. Exactly one read and no uncaught exception means
            // the loop ends on the first error without throwing.
            assertEquals(1, reads.get());
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void listeningPlaysTheTerminalsSoundAndStops() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            startServer();
            MainActivity main = loginToMain("admin", "admin123");
            tapRow(main, R.id.lxvdevice, 3);
            click(main, R.id.button_listen);
            // More than 6400 bytes written to AudioTrack show the terminal's sound is being
            // played.
            assertTrue(waitFor(() -> played.get() > 6400, 5000));
            assertTrue(waitFor(() -> !server.logLines("0x2B terminal 3 start").isEmpty(), 1000));
            click(main, R.id.button_listen);
            assertEquals("监听", ((Button) main.findViewById(R.id.button_listen)).getText().toString());
            assertTrue(waitFor(() -> !server.logLines("terminal 3 streamed").isEmpty(), 3000));
            // Stopping once sends exactly one listen-stop for terminal 3.
            assertTrue(server.logLines("0x2A listen stop, terminal 3").size() == 1);

            // a terminal that has already stopped sending must not keep the listen port taken
            click(main, R.id.button_listen);
            assertTrue(waitFor(() -> server.logLines("terminal 3 streamed").size() == 2, 8000));
            click(main, R.id.button_listen);
            // After listening stops, binding a new DatagramSocket on the listen port must succeed
            // within a second; a SocketException means the port is still held.
            int port = GlobalConfigData.nListenPort;
            assertTrue(waitFor(() -> {
                try (DatagramSocket again = new DatagramSocket(port)) {
                    return true;
                } catch (SocketException e) {
                    return false;
                }
            }, 1000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void tipsForCallRightAndListenSelection() throws Exception {
        startServer();
        MainActivity main = loginToMain("guest", "guest123");
        tapRow(main, R.id.lxvdevice, 0);
        click(main, R.id.button_call);
        // The guest account has no broadcast right. Two checked terminals are too many to listen
        // to. After the select-all button, the listen tip asks for a selection instead.
        assertEquals("当前登录用户没有语音广播权，请联系管理员！", latestToast());
        tapRow(main, R.id.lxvdevice, 1);
        click(main, R.id.button_listen);
        assertEquals("同时只能监听一个终端！", latestToast());
        click(main, R.id.button_selectall);
        click(main, R.id.button_listen);
        assertEquals("请选择要监听的终端！", latestToast());
        pause(300);
        // After a short wait, no 0x18 or 0x2A command appears in the server log, so none of the
        // refused actions reached the server.
        assertTrue(server.logLines("0x18").isEmpty());
        assertTrue(server.logLines("0x2A").isEmpty());
    }
}
