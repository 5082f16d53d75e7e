/*
 * Renders each TTsInfo as a row with its ID, dates and start time plus a delete button, caching
 * the row's views in a ViewHolder kept on the tag. Deleting goes through ArrayAdapter.remove,
 * which takes the item out of the list the adapter was built on and refreshes the view.
 */
package com.example.spdapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class TTSInfoAdapter extends ArrayAdapter<TTsInfo> {

    private int mResourceId;
    private List<TTsInfo> TTSData;

    public TTSInfoAdapter(Context context, int textViewResourceId,
                          List<TTsInfo> objects){
        super(context, textViewResourceId,objects);
        mResourceId = textViewResourceId;
        TTSData = objects;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TTsInfo ttsInfo= getItem(position);
        View view;
        ViewHolder viewHolder;
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(mResourceId, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.txvTTsStartDate = (TextView) view.findViewById(R.id.textViewTTS_StartDate);
            viewHolder.txvTTsEndDate = (TextView) view.findViewById(R.id.textViewTTS_EndDate);
            viewHolder.txvTTsStartTime = (TextView) view.findViewById(R.id.textViewTTS_StartTime);
            viewHolder.txvTTsID = (TextView) view.findViewById(R.id.textViewTTS_ID);
            viewHolder.btnDelete= (Button)view.findViewById(R.id.button_ttsDelete);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder =(ViewHolder) view.getTag();
        }

        // The int is turned into a string first, because setText with an int would be read as a
        // string resource ID.
        viewHolder.txvTTsID.setText(""+ttsInfo.nTTsID);
        viewHolder.txvTTsStartDate.setText(ttsInfo.sStartDate);
        viewHolder.txvTTsEndDate.setText(ttsInfo.sEndDate);
        viewHolder.txvTTsStartTime.setText(ttsInfo.sStartTime);
        // A new listener is attached on each bind, so on a recycled row the button deletes the
        // item now shown rather than the one the row was created for.
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(ttsInfo);
            }
        });

        return view;
    }
    class ViewHolder{
        TextView txvTTsID;
        TextView txvTTsStartDate;
        TextView txvTTsEndDate;
        TextView txvTTsStartTime;
        Button btnDelete;
    }
}
