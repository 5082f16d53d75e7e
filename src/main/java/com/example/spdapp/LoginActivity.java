/*
 * Shows the login form, fills it from the private "configInfo" preferences, and on the login
 * button checks the input, saves it back and connects to the server on a worker thread. The server
 * is reached either by a typed IPv4 address or by a host name resolved on that thread. A Timer
 * then checks SendData.isRegister 3 s later to close the progress dialog and report a timeout. The
 * server's answer arrives through the static wLoginHandler: what 1 opens MainActivity, and what 2
 * shows a refusal and clears bConnectTimeOut so the timer stays quiet. The static LOGIN lets
 * MainActivity finish this screen, and a double Back press ends the process.
 */
package com.example.spdapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends AppCompatActivity {

    Button btnLogin;
    EditText edtUserName,edtPassWord,edtServerIP,edtServerDNS; // 用户名、密码、IP地址、域名
    CheckBox cbLoginByIP,cbLoginByDNS,cbRememberPwd; // IP登录、域名登录、记住密码
    /**
     * Set to this in onCreate and cleared in onDestroy; MainActivity finishes the login screen
     * through it on exit, and the handler uses it as its toast context.
     */
    public static LoginActivity LOGIN = null;
    /**
     * One toast built in onCreate and reused with setText plus show for every validation and
     * timeout tip.
     */
    Toast tipInfo;

    /**
     * Time of the last Back press that showed the exit tip; starts at 0.
     */
    private long lastPressTime;
    /**
     * Only ever assigned false in this class, so it keeps its default false.
     */
    private boolean isFirstPressBack; //是否首次按下返回键

    /**
     * Created by loginServer and dismissed by the timer task after its 3 s check.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True means a missing registration after 3 s is reported as a timeout. The handler sets it
     * false when a refusal code arrives, and loginServer sets it back to true before each timer
     * starts.
     */
    public boolean bConnectTimeOut = true;

    /**
     * Public and static so code outside this activity can post login results; it is created on the
     * main thread in onCreate, so handleMessage runs there.
     */
    public static Handler wLoginHandler; //登录结果的消息

    /**
     * checkConnectTimeOut replaces both and stopCheckConnectTime nulls both, so at most one stored
     * check is pending.
     */
    private Timer connectTimer;
    private TimerTask connectTask;

    /**
     * Used only by verifyAudioPermissions; checkPermission builds its own list.
     */
    private static String[] PERMISSION_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The permission request is asynchronous, so view setup continues without waiting for the
        // user's answer.
        checkPermission();
        btnLogin = (Button) findViewById(R.id.button1);
        edtUserName = (EditText) findViewById(R.id.editText1);
        edtPassWord = (EditText) findViewById(R.id.editText2);
        edtServerIP = (EditText) findViewById(R.id.editText3);
        edtServerDNS = (EditText) findViewById(R.id.editText4);
        cbLoginByIP = (CheckBox) findViewById(R.id.checkBoxDevice);
        cbLoginByDNS = (CheckBox) findViewById(R.id.checkBox2);
        cbRememberPwd = (CheckBox) findViewById(R.id.checkBox3);
        tipInfo = Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT);
        setTitle("IP网络广播App");
        //单选按钮组
        cbLoginByIP.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              // Acts only when a click leaves this box checked; unchecking it leaves both boxes
              // clear and both fields enabled as they were.
              if (cbLoginByIP.isChecked()) {
                  cbLoginByDNS.setChecked(false);
                  edtServerDNS.setEnabled(false);
                  edtServerIP.setEnabled(true);
              }
           }
        });
        cbLoginByDNS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the IP box: checking the host-name box clears the IP box and swaps
                // which field is editable.
                if (cbLoginByDNS.isChecked()) {
                    cbLoginByIP.setChecked(false);
                    edtServerIP.setEnabled(false);
                    edtServerDNS.setEnabled(true);
                }
            }
        });
        //读取保存的登录信息
        if (getRememberPassword()) {                  // 判断是否记住密码
            // getRememberPassword defaults to true, so on a first run with no saved data this
            // branch runs and every field is filled with an empty string.
            edtUserName.setText(getUserName());
            edtPassWord.setText(getPassword());
            cbRememberPwd.setChecked(true);
            if (getDnsLogin()) {                     // 判断是否为域名登录
                cbLoginByDNS.setChecked(true);
                edtServerDNS.setEnabled(true);
                edtServerDNS.setText(getDnsName());
                cbLoginByIP.setChecked(false);
                edtServerIP.setEnabled(false);
            } else {
                cbLoginByDNS.setChecked(false);
                edtServerDNS.setEnabled(false);
                cbLoginByIP.setChecked(true);
                edtServerIP.setEnabled(true);
                edtServerIP.setText(getServerIp());
            }
        } else {
            // Without a remembered password, only the user name and the server choice are
            // restored, and the password field stays empty.
            edtUserName.setText(getUserName());
            cbRememberPwd.setChecked(false);
            if (getDnsLogin()) {  // 判断是否为域名登录
                cbLoginByDNS.setChecked(true);
                edtServerDNS.setEnabled(true);
                edtServerDNS.setText(getDnsName());
                cbLoginByIP.setChecked(false);
                edtServerIP.setEnabled(false);
            } else {
                cbLoginByDNS.setChecked(false);
                edtServerDNS.setEnabled(false);
                cbLoginByIP.setChecked(true);
                edtServerIP.setEnabled(true);
                edtServerIP.setText(getServerIp());
            }
        }

        // Published here for MainActivity's exit path and for the handler's toast context.
        LOGIN = this;
        // Parameters and both inits run before ClientSocket, a Runnable, starts on its own thread;
        // the actual connection is made later by loginServer through CreateConnect.
        GlobalNetworkManage.ClientSocket.setParameter();        // tcp客户端
        GlobalNetworkManage.ClientSocket.init();
        GlobalNetworkManage.SendData.init();
        new Thread(GlobalNetworkManage.ClientSocket).start();
        // 单播音频接收
        GlobalNetworkManage.singlecastAudio.openSocket();
        wLoginHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
              super.handleMessage(msg);
                switch (msg.what) {
                    case 1: //服务器注册成功
                        // Each what 1 starts a new MainActivity; the login screen is not finished
                        // here and stays underneath.
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    break;
                    case 2: //登录失败
                        // sMsg stays empty for an arg1 other than 1, 2 or 3, so an empty toast is
                        // shown and bConnectTimeOut keeps its value.
                        String sMsg = new String();
                        int  nCode = msg.arg1;
                        if (nCode == 0x00000001) {            //用户名错误
                            // Clearing the flag stops the timer from adding a timeout tip on top
                            // of this refusal message.
                            bConnectTimeOut = false;
                            sMsg = "用户名错误，请重新输入";
                        }else if (nCode == 0x00000002) {    //密码错误
                            bConnectTimeOut = false;
                            sMsg = "用户密码错误,请重新输入";
                        }else if(nCode == 0x00000003){     //手机APP功能禁止
                            bConnectTimeOut = false;
                            sMsg = "服务器未注册手机APP功能，请联系管理员";
                        }
                        Toast.makeText(LoginActivity.LOGIN,sMsg,Toast.LENGTH_SHORT).show();
                    break;
                }
          }
        };
    }

    //登录服务器
    public void loginServer(View view) {
        // Checks run in order (network, user name, password, server field), and each failure
        // returns early with a tip, before anything is saved or connected.
        if(!isNetworkAvailable(this)) {
            tipInfo.setText("当前网络不可用，请检查网络设置！");
            tipInfo.show();
            return;
        }
        // All four fields are trimmed, so a value made only of spaces counts as empty.
        final String userName = edtUserName.getText().toString().trim();
        final String password = edtPassWord.getText().toString().trim();
        final String serverIP = edtServerIP.getText().toString().trim();
        final String serverDNS = edtServerDNS.getText().toString().trim();
        if(userName.isEmpty()) {
            tipInfo.setText("请输入用户名！");
            tipInfo.show();
            return;
        }
        if(password.isEmpty()) {
            tipInfo.setText("请输入密码！");
            tipInfo.show();
            return;
        }
        // Validation chooses the field from cbLoginByIP, while saving and connecting below test
        // cbLoginByDNS. With both boxes clear, the host name is required, but the IP text is saved
        // and dialled.
        if (cbLoginByIP.isChecked()) {
            if (serverIP.isEmpty()) {
                tipInfo.setText("请输入服务器IP地址！");
                tipInfo.show();
                return;
            }
        } else {
            if (serverDNS.isEmpty()) {
                tipInfo.setText("请输入服务器域名！");
                tipInfo.show();
                return;
            }
        }
        // The password is written only in this branch. The other branch leaves any old stored
        // password but sets RememberPassword false, so onCreate stops loading it.
        if (cbRememberPwd.isChecked()) { // 选择记住密码
            setUserName(userName);        // 保存用户名
            setPassword(password);        // 保存密码
            SetRememberPassword(true);   // 记住密码
            if (cbLoginByDNS.isChecked()) // 域名登录
            {
                setDnsLogin(true);        // 域名登陆
                setDnsName(serverDNS);    // 保存域名
            } else {
                setDnsLogin(false);       // 否则采用IP登陆
                setServerIp(serverIP);    // 保存IP
            }
        } else {
            setUserName(userName);        // 保存用户名
            SetRememberPassword(false);   // 不记住密码
            if (cbLoginByDNS.isChecked()) // 域名登录
            {
                setDnsLogin(true);        // 域名登陆
                setDnsName(serverDNS);    // 保存域名
            } else {
                setDnsLogin(false);     // 否则采用IP登陆
                setServerIp(serverIP);    // 保存IP
            }
        }
        // The local address is the first non-loopback IPv4 from getLocalIP, read twice: once as an
        // int and once as text.
        GlobalConfigData.localIpAddress = GlobalNetworkManage.SendData.ipToInt( getLocalIP(this));
        GlobalConfigData.sLocalIpAddress = getLocalIP(this);
        // In host-name mode serverIP is the IP field's text, and the worker thread overwrites this
        // value with the resolved address.
        GlobalConfigData.serverIpAddress = GlobalNetworkManage.SendData.ipToInt(serverIP);
        // Indeterminate and not cancelable, so only the timer task's dismiss closes it.
        progressDialog = ProgressDialog.show(this,"", "正在登录中...",true,false);
        if (cbLoginByDNS.isChecked()) {
            // InetAddress.getByName blocks on the network and is not allowed on the main thread.
            // If the lookup fails, serverIP stays "" and CreateConnect is still called with it.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Shadows the outer final serverIP so the resolved text can be assigned.
                        String serverIP = "";
                        try {
                            InetAddress myServer = InetAddress.getByName(serverDNS);
                            serverIP = myServer.getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        GlobalConfigData.serverIpAddress = GlobalNetworkManage.SendData.ipToInt(serverIP);
                        // setParameter is called directly before CreateConnect on this thread, the
                        // same order used before close elsewhere in this class.
                        GlobalNetworkManage.ClientSocket.setParameter();
                        GlobalNetworkManage.ClientSocket.CreateConnect(serverIP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        GlobalNetworkManage.ClientSocket.setParameter();
                        GlobalNetworkManage.ClientSocket.CreateConnect(serverIP);
                        Log.d("ConnectServer：",serverIP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Started right after the worker thread, so the check runs 3 s after the tap however long
        // the name lookup takes. A refusal from an earlier attempt must not hide this attempt's
        // timeout tip.
        bConnectTimeOut = true;
        checkConnectTimeOut();
    }

    public void checkConnectTimeOut() {                              //检测连接服务器是否超时
        // Cancelling first means a second tap within 3 s restarts the wait instead of leaving two
        // timers running.
        stopCheckConnectTime();
        // Timer runs the task on its own background thread, not the main thread.
        connectTimer = new Timer();
        connectTask = new TimerTask() {
            public void run() {
                // An isRegister still at 0 after 3 s is read as no registration; any other value
                // means the server answered, and only the dialog is closed.
                if (GlobalNetworkManage.SendData.isRegister == 0) {
                    GlobalNetworkManage.ClientSocket.setParameter();
                    // Stopping inside the task turns the 3 s period into one single check.
                    stopCheckConnectTime();
                    progressDialog.dismiss();
                    // Stays true unless a refusal arrived; e.g. a wrong-password reply sets it
                    // false, so only the handler's message is shown.
                    if(bConnectTimeOut) {
                        tipInfo.setText("连接超时，请检查你的网络设置");
                        tipInfo.show();
                    }
                } else {
                    progressDialog.dismiss();
                    stopCheckConnectTime();
                }
            }
        };
        // First run is 3000 ms after scheduling, then every 3000 ms, but the first run always
        // stops the timer.
        connectTimer.schedule(connectTask, 3000, 3000);
    }

    /**
     * Can be called repeatedly, since the null checks make a second call do nothing.
     */
    public void stopCheckConnectTime() {
        //判断connectTimer是否存在
        if (connectTimer !=null){
            // Timer.cancel drops pending runs and ends the timer's thread; both references are
            // nulled so the next check builds new ones.
            connectTimer.cancel();
            connectTimer = null;
        }
        //判断connectTask是否存在
        if (connectTask !=null){
            connectTask.cancel();
            connectTask = null;
        }
    }

    /**
     * Clears LOGIN so MainActivity's exit path skips this screen, then System.exit ends the whole
     * process after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (LOGIN!=null) {
            LOGIN = null;
        }
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Since isFirstPressBack stays false, a first press takes the last branch: lastPressTime 0
        // gives a large gap, the time is stored and the tip shown. A second press under 2000 ms
        // later, e.g. at 1500 ms, closes the socket and finishes, which reaches onDestroy and
        // System.exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)      // 判断是否连续点击返回键
        {                                           // 按下的如果是BACK，同时没有重复
            if (isFirstPressBack) {                 // 如果是第一次按下返回键，或者停留了超过两秒，那么记录第一次按下的时间
                lastPressTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                isFirstPressBack = false;           // 记录未处于短时间内按下返回键状态
            } else if (System.currentTimeMillis() - lastPressTime < 2000)  // 如果未进入第一种情况，
            {                                       // 且按下返回的时间跟第一次按下的时间相比较小于2秒
                GlobalNetworkManage.ClientSocket.setParameter();
                GlobalNetworkManage.ClientSocket.close();
                this.finish();
            } else                                 // 如果在超过两次点击返回的时间差内
            {
                lastPressTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
        }
        // Back is always consumed, so it never closes the screen by default; other keys keep
        // their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    //获取本机IP地址
    public String getLocalIP(Context context) {
        // Returns the first address that is IPv4 and not loopback, in the order the enumerations
        // give; returns null when none exists or the interface list cannot be read.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * All settings live in the private "configInfo" file. Each getter returns a default when its
     * key is absent: an empty string for text, true for RememberPassword, false for DnsLogin.
     */
    public String getUserName() {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getString("UserName","");
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a get
     * right after sees the new value.
     */
    public void setUserName(String szName) {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UserName",szName);
        editor.apply();
    }

    public String getPassword() {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getString("PassWord","");
    }

    public void setPassword(String szPwd) {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PassWord", szPwd);
        editor.apply();
    }

    public String getServerIp() {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getString("ServerIp","");
    }

    public void setServerIp(String szIp) {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ServerIp", szIp);
        editor.apply();
    }

    public String getDnsName() {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getString("DnsName","");
    }

    public void setDnsName(String szName) {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DnsName", szName);
        editor.apply();
    }

    public boolean getRememberPassword()
    {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getBoolean("RememberPassword",true);
    }

    public void SetRememberPassword(boolean value)
    {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("RememberPassword", value);
        editor.apply();
    }

    public boolean getDnsLogin()
    {
        SharedPreferences sp = this.getSharedPreferences("configInfo",MODE_PRIVATE);
        return sp.getBoolean("DnsLogin",false);
    }

    public void setDnsLogin(boolean value)
    {
        SharedPreferences sp = this.getSharedPreferences("configInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("DnsLogin", value);
        editor.apply();
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing service, a null or empty
     * list, or no connected entry gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void checkPermission() {
        // flag ends true only when both write and read storage are granted; otherwise all five
        // permissions are requested together.
        boolean flag = false;
        // Below API 23 permissions are granted at install, so nothing is checked.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            }

            if (!flag) {
                //没有权限则申请权限
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                        102);
            }
        }
    }

    //检查录音权限
    public static void verifyAudioPermissions(Activity activity) {
        // Check if we have the record audio permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        // Goes through the support-library helpers and asks only for RECORD_AUDIO, passing request
        // code 1.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSION_AUDIO,
                    1
            );
        }
    }
}
