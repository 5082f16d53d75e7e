/*
 * Tests the main screen reached through a real login to the stub broadcast server: tab paging, the
 * online/offline title driven by heartbeats, both exit paths, and automatic re-login. exitWith
 * wraps the paths that end in System.exit. It installs a SecurityManager whose checkExit throws,
 * so the exit becomes a catchable exception carrying status 0 and the test JVM keeps running.
 * heartbeatWithoutSessionLogsInAgain replaces the server field with a restarted server, so later
 * checks read the new server's log.
 */
package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BroadcastServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /** Runs an exit path; System.exit throws instead of ending the test JVM. */
    private static void exitWith(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows every permission, so checkExit is the only check that refuses
        // anything.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only if the action returns without calling System.exit. An AssertionError is
            // not a SecurityException, so it escapes the catch and fails the test.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored whatever happens, so later tests run without the
            // exit trap.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void tabsAndSwipesStayInStep() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        ViewPager pager = main.findViewById(R.id.fragment_vp);
        RadioGroup tabs = main.findViewById(R.id.RadioGroup1);
        ((RadioButton) tabs.getChildAt(2)).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
        assertTrue(main.mFragments.get(2) instanceof TimeFragment);
    }

    @Test
    public void titleGoesOfflineWhenHeartbeatsAreUnanswered() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        TextView title = main.findViewById(R.id.txv_title);
        // The title reads online once heartbeats are answered. Playback is started before the
        // server stops, so the test can see the play button reset when the title turns offline
        // within 15 s.
        assertTrue(waitFor(() -> "服务器在线".equals(title.getText().toString()), 5000));
        tapRow(main, R.id.lxvdevice, 0);
        tapRow(main, R.id.lxv_music, 1);
        click(main, R.id.button_play);
        Button play = main.findViewById(R.id.button_play);
        assertEquals("停止点播", play.getText().toString());
        server.stop();
        assertTrue(waitFor(() -> "服务器离线".equals(title.getText().toString()), 15000));
        assertEquals("文件点播", play.getText().toString());
    }

    @Test
    public void offlineAfterRotationResetsTheShownScreen() throws Exception {
        startServer();
        loginToMain("admin", "admin123");
        // recreate rebuilds the activity as a configuration change would, returning a new
        // MainActivity. Messages to the static handler must now update this new instance.
        MainActivity main = mainController.recreate().get();
        assertTrue(waitFor(() -> rows(main, R.id.lxvdevice).size() == 4, 3000));
        tapRow(main, R.id.lxvdevice, 0);
        tapRow(main, R.id.lxv_music, 1);
        click(main, R.id.button_play);
        Button play = main.findViewById(R.id.button_play);
        assertEquals("停止点播", play.getText().toString());
        // After message 1 reaches the static handler, the recreated screen's title must read
        // offline and its play button must show its idle label again.
        MainActivity.hMainActivityHandler.sendEmptyMessage(1);
        pause(100);
        assertEquals("服务器离线", ((TextView) main.findViewById(R.id.txv_title)).getText().toString());
        assertEquals("文件点播", play.getText().toString());
    }

    @Test
    public void exitFromMenuLogsOut() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        main.findViewById(R.id.txv_menu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        exitWith(() -> {
            // The dialog's positive button starts the exit. The pause runs inside exitWith, so an
            // exit reached shortly after the click is still trapped.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            pause(100);
        });
        assertTrue(main.isFinishing());
        // The logout must still reach the server, checked in its log after the exit.
        assertTrue(waitFor(() -> !server.logLines("0x30 logout admin").isEmpty(), 3000));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", latestToast());
        assertFalse(main.isFinishing());
        // The second press follows the first at once, well inside two seconds, so it exits with
        // status 0.
        exitWith(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
        assertTrue(waitFor(() -> !server.logLines("0x30 logout admin").isEmpty(), 3000));
    }

    @Test
    public void heartbeatWithoutSessionLogsInAgain() throws Exception {
        startServer();
        loginToMain("admin", "admin123");
        server.stop();
        // A new server is built from the same properties and holds no session for admin. The app's
        // later heartbeats must lead to a fresh login, which this server logs within 8 s.
        BroadcastServer restarted = new BroadcastServer(BroadcastServer.load(new File("stubs/server.properties")), musicDir, System.out);
        server = restarted;
        restarted.start();
        assertTrue(waitFor(() -> !restarted.logLines("0x30 login admin result 0").isEmpty(), 8000));
    }
}
