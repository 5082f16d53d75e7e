/*
 * Turns each MusicInfo item into a list row: the row layout passed to the constructor is inflated
 * only for new rows, its four child views are cached in a ViewHolder kept as the row's tag, and
 * recycled rows reuse that holder instead of searching again. Items with bCurrentType true render
 * as music entries, the rest as folders.
 */
package com.example.spdapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MusicInfoAdapter extends ArrayAdapter<MusicInfo> {

    private int mResourceId;
    private List<MusicInfo> MusicData;

    public MusicInfoAdapter(Context context, int textViewResourceId,
                          List<MusicInfo> objects){
        super(context, textViewResourceId,objects);
        mResourceId = textViewResourceId;
        MusicData = objects;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        MusicInfo musicData= getItem(position);
        View view;
        ViewHolder viewHolder;
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(mResourceId, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.imageViewMusic =  view.findViewById(R.id.imageViewMusic);
            viewHolder.txvMusicName =  view.findViewById(R.id.textViewMusicName);
            viewHolder.txvMusicTime =  view.findViewById(R.id.textViewMusicTime);
            viewHolder.cbSelect = view.findViewById(R.id.checkBoxMusic);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder =(ViewHolder) view.getTag();
        }
        // Both branches set the icon, both texts and the checkbox, so a recycled row never keeps
        // anything from the item it showed before; that is also why a folder row blanks the time
        // text.
        if(musicData.bCurrentType)
        {
            viewHolder.imageViewMusic.setImageResource(R.drawable.musical);
            viewHolder.txvMusicName.setText(musicData.sMusicName);
            viewHolder.txvMusicTime.setText(musicData.sMusicTime);
            viewHolder.cbSelect.setChecked(musicData.isCheck);
        }else {
            viewHolder.imageViewMusic.setImageResource(R.drawable.folder);
            viewHolder.txvMusicName.setText(musicData.sDirName);
            viewHolder.txvMusicTime.setText("");
            viewHolder.cbSelect.setChecked(musicData.isCheck);
        }
        return view;
    }
    /**
     * Non-static inner class, so each holder also keeps a reference to its adapter.
     */
    class ViewHolder{
        ImageView imageViewMusic;
        TextView txvMusicName;
        TextView txvMusicTime;
        CheckBox cbSelect;

    }
}
