package com.example.spdapp;

/**
 * One TTS task; dates, time and play count are kept as display strings.
 */
public class TTsInfo {

    public int nTTsID;
    public String sStartDate;
    public String sEndDate;
    public String sStartTime;
    public String sPlayNumber;

}
