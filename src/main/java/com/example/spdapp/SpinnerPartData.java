/*
 * Part ID and name pair; toString yields the name for list and spinner display.
 */
package com.example.spdapp;

public class SpinnerPartData {
    public int nPartID;
    public String sPartName;

    public SpinnerPartData()
    {
        nPartID = 0;
        sPartName = "";
    }

    @Override
    public String toString() {
        return sPartName;
    }
}
