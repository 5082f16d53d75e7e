/*
 * Drives the login screen under Robolectric. Each test starts a fresh LoginActivity, clicks or
 * types into its widgets, and checks the toast, checkbox and field states that follow, or the
 * activity started next. Tests that need a reply call startServer first; the others run with no
 * server, so a login attempt there can only fail or time out. savedFormIsRestored starts three
 * LoginActivity instances in turn, because each one must read back what the click on the one
 * before it stored.
 */
package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void tipsForEmptyFields() {
        // The tips come one at a time, in a fixed order: user name, then password, then server IP.
        // Filling each field moves the tip on to the next one. Switching to domain mode swaps the
        // IP tip for the domain-name tip.
        LoginActivity login = startLogin();
        login.btnLogin.performClick();
        assertEquals("请输入用户名！", latestToast());
        login.edtUserName.setText("admin");
        login.btnLogin.performClick();
        assertEquals("请输入密码！", latestToast());
        login.edtPassWord.setText("admin123");
        login.btnLogin.performClick();
        assertEquals("请输入服务器IP地址！", latestToast());
        login.cbLoginByDNS.performClick();
        login.btnLogin.performClick();
        assertEquals("请输入服务器域名！", latestToast());
    }

    @Test
    public void tipWithoutNetwork() {
        LoginActivity login = startLogin();
        // Both mobile and Wi-Fi are marked disconnected, so neither network type is available and
        // the click stops at the no-network tip.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        login.btnLogin.performClick();
        assertEquals("当前网络不可用，请检查网络设置！", latestToast());
    }

    @Test
    public void ipAndDomainExcludeEachOther() {
        LoginActivity login = startLogin();
        // A fresh screen starts in IP mode. The two mode checkboxes work as a pair: ticking one
        // clears the other and enables only its own address field.
        assertTrue(login.cbLoginByIP.isChecked());
        assertFalse(login.edtServerDNS.isEnabled());
        login.cbLoginByDNS.performClick();
        assertFalse(login.cbLoginByIP.isChecked());
        assertFalse(login.edtServerIP.isEnabled());
        assertTrue(login.edtServerDNS.isEnabled());
        login.cbLoginByIP.performClick();
        assertFalse(login.cbLoginByDNS.isChecked());
        assertTrue(login.edtServerIP.isEnabled());
        assertFalse(login.edtServerDNS.isEnabled());
    }

    @Test
    public void savedFormIsRestored() {
        LoginActivity first = startLogin();
        first.edtUserName.setText("admin");
        first.edtPassWord.setText("secret");
        first.cbLoginByDNS.performClick();
        first.edtServerDNS.setText("broadcast.example");
        first.btnLogin.performClick();
        first.stopCheckConnectTime();

        // A new LoginActivity must show what the previous click stored: the name, the password,
        // the DNS mode and the domain.
        LoginActivity next = startLogin();
        assertEquals("admin", next.edtUserName.getText().toString());
        assertEquals("secret", next.edtPassWord.getText().toString());
        assertTrue(next.cbLoginByDNS.isChecked());
        assertEquals("broadcast.example", next.edtServerDNS.getText().toString());

        // With remember-password unticked, the next save keeps the user name but leaves the
        // password empty. The switch back to IP mode and the IP address are still kept.
        next.cbRememberPwd.setChecked(false);
        next.cbLoginByIP.performClick();
        next.edtServerIP.setText("127.0.0.1");
        next.btnLogin.performClick();
        next.stopCheckConnectTime();
        LoginActivity third = startLogin();
        assertEquals("admin", third.edtUserName.getText().toString());
        assertEquals("", third.edtPassWord.getText().toString());
        assertTrue(third.cbLoginByIP.isChecked());
        assertEquals("127.0.0.1", third.edtServerIP.getText().toString());
    }

    @Test
    public void timeOutTipWithoutServer() {
        LoginActivity login = startLogin();
        // No server is started, so the timeout tip must appear within 6000 ms and no other
        // activity is started.
        tapLogin(login, "admin", "admin123");
        assertToast("连接超时，请检查你的网络设置", 6000);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void acceptedLoginOpensMainScreen() throws Exception {
        startServer();
        // The stub server logs exactly one accepted login for admin with result 0. The first
        // device row carries a room name from the server's device data.
        MainActivity main = loginToMain("admin", "admin123");
        assertEquals(1, server.logLines("0x30 login admin result 0").size());
        assertTrue(rows(main, R.id.lxvdevice).get(0).contains("教室101"));
    }

    @Test
    public void loginByDomainNameKeepsTheResolvedAddress() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        login.edtUserName.setText("admin");
        login.edtPassWord.setText("admin123");
        login.cbLoginByDNS.performClick();
        login.edtServerDNS.setText("localhost");
        login.btnLogin.performClick();
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 5000));
        assertEquals(GlobalNetworkManage.SendData.ipToInt("127.0.0.1"), GlobalConfigData.serverIpAddress);
    }

    @Test
    public void refusedLoginShowsItsTip() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        // eleven double-byte characters are 22 GBK bytes, one more than the name field holds
        tapLogin(login, "一二三四五六七八九十百", "x");
        // Each refused login shows its own tip. An over-long name and an unknown name both give
        // the user-name tip, a wrong password gives the password tip, and the kiosk account gives
        // the tip that the phone app is not registered on the server.
        assertToast("用户名错误，请重新输入", 3000);
        tapLogin(login, "admin", "wrong");
        assertToast("用户密码错误,请重新输入", 3000);
        tapLogin(login, "nobody", "x");
        assertToast("用户名错误，请重新输入", 3000);
        tapLogin(login, "kiosk", "kiosk123");
        assertToast("服务器未注册手机APP功能，请联系管理员", 3000);
        // After a further 3.5 s the registration tip is still the latest toast, and no activity
        // was started, so a refused login never moves on.
        pause(3500);
        assertEquals("服务器未注册手机APP功能，请联系管理员", latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backTwiceEndsTheLoginScreen() {
        LoginActivity login = startLogin();
        // The first back press only shows the press-again tip. The second, sent straight after,
        // finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", latestToast());
        assertFalse(login.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(login.isFinishing());
    }
}
