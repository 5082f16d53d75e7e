/*
 * Starts the real app under Robolectric against the server named in spd.server and logs in from
 * LoginActivity. It then polls the main looper for a time, printing each new tip, the main
 * screen's title and the rows of the terminal and music lists. When the time is up it stops the
 * app's timers and closes its socket, so no background work goes on after the run.
 */
package com.example.spdapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, kept out of the normal test run (its name ends in Launcher):
 * opens LoginActivity, enters spd.server, spd.user and spd.password, taps 登录 as a user would and
 * prints what the screens show for spd.seconds seconds. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Every line printed so far; repeated polls print only what changed.
     */
    private final List<String> shown = new ArrayList<>();

    /**
     * Prints the line only the first time this exact text appears, so a loop that runs every 200
     * ms does not repeat unchanged output.
     */
    private void show(String what, Object value) {
        String line = what + ": " + value;
        if (!shown.contains(line)) {
            shown.add(line);
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("spd.server", "127.0.0.1");
        long seconds = Long.parseLong(System.getProperty("spd.seconds", "20"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.edtUserName.setText(System.getProperty("spd.user", "admin"));
        login.edtPassWord.setText(System.getProperty("spd.password", "admin123"));
        // A server given only as digits and dots is treated as an IP address, and any other value
        // as a DNS name.
        boolean byIp = server.matches("[0-9.]+");
        (byIp ? login.cbLoginByIP : login.cbLoginByDNS).setChecked(false);
        (byIp ? login.cbLoginByIP : login.cbLoginByDNS).performClick();
        (byIp ? login.edtServerIP : login.edtServerDNS).setText(server);
        show("login screen", login.getTitle());
        // The click starts the login, and the main screen is built later once LoginActivity asks
        // for it.
        login.btnLogin.performClick();

        MainActivity main = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Runs the messages that network threads posted to the main looper, which is how the
            // app's handlers get to update the screens here.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getTextOfLatestToast() != null) {
                show("tip", ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity consumes the intent, so the main screen is built once for
            // each start request and not on every poll.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            if (main != null) {
                show("title", ((TextView) main.findViewById(R.id.txv_title)).getText());
                printList(main, R.id.lxvdevice, "terminal");
                printList(main, R.id.lxv_music, "music");
            }
            Thread.sleep(200);
        }
        // The timers and the socket belong to the app's statics and outlive this test method
        // unless they are stopped here.
        GlobalNetworkManage.SendData.stopHeartBeatTimer();
        GlobalNetworkManage.SendData.stopRequestStateTimer();
        login.stopCheckConnectTime();
        GlobalNetworkManage.ClientSocket.setParameter();
        GlobalNetworkManage.ClientSocket.close();
    }

    private void printList(MainActivity main, int id, String what) {
        // Rows are numbered from 1 in the output, so the first terminal prints as "terminal 1".
        List<String> rows = AppTestBase.rows(main, id);
        for (int i = 0; i < rows.size(); i++) {
            show(what + " " + (i + 1), rows.get(i));
        }
    }
}
