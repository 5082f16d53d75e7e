package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest extends AppTestBase {

    /**
     * Guards the index, so a check made before the list has enough rows just returns false and
     * waitFor tries again.
     */
    private static boolean rowShows(MainActivity main, int row, String text) {
        List<String> rows = rows(main, R.id.lxvdevice);
        return rows.size() > row && rows.get(row).contains(text);
    }

    /**
     * Spinner position 0 lists every terminal and position 3 the unzoned ones. Zone 1 holds two
     * terminals and the unzoned entry holds one, the playground, whose checked index stays 3.
     */
    @Test
    public void zoneSpinnerFiltersTheTerminals() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        assertTrue(rows(main, R.id.lxvdevice).get(0).contains("名称: 教室101 (1)"));
        assertTrue(rows(main, R.id.lxvdevice).get(0).contains("在线"));
        // The same button checks all four terminals and then clears them again.
        click(main, R.id.button_selectall);
        assertEquals("[0, 1, 2, 3]", deviceFragment(main).getSelectDevice().toString());
        click(main, R.id.button_selectall);
        assertEquals("[]", deviceFragment(main).getSelectDevice().toString());

        Spinner zones = main.findViewById(R.id.spinnerpt);
        assertEquals("全部终端信息", zones.getItemAtPosition(0).toString());
        assertEquals("未分区", zones.getItemAtPosition(3).toString());
        zones.setSelection(1);
        assertTrue(waitFor(() -> rows(main, R.id.lxvdevice).size() == 2, 2000));
        assertTrue(rows(main, R.id.lxvdevice).get(1).contains("教室102"));
        zones.setSelection(3);
        assertTrue(waitFor(() -> rows(main, R.id.lxvdevice).size() == 1, 2000));
        assertTrue(rows(main, R.id.lxvdevice).get(0).contains("操场"));
        tapRow(main, R.id.lxvdevice, 0);
        assertEquals("[3]", deviceFragment(main).getSelectDevice().toString());
    }

    @Test
    public void refreshFetchesTheListAgainAndKeepsTheChecks() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 1);
        click(main, R.id.button_refresh);
        // The terminal list appears twice in the log, once for the login and once for the refresh;
        // the pause lets the second reply be handled before the check.
        assertTrue(waitFor(() -> server.logLines("0x61 terminals: 4").size() == 2, 3000));
        pause(200);
        assertTrue(GlobalConfigData.DeviceInfoArrayListClone.get(1).isCheck());
        assertEquals("[1]", deviceFragment(main).getSelectDevice().toString());
    }

    @Test
    public void filePlayOfCheckedSongsOnCheckedTerminals() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 0);
        tapRow(main, R.id.lxvdevice, 1);
        // Music rows 1 and 2 are checked as the songs to play; both taps are on songs, so they
        // toggle checks rather than opening a folder.
        tapRow(main, R.id.lxv_music, 1);
        tapRow(main, R.id.lxv_music, 2);
        click(main, R.id.button_play);
        assertTrue(waitFor(() -> rowShows(main, 1, "上课铃.wav") && rowShows(main, 1, "任务: 文件广播"), 3000));
        // Terminal 0 is playing, so it reports task type 2. Terminal 2 was never checked and stays
        // at 0.
        assertEquals(2, server.taskType(0));
        assertEquals(0, server.taskType(2));

        click(main, R.id.button_playnext);
        assertTrue(waitFor(() -> rowShows(main, 0, "下课铃.wav"), 3000));
        click(main, R.id.button_playstop);
        assertEquals("继续点播", ((Button) main.findViewById(R.id.button_playstop)).getText().toString());
        assertTrue(waitFor(() -> !server.logLines("0xA0 pause").isEmpty(), 2000));
        // While the broadcast is paused, next is refused with a tip and no request is sent.
        click(main, R.id.button_playnext);
        assertEquals("文件广播已暂停！", latestToast());
        click(main, R.id.button_playstop);
        assertTrue(waitFor(() -> !server.logLines("0xA0 resume").isEmpty(), 2000));

        // a volume step on another terminal leaves the stop with the playing terminals
        tapRow(main, R.id.lxvdevice, 0);
        tapRow(main, R.id.lxvdevice, 1);
        tapRow(main, R.id.lxvdevice, 2);
        // Volume starts at 10 here and one step up gives 11.
        click(main, R.id.button_voladd);
        assertTrue(waitFor(() -> server.volume(2) == 11, 3000));
        // The play button now stops playback on the terminals that were playing and not on the
        // terminal that only had its volume changed.
        click(main, R.id.button_play);
        assertEquals("文件点播", ((Button) main.findViewById(R.id.button_play)).getText().toString());
        assertTrue(waitFor(() -> rowShows(main, 0, "任务: 空闲"), 3000));
        assertEquals(0, server.taskType(0));
        assertEquals(0, server.taskType(1));
    }

    /**
     * Runs without a server or login: select-all must toggle its label even when no terminal is
     * listed yet.
     */
    @Test
    public void selectAllBeforeTheListArrives() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.button_selectall);
        assertEquals("全清", ((Button) main.findViewById(R.id.button_selectall)).getText().toString());
        click(main, R.id.button_selectall);
        assertEquals("全选", ((Button) main.findViewById(R.id.button_selectall)).getText().toString());
    }

    @Test
    public void filePlayTips() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        click(main, R.id.button_play);
        assertEquals("请选择要播放的终端！", latestToast());
        tapRow(main, R.id.lxvdevice, 0);
        click(main, R.id.button_play);
        assertEquals("请选择要点播的歌曲！", latestToast());
        click(main, R.id.button_playpre);
        assertEquals("请先进行文件广播！", latestToast());
        // Set by hand to go offline without losing the socket; the next play click must then show
        // the disconnect tip first.
        GlobalConfigData.isOnline = false;
        click(main, R.id.button_play);
        assertEquals("与服务器连接断开，请检查网络！", latestToast());
    }

    @Test
    public void playListOnceEndsAndResetsThePlayButton() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 0);
        // Only row 2 is checked, so the list holds a single song and play ends after it.
        tapRow(main, R.id.lxv_music, 2);
        click(main, R.id.button_play);
        assertTrue(waitFor(() -> rowShows(main, 0, "下课铃.wav"), 3000));
        // 下课铃.wav runs six seconds; the next state reply after it carries ack type 2
        assertTrue(waitFor(() -> "文件点播".equals(((Button) main.findViewById(R.id.button_play)).getText().toString()), 15000));
        assertTrue(rowShows(main, 0, "任务: 空闲"));
    }

    @Test
    public void volumeUpOnCheckedTerminals() throws Exception {
        // Terminal 2 rises from its start volume to 11, while terminal 0, which is unchecked,
        // keeps 8.
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 2);
        click(main, R.id.button_voladd);
        assertTrue(waitFor(() -> rowShows(main, 2, "音量: 11"), 3000));
        assertEquals(8, server.volume(0));
        // Two steps down from 11 give 9.
        click(main, R.id.button_volareduce);
        click(main, R.id.button_volareduce);
        assertTrue(waitFor(() -> server.volume(2) == 9, 3000));
    }

    @Test
    public void volumeRequestMarksTerminalEightInTheSecondByte() throws Exception {
        startLogin();
        try (DatagramSocket fakeServer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 10060))) {
            fakeServer.setSoTimeout(3000);
            GlobalNetworkManage.ClientSocket.setParameter();
            GlobalNetworkManage.ClientSocket.CreateConnect("127.0.0.1");
            // Terminal IDs go in as a list; the assertions below pin the bytes where ID 8's bit
            // lands.
            GlobalNetworkManage.SendData.requstGetDeviceVol(new ArrayList<>(Arrays.asList(8)));
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            do {
                fakeServer.receive(p);
            } while (p.getData()[2] != 0x64);
            // header 0xAA55, 0x64, 1, count 1, 0, then one bit per terminal
            assertEquals(0, p.getData()[8]);
            // Packets with other commands, such as the heartbeat, were skipped by the loop until
            // command 0x64 arrived.
            assertEquals(1, p.getData()[9]);
        }
    }

    @Test
    public void volumeNeedsTheRight() throws Exception {
        startServer();
        // The guest account lacks the volume right, so the click stops at the tip and terminal 0's
        // volume never changes.
        MainActivity main = loginToMain("guest", "guest123");
        tapRow(main, R.id.lxvdevice, 0);
        click(main, R.id.button_voladd);
        assertEquals("当前登录用户没有音量控制权，请联系管理员！", latestToast());
        pause(500);
        assertEquals(8, server.volume(0));
    }

    @Test
    public void remoteKeyStartsABellTaskAndKeepsItsNote() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        click(main, R.id.button_remote);
        // The remote dialog's key 3 starts terminal 3's bell task; the pause key ends it, and the
        // terminal drops back to task type 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.button3)).performClick();
        // The terminal row also shows the task's note text, which the check matches as well.
        assertTrue(waitFor(() -> rowShows(main, 3, "任务: 定时打铃") && rowShows(main, 3, "打铃任务3"), 3000));
        ((Button) dialog.findViewById(R.id.buttonPause)).performClick();
        assertTrue(waitFor(() -> server.taskType(3) == 0, 3000));

        Button save = dialog.findViewById(R.id.buttonSaveText);
        // The first save is made with the field still empty, and the second stores the text.
        // Reopening the dialog must load the stored text.
        save.performClick();
        ((EditText) dialog.findViewById(R.id.editTextTip)).setText("1 上课 2 下课");
        save.performClick();
        dialog.dismiss();
        click(main, R.id.button_remote);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("1 上课 2 下课", ((EditText) again.findViewById(R.id.editTextTip)).getText().toString());
    }

    @Test
    public void zoneControllerSendSetsTheOutputs() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        // The zone controller screen is started by intent and built here from that intent, as the
        // app would start it.
        click(main, R.id.button_partlist);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PartListActivity parts = Robolectric.buildActivity(PartListActivity.class, intent).setup().get();
        TextView first = parts.findViewById(R.id.textView14);
        assertTrue(waitFor(() -> "教室101(1)".equals(first.getText().toString()), 3000));
        assertEquals("会议室(3)", ((TextView) parts.findViewById(R.id.textView15)).getText().toString());
        assertTrue(((CheckBox) parts.findViewById(R.id.checkBox23)).isChecked());
        assertTrue(!((CheckBox) parts.findViewById(R.id.checkBox24)).isChecked());

        ((CheckBox) parts.findViewById(R.id.checkBoxGroup1)).performClick();
        ((CheckBox) parts.findViewById(R.id.checkBox20)).performClick();
        parts.findViewById(R.id.button_send).performClick();
        assertEquals("发送成功", latestToast());
        assertTrue(waitFor(() -> server.controllerOutputs(1) == 0xFF && server.controllerOutputs(3) == 0x0E, 3000));
    }

    @Test
    public void ttsPlaysTheTextOnCheckedTerminals() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        // The TTS screen refuses to play while no terminal is checked on the main page, and with a
        // terminal checked it refuses empty text.
        click(main, R.id.button_ttsDelete);
        TTSActivity noTerminal = Robolectric.buildActivity(TTSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        noTerminal.findViewById(R.id.button_addts).performClick();
        assertEquals("未选择任何终端，请在主页先勾选终端信息", latestToast());

        tapRow(main, R.id.lxvdevice, 1);
        click(main, R.id.button_ttsDelete);
        TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tts.findViewById(R.id.button_addts).performClick();
        assertEquals("文字内容为空，请输入要播放的文字内容", latestToast());
        ((EditText) tts.findViewById(R.id.editText_tts)).setText("请同学们到操场集合");
        tts.findViewById(R.id.button_addts).performClick();
        assertEquals("播放成功", latestToast());
        // A successful play sets task type 4 on the checked terminal 1 and shows the text there,
        // while unchecked terminal 0 stays idle.
        assertTrue(waitFor(() -> server.taskType(1) == 4, 3000));
        assertEquals("请同学们到操场集合", server.showing(1));
        assertEquals(0, server.taskType(0));
    }
}
