/*
 * Shows up to eight devices from GlobalConfigData.PartDeviceArrayList as rows. Each row has a name
 * label, a group check box and eight part check boxes that mirror the eight low bits of the
 * device's deviceState. onCreate wires the views into index-aligned lists and hides every row;
 * showInfo then reveals and fills one row per device. A one-shot timer and the static
 * hPartDeviceHandler fetch fresh states in the background and redraw on the UI thread. The send
 * button packs each row's boxes back into a byte, stores it in deviceState and sends the list on a
 * new thread; the refresh button fetches again and redraws.
 */
package com.example.spdapp;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so the four buttons can all register this activity; txv_menu and
 * the group boxes use their own anonymous listeners instead.
 */
public class PartListActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * A single toast made in onCreate and reused by the refresh and send buttons, which set new
     * text on it before each show.
     */
    Toast tipInfo;
    TextView txv_menu;
    TextView txv_title;
    Button btnSelectAll;
    Button btnSelectNone;
    Button btnSend;
    Button btnRefresh;
    /**
     * Device name labels for rows 0 to 7. onCreate adds them to PartNameArray in this order, so
     * label i belongs to device i of the global list.
     */
    TextView txv_part_name1;
    TextView txv_part_name2;
    TextView txv_part_name3;
    TextView txv_part_name4;
    TextView txv_part_name5;
    TextView txv_part_name6;
    TextView txv_part_name7;
    TextView txv_part_name8;
    /**
     * Index-aligned with PartGroupArray and PartStateArrayAll: entry i of each is the view for
     * device i. showInfo, initcheck and onClick all rely on that shared ordering.
     */
    ArrayList<TextView> PartNameArray = new ArrayList<>();

    /**
     * Per-row master boxes. Each has a listener in onCreate that copies its new checked state to
     * all eight part boxes of the same row.
     */
    CheckBox cb_partGroup1;
    CheckBox cb_partGroup2;
    CheckBox cb_partGroup3;
    CheckBox cb_partGroup4;
    CheckBox cb_partGroup5;
    CheckBox cb_partGroup6;
    CheckBox cb_partGroup7;
    CheckBox cb_partGroup8;

    ArrayList<CheckBox> PartGroupArray = new ArrayList<>();
    /**
     * Created by startTimer and set back to null by stopTimer, which the task itself calls at the
     * end of its first run.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Built in onCreate on the UI thread, and every message it gets reruns showInfo, whatever its
     * what value. It is static so the timer task, and any other code holding the reference, can
     * post to it from a background thread.
     */
    public static Handler hPartDeviceHandler;

    /**
     * Part boxes of row 0. Box j of a row shows bit j of that device's deviceState, and the send
     * button reads box j back into the same bit.
     */
    CheckBox cb_part1;
    CheckBox cb_part2;
    CheckBox cb_part3;
    CheckBox cb_part4;
    CheckBox cb_part5;
    CheckBox cb_part6;
    CheckBox cb_part7;
    CheckBox cb_part8;


    /**
     * Row 1 boxes. Row r's fields are numbered r*10+1 to r*10+8, so row 0 is cb_part1 to cb_part8
     * and this set is cb_part11 to cb_part18.
     */
    CheckBox cb_part11;
    CheckBox cb_part12;
    CheckBox cb_part13;
    CheckBox cb_part14;
    CheckBox cb_part15;
    CheckBox cb_part16;
    CheckBox cb_part17;
    CheckBox cb_part18;

    CheckBox cb_part21;
    CheckBox cb_part22;
    CheckBox cb_part23;
    CheckBox cb_part24;
    CheckBox cb_part25;
    CheckBox cb_part26;
    CheckBox cb_part27;
    CheckBox cb_part28;

    CheckBox cb_part31;
    CheckBox cb_part32;
    CheckBox cb_part33;
    CheckBox cb_part34;
    CheckBox cb_part35;
    CheckBox cb_part36;
    CheckBox cb_part37;
    CheckBox cb_part38;

    CheckBox cb_part41;
    CheckBox cb_part42;
    CheckBox cb_part43;
    CheckBox cb_part44;
    CheckBox cb_part45;
    CheckBox cb_part46;
    CheckBox cb_part47;
    CheckBox cb_part48;

    CheckBox cb_part51;
    CheckBox cb_part52;
    CheckBox cb_part53;
    CheckBox cb_part54;
    CheckBox cb_part55;
    CheckBox cb_part56;
    CheckBox cb_part57;
    CheckBox cb_part58;

    CheckBox cb_part61;
    CheckBox cb_part62;
    CheckBox cb_part63;
    CheckBox cb_part64;
    CheckBox cb_part65;
    CheckBox cb_part66;
    CheckBox cb_part67;
    CheckBox cb_part68;

    CheckBox cb_part71;
    CheckBox cb_part72;
    CheckBox cb_part73;
    CheckBox cb_part74;
    CheckBox cb_part75;
    CheckBox cb_part76;
    CheckBox cb_part77;
    CheckBox cb_part78;

    /**
     * One list per row, each filled with that row's eight boxes in bit order 0 to 7 and then added
     * to PartStateArrayAll.
     */
    ArrayList<CheckBox> PartStateArray1 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray2 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray3 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray4 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray5 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray6 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray7 = new ArrayList<>();
    ArrayList<CheckBox> PartStateArray8 = new ArrayList<>();
    /**
     * The outer index is the device row 0..7; each inner list is that row's eight boxes.
     */
    ArrayList<ArrayList<CheckBox>> PartStateArrayAll = new ArrayList<>();

    /**
     * Sets up in a fixed order: find views, fill the index lists, hide every row, attach
     * listeners, draw from the current data, start the one-shot refresh, then create the redraw
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_part_list);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the bar is hidden
        // only when present.
        if(actionBar!=null)
        {
            actionBar.hide();
        }
        tipInfo = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        txv_title=(TextView)findViewById(R.id.txv_title);
        txv_title.setTextColor(Color.rgb(255,255,255));//设置字体颜色
        txv_title.setText("分区器控制");
        btnSelectAll = (Button)findViewById(R.id.button_checkall);
        // All four buttons share this activity's onClick, which tells them apart by view id.
        btnSelectAll.setOnClickListener(this);
        btnSelectNone = (Button)findViewById(R.id.button_checknone);
        btnSelectNone.setOnClickListener(this);
        btnSend = (Button)findViewById(R.id.button_send);
        btnSend.setOnClickListener(this);
        btnRefresh = (Button)findViewById(R.id.button_refreshpart);
        btnRefresh.setOnClickListener(this);


        // Label ids textView14 to textView21 map to rows 0 to 7 in order.
        txv_part_name1 = findViewById(R.id.textView14);
        txv_part_name2 = findViewById(R.id.textView15);
        txv_part_name3 = findViewById(R.id.textView16);
        txv_part_name4 = findViewById(R.id.textView17);
        txv_part_name5 = findViewById(R.id.textView18);
        txv_part_name6 = findViewById(R.id.textView19);
        txv_part_name7 = findViewById(R.id.textView20);
        txv_part_name8 = findViewById(R.id.textView21);

        PartNameArray.add(txv_part_name1);
        PartNameArray.add(txv_part_name2);
        PartNameArray.add(txv_part_name3);
        PartNameArray.add(txv_part_name4);
        PartNameArray.add(txv_part_name5);
        PartNameArray.add(txv_part_name6);
        PartNameArray.add(txv_part_name7);
        PartNameArray.add(txv_part_name8);

        cb_partGroup1 = findViewById(R.id.checkBoxGroup1);
        cb_partGroup2 = findViewById(R.id.checkBoxGroup2);
        cb_partGroup3 = findViewById(R.id.checkBoxGroup3);
        cb_partGroup4 = findViewById(R.id.checkBoxGroup4);
        cb_partGroup5 = findViewById(R.id.checkBoxGroup5);
        cb_partGroup6 = findViewById(R.id.checkBoxGroup6);
        cb_partGroup7 = findViewById(R.id.checkBoxGroup7);
        cb_partGroup8 = findViewById(R.id.checkBoxGroup8);


        // Part box ids follow the row: row i (0-based) uses checkBox(10*(i+1)) to
        // checkBox(10*(i+1)+7). Row 0 is checkBox10 to checkBox17, and row 2 is checkBox30 to
        // checkBox37.
        cb_part1 = (CheckBox)findViewById(R.id.checkBox10);
        cb_part2 = (CheckBox)findViewById(R.id.checkBox11);
        cb_part3 = (CheckBox)findViewById(R.id.checkBox12);
        cb_part4 = (CheckBox)findViewById(R.id.checkBox13);
        cb_part5 = (CheckBox)findViewById(R.id.checkBox14);
        cb_part6 = (CheckBox)findViewById(R.id.checkBox15);
        cb_part7 = (CheckBox)findViewById(R.id.checkBox16);
        cb_part8 = (CheckBox)findViewById(R.id.checkBox17);

        cb_part11 = (CheckBox)findViewById(R.id.checkBox20);
        cb_part12 = (CheckBox)findViewById(R.id.checkBox21);
        cb_part13 = (CheckBox)findViewById(R.id.checkBox22);
        cb_part14 = (CheckBox)findViewById(R.id.checkBox23);
        cb_part15 = (CheckBox)findViewById(R.id.checkBox24);
        cb_part16 = (CheckBox)findViewById(R.id.checkBox25);
        cb_part17 = (CheckBox)findViewById(R.id.checkBox26);
        cb_part18 = (CheckBox)findViewById(R.id.checkBox27);

        cb_part21 = (CheckBox)findViewById(R.id.checkBox30);
        cb_part22 = (CheckBox)findViewById(R.id.checkBox31);
        cb_part23 = (CheckBox)findViewById(R.id.checkBox32);
        cb_part24 = (CheckBox)findViewById(R.id.checkBox33);
        cb_part25 = (CheckBox)findViewById(R.id.checkBox34);
        cb_part26 = (CheckBox)findViewById(R.id.checkBox35);
        cb_part27 = (CheckBox)findViewById(R.id.checkBox36);
        cb_part28 = (CheckBox)findViewById(R.id.checkBox37);

        cb_part31 = (CheckBox)findViewById(R.id.checkBox40);
        cb_part32 = (CheckBox)findViewById(R.id.checkBox41);
        cb_part33 = (CheckBox)findViewById(R.id.checkBox42);
        cb_part34 = (CheckBox)findViewById(R.id.checkBox43);
        cb_part35 = (CheckBox)findViewById(R.id.checkBox44);
        cb_part36 = (CheckBox)findViewById(R.id.checkBox45);
        cb_part37 = (CheckBox)findViewById(R.id.checkBox46);
        cb_part38 = (CheckBox)findViewById(R.id.checkBox47);

        cb_part41 = (CheckBox)findViewById(R.id.checkBox50);
        cb_part42 = (CheckBox)findViewById(R.id.checkBox51);
        cb_part43 = (CheckBox)findViewById(R.id.checkBox52);
        cb_part44 = (CheckBox)findViewById(R.id.checkBox53);
        cb_part45 = (CheckBox)findViewById(R.id.checkBox54);
        cb_part46 = (CheckBox)findViewById(R.id.checkBox55);
        cb_part47 = (CheckBox)findViewById(R.id.checkBox56);
        cb_part48 = (CheckBox)findViewById(R.id.checkBox57);

        cb_part51 = (CheckBox)findViewById(R.id.checkBox60);
        cb_part52 = (CheckBox)findViewById(R.id.checkBox61);
        cb_part53 = (CheckBox)findViewById(R.id.checkBox62);
        cb_part54 = (CheckBox)findViewById(R.id.checkBox63);
        cb_part55 = (CheckBox)findViewById(R.id.checkBox64);
        cb_part56 = (CheckBox)findViewById(R.id.checkBox65);
        cb_part57 = (CheckBox)findViewById(R.id.checkBox66);
        cb_part58 = (CheckBox)findViewById(R.id.checkBox67);

        cb_part61 = (CheckBox)findViewById(R.id.checkBox70);
        cb_part62 = (CheckBox)findViewById(R.id.checkBox71);
        cb_part63 = (CheckBox)findViewById(R.id.checkBox72);
        cb_part64 = (CheckBox)findViewById(R.id.checkBox73);
        cb_part65 = (CheckBox)findViewById(R.id.checkBox74);
        cb_part66 = (CheckBox)findViewById(R.id.checkBox75);
        cb_part67 = (CheckBox)findViewById(R.id.checkBox76);
        cb_part68 = (CheckBox)findViewById(R.id.checkBox77);

        cb_part71 = (CheckBox)findViewById(R.id.checkBox80);
        cb_part72 = (CheckBox)findViewById(R.id.checkBox81);
        cb_part73 = (CheckBox)findViewById(R.id.checkBox82);
        cb_part74 = (CheckBox)findViewById(R.id.checkBox83);
        cb_part75 = (CheckBox)findViewById(R.id.checkBox84);
        cb_part76 = (CheckBox)findViewById(R.id.checkBox85);
        cb_part77 = (CheckBox)findViewById(R.id.checkBox86);
        cb_part78 = (CheckBox)findViewById(R.id.checkBox87);

        // Group boxes must be added in row order, since onClick and showInfo reach them by device
        // index.
        PartGroupArray.add(cb_partGroup1);
        PartGroupArray.add(cb_partGroup2);
        PartGroupArray.add(cb_partGroup3);
        PartGroupArray.add(cb_partGroup4);
        PartGroupArray.add(cb_partGroup5);
        PartGroupArray.add(cb_partGroup6);
        PartGroupArray.add(cb_partGroup7);
        PartGroupArray.add(cb_partGroup8);

        PartStateArray1.add(cb_part1);
        PartStateArray1.add(cb_part2);
        PartStateArray1.add(cb_part3);
        PartStateArray1.add(cb_part4);
        PartStateArray1.add(cb_part5);
        PartStateArray1.add(cb_part6);
        PartStateArray1.add(cb_part7);
        PartStateArray1.add(cb_part8);

        PartStateArray2.add(cb_part11);
        PartStateArray2.add(cb_part12);
        PartStateArray2.add(cb_part13);
        PartStateArray2.add(cb_part14);
        PartStateArray2.add(cb_part15);
        PartStateArray2.add(cb_part16);
        PartStateArray2.add(cb_part17);
        PartStateArray2.add(cb_part18);

        PartStateArray3.add(cb_part21);
        PartStateArray3.add(cb_part22);
        PartStateArray3.add(cb_part23);
        PartStateArray3.add(cb_part24);
        PartStateArray3.add(cb_part25);
        PartStateArray3.add(cb_part26);
        PartStateArray3.add(cb_part27);
        PartStateArray3.add(cb_part28);

        PartStateArray4.add(cb_part31);
        PartStateArray4.add(cb_part32);
        PartStateArray4.add(cb_part33);
        PartStateArray4.add(cb_part34);
        PartStateArray4.add(cb_part35);
        PartStateArray4.add(cb_part36);
        PartStateArray4.add(cb_part37);
        PartStateArray4.add(cb_part38);

        PartStateArray5.add(cb_part41);
        PartStateArray5.add(cb_part42);
        PartStateArray5.add(cb_part43);
        PartStateArray5.add(cb_part44);
        PartStateArray5.add(cb_part45);
        PartStateArray5.add(cb_part46);
        PartStateArray5.add(cb_part47);
        PartStateArray5.add(cb_part48);

        PartStateArray6.add(cb_part51);
        PartStateArray6.add(cb_part52);
        PartStateArray6.add(cb_part53);
        PartStateArray6.add(cb_part54);
        PartStateArray6.add(cb_part55);
        PartStateArray6.add(cb_part56);
        PartStateArray6.add(cb_part57);
        PartStateArray6.add(cb_part58);

        PartStateArray7.add(cb_part61);
        PartStateArray7.add(cb_part62);
        PartStateArray7.add(cb_part63);
        PartStateArray7.add(cb_part64);
        PartStateArray7.add(cb_part65);
        PartStateArray7.add(cb_part66);
        PartStateArray7.add(cb_part67);
        PartStateArray7.add(cb_part68);

        PartStateArray8.add(cb_part71);
        PartStateArray8.add(cb_part72);
        PartStateArray8.add(cb_part73);
        PartStateArray8.add(cb_part74);
        PartStateArray8.add(cb_part75);
        PartStateArray8.add(cb_part76);
        PartStateArray8.add(cb_part77);
        PartStateArray8.add(cb_part78);

        // PartStateArrayAll must hold all eight rows, because showInfo and the select buttons call
        // get(i) for every i below 8 that has a device.
        PartStateArrayAll.add(PartStateArray1);
        PartStateArrayAll.add(PartStateArray2);
        PartStateArrayAll.add(PartStateArray3);
        PartStateArrayAll.add(PartStateArray4);
        PartStateArrayAll.add(PartStateArray5);
        PartStateArrayAll.add(PartStateArray6);
        PartStateArrayAll.add(PartStateArray7);
        PartStateArrayAll.add(PartStateArray8);

        // Every part box starts hidden and disabled. Only rows that showInfo later fills with a
        // device become visible and usable.
        for(int i=0;i<PartStateArrayAll.size();i++)
        {
             ArrayList<CheckBox> partgroup_buf = PartStateArrayAll.get(i);
             for(int j=0;j<partgroup_buf.size();j++)
             {
                 CheckBox cb_buf = partgroup_buf.get(j);
                 cb_buf.setVisibility(View.GONE);
                 cb_buf.setEnabled(false);
             }
        }


        // Labels are hidden as well, so a row with no device shows nothing at all.
        for(int i=0;i<PartNameArray.size();i++)
        {
            TextView partname_buf = PartNameArray.get(i);
            partname_buf.setVisibility(View.GONE);
        }
        // Group boxes are only hidden here, not unchecked; initcheck does both.
        for(int i=0;i<PartGroupArray.size();i++)
        {
            CheckBox partgroup_buf = PartGroupArray.get(i);
            partgroup_buf.setVisibility(View.GONE);
        }



        txv_menu = (TextView) findViewById(R.id.txv_menu);
        // Tapping the menu text closes this screen through finish.
        txv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               finish();
            }
        });

        // CompoundButton calls this listener only when the state really changes; setChecked with
        // the current value does not fire it. Checking or unchecking the master then sets all
        // eight boxes of row 0 to match, even while the row is hidden. Changing a part box by hand
        // does not feed back into the master.
        cb_partGroup1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray1.size();i++)
                    {
                        CheckBox check_buf = PartStateArray1.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    // Unchecking the master clears the whole row, including boxes that showInfo
                    // had checked from deviceState.
                    for(int i=0;i<PartStateArray1.size();i++)
                    {
                        CheckBox check_buf = PartStateArray1.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Same behavior as the row 0 listener, bound to row 1's box list PartStateArray2.
        cb_partGroup2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray2.size();i++)
                    {
                        CheckBox check_buf = PartStateArray2.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray2.size();i++)
                    {
                        CheckBox check_buf = PartStateArray2.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 2 master, driving PartStateArray3.
        cb_partGroup3.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray3.size();i++)
                    {
                        CheckBox check_buf = PartStateArray3.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray3.size();i++)
                    {
                        CheckBox check_buf = PartStateArray3.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 3 master, driving PartStateArray4.
        cb_partGroup4.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray4.size();i++)
                    {
                        CheckBox check_buf = PartStateArray4.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray4.size();i++)
                    {
                        CheckBox check_buf = PartStateArray4.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 4 master, driving PartStateArray5.
        cb_partGroup5.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray5.size();i++)
                    {
                        CheckBox check_buf = PartStateArray5.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray5.size();i++)
                    {
                        CheckBox check_buf = PartStateArray5.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 5 master, driving PartStateArray6.
        cb_partGroup6.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {

                    for(int i=0;i<PartStateArray6.size();i++)
                    {
                        CheckBox check_buf = PartStateArray6.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray6.size();i++)
                    {
                        CheckBox check_buf = PartStateArray6.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 6 master, driving PartStateArray7.
        cb_partGroup7.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    for(int i=0;i<PartStateArray7.size();i++)
                    {
                        CheckBox check_buf = PartStateArray7.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray7.size();i++)
                    {
                        CheckBox check_buf = PartStateArray7.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // Row 7 master, driving PartStateArray8, the last of the eight rows.
        cb_partGroup8.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    for(int i=0;i<PartStateArray8.size();i++)
                    {
                        CheckBox check_buf = PartStateArray8.get(i);
                        check_buf.setChecked(true);
                    }

                }else
                {
                    for(int i=0;i<PartStateArray8.size();i++)
                    {
                        CheckBox check_buf = PartStateArray8.get(i);
                        check_buf.setChecked(false);
                    }

                }
            }
        });

        // showInfo first draws from whatever the global list already holds, then startTimer asks
        // for fresh states. The handler is assigned after startTimer, but the task's first run is
        // 500 ms away, so it normally finds the handler set; if not, the task's null check skips
        // the redraw.
        showInfo();
        startTimer();
        // A Handler built with no arguments binds to the current thread's Looper, here the UI
        // thread. handleMessage may therefore touch views even when the message comes from the
        // timer thread.
        hPartDeviceHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message's what value is not read; any message means redraw.
                showInfo();
            }
        };

    }
    /**
     * Leaves a field alone when it is already null. Afterwards both fields are null, so startTimer
     * can create new ones.
     */
    public void stopTimer()
    {
        if (refreshTimer != null)
        {
            // Timer.cancel discards scheduled runs. When called from inside the task, it lets the
            // current run finish and prevents any later one.
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(refreshTask!=null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }
    }
    /**
     * Starts one background refresh of device states 500 ms from now; the result reaches the
     * screen through hPartDeviceHandler.
     */
    public void startTimer()
    {
        // Cancels any earlier timer first, so repeated calls never leave two timers posting to the
        // handler.
        stopTimer();
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, which keeps this request off the UI thread. The
                // redraw below is posted rather than done here, because views may only be changed
                // on the UI thread.
                GlobalNetworkManage.SendData.requestGetPartState(GlobalConfigData.PartDeviceArrayList);

                // The handler field is static and assigned in onCreate after startTimer, so it is
                // checked before use.
                if(hPartDeviceHandler!=null)
                {
                    Message message = hPartDeviceHandler.obtainMessage();
                    // The value 7 is set on the message, but the handler built in onCreate does
                    // not read it.
                    message.what = 7;
                    hPartDeviceHandler.sendMessage(message);
                }
                // Stopping the timer from inside its own task makes it one-shot. Although it is
                // scheduled with a 2000 ms period, the task runs once, about 500 ms after
                // startTimer.
                PartListActivity.this.stopTimer();
            }
        };

        // The first delay is 500 ms, and the period between runs is 2000 ms.
        refreshTimer.schedule(refreshTask, 500, 2000);

    }

    /**
     * Reveals, enables and fills one row for each of the first eight devices, setting box j from
     * bit j of deviceState. It never hides a row, so rows for devices that left the list stay
     * visible until initcheck hides them. It changes views, so it must run on the UI thread.
     */
    public void showInfo()
    {

        // Devices past index 7 are skipped because there are only eight rows of views.
        for(int i=0;i<GlobalConfigData.PartDeviceArrayList.size();i++)
        {
            if(i<8) {
                String name_buf = GlobalConfigData.PartDeviceArrayList.get(i).deviceName;
                int id_buf = GlobalConfigData.PartDeviceArrayList.get(i).deviceID;
                // The label reads the name, then the id in brackets; for example, deviceName A
                // with deviceID 5 gives A(5).
                name_buf += "(" + id_buf + ")";
                PartNameArray.get(i).setText(name_buf);
                ArrayList<CheckBox> partgroup_buf = PartStateArrayAll.get(i);

                for (int j = 0; j < partgroup_buf.size(); j++) {
                    CheckBox cb_buf = partgroup_buf.get(j);
                    // Enabling undoes the setEnabled(false) from onCreate or initcheck, so the
                    // user can toggle the row's boxes.
                    cb_buf.setVisibility(View.VISIBLE);
                    cb_buf.setEnabled(true);
                }

                PartNameArray.get(i).setVisibility(View.VISIBLE);
                PartGroupArray.get(i).setVisibility(View.VISIBLE);
                // Only the low eight bits of deviceState count, because the byte cast drops the
                // rest; for example, 0x105 and 0x05 both give 5.
                byte bit_state = (byte)GlobalConfigData.PartDeviceArrayList.get(i).deviceState;

                // On a negative byte, >> copies the sign bit in, but & 1 keeps just the bit asked
                // for. For example, 0x85 is byte -123, -123 >> 7 is -1 and -1 & 1 is 1, so bit7 is
                // 1 as expected.
                int bit7 = (bit_state >> 7) & (1);
                int bit6 = (bit_state >> 6) & (1);
                int bit5 = (bit_state >> 5) & (1);
                int bit4 = (bit_state >> 4) & (1);
                int bit3 = (bit_state >> 3) & (1);
                int bit2 = (bit_state >> 2) & (1);
                int bit1 = (bit_state >> 1) & (1);
                int bit0 = (bit_state)& (1);

                // Bit i sets box i. With deviceState 0x05, bits 0 and 2 are 1, so boxes 0 and 2
                // get checked and the other six are cleared. Setting part boxes here leaves the
                // row's group box untouched.
                if((bit0&0x01)==1)
                {
                    CheckBox check_buf = partgroup_buf.get(0);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(0);
                    check_buf.setChecked(false);
                }
                if(bit1==1)
                {
                    CheckBox check_buf = partgroup_buf.get(1);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(1);
                    check_buf.setChecked(false);
                }
                if(bit2==1)
                {
                    CheckBox check_buf = partgroup_buf.get(2);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(2);
                    check_buf.setChecked(false);
                }
                if(bit3==1)
                {
                    CheckBox check_buf = partgroup_buf.get(3);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(3);
                    check_buf.setChecked(false);
                }
                if(bit4==1)
                {
                    CheckBox check_buf = partgroup_buf.get(4);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(4);
                    check_buf.setChecked(false);
                }

                if(bit5==1)
                {
                    CheckBox check_buf = partgroup_buf.get(5);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(5);
                    check_buf.setChecked(false);
                }

                if(bit6==1)
                {
                    CheckBox check_buf = partgroup_buf.get(6);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(6);
                    check_buf.setChecked(false);
                }

                if(bit7==1)
                {
                    CheckBox check_buf = partgroup_buf.get(7);
                    check_buf.setChecked(true);
                }else
                {
                    CheckBox check_buf = partgroup_buf.get(7);
                    check_buf.setChecked(false);
                }
            }

        }
    }
    /**
     * On one background thread, asks for the device list and then for the states of the devices in
     * GlobalConfigData.PartDeviceArrayList, in that order. It redraws nothing; the screen changes
     * only when showInfo next runs.
     */
    public void refresh()
    {
       new Thread(new Runnable() {
           @Override
           public void run()
           {
               GlobalNetworkManage.SendData.requestPartIdListInfo();
               GlobalNetworkManage.SendData.requestGetPartState(GlobalConfigData.PartDeviceArrayList);
           }
        }).start();
    }


    /**
     * Returns every row to the hidden starting state from onCreate: part boxes hidden and
     * disabled, labels hidden, group boxes hidden and unchecked.
     */
    public void initcheck()
    {
        for(int i=0;i<PartStateArrayAll.size();i++)
        {
            ArrayList<CheckBox> partgroup_buf = PartStateArrayAll.get(i);
            for(int j=0;j<partgroup_buf.size();j++)
            {
                CheckBox cb_buf = partgroup_buf.get(j);
                cb_buf.setVisibility(View.GONE);
                cb_buf.setEnabled(false);
            }
        }

        for(int i=0;i<PartNameArray.size();i++)
        {
            TextView partname_buf = PartNameArray.get(i);
            partname_buf.setVisibility(View.GONE);
        }
        for(int i=0;i<PartGroupArray.size();i++)
        {
            CheckBox partgroup_buf = PartGroupArray.get(i);
            partgroup_buf.setVisibility(View.GONE);
            // Unchecking a group box that was checked fires its listener, which also unchecks the
            // eight part boxes of that row.
            partgroup_buf.setChecked(false);
        }

    }

    @Override
    public void onClick(View v)
    {
        // Handles the four buttons registered in onCreate. Views with other ids fall through to
        // default and are ignored.
        switch (v.getId())
        {
            case R.id.button_checkall:
            {
                // Checking each master fires its listener only if it was unchecked, and that
                // listener checks all eight boxes of its row, hidden rows included.
                for(int i=0;i<PartGroupArray.size();i++)
                {
                    CheckBox partgroup_buf = PartGroupArray.get(i);
                    partgroup_buf.setChecked(true);
                }

                // Checks the part boxes of every row that has a device. This covers rows whose
                // master was already checked and so fired no listener.
                for(int i=0;i<GlobalConfigData.PartDeviceArrayList.size();i++)
                {
                    if(i<8)
                    {
                        ArrayList<CheckBox> partgroup_buf = PartStateArrayAll.get(i);
                        for(int j=0;j<partgroup_buf.size();j++)
                        {
                            CheckBox check_buf = partgroup_buf.get(j);
                            check_buf.setChecked(true);
                        }
                    }
                }

            }break;
            case R.id.button_checknone:
            {
                // Mirror of select-all: masters that were checked fire their listeners and clear
                // their rows, and the loop below clears the remaining device rows.
                for(int i=0;i<PartGroupArray.size();i++)
                {
                    CheckBox partgroup_buf = PartGroupArray.get(i);
                    partgroup_buf.setChecked(false);
                }

                for(int i=0;i<GlobalConfigData.PartDeviceArrayList.size();i++)
                {
                    if(i<8)
                    {
                        ArrayList<CheckBox> partgroup_buf = PartStateArrayAll.get(i);
                        for(int j=0;j<partgroup_buf.size();j++)
                        {
                            CheckBox check_buf = partgroup_buf.get(j);
                            check_buf.setChecked(false);
                        }
                    }
                }
            }break;
            case R.id.button_refreshpart:
            {
                // The two network requests run on a new thread, so they do not block the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The same two requests, in the same order, as refresh().
                        GlobalNetworkManage.SendData.requestPartIdListInfo();
                        GlobalNetworkManage.SendData.requestGetPartState(GlobalConfigData.PartDeviceArrayList);
                    }
                }).start();
                // Hides all rows first, because showInfo only reveals rows; without this, rows for
                // devices no longer in the list would keep showing.
                initcheck();
                try
                {
                    // Blocks the UI thread for 300 ms so the requests started above have time to
                    // update the list. Nothing waits for them to finish, so showInfo draws
                    // whatever the list holds at that moment.
                    Thread.sleep(300);
                }catch (Exception e) { e.printStackTrace();}

                showInfo();
                // The toast is shown whatever the outcome of the requests.
                tipInfo.setText("刷新成功");
                tipInfo.show();

            }break;
            // Turns the 64 part boxes into eight state bytes, one per row. It writes them into the
            // first devices' deviceState and sends the whole list in the background.
            case R.id.button_send:
            {
                // each state starts with all eight bits set; unchecked boxes clear their bit
                int partstate_1 = 0xff;
                // Each mask clears one bit: 0xfe clears bit 0, 0xfd bit 1, 0xfb bit 2, and so on
                // up to 0x7f for bit 7. For example, if only boxes 0 and 2 are checked, bits 1 and
                // 3 to 7 are cleared from 0xff, giving 0x05. That is the value showInfo would turn
                // back into the same two checks.
                if(!PartStateArray1.get(0).isChecked())
                {
                    partstate_1 &= 0xfe;
                }else
                {
                    partstate_1 |= 0x01;
                }
                if(!PartStateArray1.get(1).isChecked())
                {
                    partstate_1 &= 0xfd;
                }
                if(!PartStateArray1.get(2).isChecked())
                {
                    partstate_1 &= 0xfb;
                }
                if(!PartStateArray1.get(3).isChecked())
                {
                    partstate_1 &= 0xf7;
                }
                if(!PartStateArray1.get(4).isChecked())
                {
                    partstate_1 &= 0xef;
                }
                if(!PartStateArray1.get(5).isChecked())
                {
                    partstate_1 &= 0xdf;
                }
                if(!PartStateArray1.get(6).isChecked())
                {
                    partstate_1 &= 0xbf;
                }
                if(!PartStateArray1.get(7).isChecked())
                {
                    partstate_1 &= 0x7f;
                }
                // Rows 1 to 7 repeat the row 0 steps with their own box list, so partstate_n
                // always comes from PartStateArrayn.
                int partstate_2 = 0xff;
                if(!PartStateArray2.get(0).isChecked())
                {
                    partstate_2 &= 0xfe;
                }else
                {
                    partstate_2 |= 0x01;
                }
                if(!PartStateArray2.get(1).isChecked())
                {
                    partstate_2 &= 0xfd;
                }
                if(!PartStateArray2.get(2).isChecked())
                {
                    partstate_2 &= 0xfb;
                }
                if(!PartStateArray2.get(3).isChecked())
                {
                    partstate_2 &= 0xf7;
                }
                if(!PartStateArray2.get(4).isChecked())
                {
                    partstate_2 &= 0xef;
                }
                if(!PartStateArray2.get(5).isChecked())
                {
                    partstate_2 &= 0xdf;
                }
                if(!PartStateArray2.get(6).isChecked())
                {
                    partstate_2 &= 0xbf;
                }
                if(!PartStateArray2.get(7).isChecked())
                {
                    partstate_2 &= 0x7f;
                }
                int partstate_3 = 0xff;
                if(!PartStateArray3.get(0).isChecked())
                {
                    partstate_3 &= 0xfe;
                }else
                {
                    partstate_3 |= 0x01;
                }
                if(!PartStateArray3.get(1).isChecked())
                {
                    partstate_3 &= 0xfd;
                }
                if(!PartStateArray3.get(2).isChecked())
                {
                    partstate_3 &= 0xfb;
                }
                if(!PartStateArray3.get(3).isChecked())
                {
                    partstate_3 &= 0xf7;
                }
                if(!PartStateArray3.get(4).isChecked())
                {
                    partstate_3 &= 0xef;
                }
                if(!PartStateArray3.get(5).isChecked())
                {
                    partstate_3 &= 0xdf;
                }
                if(!PartStateArray3.get(6).isChecked())
                {
                    partstate_3 &= 0xbf;
                }
                if(!PartStateArray3.get(7).isChecked())
                {
                    partstate_3 &= 0x7f;
                }

                int partstate_4 = 0xff;
                if(!PartStateArray4.get(0).isChecked())
                {
                    partstate_4 &= 0xfe;
                }else
                {
                    partstate_4 |= 0x01;
                }
                if(!PartStateArray4.get(1).isChecked())
                {
                    partstate_4 &= 0xfd;
                }
                if(!PartStateArray4.get(2).isChecked())
                {
                    partstate_4 &= 0xfb;
                }
                if(!PartStateArray4.get(3).isChecked())
                {
                    partstate_4 &= 0xf7;
                }
                if(!PartStateArray4.get(4).isChecked())
                {
                    partstate_4 &= 0xef;
                }
                if(!PartStateArray4.get(5).isChecked())
                {
                    partstate_4 &= 0xdf;
                }
                if(!PartStateArray4.get(6).isChecked())
                {
                    partstate_4 &= 0xbf;
                }
                if(!PartStateArray4.get(7).isChecked())
                {
                    partstate_4 &= 0x7f;
                }

                int partstate_5 = 0xff;
                if(!PartStateArray5.get(0).isChecked())
                {
                    partstate_5 &= 0xfe;
                }else
                {
                    partstate_5 |= 0x01;
                }
                if(!PartStateArray5.get(1).isChecked())
                {
                    partstate_5 &= 0xfd;
                }
                if(!PartStateArray5.get(2).isChecked())
                {
                    partstate_5 &= 0xfb;
                }
                if(!PartStateArray5.get(3).isChecked())
                {
                    partstate_5 &= 0xf7;
                }
                if(!PartStateArray5.get(4).isChecked())
                {
                    partstate_5 &= 0xef;
                }
                if(!PartStateArray5.get(5).isChecked())
                {
                    partstate_5 &= 0xdf;
                }
                if(!PartStateArray5.get(6).isChecked())
                {
                    partstate_5 &= 0xbf;
                }
                if(!PartStateArray5.get(7).isChecked())
                {
                    partstate_5 &= 0x7f;
                }

                int partstate_6 = 0xff;
                if(!PartStateArray6.get(0).isChecked())
                {
                    partstate_6 &= 0xfe;
                }else
                {
                    partstate_6 |= 0x01;
                }
                if(!PartStateArray6.get(1).isChecked())
                {
                    partstate_6 &= 0xfd;
                }
                if(!PartStateArray6.get(2).isChecked())
                {
                    partstate_6 &= 0xfb;
                }
                if(!PartStateArray6.get(3).isChecked())
                {
                    partstate_6 &= 0xf7;
                }
                if(!PartStateArray6.get(4).isChecked())
                {
                    partstate_6 &= 0xef;
                }
                if(!PartStateArray6.get(5).isChecked())
                {
                    partstate_6 &= 0xdf;
                }
                if(!PartStateArray6.get(6).isChecked())
                {
                    partstate_6 &= 0xbf;
                }
                if(!PartStateArray6.get(7).isChecked())
                {
                    partstate_6 &= 0x7f;
                }

                int partstate_7 = 0xff;
                if(!PartStateArray7.get(0).isChecked())
                {
                    partstate_7 &= 0xfe;
                }else
                {
                    partstate_7 |= 0x01;
                }
                if(!PartStateArray7.get(1).isChecked())
                {
                    partstate_7 &= 0xfd;
                }
                if(!PartStateArray7.get(2).isChecked())
                {
                    partstate_7 &= 0xfb;
                }
                if(!PartStateArray7.get(3).isChecked())
                {
                    partstate_7 &= 0xf7;
                }
                if(!PartStateArray7.get(4).isChecked())
                {
                    partstate_7 &= 0xef;
                }
                if(!PartStateArray7.get(5).isChecked())
                {
                    partstate_7 &= 0xdf;
                }
                if(!PartStateArray7.get(6).isChecked())
                {
                    partstate_7 &= 0xbf;
                }
                if(!PartStateArray7.get(7).isChecked())
                {
                    partstate_7 &= 0x7f;
                }

                // partstate_8 comes from row 7 and is used only when the list has eight or more
                // devices.
                int partstate_8 = 0xff;
                if(!PartStateArray8.get(0).isChecked())
                {
                    partstate_8 &= 0xfe;
                }else
                {
                    partstate_8 |= 0x01;
                }
                if(!PartStateArray8.get(1).isChecked())
                {
                    partstate_8 &= 0xfd;
                }
                if(!PartStateArray8.get(2).isChecked())
                {
                    partstate_8 &= 0xfb;
                }
                if(!PartStateArray8.get(3).isChecked())
                {
                    partstate_8 &= 0xf7;
                }
                if(!PartStateArray8.get(4).isChecked())
                {
                    partstate_8 &= 0xef;
                }
                if(!PartStateArray8.get(5).isChecked())
                {
                    partstate_8 &= 0xdf;
                }
                if(!PartStateArray8.get(6).isChecked())
                {
                    partstate_8 &= 0xbf;
                }
                if(!PartStateArray8.get(7).isChecked())
                {
                    partstate_8 &= 0x7f;
                }
                // Only devices that have a row get a new state. With 3 devices, partstate_1 to
                // partstate_3 are written to indexes 0 to 2 and the other five values are dropped.
                // An empty list writes nothing, and a list longer than eight gets only its first
                // eight written.
                if(GlobalConfigData.PartDeviceArrayList.size()==1)
                {
                    // The short cast keeps values from 0 to 255 unchanged, since each state fits
                    // in eight bits.
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                }
                if(GlobalConfigData.PartDeviceArrayList.size()==2)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                }
                if(GlobalConfigData.PartDeviceArrayList.size()==3)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                }
                if(GlobalConfigData.PartDeviceArrayList.size()==4)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                    GlobalConfigData.PartDeviceArrayList.get(3).deviceState = (short) partstate_4;
                }
                if(GlobalConfigData.PartDeviceArrayList.size()==5)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                    GlobalConfigData.PartDeviceArrayList.get(3).deviceState = (short) partstate_4;
                    GlobalConfigData.PartDeviceArrayList.get(4).deviceState = (short) partstate_5;
                }
                if(GlobalConfigData.PartDeviceArrayList.size()==6)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                    GlobalConfigData.PartDeviceArrayList.get(3).deviceState = (short) partstate_4;
                    GlobalConfigData.PartDeviceArrayList.get(4).deviceState = (short) partstate_5;
                    GlobalConfigData.PartDeviceArrayList.get(5).deviceState = (short) partstate_6;

                }
                if(GlobalConfigData.PartDeviceArrayList.size()==7)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                    GlobalConfigData.PartDeviceArrayList.get(3).deviceState = (short) partstate_4;
                    GlobalConfigData.PartDeviceArrayList.get(4).deviceState = (short) partstate_5;
                    GlobalConfigData.PartDeviceArrayList.get(5).deviceState = (short) partstate_6;
                    GlobalConfigData.PartDeviceArrayList.get(6).deviceState = (short) partstate_7;
                }
                // Lists longer than eight also take this branch; devices from index 8 on keep
                // their old deviceState.
                if(GlobalConfigData.PartDeviceArrayList.size()>=8)
                {
                    GlobalConfigData.PartDeviceArrayList.get(0).deviceState = (short) partstate_1;
                    GlobalConfigData.PartDeviceArrayList.get(1).deviceState = (short) partstate_2;
                    GlobalConfigData.PartDeviceArrayList.get(2).deviceState = (short) partstate_3;
                    GlobalConfigData.PartDeviceArrayList.get(3).deviceState = (short) partstate_4;
                    GlobalConfigData.PartDeviceArrayList.get(4).deviceState = (short) partstate_5;
                    GlobalConfigData.PartDeviceArrayList.get(5).deviceState = (short) partstate_6;
                    GlobalConfigData.PartDeviceArrayList.get(6).deviceState = (short) partstate_7;
                    GlobalConfigData.PartDeviceArrayList.get(7).deviceState = (short) partstate_8;
                }

                // The states are written on the UI thread before this thread starts. Thread.start
                // makes those writes visible to the new thread, so the request carries the new
                // values.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        GlobalNetworkManage.SendData.requestModifyPartState(GlobalConfigData.PartDeviceArrayList);
                    }
                }).start();

                // The toast appears as soon as the thread is started, not after the request
                // finishes.
                tipInfo.setText("发送成功");
                tipInfo.show();

            }break;
            default:break;
        }
    }
}
