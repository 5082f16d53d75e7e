/*
 * Reads the serialized task from its intent and copies its ID, dates, start time and play count
 * into text views. It then lists the task's devices through TTSDeviceInfoAdapter. Nothing is
 * written back to the activity that started it.
 */
package com.example.spdapp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Detail screen for a timed TTS task, opened by tapping a row in TTSActivity, which hands the task
 * over as the "ttsInfo" extra; the task's terminals are listed below its fields.
 */
public class TTsInfoActivity extends AppCompatActivity {

    TextView txvTTsID;
    TextView txvStartDate;
    TextView txvEndDate;
    TextView txvStartTime;
    TextView txvPlayNumber;

    TextView txv_TTStitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        txvTTsID = (TextView) findViewById(R.id.textView_ttsID);
        txvStartDate = (TextView) findViewById(R.id.textViewStartDate);
        txvEndDate = (TextView) findViewById(R.id.textViewEndDate);
        txvStartTime = (TextView) findViewById(R.id.textViewStartTime);
        txvPlayNumber = (TextView) findViewById(R.id.textViewPlayNumber);

        txv_TTStitle = (TextView) findViewById(R.id.txv_title);
        txv_TTStitle.setTextColor(Color.rgb(255, 255, 255));
        txv_TTStitle.setText("TTS定时任务信息");

        // The intent must carry a TTsInfo under "ttsInfo"; without it ttsInfo is null and the next
        // line throws.
        TTsInfo ttsInfo = (TTsInfo) getIntent().getSerializableExtra("ttsInfo");
        // Concatenation makes a string, since setText with an int would look up a string resource.
        txvTTsID.setText("" + ttsInfo.nTTsID);
        txvStartDate.setText(ttsInfo.sStartDate);
        txvEndDate.setText(ttsInfo.sEndDate);
        txvStartTime.setText(ttsInfo.sStartTime);
        txvPlayNumber.setText(ttsInfo.sPlayNumber);
        ListView lxvDevice = (ListView) findViewById(R.id.listView_TTSDevice);
        // The sample tasks seeded by TTSActivity have empty device lists, so for them this list
        // stays empty.
        lxvDevice.setAdapter(new TTSDeviceInfoAdapter(this, R.layout.ttsdevice_item, ttsInfo.devices));

    }

}
