/*
 * Part record with an ID, a name and a device list that the constructor creates empty.
 */
package com.example.spdapp;

import java.util.ArrayList;

public class PartInfo {

    public int nPartID;
    public String sPartName;
    public ArrayList<DeviceInfo> arrayDeviceArrayList ;

    public PartInfo()
    {
        arrayDeviceArrayList = new ArrayList<DeviceInfo>();
    }
}
