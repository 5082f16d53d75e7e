package com.example.spdapp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One TTS task; dates, time and play count are kept as display strings. TTSActivity hands it to
 * TTsInfoActivity in the intent.
 */
public class TTsInfo implements Serializable {

    public int nTTsID;
    public String sStartDate;
    public String sEndDate;
    public String sStartTime;
    public String sPlayNumber;
    /** The terminals checked when the task was added. */
    public ArrayList<TTsDeviceInfo> devices = new ArrayList<>();

}
