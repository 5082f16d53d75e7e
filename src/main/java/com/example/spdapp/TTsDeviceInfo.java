package com.example.spdapp;

/**
 * Terminal entry for a TTS task; TTSDeviceInfoAdapter shows its name and IP.
 */
public class TTsDeviceInfo {

    public int nDeviceID;
    public String sDeviceName;
    public String sDeviceIP;
}
