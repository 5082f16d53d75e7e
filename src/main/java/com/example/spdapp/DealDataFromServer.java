/*
 * Decodes UDP replies from the server and turns them into shared application state and screen
 * notifications. dealWithKey reads one datagram from a ready DatagramChannel into a fresh buffer
 * and passes it to dealWithData. dealWithData reads a little-endian header (a 2-byte version, then
 * a 1-byte command) and switches on the command to parse the rest. Results go into static
 * collections and flags of GlobalConfigData, and follow-up requests go out through
 * GlobalNetworkManage.SendData. Screens are told by Message codes posted to handlers held by
 * LoginActivity, DeviceFragment and MusicFragment, and only when those handlers are non-null.
 * Replies chain in a set order: a successful login requests partitions and the root music list,
 * and a finished partition list requests the device list, which groups devices using the partition
 * clone made just before.
 */
package com.example.spdapp;

import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;

/**
 * Shared instance handed out by getDealDataFromServer. Its only instance field is the download
 * stream, so every file block of one download must pass through this same object.
 */
public class DealDataFromServer
{
	private static  DealDataFromServer dealFromServer;

	//获取本类的唯一实例
	public static DealDataFromServer getDealDataFromServer() 
	{
		// Created on the first call; every later call returns the same object.
		if(dealFromServer == null)
		{
			dealFromServer = new DealDataFromServer();
		}		
		return dealFromServer;
	}
	
	/**
	 * Stream of the file being downloaded through 0xD1 blocks. A block carrying the start flag
	 * opens it in append mode, every block writes to it, and the block carrying the end flag
	 * closes it. It stays set between datagrams because this object persists.
	 */
	FileOutputStream m_FileRecive;
	   
	
	/********************************
	 * 描述：处理从服务器传过来的数据信息
	 *******************************/
	public void dealWithData(ByteBuffer byteBuffer, int nLenth)
	{	
		// rewind moves the position back to 0, so parsing starts at the first datagram byte
		// wherever the read left it. The limit is not changed, so remaining() below counts up to
		// the buffer's capacity rather than to nLenth.
		byteBuffer.rewind();
		// Every multi-byte field of this protocol is little-endian. This must be set before the
		// first getShort, because a fresh ByteBuffer defaults to big-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The version is read only to step past it; the command byte follows.
		short nVersion = byteBuffer.getShort();
		byte byCmd = byteBuffer.get();
		// Masking with 0xff turns the signed byte into 0..255, so commands such as 0xAB or 0xD1
		// match their case labels; without the mask 0xD1 would read as -47.
		int nCmd = byCmd& 0xff;
		switch(nCmd)
		{
			//登录服务器
			case 0x30:
			{	
				// Login body: a reserve byte, a power-flag byte, the result, the user type, the
				// device ID, then a 2-byte length that is read but never used.
				Log.d("TestValue","服务器回复登录信息");
				byte byReserve = byteBuffer.get();					
				byte byPowerFlag = byteBuffer.get();
				
				// Each of the low four bits becomes its own 0/1 permission. For example 0x05 gives
				// call control 1, timed task 0, media 1 and volume 0.
				GlobalConfigData.pwrCallDeviceControl = byPowerFlag&0x01;
				GlobalConfigData.pwrTimetaskControl = (byPowerFlag>>1)&0x01;
				GlobalConfigData.pwrMediaControl = (byPowerFlag>>2)&0x01;
				GlobalConfigData.pwrVolControl = (byPowerFlag>>3)&0x01;
				
				byte login_result = byteBuffer.get();
				GlobalConfigData.userType = byteBuffer.get();
				byte deviceId = byteBuffer.get();
				short nByteLenth = byteBuffer.getShort();
				
				//登录成功
				if(login_result == 0)
				{
					// Result 0 is success: the client is flagged as registered and its send
					// counter is zeroed before anything else happens.
					GlobalNetworkManage.SendData.isRegister = 1;
					GlobalNetworkManage.SendData.sendCount = 0;
					//登录到主界面
					if(LoginActivity.wLoginHandler != null && GlobalConfigData.isLoginMainActivity == false)
					{		
						// The flag is set before posting, so repeated success replies post message
						// 1 to the login screen only once.
						GlobalConfigData.isLoginMainActivity = true;
						Message message = LoginActivity.wLoginHandler.obtainMessage(1);
						message.arg1 = login_result;
						LoginActivity.wLoginHandler.sendMessage(message); 
					}
					GlobalConfigData.isOnline = true;
					GlobalConfigData.deviceID = deviceId;
					// Success chains two requests; the partition reply in case 0x61 in turn
					// requests devices once its list is complete.
					GlobalNetworkManage.SendData.requestPartInfo();
					GlobalNetworkManage.SendData.requestRootMusicInfo();
				}
				else//登录失败
				{
					// Any non-zero result is posted as message 2, with the code in arg1, each time
					// such a reply arrives.
					if(LoginActivity.wLoginHandler != null)
					{
						Message message = LoginActivity.wLoginHandler.obtainMessage(2);
						message.arg1 = login_result;
						LoginActivity.wLoginHandler.sendMessage(message); 				
					}
				}
			}
			break;
			
			//获取分区信息
			case 0x61:
			{
				// Clears the shared heartBeatCount, as several replies do; login, state-query and
				// file-block replies do not. The next body byte selects the layout: 1 means a
				// partition list, and any other value means a device list.
				GlobalConfigData.heartBeatCount = 0;
				//分区信息获取成功
				if(byteBuffer.get() == 1)
				{
					Log.d("TestValue","服务器回复分区信息");
					// A list may span several datagrams. clear=1 starts a fresh list, finish=1
					// marks the last packet, and packets in between only append.
					byte bClear = byteBuffer.get();  //是否清空列表
					byte bFinish = byteBuffer.get();//是否获取完成
					byte bPartNum = byteBuffer.get();//分区数量
					byte bReserve = byteBuffer.get();   //保留
					
					if(bClear == 1)
						GlobalConfigData.PartInfoArrayList.clear();
					
					String sCName = null;//分区名
				    // Each partition record is a 2-byte ID, a 1-byte name length, that many GBK
				    // name bytes and one reserve byte.
				    for(int nCount = 0;nCount < bPartNum;nCount++)
				    {
				    	short nPid = byteBuffer.getShort();
				    	byte bNameLenth = byteBuffer.get();
				    	// A negative length (a byte above 127) or a length past the remaining
				    	// bytes stops the loop and keeps the records already added. remaining()
				    	// here is measured to the buffer capacity.
				    	if(bNameLenth < 0 || bNameLenth > byteBuffer.remaining())
				    		break;
				    	byte bName[] = new byte[bNameLenth];				    	
				    	byteBuffer.get(bName);
				    	try
				    	{
				    		// trim drops padding around the decoded name. If decoding raises, the
				    		// name becomes empty and the record is still added.
				    		sCName = new String(bName, "GBK").trim();			    		
						}
				    	catch (IOException e)
				    	{
							e.printStackTrace();
							sCName = "";
						}
				    	byte PartReserve = byteBuffer.get();
				    	PartInfo tag= new PartInfo();
				    	tag.nPartID = nPid;
				    	tag.sPartName = sCName;					    				    				    	
				    	GlobalConfigData.PartInfoArrayList.add(tag);  
				    }
				    
				    if(bFinish == 1)
					{
				    	// ArrayList.clone is shallow, so the clone shares its PartInfo objects
				    	// with the list. The device branch below attaches devices to partitions in
				    	// this clone, so the clone must exist before device info arrives.
				    	GlobalConfigData.PartInfoArrayListClone = (ArrayList<PartInfo>) GlobalConfigData.PartInfoArrayList.clone();    		    			
		    			// Device info is requested only after the partition list is complete.
		    			GlobalNetworkManage.SendData.requestDeviceInfo();
					}
				}
				else
				{
					Log.d("TestValue","服务器回复终端信息");
					// Device packets use the same clear/finish scheme. A clear also empties the
					// unpartitioned list and raises isDownLoadDevice, which the finish packet
					// lowers again.
					byte bClear = byteBuffer.get();  //是否清空列表
					byte bFinish = byteBuffer.get(); //是否描述完毕   0/1
					byte bTotal = byteBuffer.get();   //本包终端数量
					byte bReserve = byteBuffer.get();  //备用
					
					if(bClear == 1)
					{
						GlobalConfigData.DeviceInfoArrayList.clear();
						GlobalConfigData.DeviceInfoNoPartArrayList.clear();
						GlobalConfigData.isDownLoadDevice = true;
					}

				    for(int nCount = 0;nCount < bTotal;nCount++)
				    {
				    	// Each device record holds: a 2-byte ID, volume, a 2-byte partition ID (-1
				    	// for none), a flag byte, the task count, a 4-byte IP, the name length,
				    	// the music-name length, both GBK names and a reserve byte.
				    	short nDeviceID = byteBuffer.getShort();//终端ID
				    	byte nDeviceVol = byteBuffer.get();//音量
				    	short nDevicePid = byteBuffer.getShort();//所属区 -1	时	未分区
				    	byte byFlag = byteBuffer.get();//播放状态， 任务类型
				    	// The top bit of the flag is the play state and the low seven bits are the
				    	// task type; for example 0x83 gives state 1 and type 3. The &0x01 after
				    	// the shift is needed because the signed byte is sign-extended.
				    	byte nDeviceState = (byte) ((byFlag>>7)&0x01);
				    	byte nDeviceTaskType = (byte) ((byFlag)&0x7f);
				    	byte nDeviceTaskNum = byteBuffer.get();//终端所属任务个数
				    	int nDeviceIP = byteBuffer.getInt();
				    	byte UserLen = byteBuffer.get();
				    	byte MusicLen = byteBuffer.get();
				    	String sUName = ""; 
				    	String sMName = ""; 
				    	// Names are read only for positive lengths, so a length of 0 or less
				    	// leaves an empty string. A failed decode also leaves the name empty.
				    	if(UserLen > 0)
				    	{
					    	byte UserName[] = new byte[UserLen];
						    byteBuffer.get(UserName); 
						    try
					    	{
					    		sUName = new String(UserName, "GBK").trim();
							}
					    	catch (IOException e)
					    	{
								e.printStackTrace();
							}
				    	}
				    	if(MusicLen > 0)
				    	{
					    	byte MusicName[] = new byte[MusicLen];
						    byteBuffer.get(MusicName); 
						    try
					    	{
					    		sMName = new String(MusicName, "GBK").trim();
							}
					    	catch (IOException e)
					    	{
								e.printStackTrace();
							}
				    	}
				    	byte bDeviceReserve = byteBuffer.get();//保留
				    				
				    	String sDeviceIP = GlobalNetworkManage.SendData.ipIntToString1(nDeviceIP);				    	
				    				    				    					    	
				    	DeviceInfo tag= new DeviceInfo();
				    	tag.deviceID = nDeviceID;
				    	// The raw integer IP is stored, not its string form.
				    	tag.deviceIP = nDeviceIP;
				    	tag.deviceVol = nDeviceVol;
				    	tag.deviceName = sUName;
				    	tag.musicName = sMName;
				    	tag.taskNum = nDeviceTaskNum;
				    	tag.deviceState = nDeviceState;
				    	tag.deviceTaskType = nDeviceTaskType;
				    	
				    	//获得以前勾选过此设备
				    	for(Integer it:GlobalConfigData.DeviceIDHashMap.keySet())
				    	{
				    		// A device whose ID is already a key of DeviceIDHashMap is created
				    		// with isCheck set.
				    		if(it == nDeviceID)
				    		{				    			
				    			tag.isCheck = true;
				    			break;
				    		}	
				    	}	
				    				    				    					
				    	GlobalConfigData.DeviceInfoArrayList.add(tag);
				    		
				    	// The device is also attached to the first partition in the clone with a
				    	// matching ID; if no ID matches, it joins none of them.
				    	for(int nPartCount = 0;nPartCount < GlobalConfigData.PartInfoArrayListClone.size();nPartCount++)
				    	{
				    		if(GlobalConfigData.PartInfoArrayListClone.get(nPartCount).nPartID == nDevicePid)
				    		{
				    			GlobalConfigData.PartInfoArrayListClone.get(nPartCount).arrayDeviceArrayList.add(tag);
				    			break;
				    		}	    		
				    	}
				    	
				    	// Partition ID -1 also puts the device on the unpartitioned list.
				    	if(nDevicePid == -1)
				    	{
				    		GlobalConfigData.DeviceInfoNoPartArrayList.add(tag); 
				    	}
				    		
				    }
				    
				    if(bFinish == 1)
					{
						// On the last packet a partition with ID 800 is appended to the clone,
						// carrying a shallow copy of the unpartitioned devices. The device list is
						// then cloned and its size recorded as nDeviceNum.
						PartInfo tag= new PartInfo();
			    		tag.nPartID = 800;
			    		tag.sPartName = "未分区";		    			
			    		GlobalConfigData.PartInfoArrayListClone.add(tag);
			    						    							    			
			    		int nSize = GlobalConfigData.PartInfoArrayListClone.size()- 1;
			    		GlobalConfigData.PartInfoArrayListClone.get(nSize).arrayDeviceArrayList = (ArrayList<DeviceInfo>) GlobalConfigData.DeviceInfoNoPartArrayList.clone();
			    				    		
			    		//克隆终端列表
				    	GlobalConfigData.DeviceInfoArrayListClone = (ArrayList<DeviceInfo>) GlobalConfigData.DeviceInfoArrayList.clone();	
	    				    				    				    		
				    	//记录设备总数
				    	GlobalConfigData.nDeviceNum = GlobalConfigData.DeviceInfoArrayListClone.size();		    				    	
				    	
		    			// The device screen gets message 7 while isEnterDeviceView is true, and 1
		    			// otherwise. With no handler registered nothing is posted, but the lists
		    			// are still updated.
		    			if(DeviceFragment.wDeviceListHandler != null)
		    			{
		    				Message msg = DeviceFragment.wDeviceListHandler.obtainMessage();
		    				
		    				if(GlobalConfigData.isEnterDeviceView == true)
		    				{
		    					msg.what = 7;
		    				}
		    				else
		    				{
		    					msg.what = 1;
		    				}
		    				DeviceFragment.wDeviceListHandler.sendMessage(msg);
		    			}
		    						    			
		    			GlobalConfigData.isDownLoadDevice = false;
					}
				}

			}
			break;  
						
			//获取音乐列表
			case 0x32:
			{				
				// Music list body: a reserve byte, the clear flag, the finish flag, an entry count
				// that is not used, and a spare byte. The text follows these.
				GlobalConfigData.heartBeatCount = 0;
				byte bReserve = byteBuffer.get();  //保留
				byte bClear = byteBuffer.get();  //是否清空列表
				byte bFinish = byteBuffer.get(); //是否描述完毕   0/1
				byte bCount = byteBuffer.get();   //列表节点总数
				byte bReserve2 = byteBuffer.get();  //备用
		    					    			    			
				if(bClear == 1)
					GlobalConfigData.MusicInfoArrayList.clear();

				// The text is everything after the 8 header bytes (3 in the header plus 5 read
				// here), sized from the received length; a 50-byte datagram yields 42 text bytes.
				// A datagram shorter than 8 bytes makes the size negative, which throws.
				byte listDesc[] = new byte[nLenth-8];
				byteBuffer.get(listDesc); 
			    String musicName = "";		    
			    try
		    	{
			    	musicName = new String(listDesc, "GBK").trim();
			    	Log.d("TestValue", musicName);
				}
		    	catch (IOException e)
		    	{
					e.printStackTrace();
				}
			    
			    if(!musicName.equals(""))
			    {			    	
			    	// The text is split at '*' (the character class makes it literal). Entries
			    	// before the first '*' are separated by ':'. The part after it, when present,
			    	// is the directory path given to every entry; any further parts are ignored.
			    	String strArray[] = musicName.split("[*]");
			    	
			    	//有音乐名与路径
			    	if(strArray.length > 1)
			    	{		    		
			    		String listDescArray[] = strArray[0].split("[:]");			
				    	String musicTime = "";
				    	String songName = "";
				    	String musicPath = "";
				    	String sType = "";
				    	String musicPID = "";

				    	for(int i = 0;i < listDescArray.length;i++)
				    	{
				    		MusicInfo tag= new MusicInfo();

				    		musicPath = listDescArray[i];
				    		// The first character of each entry is its type: "1" marks a music
				    		// file, and anything else marks a directory named by the rest of the
				    		// entry.
				    		sType = musicPath.substring(0, 1); 
				    		musicPath = musicPath.substring(1, musicPath.length());

				    		if(sType.equals("1"))//音乐
				    		{		    				
				    			// A music entry goes on with 4 hex digits of duration in seconds,
				    			// 4 hex digits of music ID, then the name. For example
				    			// "1003C0012Song" gives 60 s, ID 18 and the name "Song".
				    			musicTime = musicPath.substring(0, 4);
				    			musicPID = musicPath.substring(4, 8);
				    			songName = musicPath.substring(8, musicPath.length());
				    			
				    			int nMID = Integer.valueOf(musicPID,16);
				    			int nSeconds = Integer.valueOf(musicTime,16);
					    		// The duration is shown as HH:MM:SS, with a leading 0 below 10.
					    		// 0x0E10 = 3600 s gives "01:00:00", and the 4-digit maximum 0xFFFF
					    		// = 65535 s gives "18:12:15".
					    		int nHours = nSeconds / 3600;
					    		String sHours = "";
					    		if(nHours > 9)
					    			sHours += "";
					    		else
					    			sHours += "0";					    		
					    		
					    		sHours += nHours;
					    		int nMinutes = nSeconds % 3600 /60;
					    		String sMinutes = "";
					    		if(nMinutes > 9)
					    			sMinutes += "";
					    		else
					    			sMinutes += "0";
					    		
					    		sMinutes += nMinutes;
					    		int nS = nSeconds % 60;
					    		String sS = "";
					    		if(nS > 9)
					    			sS += "";
					    		else
					    			sS += "0";
					    		
					    		sS += nS;
					    		sHours += ":";
					    		sHours += sMinutes;
					    		sHours += ":";
					    		sHours += sS;
				    			
				    			tag.bCurrentType = true;
				    			tag.sMusicName = songName; 
				    			tag.sMusicTime = sHours; 
				    			tag.sDirPath = strArray[1]; 
				    			tag.sDirName = "";
				    			tag.nMusicID = nMID;
				    		}
				    		else//目录
				    		{
				    			tag.bCurrentType = false;
				    			tag.sDirName = musicPath; 
				    			tag.sDirPath = strArray[1]; 
				    			tag.sMusicName = "";
				    			tag.sMusicTime = "";
				    		}
				    		
				    		GlobalConfigData.MusicInfoArrayList.add(tag);
				    	}
			    	}//仅有音乐名
			    	else
			    	{
			    		
			    		// Same parsing as the branch above, but with no '*' every entry gets an
			    		// empty directory path.
			    		String listDescArray[] = strArray[0].split("[:]");			
				    	String musicTime = "";
				    	String songName = "";
				    	String musicPath = "";
				    	String sType = "";
				    	String musicPID = "";

				    	for(int i = 0;i < listDescArray.length;i++)
				    	{
				    		MusicInfo tag= new MusicInfo();

				    		musicPath = listDescArray[i];
				    		sType = musicPath.substring(0, 1); 
				    		musicPath = musicPath.substring(1, musicPath.length());

				    		if(sType.equals("1"))//音乐
				    		{		    				
				    			musicTime = musicPath.substring(0, 4);
				    			musicPID = musicPath.substring(4, 8);
				    			songName = musicPath.substring(8, musicPath.length());
				    			
				    			int nMID = Integer.valueOf(musicPID,16);
				    			int nSeconds = Integer.valueOf(musicTime,16);
					    		int nHours = nSeconds / 3600;
					    		String sHours = "";
					    		if(nHours > 9)
					    			sHours += "";
					    		else
					    			sHours += "0";					    		
					    		
					    		sHours += nHours;
					    		int nMinutes = nSeconds % 3600 /60;
					    		String sMinutes = "";
					    		if(nMinutes > 9)
					    			sMinutes += "";
					    		else
					    			sMinutes += "0";
					    		
					    		sMinutes += nMinutes;
					    		int nS = nSeconds % 60;
					    		String sS = "";
					    		if(nS > 9)
					    			sS += "";
					    		else
					    			sS += "0";
					    		
					    		sS += nS;
					    		sHours += ":";
					    		sHours += sMinutes;
					    		sHours += ":";
					    		sHours += sS;
				    			
				    			tag.bCurrentType = true;
				    			tag.sMusicName = songName; 
				    			tag.sMusicTime = sHours; 
				    			tag.sDirPath = ""; 
				    			tag.sDirName = "";
				    			tag.nMusicID = nMID;
				    		}
				    		else//目录
				    		{
				    			tag.bCurrentType = false;
				    			tag.sDirName = musicPath; 
				    			tag.sDirPath = ""; 
				    			tag.sMusicName = "";
				    			tag.sMusicTime = "";
				    		}
				    		
				    		GlobalConfigData.MusicInfoArrayList.add(tag);
				    	}
			    	}
			    }
		    			
		    	if(bFinish == 1)
		    	{		    	    		    			
	    			// On the finish packet the accumulated list is cloned and the music screen
	    			// gets message 1.
	    			GlobalConfigData.MusicInfoArrayListClone = (ArrayList<MusicInfo>) GlobalConfigData.MusicInfoArrayList.clone();
	    			if(MusicFragment.wMusicListHandler != null)
	    			{
	    				Message msg = MusicFragment.wMusicListHandler.obtainMessage();
	    				msg.what = 1;
	    				MusicFragment.wMusicListHandler.sendMessage(msg);
	    			}		    					    			
				}
			}
			break;
			
			//获取音乐列表（不带音乐ID）
			case 0x33:
			{				
				// Same layout and handling as 0x32, except that a music entry carries no ID. After
				// the type character come 4 hex duration digits and then the name, and nMusicID is
				// not set.
				GlobalConfigData.heartBeatCount = 0;
				byte bReserve = byteBuffer.get();  //保留
				byte bClear = byteBuffer.get();  //是否清空列表
				byte bFinish = byteBuffer.get(); //是否描述完毕   0/1
				byte bCount = byteBuffer.get();   //列表节点总数
				byte bReserve2 = byteBuffer.get();  //备用
		    						    			    			
				if(bClear == 1)
					GlobalConfigData.MusicInfoArrayList.clear();

				byte listDesc[] = new byte[nLenth-8];
				byteBuffer.get(listDesc); 
			    String musicName = "";		    
			    try
		    	{
			    	musicName = new String(listDesc, "GBK").trim();
			    	Log.d("TestValue", musicName);
				}
		    	catch (IOException e)
		    	{
					e.printStackTrace();
				}
			    
			    if(!musicName.equals(""))
			    {			    	
			    	String strArray[] = musicName.split("[*]");
			    	
			    	//有音乐名与路径
			    	if(strArray.length > 1)
			    	{		    		
			    		String listDescArray[] = strArray[0].split("[:]");			
				    	String musicTime = "";
				    	String songName = "";
				    	String musicPath = "";
				    	String sType = "";

				    	for(int i = 0;i < listDescArray.length;i++)
				    	{
				    		MusicInfo tag= new MusicInfo();

				    		musicPath = listDescArray[i];
				    		sType = musicPath.substring(0, 1); 
				    		musicPath = musicPath.substring(1, musicPath.length());

				    		if(sType.equals("1"))//音乐
				    		{		    				
				    			// For example "1003CSong" gives 60 s, shown as "00:01:00", and the
				    			// name "Song".
				    			musicTime = musicPath.substring(0, 4);
				    			songName = musicPath.substring(4, musicPath.length());
				    			
				    			int nSeconds = Integer.valueOf(musicTime,16);
					    		int nHours = nSeconds / 3600;
					    		String sHours = "";
					    		if(nHours > 9)
					    			sHours += "";
					    		else
					    			sHours += "0";					    		
					    		
					    		sHours += nHours;
					    		int nMinutes = nSeconds % 3600 /60;
					    		String sMinutes = "";
					    		if(nMinutes > 9)
					    			sMinutes += "";
					    		else
					    			sMinutes += "0";
					    		
					    		sMinutes += nMinutes;
					    		int nS = nSeconds % 60;
					    		String sS = "";
					    		if(nS > 9)
					    			sS += "";
					    		else
					    			sS += "0";
					    		
					    		sS += nS;
					    		sHours += ":";
					    		sHours += sMinutes;
					    		sHours += ":";
					    		sHours += sS;
				    			
				    			tag.bCurrentType = true;
				    			tag.sMusicName = songName; 
				    			tag.sMusicTime = sHours; 
				    			tag.sDirPath = strArray[1]; 
				    			tag.sDirName = "";
				    		
				    		}
				    		else//目录
				    		{
				    			tag.bCurrentType = false;
				    			tag.sDirName = musicPath; 
				    			tag.sDirPath = strArray[1]; 
				    			tag.sMusicName = "";
				    			tag.sMusicTime = "";
				    		}
				    		
				    		GlobalConfigData.MusicInfoArrayList.add(tag);
				    	}
			    	}//仅有音乐名
			    	else
			    	{
			    		
			    		String listDescArray[] = strArray[0].split("[:]");			
				    	String musicTime = "";
				    	String songName = "";
				    	String musicPath = "";
				    	String sType = "";

				    	for(int i = 0;i < listDescArray.length;i++)
				    	{
				    		MusicInfo tag= new MusicInfo();

				    		musicPath = listDescArray[i];
				    		sType = musicPath.substring(0, 1); 
				    		musicPath = musicPath.substring(1, musicPath.length());

				    		if(sType.equals("1"))//音乐
				    		{		    				
				    			musicTime = musicPath.substring(0, 4);
				    			songName = musicPath.substring(4, musicPath.length());
				    			
				    			int nSeconds = Integer.valueOf(musicTime,16);
					    		int nHours = nSeconds / 3600;
					    		String sHours = "";
					    		if(nHours > 9)
					    			sHours += "";
					    		else
					    			sHours += "0";					    		
					    		
					    		sHours += nHours;
					    		int nMinutes = nSeconds % 3600 /60;
					    		String sMinutes = "";
					    		if(nMinutes > 9)
					    			sMinutes += "";
					    		else
					    			sMinutes += "0";
					    		
					    		sMinutes += nMinutes;
					    		int nS = nSeconds % 60;
					    		String sS = "";
					    		if(nS > 9)
					    			sS += "";
					    		else
					    			sS += "0";
					    		
					    		sS += nS;
					    		sHours += ":";
					    		sHours += sMinutes;
					    		sHours += ":";
					    		sHours += sS;
				    			
				    			tag.bCurrentType = true;
				    			tag.sMusicName = songName; 
				    			tag.sMusicTime = sHours; 
				    			tag.sDirPath = ""; 
				    			tag.sDirName = "";
				    		}
				    		else//目录
				    		{
				    			tag.bCurrentType = false;
				    			tag.sDirName = musicPath; 
				    			tag.sDirPath = ""; 
				    			tag.sMusicName = "";
				    			tag.sMusicTime = "";
				    		}
				    		
				    		GlobalConfigData.MusicInfoArrayList.add(tag);
				    	}
			    	}
			    }
		    			
		    	if(bFinish == 1)
		    	{		    	    		    			
	    			GlobalConfigData.MusicInfoArrayListClone = (ArrayList<MusicInfo>) GlobalConfigData.MusicInfoArrayList.clone();
		    				
	    			if(MusicFragment.wMusicListHandler != null)
	    			{
	    				Message msg = MusicFragment.wMusicListHandler.obtainMessage();
	    				msg.what = 1;
	    				MusicFragment.wMusicListHandler.sendMessage(msg);
	    			}		    					    			
				}
			}
			break;
			
			//只读取应答内容，不做处理
			case 0x35:
			case 0x36:
			case 0x37:
			case 0xAB:
			{
				// These replies carry five body bytes, which are consumed without being stored or
				// acted on.
				byteBuffer.get();
				byteBuffer.get();
				byteBuffer.get();
				byteBuffer.get();
				byteBuffer.get();
			}
			break;
			
			case 0x38:
			{
				// The byte is read first, so it is consumed even with no handler. A value of 1
				// posts message 3 to the music screen; any other value does nothing.
				if(byteBuffer.get() == 1 && MusicFragment.wMusicListHandler != null)
				{
					Message msg = MusicFragment.wMusicListHandler.obtainMessage();
					msg.what = 3;
					MusicFragment.wMusicListHandler.sendMessage(msg);
				}
			}
			break;
			
			//获取下载文件长度
			case 0x39:
			{				
				// Body: a path flag, then a 4-byte file length that is stored whatever the flag
				// says. A flag of 1 starts the download: message 4 is posted with arg1 0, and
				// nDownloadFileFlag is set. Later block messages use arg1 1.
				byte bPathFlag = byteBuffer.get();
				GlobalConfigData.nDownloadFileLenth = byteBuffer.getInt();
				if(bPathFlag == 1)
				{
					if(MusicFragment.wMusicListHandler != null)
	    			{
						Message msg = MusicFragment.wMusicListHandler.obtainMessage();						
						msg.what = 4;//开始下载音乐
	    				msg.arg1 = 0;
	    				MusicFragment.wMusicListHandler.sendMessage(msg);
	    			}	
					GlobalConfigData.nDownloadFileFlag = true;
				}
			}
			break;
			
			//获取区域内终端信息
			case 0x82:
			{
				GlobalConfigData.heartBeatCount = 0;
				// Of these five body bytes only the count is used. The area device list is rebuilt
				// from scratch for every reply.
				byte bParten = byteBuffer.get();
				byte bPid = byteBuffer.get();
				byte bFunc = byteBuffer.get();
				byte bCount = byteBuffer.get();
				byte bReserve = byteBuffer.get();
				
				GlobalConfigData.PartDeviceArrayList.clear();
				
				// Each entry is a 2-byte device ID. Its state starts at 0. Its name comes from the
				// DeviceInfoArrayListClone entry whose ID equals the received ID minus one; the
				// last such entry wins, and with no match the name stays empty.
				for(int i = 0;i < bCount;i++)
				{
					PartDevice tag= new PartDevice();
					tag.deviceID = byteBuffer.getShort();
					tag.deviceState = 0;//播放状态
					tag.deviceName = "";
					for(int j = 0;j < GlobalConfigData.DeviceInfoArrayListClone.size();j++)
					{
						int nDeviceId = tag.deviceID-1;
						if(nDeviceId == GlobalConfigData.DeviceInfoArrayListClone.get(j).deviceID)
							tag.deviceName = GlobalConfigData.DeviceInfoArrayListClone.get(j).deviceName;
					}
					
					GlobalConfigData.PartDeviceArrayList.add(tag);
				}
			}
			break;
			
			case 0x83:
			{			
				GlobalConfigData.heartBeatCount = 0;
				// Three body bytes are consumed and nothing is stored.
				byte bLoop = byteBuffer.get();
				byte bFunc = byteBuffer.get();
				byte bParten = byteBuffer.get();
			}	
			break;
			
			//获取终端播放状态
			case 0x84:
			{
				GlobalConfigData.heartBeatCount = 0;
				byte bParten = byteBuffer.get();
				byte bPid = byteBuffer.get();
				byte bFunc = byteBuffer.get();
				byte bCount = byteBuffer.get();				
				byte bReserve = byteBuffer.get();
				
				// Each entry is a 2-byte ID and a 2-byte state. The state goes to every
				// PartDeviceArrayList entry with that ID, so this relies on a previous 0x82 reply
				// having filled the list; unknown IDs are dropped.
				for(int i = 0;i < bCount; i++)
				{
					short nDeviceID = byteBuffer.getShort();
					short nState = byteBuffer.getShort();

					for(int j = 0;j < GlobalConfigData.PartDeviceArrayList.size();j++)
					{
						if(nDeviceID == GlobalConfigData.PartDeviceArrayList.get(j).deviceID)
						{
							GlobalConfigData.PartDeviceArrayList.get(j).deviceState = nState;
						}
					}
				}				
			}
			break;
			
			//查询终端播放状态
			case 0x64:
			{
				// Body: the ack type, a 2-byte record count, the clear flag and the finish flag.
				// Records build up in DeviceStateArrayList across packets, like the lists above.
				byte ackType = byteBuffer.get();
				Log.d("TestValue","服务器回复终端状态");
				short nCount = byteBuffer.getShort();
				byte bClear = byteBuffer.get();  //是否清空列表
				byte bFinish = byteBuffer.get(); //是否描述完毕   0/1
				
				if(bClear == 1)
					GlobalConfigData.DeviceStateArrayList.clear();
				
				for(int i = 0;i < nCount; i++)
				{		
					// Each record holds: volume, a flag byte split as in the device list (top bit
					// state, low seven bits mode), task count, a 4-byte IP, the music-name length,
					// the GBK name and a reserve byte. No device ID is carried.
					byte byVol = byteBuffer.get();            // 音量
					byte byFlag = byteBuffer.get(); //首位为播放状态，其余为任务类型
					byte nState = (byte) ((byFlag>>7)&0x01);
					byte nMODE = (byte) (byFlag&0x7f);
					
					byte nNUM = byteBuffer.get();      //同时执行任务个数
					int nDeviceIP = byteBuffer.getInt();      // 终端IP地址
					
					byte MusicNameLenth = byteBuffer.get();   // 多媒体文件名称长度
					
					String musicname = "";
					if(MusicNameLenth > 0)
					{
						byte MusicNameGBK[] = new byte[MusicNameLenth];
					    byteBuffer.get(MusicNameGBK); 
					    try
				    	{
					    	musicname = new String(MusicNameGBK, "GBK").trim();
				    	}
				    	catch (IOException e)
				    	{
							e.printStackTrace();
						}
					}						
					byte byDeviceReserve = byteBuffer.get();  // 备用
					
					String sDeviceIP = GlobalNetworkManage.SendData.ipIntToString1(nDeviceIP);
					
					DeviceInfo tag= new DeviceInfo();
			    	tag.deviceIP = nDeviceIP;
			    	tag.deviceVol = byVol;
			    	tag.musicName = musicname;
			    	tag.taskNum = nNUM;
			    	tag.deviceState = nState;
			    	tag.deviceTaskType = nMODE;
			    	
			    	GlobalConfigData.DeviceStateArrayList.add(tag);
				}
								
				if(bFinish == 1)
				{					
					//遍历所有状态显示到所有终端上
					for(int i = 0;i < GlobalConfigData.DeviceStateArrayList.size(); i ++)
					{
						// On the finish packet states are copied by position: the i-th record
						// updates the i-th cloned device, so the server's order must match the
						// device list order. Records beyond the clone's size are ignored.
						if(i < GlobalConfigData.DeviceInfoArrayListClone.size())
						{
							GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceIP = GlobalConfigData.DeviceStateArrayList.get(i).deviceIP;
							GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceVol = GlobalConfigData.DeviceStateArrayList.get(i).deviceVol;
							GlobalConfigData.DeviceInfoArrayListClone.get(i).musicName = GlobalConfigData.DeviceStateArrayList.get(i).musicName;
							GlobalConfigData.DeviceInfoArrayListClone.get(i).taskNum = GlobalConfigData.DeviceStateArrayList.get(i).taskNum;
							GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceState = GlobalConfigData.DeviceStateArrayList.get(i).deviceState;
							GlobalConfigData.DeviceInfoArrayListClone.get(i).deviceTaskType = GlobalConfigData.DeviceStateArrayList.get(i).deviceTaskType;
							
						}
					}
						
					if(DeviceFragment.wDeviceListHandler != null)
	    			{
	    				Message msg = DeviceFragment.wDeviceListHandler.obtainMessage();
	    				if(GlobalConfigData.isEnterDeviceView == true)
	    				{
	    					msg.what = 7;
	    				}
	    				else
	    				{
	    					msg.what = 1;
	    				}
	    				
	    				DeviceFragment.wDeviceListHandler.sendMessage(msg);
	    			}
				}
				
				// Ack type 2 also posts message 8, whether or not this packet finished the list.
				if(ackType == 2 && DeviceFragment.wDeviceListHandler != null)
				{
					Message msg = DeviceFragment.wDeviceListHandler.obtainMessage();
					msg.what = 8;
					DeviceFragment.wDeviceListHandler.sendMessage(msg);
				}
			}
			break;
			
			//应答中带任务ID
			case 0xA6:
			case 0xA9:
			case 0xD2:
			{
				// Body: two bytes that are not used, a reserve byte, the task ID, and a result
				// byte that is read but not used. 0xff means there is no task ID. The literal is
				// cast because a signed byte can never equal the int 255, while (byte)0xff is -1.
				GlobalConfigData.heartBeatCount = 0;
				byte bParten = byteBuffer.get();
				byte bPid = byteBuffer.get();
				byte bReserve = byteBuffer.get();
				byte bTaskID = byteBuffer.get();
				
				if(bTaskID != (byte)0xff)
				{					
					GlobalConfigData.nTaskID = bTaskID;
				}
				
				byte bResult = byteBuffer.get();

			}
			break;
			
			case 0xD4:
			case 0xD6:
			{
				GlobalConfigData.heartBeatCount = 0;
				// Four body bytes (a byte, a short and a byte) are consumed and nothing is stored.
				byteBuffer.get();
				byteBuffer.getShort();
				byteBuffer.get();
			}
			break;
				
			//文件上传应答
			case 0xD0:
			{
				// Each upload acknowledgement advances nUploadFileCountIndex by one and sets
				// nUploadFileFlag. The flag byte itself is not examined.
				byte bFlag = byteBuffer.get();
				GlobalConfigData.nUploadFileCountIndex++;
				GlobalConfigData.nUploadFileFlag = true;
			}
			break;	
				
			//文件块接收（或者应答） 
			case 0xD1://音乐文件块接收
			{ 
				// Block header: the start flag, the end flag, a reserve byte, then a 2-byte size
				// followed by that many data bytes. One block may be both first and last.
				byte nFlag = byteBuffer.get();
				byte nFlag2 = byteBuffer.get();
				byte bReserve = byteBuffer.get();
				
				short nSize = byteBuffer.getShort();					
				// A negative size (above 32767 as unsigned) or a size larger than the remaining
				// buffer drops the whole block: nothing is written or posted.
				if(nSize < 0 || nSize > byteBuffer.remaining())
					break;
				byte[] data = new byte[nSize];
				
				//获取文件内容
				byteBuffer.get(data);
	    				    	
				if(nFlag == 1)
				{
					// The start block deletes any existing file at sDownloadFilePath and opens a
					// new append stream, so later blocks add to its end. The running byte count is
					// reset.
					File downloadFile = new File(GlobalConfigData.sDownloadFilePath);  
			    		if( downloadFile.exists() )
			    			downloadFile.delete();
			    		
			    		try
						{
			    			// a download that never sent its last block leaves its stream open
			    			if(m_FileRecive != null)
			    				m_FileRecive.close();
			    			m_FileRecive = new FileOutputStream(GlobalConfigData.sDownloadFilePath, true);
			    			GlobalConfigData.nDownloadFileCurentLenth = 0;
						}
			    		catch(Exception e)
						{
							e.printStackTrace();
						}
			    		
			    		GlobalConfigData.nDownloadFileFlag = true;//true表示正在下载文件					    				
				}
		    			    		
				try
				{
					// Every block, first or not, is appended and counted in
					// nDownloadFileCurentLenth. Any exception from the write is printed, and the
					// block is otherwise ignored.
					m_FileRecive.write(data, 0, nSize);		
		    		GlobalConfigData.nDownloadFileCurentLenth = GlobalConfigData.nDownloadFileCurentLenth + nSize;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			
				// The end block closes the stream, clears both download flags and posts message 5
				// with arg1 1.
				if(nFlag2 == 1)
				{
					//结束传输
					GlobalConfigData.nDownloadFileFlag = false;//false表示结束下载文件
					GlobalConfigData.nDownloadFlag = false;//false表示结束下载文件
					
					try
					{
						m_FileRecive.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(MusicFragment.wMusicListHandler != null)
	    			{
						Message msg = MusicFragment.wMusicListHandler.obtainMessage();						
						msg.what = 5;//结束下载音乐
	    				msg.arg1 = 1;
	    				MusicFragment.wMusicListHandler.sendMessage(msg);
	    			}							
				}
				
				
				// A middle block keeps the download flag set and posts message 4 with arg1 1.
				if(nFlag2 == 0 )
				{
					//传输未结束
					GlobalConfigData.nDownloadFileFlag = true;//true表示正在下载
						
					if(MusicFragment.wMusicListHandler != null)
	    			{
						Message msg = MusicFragment.wMusicListHandler.obtainMessage();						
						msg.what = 4;//继续下载音乐
	    				msg.arg1 = 1;
	    				MusicFragment.wMusicListHandler.sendMessage(msg);
	    			}							
				}					
			}				
			break;	
			
			//应答广播终端信息
			case 0x18:
			{
				// Body: a valid flag, a local flag, a byte used as the third multicast octet, a
				// reserve byte, and a call flag that becomes the task ID. Nothing happens unless
				// the first byte is 1.
				byte byFlag = byteBuffer.get();
				byte bLocalFlag = byteBuffer.get();
				byte bDeviceNum = byteBuffer.get();
				byte bReserve1 = byteBuffer.get();
				byte bCallFlag = byteBuffer.get();

				if(byFlag == 1)
    			{					
					GlobalConfigData.callIps.clear();
					GlobalConfigData.callPort.clear();
					GlobalConfigData.callIpsLocal.clear();
					GlobalConfigData.callPortLocal.clear();	
								
					// After the 8 header bytes, host records take 12 bytes each: a 4-byte IP, a
					// 2-byte port, a 4-byte local IP and a 2-byte local port. A 32-byte datagram
					// gives (32-8)/12 = 2 records, and any leftover under 12 bytes is ignored. The
					// four lists are cleared first, so their indexes line up per record.
					int nCount = (nLenth-8)/12;
					
					for(int j = 0;j < nCount; j++)
					{
						 int hostIp = byteBuffer.getInt();
						 String hostIpStr = GlobalNetworkManage.SendData.ipIntToString1(hostIp);
						 GlobalConfigData.callIps.add(hostIpStr);
						 
						 short hostPort = byteBuffer.getShort();
						 GlobalConfigData.callPort.add(hostPort);
						 
						 int hostIpLocal = byteBuffer.getInt();
						 String hostIpStrLocal = GlobalNetworkManage.SendData.ipIntToString(hostIpLocal);
						 GlobalConfigData.callIpsLocal.add(hostIpStrLocal);
						 
						 short hostPortLocal = byteBuffer.getShort();
						 GlobalConfigData.callPortLocal.add(hostPortLocal);		
					}
						
					//多播组IP，最后一位取任务ID+1
					GlobalConfigData.callTaskID = bCallFlag;
					
					GlobalConfigData.serverMulticastIp = "224.1." + bDeviceNum + "." + (bCallFlag + 1);
					
					// Local flag 0 marks the call device as local, and any other value as not
					// local. Message 3 follows.
					if(bLocalFlag == 0)
						GlobalConfigData.bIsLocalCallDevice = true;
					else
						GlobalConfigData.bIsLocalCallDevice = false;
					
					if(DeviceFragment.wDeviceListHandler != null)
	    			{
	    				Message msg = DeviceFragment.wDeviceListHandler.obtainMessage();
	    				msg.what = 3;
	    				DeviceFragment.wDeviceListHandler.sendMessage(msg);
	    			}
				}
			}
			break;
			case 0x2A:
			{
				byte flag = byteBuffer.get();//!= 1 表示无效
				int HostIP = byteBuffer.getInt();
				// Appends one host IP to callIps without clearing it, unlike the 0x18 reply. The
				// body goes on with two ports that are read but not used, the listened device IP,
				// then its listen port and its command port.
				GlobalConfigData.callIps.add(GlobalNetworkManage.SendData.ipIntToString1(HostIP));
				short localPort = byteBuffer.getShort();
				short remotePort = byteBuffer.getShort();
				int listenDeviceIP = byteBuffer.getInt();
				
				GlobalConfigData.sListenDeviceIP = GlobalNetworkManage.SendData.ipIntToString(listenDeviceIP);
				GlobalConfigData.nListenPort = byteBuffer.getShort();
				GlobalConfigData.nListenDevicePortCMD = byteBuffer.getShort();
				
				// Every field is stored whatever the flag is. Only a flag of 1 posts message 5,
				// and the flag itself is kept in nListenDeviceFlag.
				if (flag == 1) {
					if(DeviceFragment.wDeviceListHandler != null)
	    			{
	    				Message msg = DeviceFragment.wDeviceListHandler.obtainMessage();
	    				msg.what = 5;
	    				
	    				DeviceFragment.wDeviceListHandler.sendMessage(msg);
	    			}
				}
				GlobalConfigData.nListenDeviceFlag = flag;
			}
			break;
			case 0xF0://广播发送服务器的音频采样率
			{
				GlobalConfigData.heartBeatCount = 0;
				// Body: a byte that is not used, a flag, the server sampling-rate byte and two
				// spare bytes. A flag of 0 makes the client send its login request again.
				byte flag1 = byteBuffer.get();
				byte byFlag = byteBuffer.get();
				GlobalConfigData.serverSamplingRate = byteBuffer.get();
				byteBuffer.get();
				byteBuffer.get();
				if (byFlag == 0) {
					GlobalNetworkManage.SendData.requstLoginServer();
				}
			}
			break;
			default:
			break;
		}
	}
	/********************************
	 * 描述：处理从服务器传过来的数据信息
	 *******************************/
	public void dealWithKey(SelectionKey key)
	{
		//测试此键的通道是否有可读数据
		if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ)
		{
			//有可读数据事件。
			DatagramChannel client = (DatagramChannel) key.channel(); 
			// A new 22000-byte buffer for each event. A datagram longer than the space left is
			// truncated by the channel, and its excess bytes are discarded.
			ByteBuffer byteBuffer = ByteBuffer.allocate(22000);  
		
			try 
			{
				// read takes one whole datagram and may only be used on a connected
				// DatagramChannel.
				int readBytes = client.read(byteBuffer);
	
	            // Only a positive count is parsed; any other count just clears the buffer.
	            // readBytes becomes nLenth, which the music and broadcast cases use to size their
	            // payloads.
	            if (readBytes > 0) 
	            {	            	               
	            	//处理服务器发送过来的数据信息
	            	dealWithData(byteBuffer, readBytes);	            	
	            	//将缓冲区清理完再读
	            	byteBuffer.clear();
	            } 
	            else
	            {
	            	byteBuffer.clear();
	            }
	        } 
			catch (IOException e) 
			{
				// Any error ends processing of this datagram only. State already written by
				// dealWithData stays as it is, and the next datagram is handled as usual.
				e.printStackTrace(); 
			}
			catch (BufferUnderflowException e)
			{
				// Raised by a get past the buffer's limit, which here is its full capacity. The
				// case stops where it was, and earlier updates remain.
				e.printStackTrace();
			}
			catch (NegativeArraySizeException e)
			{
				// Raised in the music cases when nLenth is below 8 and the text array size turns
				// negative.
				e.printStackTrace();
			}
		}
	}
}
