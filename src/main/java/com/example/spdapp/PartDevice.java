/*
 * Plain record of one terminal: name, integer ID and a short state.
 */
package com.example.spdapp;

public class PartDevice {
    public String deviceName; //终端名称
    public int deviceID;//整形终端ID
    public short deviceState;
}
