/*
 * Serializable, so a TTsInfo carrying these can travel as an intent extra.
 */
package com.example.spdapp;

import java.io.Serializable;

public class TTsDeviceInfo implements Serializable {

    public int nDeviceID;
    public String sDeviceName;
    public String sDeviceIP;
}
