/*
 * Mutable record of one device's parameters. Its fields are public, so callers may bypass the
 * setters, and the list adapter reads the fields directly to fill a row.
 */
package com.example.spdapp;

/**
 * 设备信息类，用来存储设备的各参数
 */
public class DeviceInfo {
    public int deviceID;
    public String deviceName;
    /**
     * IPv4 address packed into an int. The adapter turns it into text through
     * SendData.ipIntToString1, and only when deviceState is 1.
     */
    public int deviceIP;
    public byte deviceType;
    public byte deviceState;

    public byte taskNum;
    public byte deviceTaskType; //0：空闲 1：定时打铃 2：文件广播 3：点播 4：文本文件广播 5：定时采播 6：实时采播 7：终端采播 8：工作站采播 9：工作站节目 10：消防报警 11：未知状态
    public String musicName;
    public byte deviceVol;
    /**
     * Drives the row checkbox: the adapter sets the checkbox from isCheck() each time it binds a
     * row.
     */
    public boolean isCheck;

    public void setCheck(boolean b){
        isCheck = b;
    }
    public boolean isCheck(){
        return isCheck;
    }

    public void setDeviceVol(byte vol){
        deviceVol = vol;
    }

    public void setDeviceID(int id){
        this.deviceID = id;
    }
    public void setDeviceName(String s){
        this.deviceName = s;
    }
    public void setDeviceIP(int ip){
        this.deviceIP = ip;
    }
    public void setDeviceType(byte t){
        this.deviceType = t;
    }
    public void setDeviceState(byte s){
        this.deviceState = s;
    }

    public int getDeviceID(){
        return deviceID;
    }
    public String getDeviceName(){
        return deviceName;
    }
    public int getDeviceIP(){
        return deviceIP;
    }
    public byte getDeviceType(){
        return deviceType;
    }
    public byte getDeviceState(){
        return deviceState;
    }

    public byte getDeviceVol(){
        return deviceVol;
    }

}
