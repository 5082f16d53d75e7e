/*
 * Renders each TTsDeviceInfo of a task as a row showing the device name and IP. New rows inflate
 * the given layout, and recycled rows reuse the ViewHolder stored in their tag.
 */
package com.example.spdapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TTSDeviceInfoAdapter extends ArrayAdapter<TTsDeviceInfo> {

    private int mResourceId;
    private List<TTsDeviceInfo> ttsDeviceInfo;

    public TTSDeviceInfoAdapter(Context context, int textViewResourceId,
                          List<TTsDeviceInfo> objects){
        super(context, textViewResourceId,objects);
        mResourceId = textViewResourceId;
        ttsDeviceInfo = objects;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // getItem reads the list passed to the constructor, which TTsInfoActivity supplies as the
        // task's own devices list.
        TTsDeviceInfo info= getItem(position);
        View view;
        ViewHolder viewHolder;
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(mResourceId, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.txvTTsDeviceName = (TextView) view.findViewById(R.id.textViewTTS_DeiceName);
            viewHolder.txvTTsDeviceIP = (TextView) view.findViewById(R.id.textViewTTS_DeviceIP);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder =(ViewHolder) view.getTag();
        }
        // Both texts are set on every bind, so a recycled row never shows the previous device; the
        // ID is not displayed.
        viewHolder.txvTTsDeviceName.setText(info.sDeviceName);
        viewHolder.txvTTsDeviceIP.setText(info.sDeviceIP);
        return view;
    }
    /**
     * Holds the row's views so that rebinding skips findViewById.
     */
    class ViewHolder{
        TextView txvTTsDeviceID;
        TextView txvTTsDeviceName;
        TextView txvTTsDeviceIP;
    }
}
