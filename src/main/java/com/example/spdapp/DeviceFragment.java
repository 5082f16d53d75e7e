/*
 * Shows the broadcast terminals, filtered by part through a spinner, and turns button presses into
 * server requests for file play, song skip, pause, voice broadcast, listening, volume, remote keys
 * and TTS. Each request runs on a short-lived thread through GlobalNetworkManage.SendData. The
 * terminals checked when a session starts are stored in GlobalConfigData, so the matching stop
 * reaches the same ones. Toggle buttons keep their state in boolean fields, and a static Handler
 * lets other code run list rebuilds, state updates, recording, listening and play resets on the UI
 * thread by message number. Listening sends a UDP command to the terminal, then a
 * ReceiveSoundsThread plays the incoming PCM until StopListenDevice clears the flag and closes its
 * socket.
 */
package com.example.spdapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements View.OnClickListener so one switch in onClick serves every main-screen button; the
 * remote dialog's keys get their own anonymous listeners instead.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener{
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Holds the recorder created by sendRecordAudio so StopRecordAudio can stop it. Being static,
     * it is shared by all instances, and it is replaced only when ThreadRecorder.isRunning is
     * false.
     */
    public static ThreadRecorder recorder;
    /**
     * Public and static so any code can post numbered messages to it: 1 rebuilds the list, 3 and 4
     * start and stop recording, 5 and 6 start and stop listening, 7 updates terminal states, and 8
     * resets the file-play controls. Each onCreateView replaces it with a handler bound to the new
     * view.
     */
    public static Handler wDeviceListHandler;

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and used as the Context for toasts, dialogs, intents, adapters and
     * SharedPreferences; the lifecycle runs onAttach before onCreateView, which needs it for the
     * toast.
     */
    protected Activity mActivity;

    private DeviceInfoAdapter adapterDevice;
    private ArrayAdapter<SpinnerPartData> adapterPart;

    /**
     * Rows currently shown in the list view; getSelectDevice, selectAll, selectNone and updateInfo
     * all work on this list. The part spinner replaces it with an ArrayList.clone of the chosen
     * list, which is shallow, so the DeviceInfo objects and their check marks are shared with
     * GlobalConfigData.
     */
    private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    /**
     * Spinner entries rebuilt by showInfo: index 0 is the all-terminals item and index k is part
     * k-1 of PartInfoArrayListClone.
     */
    private List<SpinnerPartData> partList = new ArrayList<SpinnerPartData>();

    Button btnPartDevice;
    Button btnRefresh, btnSelect;
    Button btnPlay;
    Button btnCall, btnListen;
    Button btnVolAdd, btnVolReduce, btnRemote;
    Button btnPreSong, btnNextSong;
    Button btnPause;
    Button btnTTS;
    Button btnStopCall, btnStopListen, btnStopPlay;
    Toast tipInfo;

    private View DeviceView;
    /**
     * Shared by the select-all button and by row taps: a tap sets it to the tapped row's new check
     * state, so the next select-all press flips from that value rather than from the button's last
     * press.
     */
    private boolean selectFlag = false;
    /**
     * True between a started file play and its stop; it decides which branch button_play takes and
     * whether closeprogram sends a stop.
     */
    private boolean btnPlayFlag = false;
    private boolean btnCallFlag = false;
    private boolean btnListenFlag = false;
    /**
     * True while file play is paused; skip presses are refused while it is set, and every stop of
     * file play clears it.
     */
    private boolean btnPauseFlag = false;
    /**
     * Set when a play request is sent and cleared on every stop; pausing is refused as well while
     * it is false.
     */
    private boolean nextPlayFlag = false; //判断前后段点播时需要
    /**
     * Edit/save state of the remote dialog's tip text; as a fragment field it carries over from
     * one opening of the dialog to the next.
     */
    private boolean bSaveTextFlag = false;
    private ReceiveSoundsThread receiveSoundsThread = new ReceiveSoundsThread();
    /**
     * The socket the current ReceiveSoundsThread receives on; volatile so StopListenDevice,
     * running on the UI thread, sees the value the receiver thread wrote before it closes it.
     */
    private volatile DatagramSocket listenSocket;
    private boolean isFirstRun = true;

    /**
     * Puts both strings in the arguments bundle, which onCreate reads back; arguments survive the
     * framework recreating the fragment, fields set by a constructor would not.
     */
    public static DeviceFragment newInstance(String param1, String param2) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @SuppressLint("HandlerLeak")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The root is kept in DeviceView because showInfo and the spinner listener later look up
    	// the spinner and list view through it.
    	DeviceView = inflater.inflate(R.layout.fragment_device, container, false);
    	btnRefresh = (Button)DeviceView.findViewById(R.id.button_refresh);
    	btnRefresh.setOnClickListener(this);
    	btnSelect = (Button)DeviceView.findViewById(R.id.button_selectall);
    	btnSelect.setOnClickListener(this);
    	btnPlay = (Button)DeviceView.findViewById(R.id.button_play);
    	btnPlay.setOnClickListener(this);
    	btnCall = (Button)DeviceView.findViewById(R.id.button_call);
    	btnCall.setOnClickListener(this);
    	btnListen = (Button)DeviceView.findViewById(R.id.button_listen);
    	btnListen.setOnClickListener(this);
    	btnVolAdd = (Button)DeviceView.findViewById(R.id.button_voladd);
    	btnVolAdd.setOnClickListener(this);
    	btnVolReduce = (Button)DeviceView.findViewById(R.id.button_volareduce);
    	btnVolReduce.setOnClickListener(this);
    	btnRemote = (Button)DeviceView.findViewById(R.id.button_remote);
    	btnRemote.setOnClickListener(this);
    	btnPreSong = (Button)DeviceView.findViewById(R.id.button_playpre);
    	btnPreSong.setOnClickListener(this);
    	btnNextSong = (Button)DeviceView.findViewById(R.id.button_playnext);
    	btnNextSong.setOnClickListener(this);
    	btnPause = (Button)DeviceView.findViewById(R.id.button_playstop);
    	btnPause.setOnClickListener(this);
    	btnTTS = (Button)DeviceView.findViewById(R.id.button_ttsDelete);
    	btnTTS.setOnClickListener(this);
    	btnPartDevice = (Button)DeviceView.findViewById(R.id.button_partlist);
    	btnPartDevice.setOnClickListener(this);
    	// One Toast is reused for every tip, so a new message replaces the text of the one on
    	// screen instead of queueing another toast.
    	tipInfo = Toast.makeText(mActivity, "",Toast.LENGTH_SHORT);
    	// Fills the list from whatever GlobalConfigData already holds; it returns at once if no
    	// terminal data has arrived yet.
    	showInfo();

    	// Created here on the UI thread, so handleMessage runs there and may touch views; codes
    	// not listed, such as 2, fall through with no action.
    	wDeviceListHandler = new Handler(){

    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch(msg.what){
    			case 1:
    				showInfo();
    				break;
    			case 3:
    				sendRecordAudio();
    				break;
    			case 4:
    				StopRecordAudio();
    				break;
    			case 5:
                    StartListenDevice();
                    break;
    			case 6:
                    StopListenDevice();
                    break;
    			case 7:
    				updateInfo();
                    break;
    			case 8:
    				StopFilePlay();
    				break;
    			}
    		}

    	};
        // Network requests must not run on the UI thread in Android, so refresh sends them from a
        // background thread; the view returned below shows only cached data until it is rebuilt.
        refresh();

        return DeviceView;
    }

    /**
     * Sends two requests in order on one background thread: the part ID list, then the state of
     * the parts in PartDeviceArrayList. updateInfo ends by calling this again.
     */
    public void refresh(){
    	new Thread(new Runnable() {

			@Override
			public void run() {
				GlobalNetworkManage.SendData.requestPartIdListInfo();
				GlobalNetworkManage.SendData.requestGetPartState(GlobalConfigData.PartDeviceArrayList);
			}
		}).start();
    }

	@Override
	public void onClick(View view) {
		// Casts the host to MainActivity and takes fragment index 1 as the MusicFragment; only the
		// play branch uses it, but the casts run on every button press.
		MainActivity mainActivity = (MainActivity)getActivity();
		MusicFragment musicFragment = (MusicFragment)mainActivity.mFragments.get(1);
		switch(view.getId()){
		case R.id.button_refresh:
			// Sends only requestPartInfo, unlike refresh(), which asks for the part IDs and part
			// states.
			new Thread(new Runnable() {

				@Override
				public void run() {
					GlobalNetworkManage.SendData.requestPartInfo();
				}
			}).start();
			break;
		case R.id.button_partlist:
			// The state request runs on its own thread while PartListActivity starts at once,
			// without waiting for any reply.
			new Thread(new Runnable() {

				@Override
				public void run() {
					GlobalNetworkManage.SendData.requestGetPartState(GlobalConfigData.PartDeviceArrayList);
				}
			}).start();
			Intent intent = new Intent(mActivity,PartListActivity.class);
			startActivity(intent);
			break;
		case R.id.button_selectall:
			// Flips selectFlag and labels the button with the opposite action, so after select-all
			// it offers clear-all and after clear-all it offers select-all.
			selectFlag = !selectFlag;
			if(selectFlag){
				btnSelect.setText("全清");
				selectAll();
			}else{
				btnSelect.setText("全选");
				selectNone();
			}
			break;
		case R.id.button_play:
            // Each toggle keeps its state in a boolean: true means a session is running and a
            // press stops it; false means a press checks its preconditions and starts one.
            if(btnPlayFlag) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The stop goes to the terminals the play started on. The volume buttons
                        // and the TTS button overwrite SelectDeviceArrayList, not this list.
                        GlobalNetworkManage.SendData.requstStopPlayMusicT(GlobalConfigData.SelectDevicePlayArrayList);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                // The local flags are reset without waiting for the server, so skip and pause
                // presses are refused from this point on.
                nextPlayFlag = false;
                GlobalConfigData.nFilePlayFlag = false;
                btnPause.setText("暂停点播");
                btnPauseFlag = false;
                btnPlay.setText("文件点播");
                btnPlayFlag = !btnPlayFlag;
            }else{
                // Checks run in the order online, terminal selected, song selected; the first one
                // that fails shows its tip and returns with btnPlayFlag unchanged.
                if(!GlobalConfigData.isOnline) {
                    tipInfo.setText("与服务器连接断开，请检查网络！");
                    tipInfo.show();
                    return;
                }
                if(getSelectDevice().size() < 1){
                    tipInfo.setText("请选择要播放的终端！");
                    tipInfo.show();
                    return;
                }
                if(musicFragment.getSelectMusicT().size() < 1){
                    tipInfo.setText("请选择要点播的歌曲！");
                    tipInfo.show();
                    return;
                }
                // Spinner positions start at 0 and the mode sent starts at 1: the first entry
                // gives mode 1, the third gives mode 3.
                GlobalConfigData.nPlayMode = musicFragment.spinPlayMode.getSelectedItemPosition() + 1;
                // The lists are stored before the thread starts, so the thread sends this press's
                // selection and the stop branch later targets the same terminals.
                GlobalConfigData.SelectMusicArrayList = musicFragment.getSelectMusicT();
                GlobalConfigData.SelectDevicePlayArrayList = getSelectDevice();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requstPlayMusicT(GlobalConfigData.nPlayMode, GlobalConfigData.SelectMusicArrayList, GlobalConfigData.SelectDevicePlayArrayList);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                nextPlayFlag = true;
                GlobalConfigData.nFilePlayFlag = true;
                btnPlay.setText("停止点播");
                btnPlayFlag = !btnPlayFlag;
            }
			break;
		case R.id.button_playpre:
			// Skipping needs a file play that is running and not paused; both tips use the one
			// toast, so if both checks fail the second text is the one shown.
			if(!nextPlayFlag || btnPauseFlag){
				if(!nextPlayFlag){
					tipInfo.setText("请先进行文件广播！");
					tipInfo.show();
				}
				if(btnPauseFlag){
					tipInfo.setText("文件广播已暂停！");
					tipInfo.show();
				}
				return;
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// button_playpre sends 1 and button_playnext sends 2; otherwise the two
					// branches are identical.
					GlobalNetworkManage.SendData.requstNextSong(1);
					GlobalNetworkManage.SendData.requstGetAllDeviceState();
				}
			}).start();
			break;
		case R.id.button_playnext:
			if(!nextPlayFlag || btnPauseFlag){
				if(!nextPlayFlag){
					tipInfo.setText("请先进行文件广播！");
					tipInfo.show();
				}
				if(btnPauseFlag){
					tipInfo.setText("文件广播已暂停！");
					tipInfo.show();
				}
				return;
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					GlobalNetworkManage.SendData.requstNextSong(2);
					GlobalNetworkManage.SendData.requstGetAllDeviceState();
				}
			}).start();
			break;
		case R.id.button_playstop:
            // While paused, a press sends requstPlayPause(1) and relabels the button to pause;
            // otherwise it needs a file play in progress and sends requstPlayPause(0).
            if(btnPauseFlag) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requstPlayPause(1);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                btnPause.setText("暂停点播");
                btnPauseFlag = !btnPauseFlag;
            } else{
                // Resuming has no play check but pausing does: a press with no file play shows a
                // tip and leaves btnPauseFlag false.
                if(!nextPlayFlag){
                    tipInfo.setText("请先进行文件广播！");
                    tipInfo.show();
                    return;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requstPlayPause(0);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                btnPause.setText("继续点播");
                btnPauseFlag = !btnPauseFlag;
            }
			break;
		case R.id.button_call:
            // The permission check comes before the toggle, so a user with pwrCallDeviceControl 0
            // gets this tip on both start and stop presses.
            if (GlobalConfigData.pwrCallDeviceControl == 0) {
                tipInfo.setText("当前登录用户没有语音广播权，请联系管理员！");
                tipInfo.show();
                return;
            }
            if(btnCallFlag) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the call on the terminals saved at its start, and the local
                        // recorder is stopped at once on the UI thread instead of through a
                        // handler message.
                        GlobalNetworkManage.SendData.requstStopCallDevice(GlobalConfigData.SelectDeviceCallArrayList);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                StopRecordAudio();
                btnCall.setText("语音广播");
                btnCallFlag = !btnCallFlag;
            }else{
                if(!GlobalConfigData.isOnline) {
                    tipInfo.setText("与服务器连接断开，请检查网络！");
                    tipInfo.show();
                    return;
                }
                if(getSelectDevice().size() < 1){
                    tipInfo.setText("请选择要广播的终端！");
                    tipInfo.show();
                    return;
                }
                // Only the server request is sent here; recording starts in sendRecordAudio when
                // the handler gets message 3.
                GlobalConfigData.SelectDeviceCallArrayList = getSelectDevice();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requstCallDevice(GlobalConfigData.SelectDeviceCallArrayList);
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                btnCall.setText("停止广播");
                btnCallFlag = !btnCallFlag;
            }

			break;
		case R.id.button_listen:
            if(btnListenFlag) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stop goes to the single terminal saved when listening started, which
                        // is why the start branch allows exactly one.
                        GlobalNetworkManage.SendData.requstStopListenDevice(GlobalConfigData.SelectDeviceListenArrayList.get(0));
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();

                // The packet goes directly to the terminal at sListenDeviceIP on
                // nListenDevicePortCMD, in addition to the server request above.
                new Thread(new Runnable() {   //通知终端停止监听
                    @Override
                    public void run() {
                        try {
                            // A fresh unbound socket per command; it sends one datagram and is
                            // closed.
                            DatagramSocket clientSocket = new DatagramSocket();
                            InetAddress ipAddress = InetAddress.getByName(GlobalConfigData.sListenDeviceIP);
                            //创建数据报包裹并装入数据
                            ByteBuffer listenCmd = ByteBuffer.allocate(1024);
                            listenCmd.order(ByteOrder.LITTLE_ENDIAN);
                            // The packet is little-endian: 0xAA55, the byte 0x2B, a start/stop byte
                            // (0 here, 1 in StartListenDevice), deviceID, the listen port, 16000
                            // and a trailing 1. The two builders differ only in the start/stop
                            // byte, so change them together.
                            listenCmd.putShort((short)0xAA55);
                            listenCmd.put((byte)0x2B);
                            listenCmd.put((byte)0); //0：停止监听
                            listenCmd.putShort(GlobalConfigData.deviceID);
                            // The cast keeps the low 16 bits of nListenPort, so any port up to
                            // 65535 is sent with its bits intact.
                            listenCmd.putShort((short)GlobalConfigData.nListenPort);
                            listenCmd.putShort((short)16000);
                            listenCmd.put((byte)1);
                            ((Buffer)listenCmd).flip();
                            // flip set limit() to the 11 bytes written (2+1+1+2+2+2+1), so only
                            // those go out although the backing array holds 1024.
                            DatagramPacket datagramPacket = new DatagramPacket(listenCmd.array(), listenCmd.limit(), ipAddress, GlobalConfigData.nListenDevicePortCMD);
                            //发送数据报
                            clientSocket.send(datagramPacket);
                            clientSocket.close();
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // This clears the receive flag and closes the listen socket, so the receiver thread
                // ends now.
                StopListenDevice();
                btnListen.setText("监听");
                btnListenFlag = !btnListenFlag;
            }else{
                if(!GlobalConfigData.isOnline) {
                    tipInfo.setText("与服务器连接断开，请检查网络！");
                    tipInfo.show();
                    return;
                }
                if(getSelectDevice().size() < 1){
                    tipInfo.setText("请选择要监听的终端！");
                    tipInfo.show();
                    return;
                }
                // Listening works on exactly one terminal: none or more than one checked shows a
                // tip and leaves btnListenFlag false.
                if(getSelectDevice().size() > 1){
                    tipInfo.setText("同时只能监听一个终端！");
                    tipInfo.show();
                    return;
                }
                // This press's selection is saved so the stop branch can send its stop to the same
                // terminal through get(0).
                GlobalConfigData.SelectDeviceListenArrayList = getSelectDevice();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Only the server request is sent here; the UDP start packet and the
                        // receiver thread come from StartListenDevice when the handler gets
                        // message 5.
                        GlobalNetworkManage.SendData.requstListenDevice(GlobalConfigData.SelectDeviceListenArrayList.get(0));
                        GlobalNetworkManage.SendData.requstGetAllDeviceState();
                    }
                }).start();
                btnListen.setText("停止");
                btnListenFlag = !btnListenFlag;
            }
            break;

		case R.id.button_voladd:
			// Volume up and down run the same checks in the same order: online, then selection,
			// then pwrVolControl.
			if(!GlobalConfigData.isOnline) {
				tipInfo.setText("与服务器连接断开，请检查网络！");				
				tipInfo.show();
				return;
			}
			if(getSelectDevice().size() < 1){
				tipInfo.setText("请选择要操作的终端！");
				tipInfo.show();
				return;
			}
			if(GlobalConfigData.pwrVolControl == 0){
				tipInfo.setText("当前登录用户没有音量控制权，请联系管理员！");
				tipInfo.show();
				return;
			}
			// SelectDeviceArrayList is also written by the TTS button, so it holds the selection
			// of whichever of these was pressed last.
			GlobalConfigData.SelectDeviceArrayList = getSelectDevice();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					GlobalNetworkManage.SendData.requstAddVol(GlobalConfigData.SelectDeviceArrayList);
					GlobalNetworkManage.SendData.requstGetAllDeviceState();
				}
			}).start();
			break;
		case R.id.button_volareduce:
			if(!GlobalConfigData.isOnline) {
				tipInfo.setText("与服务器连接断开，请检查网络！");
				tipInfo.show();
				return;
			}
			if(getSelectDevice().size() < 1){
				tipInfo.setText("请选择要操作的终端！");
				tipInfo.show();
				return;
			}
			if(GlobalConfigData.pwrVolControl == 0){
				tipInfo.setText("当前登录用户没有音量控制权，请联系管理员！");
				tipInfo.show();
				return;
			}
			GlobalConfigData.SelectDeviceArrayList = getSelectDevice();
			new Thread(new Runnable() {

				@Override
				public void run() {
					GlobalNetworkManage.SendData.requstReduceVol(GlobalConfigData.SelectDeviceArrayList);
					GlobalNetworkManage.SendData.requstGetAllDeviceState();
				}
			}).start();
			break;
		case R.id.button_remote:
			// The dialog view is inflated anew on each press, so key highlights from an earlier
			// opening are not kept.
			final View remoteView = LayoutInflater.from(mActivity).inflate(R.layout.remote_key, null);
			// The tip text is loaded from SharedPreferences and stays read-only until the edit
			// button is pressed.
			final EditText editTextTip = (EditText)remoteView.findViewById(R.id.editTextTip);
			editTextTip.setEnabled(false);
			editTextTip.setText(GetTextTipInfo());
			final Button btnKey1 = (Button)remoteView.findViewById(R.id.button1);
			final Button btnKey2 = (Button)remoteView.findViewById(R.id.button2);
			final Button btnKey3 = (Button)remoteView.findViewById(R.id.button3);
			final Button btnKey4 = (Button)remoteView.findViewById(R.id.button4);
			final Button btnKey5 = (Button)remoteView.findViewById(R.id.button5);
			final Button btnKey6 = (Button)remoteView.findViewById(R.id.button6);
			final Button btnKey7 = (Button)remoteView.findViewById(R.id.button7);
			final Button btnKey8 = (Button)remoteView.findViewById(R.id.button8);
			final Button btnKey9 = (Button)remoteView.findViewById(R.id.button9);
			final Button btnKey10 = (Button)remoteView.findViewById(R.id.button10);
			final Button btnKey11 = (Button)remoteView.findViewById(R.id.button11);
			final Button btnKey12 = (Button)remoteView.findViewById(R.id.button12);
			final Button btnKey13 = (Button)remoteView.findViewById(R.id.button13);
			final Button btnKey14 = (Button)remoteView.findViewById(R.id.button14);			
			final Button btnKey15 = (Button)remoteView.findViewById(R.id.button15);
			final Button btnKey16 = (Button)remoteView.findViewById(R.id.button16);
			final Button btnKey17 = (Button)remoteView.findViewById(R.id.button17);
			final Button btnKey18 = (Button)remoteView.findViewById(R.id.button18);
			final Button btnKey19 = (Button)remoteView.findViewById(R.id.button19);
			final Button btnKey20 = (Button)remoteView.findViewById(R.id.button20);
			final Button btnAddVol = (Button)remoteView.findViewById(R.id.buttonAddVol);
			final Button btnReduceVol = (Button)remoteView.findViewById(R.id.buttonReduceVol);
			final Button btnRemotePause = (Button)remoteView.findViewById(R.id.buttonPause);

			// Order matters: a key's index i here picks its command, i+1 for the twenty numbered
			// keys and 30, 31, 32 for the volume up, volume down and pause keys.
			final List<Button> listBtn = new ArrayList<>();
			listBtn.add(btnKey1);
			listBtn.add(btnKey2);
			listBtn.add(btnKey3);
			listBtn.add(btnKey4);
			listBtn.add(btnKey5);
			listBtn.add(btnKey6);
			listBtn.add(btnKey7);
			listBtn.add(btnKey8);
			listBtn.add(btnKey9);
			listBtn.add(btnKey10);
			listBtn.add(btnKey11);
			listBtn.add(btnKey12);
			listBtn.add(btnKey13);
			listBtn.add(btnKey14);
			listBtn.add(btnKey15);
			listBtn.add(btnKey16);
			listBtn.add(btnKey17);
			listBtn.add(btnKey18);
			listBtn.add(btnKey19);
			listBtn.add(btnKey20);
			listBtn.add(btnAddVol);
			listBtn.add(btnReduceVol);
			listBtn.add(btnRemotePause);

			final Button btnSave = (Button)remoteView.findViewById(R.id.buttonSaveText);
			// Toggles between edit and save; the text reaches preferences only on the save press,
			// so closing the dialog while editing keeps the previously stored text.
			btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(bSaveTextFlag){
						bSaveTextFlag = false;
						editTextTip.setEnabled(false);
						btnSave.setText("编辑");
						SetTextTipInfo(editTextTip.getText().toString());
					}else{
						bSaveTextFlag = true;
						editTextTip.setEnabled(true);
						btnSave.setText("保存");
						editTextTip.setFocusable(true);
					}
				}
				
			});

			// Every key starts blue; the listener compares the tapped view's ID with each entry in
			// turn, and since the layout IDs are distinct only one comparison matches.
			for(int i=0; i<listBtn.size(); i++){
				listBtn.get(i).setTextColor(Color.BLUE);
				listBtn.get(i).setOnClickListener(new View.OnClickListener() {

					@SuppressLint("ResourceAsColor")
					@Override
					public void onClick(View v) {
						// The twenty numbered keys all follow this pattern: send requstRemoteFun
						// with the key's number, color every key blue, then the tapped one red.
						// For example, button7 sits at index 6, sends 7 and turns red.
						if(v.getId() == listBtn.get(0).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(1);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(0).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(1).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(2);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(1).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(2).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(3);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(2).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(3).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(4);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(3).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(4).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(5);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(4).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(5).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(6);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(5).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(6).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(7);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(6).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(7).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(8);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(7).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(8).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(9);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(8).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(9).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(10);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(9).setTextColor(Color.RED);
						}

						if(v.getId() == listBtn.get(10).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(11);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(10).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(11).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(12);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(11).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(12).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(13);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(12).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(13).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(14);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(13).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(14).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(15);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(14).setTextColor(Color.RED);
						}

						if(v.getId() == listBtn.get(15).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(16);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(15).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(16).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(17);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(16).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(17).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(18);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(17).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(18).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(19);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(18).setTextColor(Color.RED);
						}
						if(v.getId() == listBtn.get(19).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(20);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
							for(int j=0; j<listBtn.size(); j++){
								listBtn.get(j).setTextColor(Color.BLUE);
							}
							listBtn.get(19).setTextColor(Color.RED);
						}

						// The volume and pause keys at indexes 20 to 22 send 30, 31 and 32 and
						// leave the red highlight on the last numbered key pressed.
						if(v.getId() == listBtn.get(20).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(30);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
						}

						if(v.getId() == listBtn.get(21).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(31);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
						}

						if(v.getId() == listBtn.get(22).getId()){
							new Thread(new Runnable() {

								@Override
								public void run() {
									GlobalNetworkManage.SendData.requstRemoteFun(32);
									GlobalNetworkManage.SendData.requstGetAllDeviceState();
								}
							}).start();
						}
					}
				});
			}

        	// A centered TextView is used as the title so its size and alignment can be set, and
        	// setCancelable(true) lets the back key close the dialog.
        	AlertDialog.Builder remoteBuilder=new AlertDialog.Builder(mActivity);
	        remoteBuilder.setCancelable(true);  
	        TextView titleView = new TextView(mActivity);
	        titleView.setGravity(Gravity.CENTER);
	        titleView.setText("打铃任务遥控器");
	        titleView.setTextSize(20);

	        remoteBuilder.setCustomTitle(titleView);
	        remoteBuilder.setView(remoteView);
	        remoteBuilder.show();

			break;
		case R.id.button_ttsDelete:
			// The current selection, even an empty one, is stored in GlobalConfigData before
			// TTSActivity starts.
			GlobalConfigData.SelectDeviceArrayList = getSelectDevice();
			Intent ttsIntent = new Intent(mActivity,TTSActivity.class);
			startActivity(ttsIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts at most one recorder: when ThreadRecorder.isRunning is true the call does nothing.
	 * The rate follows serverSamplingRate, 0 to 44100, 1 to 32000, 2 to 16000 and 3 to 8000; any
	 * other value starts the recorder without a setCallRate call.
	 */
	public void sendRecordAudio(){
		if(!ThreadRecorder.isRunning){
			
			recorder = new ThreadRecorder();
			switch(GlobalConfigData.serverSamplingRate){
			case 0:
				recorder.setCallRate(44100);
				break;
			case 1:
				recorder.setCallRate(32000);
				break;
			case 2:
				recorder.setCallRate(16000);
				break;
			case 3:
				recorder.setCallRate(8000);
				break;
			}
			recorder.start();

		}
	}

    /**
     * Does nothing if no recorder was ever created; otherwise it stops the last one created,
     * without checking whether it is still running.
     */
    public void StopRecordAudio(){
     	if(recorder != null){
     		recorder.stop();
     	}
    }
    
    /**
     * Sends the start packet on a background thread and starts the receiver without waiting for
     * that packet to go out.
     */
    public void StartListenDevice(){
    	new Thread(new Runnable() {   //发送监听任务
			@Override
			public void run() {
				try {
					DatagramSocket clientSocket = new DatagramSocket();
					InetAddress ipAddress = InetAddress.getByName(GlobalConfigData.sListenDeviceIP);
					//创建数据报包裹并装入数据
					ByteBuffer listenCmd = ByteBuffer.allocate(1024);
					listenCmd.order(ByteOrder.LITTLE_ENDIAN);
					listenCmd.putShort((short)0xAA55);
					listenCmd.put((byte)0x2B);
					listenCmd.put((byte)1); //1：开始监听
					listenCmd.putShort(GlobalConfigData.deviceID);
					listenCmd.putShort((short)GlobalConfigData.nListenPort);
					listenCmd.putShort((short)16000);
					listenCmd.put((byte)1);
					((Buffer)listenCmd).flip();
					DatagramPacket datagramPacket = new DatagramPacket(listenCmd.array(), listenCmd.limit(), ipAddress, GlobalConfigData.nListenDevicePortCMD);
					//发送数据报
					clientSocket.send(datagramPacket);
					clientSocket.close();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
    	// The flag must be true before the receiver starts, since its loop tests it on entry and
    	// would end at once on false.
    	GlobalConfigData.bListenRunFlag = true;
    	new ReceiveSoundsThread().start();
    }
   
    /**
     * Sends no stop command itself; the listen button's stop path sends those before calling this.
     */
    public void StopListenDevice(){
    	GlobalConfigData.bListenRunFlag = false;
    	// receive() has no timeout, so closing the socket ends the receiver and frees the port.
    	if(listenSocket != null){
    		listenSocket.close();
    	}
    }

    /**
     * Resets the file-play buttons and flags to idle without sending a stop request; handler
     * message 8 runs it.
     */
    public void StopFilePlay(){
    	nextPlayFlag = false;
    	btnPause.setText("暂停点播");
        btnPauseFlag = false;
        btnPlay.setText("文件点播");
        btnPlayFlag = false;
        GlobalConfigData.nFilePlayFlag = false;
    }
    
    /**
     * Ends local recording and resets the call button without sending any request to the server.
     */
    public void StopCallDevice(){
    	StopRecordAudio();
    	btnCall.setText("语音广播");
    	btnCallFlag = false;
    }
    
    /**
     * Stops an active call and an active file play with the same requests and UI resets as their
     * buttons, then sends the logout; each request runs on its own thread.
     */
    public void closeprogram(){
		if(btnCallFlag){
			new Thread(new Runnable() {
				@Override
				public void run() {
					GlobalNetworkManage.SendData.requstStopCallDevice(GlobalConfigData.SelectDeviceCallArrayList);
				}
			}).start();
			StopRecordAudio();
			btnCall.setText("语音广播");
			btnCallFlag = !btnCallFlag;
        }
		if(btnPlayFlag){
			new Thread(new Runnable() {

				@Override
				public void run() {
					GlobalNetworkManage.SendData.requstStopPlayMusicT(GlobalConfigData.SelectDevicePlayArrayList);
				}
			}).start();
			nextPlayFlag = false;
	    	GlobalConfigData.nFilePlayFlag = false;
	    	btnPause.setText("暂停点播");
	        btnPauseFlag = false;
	        btnPlay.setText("文件点播");
	        btnPlayFlag = !btnPlayFlag;
        }
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//先停止广播，再注销
				GlobalNetworkManage.SendData.requstLoginOut();
			}
		}).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    /**
     * Stores the remote dialog's tip text under TextTip in the configInfo preferences, opened with
     * mode 0 (MODE_PRIVATE); apply() writes in the background and returns at once.
     */
    public void SetTextTipInfo(String str){
    	SharedPreferences sharedPreferences = mActivity.getSharedPreferences("configInfo", 0); 
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("TextTip", str);
        editor.apply();
    }

    public String GetTextTipInfo(){
    	SharedPreferences sharedPreferences = mActivity.getSharedPreferences("configInfo", 0); 
        // Before the first save there is no stored value, so the default given here is returned.
        return sharedPreferences.getString("TextTip", "");
    }

    /**
     * Rebuilds the part spinner and the terminal list from the cached global lists. With no
     * terminals cached it returns before touching any view, so isEnterDeviceView is set only after
     * a full build.
     */
    public void showInfo(){
    	if(GlobalConfigData.DeviceInfoArrayListClone.size() < 1){
			return;
		}
		final Spinner spinner = (Spinner)DeviceView.findViewById(R.id.spinnerpt);
		partList.clear();
		// Entry 0 is the all-terminals item; the listener below maps position 0 to the full
		// terminal list and any later position k to part k-1.
		SpinnerPartData spinnerData = new SpinnerPartData();
		spinnerData.nPartID = 10000;
		spinnerData.sPartName = "全部终端信息";
		partList.add(spinnerData);
		for(int i=0; i<GlobalConfigData.PartInfoArrayListClone.size(); i++){
			spinnerData = new SpinnerPartData();
			spinnerData.nPartID = GlobalConfigData.PartInfoArrayListClone.get(i).nPartID;
			spinnerData.sPartName = GlobalConfigData.PartInfoArrayListClone.get(i).sPartName;
			partList.add(spinnerData);
		}
		adapterPart = new ArrayAdapter<SpinnerPartData>(this.getActivity(), android.R.layout.simple_spinner_item, partList);
		adapterPart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapterPart);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
            	// Position 0 clones the full terminal list and position k clones part k-1's list;
            	// a position past the last part leaves the list empty. For example, with two
            	// parts, position 2 shows the second part.
            	GlobalConfigData.CurrentSelectPartIndex = position;
            	deviceList.clear();
            	if(position == 0){
            		deviceList = (ArrayList<DeviceInfo>) GlobalConfigData.DeviceInfoArrayListClone.clone();
            	}else{
            		if(position-1 < GlobalConfigData.PartInfoArrayListClone.size()){
            			deviceList = (ArrayList<DeviceInfo>) GlobalConfigData.PartInfoArrayListClone.get(position-1).arrayDeviceArrayList.clone();
            		}
            	}
            	ListView listView = (ListView) DeviceView.findViewById(R.id.lxvdevice);
            	// When the chosen list is empty, the list view's adapter is set to null and no
            	// rows are shown.
            	if(deviceList.size() > 0){
            		adapterDevice = new DeviceInfoAdapter(mActivity, R.layout.device_item, deviceList);        		
            		listView.setAdapter(adapterDevice);

            		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            			@Override
            			public void onItemClick(AdapterView<?> parent,View view, int position, long id){
                    		// A tap flips that row's check and records its index; selectFlag takes
                    		// the new state, so checking a row makes the next select-all press
                    		// clear everything.
                    		selectFlag = !deviceList.get(position).isCheck();
                    		deviceList.get(position).setCheck(selectFlag);
                    		GlobalConfigData.CurrentSelectDeviceIndex = position;
                    		adapterDevice.notifyDataSetChanged();	
                    	 }
                    });	
            	}else{
            		listView.setAdapter(null);
            	}
            }
        
            @Override    
            public void onNothingSelected(AdapterView<?> parent) { 
            } 	  
        });
		
		// This first list holds the same DeviceInfo objects as the global list, not a clone; the
		// spinner listener replaces it when a part is picked.
		deviceList.clear();
    	for (int i=0; i<GlobalConfigData.DeviceInfoArrayListClone.size(); i++){
    		DeviceInfo item = GlobalConfigData.DeviceInfoArrayListClone.get(i);
    		deviceList.add(item);
    	}

    	ListView listView = (ListView) DeviceView.findViewById(R.id.lxvdevice);
    	if(deviceList.size() > 0){
    		adapterDevice = new DeviceInfoAdapter(mActivity, R.layout.device_item, deviceList);        		
    		listView.setAdapter(adapterDevice);

    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent,View view, int position, long id){
            		// Same toggle as in the part listener, but this one does not update
            		// CurrentSelectDeviceIndex.
            		selectFlag = !deviceList.get(position).isCheck();
            		deviceList.get(position).setCheck(selectFlag);
            		adapterDevice.notifyDataSetChanged();	
                }
    		});	
    	}else{
    		listView.setAdapter(null);
    	}

    	GlobalConfigData.isEnterDeviceView = true;
    }

    /**
     * Copies state, volume, task type and music name from the global list into the shown rows,
     * pairing them by index and only when both have the same deviceID. With a part shown, row 0
     * may be another terminal than global row 0, and it is then skipped. Check marks are not
     * copied, so selections survive updates.
     */
    public void updateInfo(){
    	for (int i=0; i<GlobalConfigData.DeviceInfoArrayListClone.size(); i++){
    		if(i < deviceList.size()){
    			if(deviceList.get(i).deviceID == GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceID){
            		deviceList.get(i).deviceState = GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceState;
            		deviceList.get(i).deviceVol = GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceVol;
            		deviceList.get(i).deviceTaskType = GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceTaskType;
            		deviceList.get(i).musicName = GlobalConfigData.DeviceInfoArrayListClone.get(i).musicName;
    			}
    		}
    	}
    	// Needs the adapter that showInfo built; the update only touches rows already shown.
    	adapterDevice.notifyDataSetChanged();
    	// Ends with refresh(), so every state update sends another part-list and part-state
    	// request.
    	refresh();
    }

    /**
     * Returns the IDs of checked rows in list order, or an empty list if none is checked. A new
     * list is built on each call, so copies saved in GlobalConfigData keep the selection from the
     * moment they were taken.
     */
    public ArrayList<Integer> getSelectDevice(){
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	for(int i=0; i<deviceList.size(); i++){
    		if(deviceList.get(i).isCheck()){
    			list.add(deviceList.get(i).getDeviceID());
    		}
    	}
    	return list;
    }

    /**
     * Checks only the rows shown; with a part filter, terminals outside that part keep their
     * marks.
     */
    public void selectAll(){
    	for(int i=0; i<deviceList.size(); i++){
    		deviceList.get(i).setCheck(true);
    	}
    	// no adapter exists until the terminal list has arrived
    	if(adapterDevice != null){
    		adapterDevice.notifyDataSetChanged();
    	}
    }
    
    public void selectNone(){
    	for(int i=0; i<deviceList.size(); i++){
    		deviceList.get(i).setCheck(false);
    	}
    	if(adapterDevice != null){
    		adapterDevice.notifyDataSetChanged();
    	}
    }

	/**
	 * Receives a terminal's audio over UDP and plays it; StartListenDevice creates a new instance
	 * each time, and each instance owns one AudioTrack, released when run ends.
	 */
	class ReceiveSoundsThread extends Thread{
		// 音频输出
		private AudioTrack player = null;
		private boolean isRunning = false;
		
		private byte[] recordBytes = new byte[1024];
		
		public ReceiveSoundsThread(){

	         // Plays 16 kHz mono 16-bit PCM in streaming mode, with the smallest buffer the
	         // platform allows for that format.
	         int buffsize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
	         player = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
		}
		
		@Override
		public void run() {
			// Locks on the thread object itself for the whole listening session.
			synchronized (this) {	
				super.run();
			 	try {
			 		// Binds nListenPort, the same port sent to the terminal in the start packet.
			 		DatagramSocket socket = new DatagramSocket(GlobalConfigData.nListenPort);
			 		// The flag is checked only between packets. receive() blocks with no timeout,
			 		// so StopListenDevice also closes this socket, which ends receive() at once.
			 		listenSocket = socket;
			 		while(GlobalConfigData.bListenRunFlag){
			 			
			 			// recordBytes is reused for every packet; a datagram longer than 1024
			 			// bytes is cut to 1024.
			 			DatagramPacket packet = new DatagramPacket(recordBytes, recordBytes.length);
			 			socket.receive(packet);

			 			// 跳过首字节，其余为PCM数据
			 			int bufferLength = packet.getLength();
			 			// For example, a 641-byte packet leaves 640 bytes of PCM, which is 320
			 			// samples or 20 ms at 16 kHz.
			 			byte[] pcmBuffer = Arrays.copyOfRange(packet.getData(), 1, bufferLength);
			 			
			 			player.write(pcmBuffer, 0, pcmBuffer.length);
			 			// play() is called after every write; the first call starts output once
			 			// data is queued.
			 			player.play();
			 		}			 
			 		socket.close();
			 	}catch (SocketException e) {
			 		e.printStackTrace();
			 	} catch (IOException e) {
			 		e.printStackTrace();
			 	}
			 	// Runs after the loop ends and also after receive() throws when StopListenDevice
			 	// closes the socket, so the AudioTrack is released on both paths.
			 	player.release();
			}
		}
		
		public void setRunning(boolean running){
			this.isRunning = running;
		}
	}
}
