/*
 * Runs the screen shown after login: builds three fragments once, pages through them with tabs,
 * and switches the header between online and offline on hMainActivityHandler messages. Going
 * offline stops file playback and the device call on the first page. Exiting, from the menu dialog
 * or a double Back press, shuts down the first page, closes the client socket, resets the login
 * flags, finishes both screens and ends the process.
 */
package com.example.spdapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts three pages, a DeviceFragment at index 0, a MusicFragment at index 1 and a TimeFragment at
 * index 2. A ViewPager is kept in sync with the tab RadioGroup, and the header shows server online
 * or offline state.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private RadioGroup mTabRadioGroup;
    private TextView txv_title,txv_menu;
    /**
     * Order is fixed by initView and relied on by index: serverOffLine and both exit paths cast
     * element 0 to DeviceFragment.
     */
    public List<Fragment> mFragments;
    private FragmentPagerAdapter mAdapter;
    private long lastPressTime;
    private boolean isFirstPressBack; //是否首次按下返回键
    private Context m_Context;

    /**
     * Static so other code can post state changes; what 1 goes offline, what 2 back online, and
     * other values are ignored.
     */
    public static Handler hMainActivityHandler;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
       // No fragments are restored after a configuration change: the pager must show the
       // instances in mFragments, which the offline and exit code call.
       super.onCreate(null);
       setContentView(R.layout.activity_main);
       setTitleColor(Color.rgb(255,192,0));
       // The header the handler updates is txv_title, not this window title.
       setTitle("服务器在线");
       m_Context = this;
       ActionBar ab = getSupportActionBar();
       if(ab != null) {
           ab.hide();
       }
       // initView runs before the handler is created, so txv_title and mFragments exist by the
       // time any message is handled.
       initView();
       hMainActivityHandler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               switch (msg.what) {
                   case 1://服务器离线
                       serverOffLine();
                       break;
                   case 2:
                       serverOnLine();
                       break;
                   default:
                       break;
               }

           }
       };
    }

    /**
     * The text and colour change first, then the first page's file playback and device call are
     * stopped.
     */
    public void serverOffLine() {
        txv_title.setText("服务器离线");
        txv_title.setTextColor(Color.rgb(209,31,91));
        DeviceFragment frag = (DeviceFragment)mFragments.get(0);
        frag.StopFilePlay();
        frag.StopCallDevice();
    }

    /**
     * Restores white text only; nothing restarts what serverOffLine stopped.
     */
    public void serverOnLine() {
        txv_title.setTextColor(Color.rgb(255,255,255));
        txv_title.setText("服务器在线");
    }

    private void initView() {
        mViewPager = (ViewPager)findViewById(R.id.fragment_vp);
        mTabRadioGroup = (RadioGroup)findViewById(R.id.RadioGroup1);
        // Fragments are built once and kept here, and getItem hands back these same instances.
        mFragments = new ArrayList<>();
        mFragments.add(DeviceFragment.newInstance("0", "0"));
        mFragments.add(MusicFragment.newInstance("0", "0"));
        mFragments.add(TimeFragment.newInstance("0", "0"));
        txv_title = (TextView) findViewById(R.id.txv_title);
        txv_menu = (TextView) findViewById(R.id.txv_menu);
        txv_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示").setMessage("             确定退出应用程序？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Shut-down order: the first page's closeprogram, a 200 ms
                                        // pause on the main thread, socket close, finish, flag
                                        // resets, finishing LoginActivity, then System.exit.
                                        DeviceFragment frag = (DeviceFragment)mFragments.get(0);
                                        frag.closeprogram();
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        GlobalNetworkManage.ClientSocket.setParameter();
                                        GlobalNetworkManage.ClientSocket.close();
                                        MainActivity.this.finish();
                                        // 0 is the value LoginActivity's timer reads as no
                                        // registration.
                                        GlobalNetworkManage.SendData.isRegister = 0;
                                        GlobalConfigData.isLoginMainActivity = false;
                                        // LOGIN is nulled in LoginActivity.onDestroy, so this step
                                        // is skipped once that screen is gone.
                                        if(LoginActivity.LOGIN != null) {
                                            LoginActivity.LOGIN.finish();//完全退出应用程序
                                        }
                                        System.exit(0);
                                    }
                                }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                builder.create().show();
            }
        });

        // getItem returns the stored fragment, so the adapter never builds pages itself, and
        // getCount is always 3.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };
       mViewPager.setAdapter(mAdapter);
       mViewPager.addOnPageChangeListener(mPageChangeListener);
       mTabRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Maps page index to the RadioGroup child at the same index, so the group's children must
        // be RadioButtons in fragment order. Checking one fires onCheckedChanged, which asks for
        // the page already shown.
        @Override
        public void onPageSelected(int i) {
            ((RadioButton)mTabRadioGroup.getChildAt(i)).setChecked(true);
        }

    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the index of the checked child; a cleared group reports -1, which
                    // matches no child, so the page stays.
                    for(int i = 0; i < group.getChildCount(); i++) {
                        if(group.getChildAt(i).getId() == checkedId) {
                            mViewPager.setCurrentItem(i);
                            return;
                        }
                    }
                }
            };

    @Override
    protected void onDestroy() {
       super.onDestroy();
       // Only the page listener is removed here, after super.onDestroy.
       mViewPager.removeOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Same double-press rule as LoginActivity. Back is always consumed; other keys keep their
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Same trace as the login screen: lastPressTime starts at 0, so the first press shows the
         // tip, and a second within 2000 ms runs the same shut-down sequence as the menu's confirm
         // button.
         if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)//判断是否连续点击返回键
         {                                      //按下的如果是BACK，同时没有重复
             if(isFirstPressBack)               //如果是第一次按下返回键，或者停留了超过两秒，那么记录第一次按下的时间
             {
                 lastPressTime = System.currentTimeMillis();
                 Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                 isFirstPressBack = false; //记录未处于短时间内按下返回键状态
             }
             else if(System.currentTimeMillis() - lastPressTime < 2000) //如果未进入第一种情况，且按下返回的时间跟第一次按下的时间相比较小于2秒
             {
                 DeviceFragment frag = (DeviceFragment)mFragments.get(0);
                 frag.closeprogram();
                 try {
                     Thread.sleep(200);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                 GlobalNetworkManage.ClientSocket.setParameter();
                 GlobalNetworkManage.ClientSocket.close();
                 MainActivity.this.finish();
                 GlobalNetworkManage.SendData.isRegister = 0;
                 GlobalConfigData.isLoginMainActivity = false;
                 if(LoginActivity.LOGIN != null) {
                     LoginActivity.LOGIN.finish();//完全退出应用程序
                 }
                 System.exit(0);
             }
             else                               //如果在超过两次点击返回的时间差内
             {
                 lastPressTime = System.currentTimeMillis();
                 Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
             }
         }
         return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
