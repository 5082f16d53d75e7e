package com.example.spdapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.BroadcastServer;

/**
 * Starts the app's screens as the app joins them and, where a test needs it, the server stand-in
 * on loopback over a copy of stubs/music. The app keeps its state in statics, so each test starts
 * from the values a fresh process has.
 */
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected BroadcastServer server;
    /**
     * Static so that startLogin, itself static, can record every login screen; stopAll stops their
     * timers and empties the list after each test.
     */
    private static final List<LoginActivity> logins = new ArrayList<>();
    protected File musicDir;
    /** The controller of the main screen that loginToMain opened last. */
    protected static ActivityController<MainActivity> mainController;

    @Before
    public void resetApp() {
        // Granted up front so the app's permission checks pass without showing a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GlobalConfigData.isLoginMainActivity = false;
        GlobalConfigData.isOnline = false;
        GlobalConfigData.isEnterDeviceView = false;
        GlobalConfigData.isDownLoadDevice = false;
        GlobalConfigData.nFilePlayFlag = false;
        GlobalConfigData.heartBeatCount = 0;
        GlobalConfigData.sCurrentDirPath = "";
        GlobalConfigData.DeviceInfoArrayListClone = new ArrayList<>();
        GlobalConfigData.PartInfoArrayListClone = new ArrayList<>();
        GlobalConfigData.MusicInfoArrayListClone = new ArrayList<>();
        GlobalConfigData.PartDeviceArrayList.clear();
        GlobalConfigData.SelectDeviceArrayList = new ArrayList<>();
        GlobalConfigData.DeviceIDHashMap.clear();
        ThreadRecorder.isRunning = false;
        // Cleared so that no test reaches a handler from an earlier test's screens; each screen
        // sets its handler again when it is created.
        DeviceFragment.wDeviceListHandler = null;
        MusicFragment.wMusicListHandler = null;
        MainActivity.hMainActivityHandler = null;
        PartListActivity.hPartDeviceHandler = null;
    }

    @After
    public void stopAll() throws InterruptedException {
        // Each login screen started in the test has a connect-check timer that keeps running after
        // the test unless it is stopped here.
        for (LoginActivity login : logins) {
            login.stopCheckConnectTime();
        }
        logins.clear();
        GlobalNetworkManage.SendData.stopHeartBeatTimer();
        GlobalNetworkManage.SendData.stopRequestStateTimer();
        // Cleared so the next test's login registers again and does not find this test's state.
        GlobalNetworkManage.SendData.isRegister = 0;
        GlobalNetworkManage.ClientSocket.setParameter();
        GlobalNetworkManage.ClientSocket.close();
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in with stubs/server.properties, serving a copy of stubs/music. */
    protected BroadcastServer startServer() throws IOException {
        Properties settings = BroadcastServer.load(new File("stubs/server.properties"));
        // Each test gets its own fresh folder from the TemporaryFolder rule, so changes made
        // through the app never carry over.
        musicDir = temp.newFolder("music");
        Path from = new File("stubs/music").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a folder before what it contains, so each folder is created before
            // its files are copied. The root is skipped because musicDir already exists.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(from)) {
                    Files.copy(p, musicDir.toPath().resolve(from.relativize(p).toString()));
                }
            }
        }
        server = new BroadcastServer(settings, musicDir, System.out);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    protected static void pause(long millis) {
        // Keeps running the main looper for the whole time, so replies that arrive in the meantime
        // are still handled.
        waitFor(() -> false, millis);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void assertToast(String text, long millis) {
        // The failure message includes the last tip actually shown, so a wrong text can be seen
        // without debugging.
        assertTrue("tip " + text + ", last was " + latestToast(), waitFor(() -> text.equals(latestToast()), millis));
    }

    protected static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logins.add(login);
        return login;
    }

    /** Fills the form in IP mode and taps 登录 as a user would. */
    protected static void tapLogin(LoginActivity login, String user, String password) {
        login.edtUserName.setText(user);
        login.edtPassWord.setText(password);
        // A click toggles the box, so it is clicked only when unchecked. This leaves IP mode on
        // and lets the app's listener run as it would for a user.
        if (!login.cbLoginByIP.isChecked()) {
            login.cbLoginByIP.performClick();
        }
        login.edtServerIP.setText("127.0.0.1");
        login.btnLogin.performClick();
    }

    /** Logs in to the stand-in and opens the main screen that the login starts. */
    protected static MainActivity loginToMain(String user, String password) {
        LoginActivity login = startLogin();
        tapLogin(login, user, password);
        // Peeks first without consuming the intent; the next line then takes the same intent to
        // build the main screen.
        assertTrue("main screen started", waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(login).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainController.get();
        assertTrue("terminals listed", waitFor(() -> rows(main, R.id.lxvdevice).size() == 4, 5000));
        return main;
    }

    protected static DeviceFragment deviceFragment(MainActivity main) {
        return (DeviceFragment) main.mFragments.get(0);
    }

    protected static MusicFragment musicFragment(MainActivity main) {
        return (MusicFragment) main.mFragments.get(1);
    }

    protected static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of each row's TextViews, joined by spaces. */
    protected static List<String> rows(android.app.Activity activity, int listId) {
        // An empty list is returned when the list or its adapter is missing, for example before
        // the fragment is created.
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(listId);
        if (list == null || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for each row from the adapter, so rows that the ListView has
            // not laid out are read as well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(texts(row).trim());
        }
        return rows;
    }

    /**
     * Walks the view tree depth first, adding each TextView's text followed by a space; rows trims
     * the last one.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                b.append(texts(g.getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Taps row i of a list as a user would. */
    protected static void tapRow(android.app.Activity activity, int listId, int i) {
        ListView list = activity.findViewById(listId);
        // Passes the position as the id as well, and then idles the looper so that the click's
        // effects are shown.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
