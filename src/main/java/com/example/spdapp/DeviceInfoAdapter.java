/*
 * Binds DeviceInfo items to list rows. getView inflates the row layout only when no recycled view
 * is given, caches the row's child views in a ViewHolder stored as the view's tag, then rewrites
 * every field from the item: online state and IP, task text from deviceTaskType, the name with a
 * one-based number, volume, music name and checkbox. A static map from position to Boolean is
 * reset by each constructor and exposed through static accessors.
 */
package com.example.spdapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DeviceInfoAdapter extends ArrayAdapter<DeviceInfo>{
    private int mResourceId;

    /**
     * Static, so one map is shared by all adapter instances and replaced whenever a new adapter is
     * built. getView does not read it.
     */
    private static HashMap<Integer,Boolean> isSelected;

    public DeviceInfoAdapter(Context context, int resourceId, List<DeviceInfo> objects) {
        super(context, resourceId, objects);
        this.mResourceId = resourceId;

        // Every position from 0 to objects.size()-1 starts unselected. An empty list leaves the
        // map empty.
        isSelected = new HashMap<Integer,Boolean>();
        // 初始化数据
        for (int i = 0; i < objects.size(); i++) {
            getIsSelected().put(i, false);
        }
    }


    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView txvDeviceName;
        TextView txvDeviceIP;
        TextView txvDeviceVol;
        TextView txvDeviceState;
        TextView txvDeviceTaskNum;
        TextView txvDeviceMusic;
        CheckBox ckDeviceSelect;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceInfo deviceInfo = this.getItem(position);

        ViewHolder viewHolder;

        int num = 0;

        if(convertView == null){
            // 第一次加载时实例化组件
            convertView = LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txvDeviceName = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.txvDeviceIP = (TextView) convertView.findViewById(R.id.textViewIP);
            viewHolder.txvDeviceVol = (TextView) convertView.findViewById(R.id.textViewVol);
            viewHolder.txvDeviceState = (TextView) convertView.findViewById(R.id.textViewState);
            viewHolder.ckDeviceSelect = (CheckBox) convertView.findViewById(R.id.checkBoxDevice);
            viewHolder.txvDeviceMusic = (TextView) convertView.findViewById(R.id.textViewMusic);
            viewHolder.txvDeviceTaskNum = (TextView) convertView.findViewById(R.id.textViewTaskNum);


            // The holder is stored as the tag so the else branch below can recover it from a
            // recycled view.
            convertView.setTag(viewHolder);
        }
        else{
            // 已经实例化过了，只要读取
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Only state 1 counts as online, and any other value is shown as offline. The IP text is
        // cleared so a reused row does not show the address of a device it displayed before.
        if(deviceInfo.deviceState == 1){
            // 1：在线
            viewHolder.txvDeviceState.setText("在线");
            viewHolder.txvDeviceState.setTextColor(Color.rgb(80,153,243));
            viewHolder.txvDeviceIP.setText("IP: " + GlobalNetworkManage.SendData.ipIntToString1(deviceInfo.deviceIP));
        }
        else {
            viewHolder.txvDeviceState.setText("离线");
            viewHolder.txvDeviceState.setTextColor(Color.rgb(80,80,80));
            viewHolder.txvDeviceIP.setText("");

        }

        //正在执行的任务：0：空闲  1：定时打铃 2：文件广播 3：点播 4：文本文件广播 5：定时采播 6：实时采播 7：终端采播 8：工作站采播
        // 9：工作站节目  10：消防报警  11：未知状态
        switch(deviceInfo.deviceTaskType){
            // A task type outside 0–11 shows as unknown, so a recycled row never keeps the task
            // text of the device it showed before.
            case 0:
                viewHolder.txvDeviceTaskNum.setText("任务: 空闲");
                break;
            case 1:
                viewHolder.txvDeviceTaskNum.setText("任务: 定时打铃");
                break;
            case 2:
                viewHolder.txvDeviceTaskNum.setText("任务: 文件广播");
                break;
            case 3:
                viewHolder.txvDeviceTaskNum.setText("任务: 点播");
                break;
            case 4:
                viewHolder.txvDeviceTaskNum.setText("任务: 文本文件广播");
                break;
            case 5:
                viewHolder.txvDeviceTaskNum.setText("任务: 定时采播");
                break;
            case 6:
                viewHolder.txvDeviceTaskNum.setText("任务: 实时采播");
                break;
            case 7:
                viewHolder.txvDeviceTaskNum.setText("任务: 终端采播");
                break;
            case 8:
                viewHolder.txvDeviceTaskNum.setText("任务: 工作站采播");
                break;
            case 9:
                viewHolder.txvDeviceTaskNum.setText("任务: 工作站节目");
                break;
            case 10:
                viewHolder.txvDeviceTaskNum.setText("任务: 消防报警");
                break;
            case 11:
            default:
                viewHolder.txvDeviceTaskNum.setText("任务: 未知状态");
                break;
        }

        // The shown number is one-based: deviceID 0 appears as "(1)", and deviceID 12 as "(13)".
        num = deviceInfo.deviceID + 1;

        String s = "名称: " + deviceInfo.deviceName + " (" + num + ")";
        viewHolder.txvDeviceName.setText(s);
        // String.valueOf on a byte prints it signed, so the volume text ranges from -128 to 127.
        viewHolder.txvDeviceVol.setText( "音量: " + String.valueOf(deviceInfo.deviceVol) );
        viewHolder.txvDeviceMusic.setText(deviceInfo.musicName);
        // The colour is set on every bind, so all reused rows get the same dark grey.
        viewHolder.txvDeviceMusic.setTextColor(Color.rgb(50,50,50));

        //要标记每个Item的选中状态

        viewHolder.ckDeviceSelect.setChecked(deviceInfo.isCheck());

        return convertView;

    }

    /**
     * Returns the shared map, which stays null until an adapter is constructed or setIsSelected is
     * called.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Replaces the map for all instances. The next constructor call overwrites it again.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        DeviceInfoAdapter.isSelected = isSelected;
    }

}
