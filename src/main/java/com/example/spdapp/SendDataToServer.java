/*
 * Builds binary command frames for a server and writes them to the socket channel held by
 * GlobalNetworkManage.ClientSocket, and runs the timers that keep a session going. Each request
 * method checks that the channel and selector exist, fills a little-endian ByteBuffer that starts
 * with 0xAA55 and a command byte, flips it and writes it once. On an IOException, most of these
 * methods reset the client socket's parameters and reconnect to GlobalConfigData.serverIp. The
 * single instance holds shared state: the fixed-width login name and password buffers, the
 * isRegister flag and the timers. GlobalConfigData supplies the task IDs, device ID, local address
 * and online flags that shape several frames. start() sends the login and then schedules a
 * 3-second heartbeat, while init() starts a 6-second device-state poll and a looper thread for
 * wHandler.
 */
package com.example.spdapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Every frame begins with putShort(0xAA55) under little-endian order, so the first two bytes on
 * the wire are 0x55 then 0xAA, followed by a command byte and a sub-command or mode byte. Many
 * frames then carry a 125-byte device bitmask in which device or channel number n sets bit n%8 of
 * byte n/8.
 */
public class SendDataToServer {
	/*发送数据*/
	public static HashMap<Integer, Integer> TaskCodeHashMap = new HashMap<Integer, Integer>();
	
	/**
	 * Lazily created by getSendDataToServer and shared by all callers, so the name and password
	 * buffers and the timer fields below persist across calls.
	 */
	private static SendDataToServer sendToServer;
	
	/**
	 * Creates the instance on first call and returns the same object afterwards; there is no
	 * locking around the null check.
	 */
	public static  SendDataToServer getSendDataToServer(){
		if(sendToServer == null){
			sendToServer =  new SendDataToServer();
		}
		return sendToServer;
	}
	/*交互的handler*/
	public Handler wHandler;
	//登入是否成功
	public int isRegister=0;
	/**
	 * These counters are reset to 0 by init() along with isRegister.
	 */
	public int sendCount = 0;
	public int reciveCount = 0;
	public int  repeatTaskCode = 0;
	public int repeatSendCout = 0;
	
	private int sendPlayMusic = 0;
	private Timer heartBeatTimer;
	private TimerTask heartBeatTask;

	private Timer terminalTimer;
	private TimerTask terminalTask;
	
	/**
	 * Most frames allocate MAX_BUF_SIZE/10 = 1024 bytes, so the header plus any appended path,
	 * text or mask must fit in 1024 bytes or put() throws BufferOverflowException; the upload-data
	 * frame allocates 2000 instead.
	 */
	private static final int MAX_BUF_SIZE = 10240; 

	/**
	 * Fixed 21-byte name and password fields. Login, logout and device-info fill them from the
	 * login screen, and the heartbeat resends whatever name bytes they last held.
	 */
	private byte[] m_userName =  new byte[21];
	private byte[] m_passWord = new byte[21];
	
	private Timer terStateTimer;
	private TimerTask terStateTask;
private  TimerTask musicTask;
	
	private Timer musicSee;
	
	/**
	 * Private so that the only instance comes from getSendDataToServer.
	 */
	private SendDataToServer(){
		
	};
	/**
	 * init() restarts the device-state poll, clears the login flag and counters, and creates
	 * wHandler on a new looper thread.
	 */
	@SuppressLint("HandlerLeak")
	public void init(){
		// Runs before the flags are cleared; the poll itself only sends while
		// GlobalConfigData.isOnline is true, so it stays idle until something marks the client
		// online.
		requestDeviceStateTimer();
		reciveCount = 0;
		sendCount = 0;
		isRegister=0;
		if(wHandler!=null){
			wHandler = null;
		}
		// wHandler is assigned on the new thread, so it can still be null for a short time after
		// init() returns; code that posts to it must allow for that.
		new Thread(new Runnable() {  
		       public void run() {  
		            Looper.prepare();  
		            // Handler() binds to the looper of the thread that creates it, which is why
		            // Looper.prepare() runs first; without a prepared looper this constructor
		            // throws. Looper.loop() then blocks and dispatches messages for the rest of
		            // the thread's life.
		            wHandler = new Handler() {  
		                public void handleMessage(Message msg) {  
		                    super.handleMessage(msg);  
		                }     
		            };  
		            Looper.loop();  
		        }  
		 }).start(); 
		
	}
	
	
	/*登录服务器*/ 
	public void requstLoginServer(){
		// With no channel or selector, this only starts a new connection and returns without
		// sending the login, so the caller has to call it again once the connection is up.
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null )
		{
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			return;
		}
		
		// These placeholders are replaced by getBytes; they stay as 20 zero bytes only if the GBK
		// charset is reported as unsupported.
		byte[] temp1 = new byte[20];
		byte[] temp2 = new byte[20];
		
		try {
			temp1 = LoginActivity.LOGIN.getUserName().getBytes("GBK");
			temp2 = LoginActivity.LOGIN.getPassword().getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}
		
		// The login frame is 50 bytes: 8 header bytes, a 21-byte name and a 21-byte password.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);

		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);//WORD,2		包头：0XAA55							
		
		m_outBuf.put((byte) 0X30);//byte,1 	消息类型
		
		m_outBuf.put((byte) 0X01);//byte,1	用户类型			
		
		m_outBuf.put((byte) 0X01);//byte,1	用户操作：1
		
		m_outBuf.put((byte) 0X01);//byte,1	源ID
		
		m_outBuf.put((byte) 0X01);//byte,1	目的ID
		
		m_outBuf.put((byte) 0X01);//byte,1	后续数据长度
		
		// a shorter name or password must not keep the tail of the one before
		java.util.Arrays.fill(m_userName, (byte) 0);
		java.util.Arrays.fill(m_passWord, (byte) 0);
		// Copies at most 21 bytes, so a 25-byte name is cut to its first 21. A name of exactly 21
		// bytes fills the field with no trailing zero.
		for(int i=0; i< temp1.length && i < m_userName.length; i++){
			m_userName[i] = temp1[i];
		}
		
		for(int i=0; i< temp2.length && i < m_passWord.length; i++){
			m_passWord[i] = temp2[i];
		}
		
		
		// Because both fields are fixed-width, the password always begins at byte offset 29 (2 + 6
		// + 21), whatever the real name length.
		for(int i = 0; i < m_userName.length; i++){
			m_outBuf.put(m_userName[i]);
		}
		
		for (int i = 0; i <m_passWord.length; i++){
			m_outBuf.put(m_passWord[i]);
		}
		// flip() sets the limit to the 50 bytes written and the position to 0. Without it, write()
		// would send the unused zero tail of the buffer instead of the frame.
		m_outBuf.flip();
		
		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			// After a failed write, the socket is reset and reconnected, but the login frame is
			// not resent here.
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}
			
	};
	
	
	/*发送心跳*/
	public void requestHeartJump() {
		// Unlike login, a missing channel just skips the beat; the timer in start() still raises
		// the heartbeat count on each tick.
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			return;
		}
		
		// Heartbeat frame is 29 bytes: 55 AA F0 01 01 01 08 01 followed by the 21-byte stored
		// name.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0XF0);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X08);
		
		m_outBuf.put((byte) 0X01);
		
		for (int i = 0; i < m_userName.length; i++) {
			
			m_outBuf.put(m_userName[i]);
			
		}
		m_outBuf.flip();

		try {
		
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			// A failed heartbeat write is only printed, with no reconnect; the missed reply is
			// left to the heartbeat count in start().
			e.printStackTrace();
			
		}
		
	};
	/*启动心跳*/
	public void start() {
		
		// The login is sent before the heartbeat timer exists. The timer's first tick does nothing
		// until isRegister has been set to 1.
		requstLoginServer();
		// Cancels any earlier timer first, so calling start() twice does not leave two heartbeat
		// tasks firing.
		stopHeartBeatTimer();
		heartBeatTimer = new Timer();
		heartBeatTask = new TimerTask() {
			
			@Override
			
			public void run() {
				
				// This runs on the Timer's own thread, not the UI thread, so results go to the
				// activity through its Handler.
				if (isRegister ==1 ) {
					
					requestHeartJump();
					GlobalConfigData.heartBeatCount++;	
					 
					// The count rises by one per tick, and nothing here lowers it. Starting from
					// 0, the first two ticks give 1 and 2 and post what=2; the third tick gives 3,
					// clears isOnline and posts what=1.
					if (GlobalConfigData.heartBeatCount > 2) {	//超过2次设置为离线
						GlobalConfigData.isOnline = false;		 
						// hMainActivityHandler may be null while that activity is absent, in which
						// case the state change is not reported.
						if(MainActivity.hMainActivityHandler!= null){
							 Message msg = MainActivity.hMainActivityHandler.obtainMessage();
							 msg.what = 1;
							 MainActivity.hMainActivityHandler.sendMessage(msg);
						 }
					}
					else {
						
						if(MainActivity.hMainActivityHandler!= null){
							 Message msg = MainActivity.hMainActivityHandler.obtainMessage();
							 msg.what = 2;
							 MainActivity.hMainActivityHandler.sendMessage(msg);
						 }
					}
				}
			
			}
			
		};
		//每3s发送一次心跳
		heartBeatTimer.schedule(heartBeatTask, 0, 3000);
		
	};
	
	/**
	 * Static, so the device-state poll is one per process rather than one per instance, and
	 * stopRequestStateTimer affects it from anywhere.
	 */
	private static Timer requstDeviceStateTimer;
	private static TimerTask requstDeviceStateTimerTask;
	/**
	 * Replaces any running poll with a new Timer that fires immediately and then every 6000 ms.
	 */
	public void requestDeviceStateTimer(){
		stopRequestStateTimer();
		requstDeviceStateTimer  = new Timer();
		requstDeviceStateTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Skips the request while offline or while GlobalConfigData.isDownLoadDevice is
				// set, so the poll does not send state requests during a device download.
				if(GlobalConfigData.isOnline && !GlobalConfigData.isDownLoadDevice){
					// Goes through GlobalNetworkManage.SendData rather than this, so the frame
					// comes from whichever sender object that field holds.
					GlobalNetworkManage.SendData.requstGetAllDeviceState();
				}
			}
		};
		
		requstDeviceStateTimer.schedule(requstDeviceStateTimerTask, 0,6000);
	}
	
	/**
	 * Cancels the Timer and its task and nulls both. It can be called when nothing is running, and
	 * it is called before each restart.
	 */
	public void stopRequestStateTimer(){
		if(requstDeviceStateTimer!= null){
			requstDeviceStateTimer.cancel();
			requstDeviceStateTimer = null;
		}
		if(requstDeviceStateTimerTask!= null){
			requstDeviceStateTimerTask.cancel();
			requstDeviceStateTimerTask= null;			
		}
	}
	//停止定时器
	public void stopHeartBeatTimer() {
		
		// Both the Timer and the task are cancelled; a cancelled Timer cannot schedule again,
		// which is why start() always builds a new one.
		if (heartBeatTimer != null) {
			
			heartBeatTimer.cancel();
			
			heartBeatTimer = null;
			
		}
		
		if (heartBeatTask != null) {
			
			heartBeatTask.cancel();
			
			heartBeatTask = null;
			
		}
		
	};
		
	/*分区相关请求*/
	/*获取分区列表信息*/
	public void requestPartIdListInfo() {
		
		
		// Sends an 8-byte partition-list request, 55 AA 82 00 00 00 00 00, with no payload.
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X82);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
			
		m_outBuf.put((byte) 0X00);
		m_outBuf.flip();

		try {
		
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}
			
	};
	
	/*修改分区状态信息*/
	public void requestModifyPartState(ArrayList<PartDevice> deviceList) {
			
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
		}
		
		// Frame is an 8-byte header followed by 4 bytes per device, so at most (1024 - 8) / 4 =
		// 254 entries fit in the buffer.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X83);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		// The count byte keeps only the low 8 bits, e.g. 300 entries give 44, yet every entry is
		// still appended below.
		m_outBuf.put((byte) (deviceList.size() & 0xFF));
			
		m_outBuf.put((byte) 0X00);
		
		for(int i=0; i< deviceList.size(); i++ ){
			
			// ID and state are each cast to 16 bits, so values above 0xFFFF keep only their low
			// bits.
			m_outBuf.putShort((short) (deviceList.get(i).deviceID));
			m_outBuf.putShort((short) (deviceList.get(i).deviceState));
		}
		
		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
	}
	
	/*获取某个分区状态信息*/
	public void requestGetPartState(ArrayList<PartDevice> deviceList) {
		
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		// Same header as the modify request but command 0x84 and 2 bytes per device, so up to
		// (1024 - 8) / 2 = 508 IDs fit.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X84);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) (deviceList.size() & 0xFF));
		
		m_outBuf.put((byte) 0X00);
		
		for(int i=0; i< deviceList.size(); i++ ){
			
			m_outBuf.putShort((short) (deviceList.get(i).deviceID));
			
		}
		
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}
			
	};
	
	
	
	/*设备请求*/
	/*获取分区设备信息*/
	public void requestPartInfo() {
		// The ID map is rebuilt from the checked entries before the connection check, so it
		// changes even when no frame is sent; each key maps to itself, and duplicate IDs collapse
		// into one entry.
		GlobalConfigData.DeviceIDHashMap.clear();
		for(int i=0; i< GlobalConfigData.DeviceInfoArrayListClone.size(); i++){
			if(GlobalConfigData.DeviceInfoArrayListClone.get(i).isCheck){
				GlobalConfigData.DeviceIDHashMap.put(GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceID,GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceID);
			}
		}
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			return;
		}	
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		// Frame is 8 bytes, 55 AA 61 01 01 01 userType 01; requestDeviceInfo uses the same command
		// with 00 as the second byte and appends the name.
		m_outBuf.put((byte) 0X61);	//命令索引值
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put(GlobalConfigData.userType); // 用户类型
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.flip();

		try {
		
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}

	};

	
	
	
	
	/*请求所有设备信息*/
	public void requestDeviceInfo() {
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		// Both name and password are refreshed into the shared buffers, but only the 21-byte name
		// is sent, giving a 29-byte frame.
		byte[] temp1 = new byte[20];
		
		byte[] temp2 = new byte[20];
		
		try {
			
			temp1 = LoginActivity.LOGIN.getUserName().getBytes("GBK");
			
			temp2 = LoginActivity.LOGIN.getPassword().getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}
		
		
		// The shared buffers are not cleared first here, so bytes past the new name's length keep
		// whatever an earlier copy left there.
		for(int i=0; i< temp1.length && i < m_userName.length; i++){
			
			m_userName[i] = temp1[i];
			
		}
		
		for(int i=0; i< temp2.length && i < m_passWord.length; i++){
			
			m_passWord[i] = temp2[i];
		}		
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);

		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X61);	//命令索引值
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);

		m_outBuf.put(GlobalConfigData.userType); // 用户类型
		
		m_outBuf.put((byte) 0X01);

		for (int i = 0; i < m_userName.length; i++) {
			
			m_outBuf.put(m_userName[i]);
			
		}

		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
		
	};
	
	
	
	
	/*获取预先录制音频文件列表信息*/
	public void requestRootMusicInfo() {
	
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {			
			return;					
		}
		
		// Root-list request: 8 bytes, 55 AA 32 00 00 00 00 00, with no path.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X32);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);				//源端ID
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.flip();

		try {
		
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
		
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/*获取子目录音频文件列表信息*/
	
	public void requestMusicInfo(String m_path) {
		
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {			
			return;					
		}		
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X32);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);				//源端ID
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.put((byte) 0X00);		
				
		// The placeholder is replaced by the GBK bytes of m_path; if the charset is reported
		// unsupported, 20 zero bytes are sent as the path.
		byte[]temp3=new byte[20];
		
		try {
			
			temp3=m_path.getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}
		
		// The path follows the 8-byte header with no length field or terminator, so its end is the
		// end of the frame; at most 1016 bytes fit before put() overflows.
		for(int i=0;i<temp3.length;i++){
			
			m_outBuf.put(temp3[i]);
			
		}
		
		m_outBuf.flip();

		try {
	
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	
		/*获取预先录制音频文件列表信息*/
		public void requestRootMusicInfoNew() {
		
			if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {			
				return;					
			}
			
			// Writes the same 8 bytes as requestRootMusicInfo.
			ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
			
			m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			m_outBuf.putShort((short)0xAA55);
			
			m_outBuf.put((byte) 0X32);			//命令码
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);			//源端ID
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.flip();

			try {
			
				GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
			} catch (IOException e) {
				
				e.printStackTrace();
				GlobalNetworkManage.ClientSocket.setParameter();
				GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
				
			}
				
		};
		
		/*获取子目录音频文件列表信息*/
		
		public void requestMusicInfoNew(String m_path) {
			
			if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {			
				return;					
			}		
			
			// Writes the same bytes as requestMusicInfo for the same path.
			ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
			
			m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			m_outBuf.putShort((short)0xAA55);
			
			m_outBuf.put((byte) 0X32);			//命令码
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);			//源端ID
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);
			
			m_outBuf.put((byte) 0X00);		
					
			byte[]temp3=new byte[20];
			
			try {
				
				temp3=m_path.getBytes("GBK");
				
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
				
			}
			
			for(int i=0;i<temp3.length;i++){
				
				m_outBuf.put(temp3[i]);
				
			}
			
			m_outBuf.flip();

			try {
		
				GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
				
			} catch (IOException e) {
				e.printStackTrace();
				GlobalNetworkManage.ClientSocket.setParameter();
				GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
				
			}	
		};
	/*登出服务器*/
	public void requstLoginOut(){
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		// Logout reuses the login layout of 50 bytes with two 21-byte fields.
		byte[] temp1 = new byte[20];
		
		byte[] temp2 = new byte[20];
		
		try {
			
			temp1 = LoginActivity.LOGIN.getUserName().getBytes("GBK");
			
			temp2 = LoginActivity.LOGIN.getPassword().getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}
		
		for(int i=0; i< temp1.length && i < m_userName.length; i++){
			
			m_userName[i] = temp1[i];
		}
		
		for(int i=0; i< temp2.length && i < m_passWord.length; i++){
			
			m_passWord[i] = temp2[i];
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);//head
		
		m_outBuf.put((byte) 0X30);//type
		
		// This byte is the only one that differs from the login frame, 00 instead of 01, so the
		// same header and credentials go out with a different user type.
		m_outBuf.put((byte) 0X00);//userType
		
		m_outBuf.put((byte) 0X01);//oper
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);
		
		m_outBuf.put((byte) 0X01);

		for (int i = 0; i < m_userName.length; i++){
			
			m_outBuf.put(m_userName[i]);
			
		}
		for (int i = 0; i < m_passWord.length; i++) 
		{
			m_outBuf.put(m_passWord[i]);
		}
		
		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {

			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/*播放音乐：策略播放*/
	public void requstPlayMusicT(int playMode, ArrayList<Integer> musicList, ArrayList<Integer> channelArray) {
		
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {
			return;
		}
		
		// 125 mask bytes hold 1000 bits, so channel numbers must be 0 to 999; a channel of 1000 or
		// more gives index 125 and throws ArrayIndexOutOfBoundsException.
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < channelArray.size(); i++) {
			
			if (channelArray.get(i) > maxChlNum) {
				
				maxChlNum = channelArray.get(i);
				
			}
			
			// Each channel sets one bit: channel 10 gives index 1 and bit 2, so byte 1 gains 0x04;
			// channels 3 and 5 together make byte 0 equal 0x28.
			int index = channelArray.get(i) / 8;
			
			int value = (channelArray.get(i) % 8);
			
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
			
		}
		
		// maskLen becomes 1 only when every channel is below 8, i.e. all bits lie in byte 0;
		// otherwise it stays 125. All 125 mask bytes are appended below in both cases.
		if (maxChlNum < 8) {
			
			maskLen = 1;
			
		} 
		
		// 源ID：本机IP最后一段加1000
		int deviceHash = 0;
		String ip = "";
		// For a dotted local address whose last part is 25, the ID becomes 1025. Any other number
		// of parts leaves it 0, and a last part that is not a number makes parseInt throw
		// NumberFormatException.
		String[] str = GlobalConfigData.sLocalIpAddress.split("[.]");
		if(str.length == 4){
			ip = str[3];
			deviceHash = Integer.parseInt(ip) + 1000;
		}
		
		// Layout: 55 AA A9 mode, source ID (2 bytes), music count, maskLen, two zero bytes, 2
		// bytes per music ID, then 125 mask bytes; the 135 fixed bytes leave room for 444 IDs.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0XA9);
		
		m_outBuf.put((byte) playMode);
		
		m_outBuf.putShort((short) (deviceHash & 0xffff));
		
		// Only the low 8 bits of the list size are sent, e.g. 260 IDs give a count of 4 while all
		// 260 are still written.
		m_outBuf.put((byte) (musicList.size() & 0xFF));
		
		m_outBuf.put((byte) maskLen);//需要发送的地址范围
		
		m_outBuf.putShort((short) 0);
		
		//请求设备数据 
		for(int i=0; i< musicList.size(); i++ ){
			
			// Each music ID is masked to 16 bits and written low byte first.
			m_outBuf.putShort((short) (musicList.get(i) & 0xFFFF));
			
		}
		
	
		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}

		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/**
	 * Stop frame for strategy play: 55 AA A9 00, source ID, current task ID, maskLen, then the
	 * 125-byte mask, 133 bytes in all.
	 */
	public void requstStopPlayMusicT(ArrayList<Integer> channelArray) {
		
		if (GlobalNetworkManage.ClientSocket.wChannel == null
					|| GlobalNetworkManage.ClientSocket.wSelector == null) {
			
				return;
				
			}
		
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < channelArray.size(); i++) {
			if (channelArray.get(i) > maxChlNum) {
				maxChlNum = channelArray.get(i);
			}
			int index = channelArray.get(i) / 8;
			int value = (channelArray.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}
		
		if (maxChlNum < 8) {
			maskLen = 1;
		} 
			
		// Derived the same way as in requstPlayMusicT: last address part plus 1000, or 0 when the
		// address does not split into four parts.
		int sourceID = 0;
		String ip = "";
		String[] str = GlobalConfigData.sLocalIpAddress.split("[.]");
		if(str.length == 4){
			ip = str[3];
			sourceID = Integer.parseInt(ip) + 1000;
		}

			ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
			m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
			m_outBuf.putShort((short)0xAA55);
			m_outBuf.put((byte) 0XA9);
			m_outBuf.put((byte) 0X00);
			m_outBuf.putShort((short) (sourceID));
			// Only the low byte of the current task ID is sent, so the server sees task IDs modulo
			// 256.
			m_outBuf.put((byte) (GlobalConfigData.nTaskID & 0xFF));
			m_outBuf.put((byte) maskLen);
		
			for(int j=0; j<m_deviceList.length; j++){
				m_outBuf.put(m_deviceList[j]);
			}

			m_outBuf.flip();

			try {
				GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
				
			} catch (IOException e) {
				e.printStackTrace();
				GlobalNetworkManage.ClientSocket.setParameter();
				GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
				
			}
			
	};
	/*播放音乐：播放一条音频文件 start*/
	
	public void requstPlayMusic(String path, ArrayList<Integer> channelArray) {
	
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {
	
			return;
		}

		// The bitmask rules from requstPlayMusicT apply unchanged: channels 0 to 999, one bit
		// each.
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < channelArray.size(); i++) {
			
			if (channelArray.get(i) > maxChlNum) {
				
				maxChlNum = channelArray.get(i);
				
			}
			
			int index = channelArray.get(i) / 8;
			
			int value = (channelArray.get(i) % 8);
			
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
			
		}
		
		if (maxChlNum < 8) {
			
			maskLen = 1;
			
		} 

		int sourceID = 0;
		
		String ip = "";
		
		String[] str = GlobalConfigData.sLocalIpAddress.split("[.]");
		if(str.length == 4){
			ip = str[3];
			sourceID = Integer.parseInt(ip) + 1000;
		}
		
		// len is the GBK byte count of the path. If the charset is reported unsupported, len stays
		// 0 while the 256-byte zero placeholder is still appended.
		byte[] temp3=new byte[256];
		
		int len = 0;
		
		try {
			
			temp3 = path.getBytes("GBK");
			len = temp3.length;
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}

		// Layout: 55 AA A6 00, source ID, path length byte, maskLen, the path bytes, then the 125
		// mask bytes; after 133 fixed bytes the path can take up to 891 bytes.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XA6);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) sourceID);
		// The length byte keeps len modulo 256, e.g. a 300-byte path reports 44.
		m_outBuf.put((byte) (len & 0xFF));
		m_outBuf.put((byte) (maskLen & 0xFFFF));//需要发送的地址范围
		
		for(int j=0; j<temp3.length; j++){
				m_outBuf.put(temp3[j]);
		}
				
		for(int j=0; j<m_deviceList.length; j++){
					
			m_outBuf.put(m_deviceList[j]);
						
		}

		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
			} catch (IOException e) {
				e.printStackTrace();
				GlobalNetworkManage.ClientSocket.setParameter();
				GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
				
			}	
	};
	
	/*播放音乐：播放一条音频文件 end*/
	
	/*停止播放音乐 start*/
	
	public void requstStopPlayMusic(ArrayList<Integer> channelArray) {
		
		// Stop frame mirrors the single-file play frame with sub-command 01, and the task ID takes
		// the place of the path length; no path is sent.
		if (GlobalNetworkManage.ClientSocket.wChannel == null
					|| GlobalNetworkManage.ClientSocket.wSelector == null) {
			
				return;
				
			}
		
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < channelArray.size(); i++) {
			if (channelArray.get(i) > maxChlNum) {
				maxChlNum = channelArray.get(i);
			}
			int index = channelArray.get(i) / 8;
			int value = (channelArray.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}
		
		if (maxChlNum < 8) {
			maskLen = 1;
		} 
			
		int sourceID = 0;
		String ip = "";
		String[] str = GlobalConfigData.sLocalIpAddress.split("[.]");
		if(str.length == 4){
			ip = str[3];
			sourceID = Integer.parseInt(ip) + 1000;
		}

		// 133 bytes in all: 8 header bytes and the 125-byte mask.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XA6);
		m_outBuf.put((byte) 0X01);
		m_outBuf.putShort((short) (sourceID));
		m_outBuf.put((byte) (GlobalConfigData.nTaskID & 0xFF));
		m_outBuf.put((byte) maskLen);
		
		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}

		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	}
	/*停止播放音乐 end*/
	
	/* 广播，对讲 */
	public void requstCallDevice(ArrayList<Integer> deviceList){
		// Starts a broadcast or intercom call to the devices whose bits are set in the mask;
		// maskLen is not computed here and every frame carries all 125 bytes.
		if (GlobalNetworkManage.ClientSocket.wChannel == null
					|| GlobalNetworkManage.ClientSocket.wSelector == null) {
			
				return;
				
			}
		
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		// 每个设备占一位：第index个设备在第index/8字节的第index%8位
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) > maxChlNum) {
				maxChlNum = deviceList.get(i);
			}
			int index = deviceList.get(i) / 8;
			int value = (deviceList.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}	

		
		// Layout: 55 AA 18 01, own device ID, sampling rate (2 bytes), then the mask, 133 bytes
		// when a rate is written.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X18);
		m_outBuf.put((byte) 0X01);
		// GlobalConfigData.deviceID is cast to 16 bits, so only its low bits go out.
		m_outBuf.putShort((short) ((short)GlobalConfigData.deviceID));
		// The rate comes from serverSamplingRate codes 0 to 3. Any other code writes no rate
		// field, so the mask starts 2 bytes earlier and the frame is 131 bytes.
		switch (GlobalConfigData.serverSamplingRate) {
		case 0:
			// 0xAC44 is 44100 in decimal; as a short it is negative, but the two bytes written, 44
			// AC, are the same.
			m_outBuf.putShort((short) 0xAC44);
			break;
		case 1:
			m_outBuf.putShort((short) 32000);
			break;
		case 2:
			m_outBuf.putShort((short) 16000);
			break;
		case 3:
			m_outBuf.putShort((short) 8000);
			break;
		}
		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}
		
		m_outBuf.flip();
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	/**
	 * Ends a call: 55 AA 18 00, own device ID, a zero byte, the call task ID as one byte, then the
	 * 125-byte mask.
	 */
	public void requstStopCallDevice(ArrayList<Integer> deviceList){
		if (GlobalNetworkManage.ClientSocket.wChannel == null||GlobalNetworkManage.ClientSocket.wSelector == null) {
			
				return;
				
			}
		
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) > maxChlNum) {
				maxChlNum = deviceList.get(i);
			}
			int index = deviceList.get(i) / 8;
			int value = (deviceList.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}	
			
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X18);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) ((short)GlobalConfigData.deviceID));
		m_outBuf.put((byte) 0X00);
		m_outBuf.put((byte) GlobalConfigData.callTaskID);

		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}
		
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};

	
	/**
	 * Volume-up frame: 55 AA 3C 00, device count, two zero bytes, then all 125 mask bytes.
	 */
	public void requstAddVol(ArrayList<Integer> deviceList) { //添加音量
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) > maxChlNum) {
				maxChlNum = deviceList.get(i);
			}
			int index = deviceList.get(i) / 8;
			int value = (deviceList.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}
		
		if (maxChlNum < 8) {
			maskLen = 1;
		} 
		
		byte[] m_devL = new byte[200];
		for(int i=0; i<maskLen; i++){
			m_devL[i] = m_deviceList[i];
		}
		

		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X3C);
		m_outBuf.put((byte) 0X00);
		// The count is the highest device number plus one, not the list size, e.g. devices 3 and
		// 10 give 11; an empty list gives 1.
		m_outBuf.putShort((short) (maxChlNum + 1));
		m_outBuf.putShort((short) 0);
		
		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
	};	
	
	/**
	 * Same layout as requstAddVol with command 0x3D and the same count rule.
	 */
	public void requstReduceVol(ArrayList<Integer> deviceList) { //减少音量
		
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {
			return;
		}
		
		
		 
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) > maxChlNum) {
				maxChlNum = deviceList.get(i);
			}
			int index = deviceList.get(i) / 8;
			int value = (deviceList.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}
		
		if (maxChlNum < 8) {
			maskLen = 1;
		} 
		
		byte[] m_devL = new byte[200];
		for(int i=0; i<maskLen; i++){
			m_devL[i] = m_deviceList[i];
		}
			
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X3D);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) (maxChlNum + 1));
		m_outBuf.putShort((short) 0);
		
		for(int j=0; j<m_deviceList.length; j++){
			m_outBuf.put(m_deviceList[j]);
		}
		
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}

	};
	
	
	/**
	 * Frame: 55 AA AB model, two zero bytes, the current task ID's low byte and 00; only the low 8
	 * bits of model are sent.
	 */
	public void requstNextSong(int model) { //歌曲上下首
		
		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XAB);
		m_outBuf.put((byte) (model & 0xFF));
		m_outBuf.putShort((short) 0);
		
		m_outBuf.put((byte) (GlobalConfigData.nTaskID & 0xFF));
		m_outBuf.put((byte) 0X00);
		
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
		
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/**
	 * Asks for all volumes with 55 AA 64 01 and four zero bytes, 8 bytes in total.
	 */
	public void requstGetAllDeviceVol() { //获取所有设备音量
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
	
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		
		m_outBuf.put((byte) 0X64);

		m_outBuf.put((byte) 0X01);
		
		m_outBuf.putShort((short) 0);
		
		m_outBuf.putShort((short) 0);
	
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	}; 
	
	/**
	 * Shares command 0x64 with the volume requests; sub-command 00 selects device state.
	 */
	public void requstGetAllDeviceState() { //获取所有设备状态信息
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X64);
		m_outBuf.put((byte) 0X00);
		
		// During file playback the two bytes are 01 and the task ID; otherwise both are zero. The
		// frame is 8 bytes either way.
		if(GlobalConfigData.nFilePlayFlag){
			
			m_outBuf.put((byte) 0X01);
			m_outBuf.put((byte) GlobalConfigData.nTaskID);
		}else{
			m_outBuf.putShort((short) 0);	// 任务标号，只有在文件播放的状态下发送
		}
		m_outBuf.putShort((short) 0);
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	}; 
	
	
	/*向服务器请求指定设备音量*/
	public void requstGetDeviceVol(ArrayList<Integer> deviceList) {
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) > maxChlNum) {
				maxChlNum = deviceList.get(i);
			}
			int index = deviceList.get(i) / 8;
			int value = (deviceList.get(i) % 8);
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
		}
		
	
		if (maxChlNum < 8) {
			maskLen = 1;
		} 
		
		// Copies the first maskLen mask bytes into a 200-byte field, so the frame always carries
		// 200 mask bytes: only byte 0 when every device is below 8, or the first 125 with 75 zero
		// bytes after them otherwise.
		byte[] m_devL = new byte[200];
		for(int i=0; i<maskLen; i++){
			m_devL[i] = m_deviceList[i];
		}
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X64);
		m_outBuf.put((byte) 0X01);
		// Count field is a fixed 1 here, unlike the highest-device-plus-one count of the volume up
		// and down frames; the whole frame is 8 + 200 = 208 bytes.
		m_outBuf.putShort((short) 1);
		m_outBuf.putShort((short) 0);
		
		
		for(int j=0; j<m_devL.length; j++){
			m_outBuf.put(m_devL[j]);
		}
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/*监听某个设备*/
	public void requstListenDevice(int deviceID) {
			
		// Listen frame: 55 AA 2A 01, own device ID, target device ID, 8 bytes in all; both IDs are
		// truncated to 16 bits.
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X2A);
		m_outBuf.put((byte) 0X01);
		m_outBuf.putShort((short) (GlobalConfigData.deviceID & 0xFFFF));
		m_outBuf.putShort((short) deviceID);
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
			
	};
	
	/*关闭监听某个设备*/
	public void requstStopListenDevice(int deviceID) {
		// Same 8-byte layout as requstListenDevice with sub-command 00 to end listening.
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X2A);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) (GlobalConfigData.deviceID & 0xFFFF));
		m_outBuf.putShort((short) deviceID);
		m_outBuf.flip();
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
	};
	/**
	 * Requests the timed-task list with 55 AA 3A 00 and four zero bytes.
	 */
	public void requstGetTimeTaskList() { //获取定时任务列表
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X3A);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) 0);
		m_outBuf.putShort((short) 0);
		m_outBuf.flip();
		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
	};
	
	/**
	 * Sends a fixed 11-byte frame: 55 AA D4 01 00 01 00 FF 00, then 10 as a 2-byte little-endian
	 * value (0A 00).
	 */
	public void requstAddTimeTaskList(byte m_DeviceArrayNum, byte m_RootTaskList,
			String m_SelChannelFlag, String m_DeviceArray,
			byte m_TimeFlag, short TaskID) { //添加定时任务， 策略

		if (GlobalNetworkManage.ClientSocket.wChannel == null|| GlobalNetworkManage.ClientSocket.wSelector == null) {
			return;	
		}	
		
		ByteBuffer m_outBuf1 = ByteBuffer.allocate(MAX_BUF_SIZE/10);

		m_outBuf1.order(ByteOrder.LITTLE_ENDIAN);

		m_outBuf1.putShort((short)0xAA55);

		m_outBuf1.put((byte) 0XD4);

		m_outBuf1.put((byte) 0X01);

		m_outBuf1.put((byte) 0X00);

		m_outBuf1.put((byte) 0X01);

		m_outBuf1.put((byte) 0X00);

		m_outBuf1.put((byte) 0XFF);

		m_outBuf1.put((byte) 0X00);

		m_outBuf1.putShort((short) 10);	//策略

		m_outBuf1.flip();

		try {

			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf1);

		} catch (IOException e) {

			e.printStackTrace();

			GlobalNetworkManage.ClientSocket.setParameter();

			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);

		}

	}; 


	
	/*删除定时任务，策略*/
	public void requstDeleteTimeTask(short TaskID) {
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		// Delete frame: 55 AA D6 00, the task ID as 2 little-endian bytes, then two zero bytes.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XD6);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) TaskID);
		m_outBuf.putShort((short) 0);
		m_outBuf.flip();

		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
				
	};
	
	/**
	 * Remote-key frame: 55 AA 63, the low byte of type, then four zero bytes.
	 */
	public void requstRemoteFun(int type) {	//遥控器功能键
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X63);
		m_outBuf.put((byte) (type & 0xFF));
		m_outBuf.putShort((short) 0);
		m_outBuf.putShort((short) 0);
		m_outBuf.flip();
		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
		
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	
	/**
	 * Play/pause frame: 55 AA A0, the low byte of Type, two zero bytes, the task ID's low byte and
	 * 00.
	 */
	public void requstPlayPause(int Type) {	//播放、暂停
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			return;
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XA0);
		m_outBuf.put((byte) (Type & 0xFF));
		m_outBuf.putShort((short) 0);
		m_outBuf.put((byte) (GlobalConfigData.nTaskID & 0xFF));
		m_outBuf.put((byte) 0X00);
		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	}
	
	/**
	 * Directory name follows the 8-byte header as raw GBK bytes with no length or terminator, so
	 * the name can take up to 1016 bytes.
	 */
	public void requestNewDir(String albumName) { //新建文件夹
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X35);
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) 0);
		m_outBuf.putShort((short) 0);
		
		byte[] m_DirName=new byte[256];
		
		try {
			m_DirName = albumName.getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for(int j=0;j<m_DirName.length;j++){
			m_outBuf.put(m_DirName[j]);
		}
		 
		m_outBuf.flip();	 	   
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
		
	/**
	 * Fields go out in the order album name, song name, new name, which is not the parameter
	 * order. They are zero-padded to 200, 200 and 160 bytes, making a 568-byte frame.
	 */
	public void requestEditName(String strNewName,String strAlbumName,String strSongName,byte btFlag) { //修改文件夹，文件名称
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X37);
		m_outBuf.put((byte) (btFlag & 0xFF));
		m_outBuf.putShort((short) 0);
		m_outBuf.putShort((short) 0);
		// Each name must encode to no more than its field width (160 for the new name, 200 for the
		// others); a longer name makes the copy loops below throw ArrayIndexOutOfBoundsException.
		byte[] m_NewName=new byte[160];
		byte[] m_AlbumName=new byte[200];
		byte[] m_SongName=new byte[200];
		
		byte[] temp1=new byte[160];
		byte[] temp2=new byte[200];
		byte[] temp3=new byte[200];
		try {
			temp1 = strNewName.getBytes("GBK");
			temp2 = strAlbumName.getBytes("GBK");
			temp3 = strSongName.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		}
		
		// Copying into zeroed fixed arrays leaves the unused tail of each field as zero bytes,
		// which marks where each name ends.
		for(int i=0;i<temp2.length;i++){
			m_AlbumName[i] = temp2[i];
		}
		
		for(int i=0;i<temp3.length;i++){
			m_SongName[i] = temp3[i];
		}

		for(int i=0;i<temp1.length;i++){
			m_NewName[i] = temp1[i];
		}
		
		for(int j=0;j<m_AlbumName.length;j++){
			m_outBuf.put(m_AlbumName[j]);
		}
		
		for(int j=0;j<m_SongName.length;j++){
			m_outBuf.put(m_SongName[j]);
		}

		for(int j=0;j<m_NewName.length;j++){
			m_outBuf.put(m_NewName[j]);
		}
		
		m_outBuf.flip();
		
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	/**
	 * Delete frame: 55 AA 36, the low byte of option, four zero bytes, then the GBK path with no
	 * terminator.
	 */
	public void requestDeleteSong(String strDelPath, int option) {  //删除歌曲
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X36);
		m_outBuf.put((byte) (option & 0xFF) );
		m_outBuf.putShort((short) 0);
		m_outBuf.putShort((short) 0);
		
		byte[] m_DelPath=new byte[256];
		
		try {
			m_DelPath = strDelPath.getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		for(int j=0; j< m_DelPath.length; j++){
			
			m_outBuf.put(m_DelPath[j]);
			
		}

		m_outBuf.flip();
		
		
		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	/**
	 * Upload announcement: 55 AA 38 FF, the file size as a 4-byte little-endian int, then the GBK
	 * path; requestUploadMusicData then sends the content.
	 */
	public void requestUploadMusic(String strMusicPath,int nMusicSize){ //上传歌曲1
	    if( GlobalNetworkManage.ClientSocket.wChannel == null ||GlobalNetworkManage.ClientSocket.wSelector == null)
	    {
	    	return;
	    }
	    ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
	    m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X38);
		m_outBuf.put((byte) 0XFF);
		// putInt writes low byte first under the buffer's order, e.g. 1000 goes out as E8 03 00
		// 00.
		m_outBuf.putInt(nMusicSize);			//音乐文件大小
	    
	    byte[] temp1=new byte[256];
	    
	    try {
			temp1 = strMusicPath.getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    for(int i=0;i<temp1.length;i++){
	    	m_outBuf.put(temp1[i]);
	    }

	    m_outBuf.flip();


		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}	
	};
	
	/**
	 * Sends one chunk of file content. The 2000-byte buffer leaves 1992 bytes after the 8-byte
	 * header, and a larger lpPackData overflows.
	 */
	public void requestUploadMusicData(int TotalLength, int nPackIndex, int nPackLength, byte[] lpPackData){	//上传歌曲2，音乐分包上传
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		// Sized separately from MAX_BUF_SIZE/10 so a chunk can be larger than the 1024-byte frames
		// elsewhere.
		ByteBuffer m_outBuf = ByteBuffer.allocate(2000);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XD0);
		// Only the low byte of the total and of the packet index are sent, e.g. a total of 260
		// goes out as 4.
		m_outBuf.put((byte) (TotalLength & 0xFF));
		m_outBuf.put((byte) (nPackIndex & 0xFF));
		m_outBuf.put((byte) 0X00);
		m_outBuf.putShort((short) nPackLength);
		// All of lpPackData is appended whatever nPackLength says; the length field only records
		// the value passed in, cut to 16 bits.
		for(int j=0; j< lpPackData.length; j++){
			m_outBuf.put(lpPackData[j]);
		}
		 
		m_outBuf.flip();
		
		
		try {
			
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}
	
	};
	
	/**
	 * Download request: 55 AA 39 FF, a zero 4-byte int in place of the size, then the GBK path.
	 */
	public void requestDownloadMusic(String strDownPath){ //开始下载歌曲
		
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X39);
		m_outBuf.put((byte) 0XFF );
		// The size slot is zero because, unlike an upload, the client does not know the file size.
		m_outBuf.putInt(0);
		byte[] temp1=new byte[256];	
		try {
			temp1 = strDownPath.getBytes("GBK");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for(int i=0; i<temp1.length; i++){
			m_outBuf.put(temp1[i]);
		}
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}
	};
	
	/**
	 * Fixed 8-byte request, 55 AA D1 followed by five 01 bytes, with no arguments.
	 */
	public void requestDownloadMusicData(){	//下载歌曲2，音乐分包下载
		if(GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null ) {
			
			return;
			
		}
		
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0XD1);
		m_outBuf.put((byte) 0X01);
		m_outBuf.put((byte) 0X01);
		m_outBuf.put((byte) 0X01);
		m_outBuf.put((byte) 0X01);
		m_outBuf.put((byte) 0X01);
		m_outBuf.flip();
		
		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
		}	
	};
	
	
	/*实时播放文字指令cmd = 'B',策略类*/
	public void requstPlayTTsReal(String text, ArrayList<Integer> deviceList){

		if (GlobalNetworkManage.ClientSocket.wChannel == null || GlobalNetworkManage.ClientSocket.wSelector == null) {
			return;
		}

		// Builds the same bitmask as the play commands, but only the first maskLen bytes are
		// written below.
		int maskLen = 125;
		byte[] m_deviceList = new byte[maskLen];
		//数组初始化为0
		for(int i=0; i<m_deviceList.length; i++){
			m_deviceList[i] = 0X00;
		}
		
		int maxChlNum = 0;
		
		for (int i = 0; i < deviceList.size(); i++) {
			
			if (deviceList.get(i) > maxChlNum) {
				
				maxChlNum = deviceList.get(i);
				
			}
			
			int index = deviceList.get(i) / 8;
			
			int value = (deviceList.get(i) % 8);
			
			m_deviceList[index] = (byte) (m_deviceList[index] | (1<<value));
			
		}
		
		// Same test as maxChlNum < 8. For devices 2 and 5, maskLen is 1 and the single mask byte
		// is 0x24 (bit 2 = 0x04, bit 5 = 0x20).
		if (maxChlNum+1 <= 8) {
			
			maskLen = 1;
			
		}

		byte[] temp3=new byte[256];
		
		int len = 0;
		try {
			temp3 = text.getBytes("GBK");
			len = temp3.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String ip = "";
		int sourceID = 0;
		String[] str = GlobalConfigData.sLocalIpAddress.split("[.]");
		if(str.length == 4){
			ip = str[3];
			sourceID = Integer.parseInt(ip) + 1000;
		}

		// Layout: 55 AA 42 00 01 00, maskLen, 00, then maskLen mask bytes, then the GBK text with
		// no length field, so the text ends where the frame ends.
		ByteBuffer m_outBuf = ByteBuffer.allocate(MAX_BUF_SIZE/10);
		m_outBuf.order(ByteOrder.LITTLE_ENDIAN);
		m_outBuf.putShort((short)0xAA55);
		m_outBuf.put((byte) 0X42);
		m_outBuf.put((byte) 0X00);
		m_outBuf.put((byte) 0X01);
		m_outBuf.put((byte) 0X00);
		m_outBuf.put((byte) maskLen);
		m_outBuf.put((byte) 0X00);
		
		// Sending only maskLen bytes makes the frame 9 bytes plus text when all devices are below
		// 8, and 133 bytes plus text otherwise.
		for(int i=0; i<maskLen; i++){
			m_outBuf.put(m_deviceList[i]);
		}
		
		for(int j=0; j<temp3.length; j++){
			m_outBuf.put(temp3[j]);
		}
		
		m_outBuf.flip();

		try {
			GlobalNetworkManage.ClientSocket.wChannel.write(m_outBuf);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			GlobalNetworkManage.ClientSocket.setParameter();
			GlobalNetworkManage.ClientSocket.CreateConnect(GlobalConfigData.serverIp);
			
		}			
	};
	
	
	
	
	
	/*各种工具函数*/
	/*高位在前*/
	public String ipIntToString(int ip) {		
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."+ ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
		
	}
	/*低位在前*/
	public String ipIntToString1(int ip) {		
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF) ;
	
	}
	
	
	/** 
	 * 把IP地址转化为整数，第一段在最低字节；非IPv4地址返回0
	 */  
	public int ipToInt(String ipAddr) {  
	    // Input is checked against the IPv4 pattern first, so the substring and parseInt calls
	    // below only see four parts in the range 0 to 255.
	    boolean isIPv4=isIPv4Address(ipAddr);  
	    if(!isIPv4)  
	   return 0;  
	       
	    int[] b  = new int[4] ;  
	    int result = 0;  
	    int index1 = ipAddr.indexOf(".");  
	    int index2 = ipAddr.indexOf(".", index1 + 1);  
	    int index3 = ipAddr.indexOf(".", index2 + 1);  
	    b[0] = Integer.parseInt(ipAddr.substring(0, index1));  
	    b[1] = Integer.parseInt(ipAddr.substring(index1 + 1, index2));  
	    b[2] = Integer.parseInt(ipAddr.substring(index2 + 1, index3));  
	    b[3] = Integer.parseInt(ipAddr.substring(index3 + 1));  
	    // The first part goes into the lowest byte: parts 1, 2, 3, 4 give 0x04030201. A last part
	    // of 128 or more sets the sign bit, so the int is negative.
	    result = ((b[3] << 24) + (b[2] << 16) + (b[1] << 8) + b[0]);   
	       
	    return result;  
	}    
	
	public String longToIP(long ip) {		
    	StringBuffer sb = new StringBuffer("");		
    	sb.append(String.valueOf((ip >>> 24)));
    	sb.append(".");		
    	sb.append(String.valueOf((ip & 0x00FFFFFF) >>> 16));		
    	sb.append(".");		
    	sb.append(String.valueOf((ip & 0x0000FFFF) >>> 8));		
    	sb.append(".");		
    	sb.append(String.valueOf((ip & 0x000000FF)));		
    	return sb.toString();
    }
    
    private boolean isIPv4Address(String ipAddr)  
    {  
       //单段地址：0-255
       String oneChunk = "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])";  
      
       //地址正规表达  
       String regex = oneChunk + "(\\." + oneChunk + "){3}";  
      
       //匹配  
       Pattern pattern = Pattern.compile(regex);  
      
       //返回是否匹配  
       return pattern.matcher(ipAddr).matches();  
    }
    
    
    /**
     * Walks every network interface and returns the text of the first non-loopback IPv4 address
     * found, in the order the platform enumerates them.
     */
    public String getLocalIP(Context ctx){
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// IPv6 and loopback addresses are skipped, so a device with only those yields
					// no address.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		// Returned when no such address exists or when listing the interfaces throws
		// SocketException, so callers must handle null.
		return null;
	}
    

}
