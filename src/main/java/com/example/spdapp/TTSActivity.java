/*
 * Screen for sending text-to-speech to terminals selected elsewhere, either at once or as a timed
 * task kept in a local list. onCreate wires the views, then showtime fills the date and time
 * labels with the current moment, and showInfo seeds the task list and creates its adapter, which
 * the add path later relies on. The radio buttons switch bRealPlayMode, which decides whether the
 * main button plays immediately on a background thread or appends a TTsInfo built from the labels
 * and the selected devices. Tapping a task opens TTsInfoActivity with a copy of it.
 */
package com.example.spdapp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TTSActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and used as the Intent context inside the list's item-click listener.
     */
    public static TTSActivity mycontext;


    EditText editTTS;
    /**
     * Date and time of the last reading or pick. Both date pickers share these fields, so after a
     * pick they hold the date from whichever dialog was used last.
     */
    int mYear;
    int mMonth;
    int mDay;
    int mHour;
    int mMinute;
    int mSecond;
    TextView txvStartDate;
    TextView txvEndDate;
    TextView txvStartTime;
    TextView txvPlayNumber;
    Button btnStartDate;
    Button btnEndDate;
    Button btnStartTime;
    Button btnTTSadd;
    ListView lxvTTS;
    private TTSInfoAdapter adapterTTSInfo;
    /**
     * Also gates the three picker buttons, which refuse to open while it is true.
     */
    boolean bRealPlayMode =true;//true为实时播放  false：为定时任务

    /**
     * One Toast is reused for every message, so a new tip replaces the text of the last one
     * instead of queuing behind it.
     */
    Toast tipInfo;

    TextView txv_TTStitle;//标题内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        editTTS = (EditText) findViewById(R.id.editText_tts);
        btnStartDate = (Button) findViewById(R.id.buttonSetStartDate);
        btnStartDate.setOnClickListener(this);
        btnEndDate = (Button) findViewById(R.id.buttonSetEndDate);
        btnEndDate.setOnClickListener(this);
        btnStartTime = (Button) findViewById(R.id.buttonSetStartTime);
        btnStartTime.setOnClickListener(this);
        btnTTSadd = (Button)findViewById(R.id.button_addts);
        btnTTSadd.setOnClickListener(this);
        txvStartDate = (TextView) findViewById(R.id.textViewStartDate);
        txvStartDate.setOnClickListener(this);
        txvEndDate = (TextView) findViewById(R.id.textViewEndDate);
        txvEndDate.setOnClickListener(this);
        txvStartTime = (TextView) findViewById(R.id.textViewStartTime);
        txvStartTime.setOnClickListener(this);
        txvPlayNumber = (TextView) findViewById(R.id.textViewPlayNumber);
        // Matches the spinner's first item, which is selected by default.
        txvPlayNumber.setText("1");

        lxvTTS = (ListView) findViewById(R.id.listView_TTS);

        txv_TTStitle = (TextView) findViewById(R.id.txv_title);
        txv_TTStitle.setTextColor(Color.rgb(255, 255, 255));
        txv_TTStitle.setText("TTS任务");

        btnTTSadd.setText("播放");


       mycontext = this;
       tipInfo = Toast.makeText(this,"",Toast.LENGTH_SHORT);

        Spinner spinner = (Spinner) findViewById(R.id.spinnernumber);
        final String[] mItems = {"1", "2", "3", "4","5","6","7","8"};
        ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, mItems);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(typeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mItems directly, because the adapter was built from that same
                // array.
                txvPlayNumber.setText(mItems[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // showtime must run after the label views are found. showInfo must run before any add,
        // since only showInfo creates adapterTTSInfo.
        showtime();
        showInfo();
    }

    /**
     * Acts only on the button that became checked, so the mode and the main button's label follow
     * the current selection.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton)view).isChecked();
        switch( view.getId()) {
            case R.id.radioButtonRealtime:
                if( checked) {
                    btnTTSadd.setText("播放");
                    bRealPlayMode = true;
                }
                break;
            case R.id.radioButtonTiming:
                if ( checked) {
                    btnTTSadd.setText("添加");
                    bRealPlayMode = false;
                }
                break;
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. Minutes are not padded, so 9:07 shows as 9时7分.
     */
    public void showtime()
    {
        Calendar ca = Calendar.getInstance();
        mYear = ca.get(Calendar.YEAR);
        mMonth = ca.get(Calendar.MONTH);
        mDay = ca.get(Calendar.DAY_OF_MONTH);
        mHour= ca.get(Calendar.HOUR_OF_DAY);
        mMinute= ca.get(Calendar.MINUTE);
        mSecond = ca.get(Calendar.SECOND);
        String strMyear = mYear+ "年" + (mMonth + 1) + "月" + mDay + "日"+" ";
        String strMyHour = mHour + "时" + mMinute + "分";
        txvStartDate.setText(strMyear);
        txvEndDate.setText(strMyear);
        txvStartTime.setText(strMyHour);
    }

    @Override
    public void onClick(View v) {
        // The three label views also send their clicks here, but their IDs match no case, so they
        // reach default and do nothing.
        switch (v.getId()) {

            case R.id.buttonSetStartDate:
                if(bRealPlayMode)//实时模式则不需要设置播放时间全了
                {
                    tipInfo.setText("实时播放不需要设置起止日期时间");
                    tipInfo.show();
                    return;
                }
                // The dialog opens on today's date. The shared fields are overwritten before it
                // shows, so cancelling still leaves them at today.
                final Calendar c1 = Calendar.getInstance();
                mYear = c1.get(Calendar.YEAR);
                mMonth = c1.get(Calendar.MONTH);
                //获取月份，0表示1月份
                mDay = c1.get(Calendar.DAY_OF_MONTH);
                //获取当前月份的日期号码
                DatePickerDialog ds = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int dayOfMonth) {
                        mYear = year;
                        mMonth = month;
                        mDay = dayOfMonth;
                        String strMyear = mYear+ "年" + (mMonth + 1) + "月" + mDay + "日"+" ";
                        txvStartDate.setText(strMyear);
                    }}, mYear, mMonth, mDay);
                ds.show();
                break;
            case R.id.buttonSetEndDate:

                if(bRealPlayMode)//实时模式则不需要设置播放时间全了
                {
                    tipInfo.setText("实时播放不需要设置起止日期时间");
                    tipInfo.show();
                    return;
                }
                final Calendar c2 = Calendar.getInstance();
                mYear = c2.get(Calendar.YEAR);
                mMonth = c2.get(Calendar.MONTH);
                //获取月份，0表示1月份
                mDay = c2.get(Calendar.DAY_OF_MONTH);
                //获取当前月份的日期号码
                DatePickerDialog ds2 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int dayOfMonth) {
                        mYear = year;
                        mMonth = month;
                        mDay = dayOfMonth;
                        String strMyear = mYear+ "年" + (mMonth + 1) + "月" + mDay + "日"+" ";
                        txvEndDate.setText(strMyear);
                    }}, mYear, mMonth, mDay);
                ds2.show();
                break;
            case R.id.buttonSetStartTime:
                if(bRealPlayMode)//实时模式则不需要设置播放时间全了
                {
                    tipInfo.setText("实时播放不需要设置起止日期时间");
                    tipInfo.show();
                    return;
                }
                final Calendar c3 = Calendar.getInstance();
                // Kept in locals, so a chosen time lives only in the label text; true asks for a
                // 24-hour dialog.
                int nHour = c3.get(Calendar.HOUR_OF_DAY);
                int nMinute = c3.get(Calendar.MINUTE);
                TimePickerDialog time = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        String strMyHour = hourOfDay + "时" + minute + "分";
                        txvStartTime.setText(strMyHour);

                    }
                }, nHour, nMinute, true);
                time.show();

                break;
            case R.id.button_addts:
            {

                // A selection is required in both modes. It holds device IDs, which are tested
                // below against each known device.
                if(GlobalConfigData.SelectDeviceArrayList.size()<1)
                {
                    tipInfo.setText("未选择任何终端，请在主页先勾选终端信息");
                    tipInfo.show();
                    return;
                }

                final String strTTS = editTTS.getText().toString();
                if(TextUtils.isEmpty(strTTS))
                {
                    tipInfo.setText("文字内容为空，请输入要播放的文字内容");
                    tipInfo.show();
                    return;
                }

                if(bRealPlayMode)//实时播放
                {
                    // Network calls run off the main thread, where Android forbids them. The
                    // success tip shows immediately and does not wait for the thread or reflect
                    // its outcome.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalNetworkManage.SendData.requstPlayTTsReal(strTTS, GlobalConfigData.SelectDeviceArrayList);
                            GlobalNetworkManage.SendData.requstGetAllDeviceState();
                        }
                    }).start();
                    tipInfo.setText("播放成功");
                    tipInfo.show();
                }else{
                    TTsInfo ttsInfo = new TTsInfo();
                    // One above the last entry's ID, or 1 for an empty list. With the eight seeded
                    // tasks, the first addition gets 9; after task 8 is deleted with its row
                    // button, the next addition gets 8 again.
                    ttsInfo.nTTsID = TTSList.isEmpty() ? 1 : TTSList.get(TTSList.size() - 1).nTTsID + 1;
                    // The task stores the label text as shown rather than parsed dates, so that
                    // display format is what TTsInfoActivity later shows.
                    ttsInfo.sStartDate = txvStartDate.getText().toString();
                    ttsInfo.sEndDate = txvEndDate.getText().toString();
                    ttsInfo.sStartTime = txvStartTime.getText().toString();
                    ttsInfo.sPlayNumber = txvPlayNumber.getText().toString();
                    // Only devices that are both in the clone list and selected are copied; a
                    // selected ID missing from that list adds nothing.
                    for (DeviceInfo device : GlobalConfigData.DeviceInfoArrayListClone) {
                        if (GlobalConfigData.SelectDeviceArrayList.contains(device.deviceID)) {
                            TTsDeviceInfo ttsDevice = new TTsDeviceInfo();
                            ttsDevice.nDeviceID = device.deviceID;
                            ttsDevice.sDeviceName = device.deviceName;
                            ttsDevice.sDeviceIP = GlobalNetworkManage.SendData.ipIntToString1(device.deviceIP);
                            ttsInfo.devices.add(ttsDevice);
                        }
                    }
                    TTSList.add(ttsInfo);
                    // The item went into TTSList directly, not through the adapter, so the list
                    // view must be told to redraw.
                    adapterTTSInfo.notifyDataSetChanged();
                    tipInfo.setText("添加成功");
                    tipInfo.show();
                }

            }
            break;
            default:
                break;

        }
    }

    public void showInfo()
    {
        // Seeds eight fixed sample tasks with IDs 1 to 8 and no devices. The list is therefore
        // never empty here, and the adapter below is always created.
        for(int i=0;i<8;i++)
        {
        TTsInfo ttsInfo = new TTsInfo();
        ttsInfo.nTTsID = i+1;
            ttsInfo.sStartDate = "2020年3月1日";
        ttsInfo.sEndDate = "2020年3月1日";
        ttsInfo.sStartTime = "15：30" ;
        ttsInfo.sPlayNumber = "1";
        TTSList.add(ttsInfo);
        }

        if(TTSList.size()>0)
        {
            adapterTTSInfo = new TTSInfoAdapter(this,R.layout.ttsinfo_item,TTSList);
            lxvTTS.setAdapter(adapterTTSInfo);

            lxvTTS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(mycontext, TTsInfoActivity.class);
                    // The extra is serialized, so the detail screen gets a copy and cannot change
                    // this list's entry.
                    intent.putExtra("ttsInfo", TTSList.get(position));
                    startActivity(intent);
                    adapterTTSInfo.notifyDataSetChanged();
                }
            });


        }
    }


    /**
     * Field initializers run before onCreate, so the list exists when showInfo fills it.
     * TTSInfoAdapter's delete buttons remove items from this same list.
     */
    private List<TTsInfo> TTSList = new ArrayList<>();

}
