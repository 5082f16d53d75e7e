/*
 * Holds the app's shared configuration and runtime state as public static fields. These cover
 * local and server addresses and ports, permission levels, selection lists, and device, area and
 * music tables, several of them paired with a Clone list. They also cover call bookkeeping and
 * flags for upload, download and playback. Each field is initialized when the class loads, so all
 * code reading a field sees the same value.
 */
package com.example.spdapp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全局配置类
 *
 *
 */
public class GlobalConfigData {

    public static byte userType = 0;
    /**
     * A short ranges from -32768 to 32767, so this ID fits in two bytes.
     */
    public static short deviceID = 13245; //本机的设备ID
    public static String sLocalIpAddress = ""; //本机的IP地址
    public static String serverIp = "";
    public static String serverMulticastIp = "";
    /**
     * Starts at 0. Being a short, it wraps from 32767 to -32768 if it is incremented past its
     * range.
     */
    public static short nDeviceStateCurrentFrame = 0;


    public static int nDeviceNum = 0; // 设备数
    public static int deviceInfoVer = 0;
    public static int musicInfoVer = 0;
    /**
     * Holds the same local address as sLocalIpAddress, but as an int. Nothing in this class keeps
     * the two in step.
     */
    public static int localIpAddress = 0; //本机的IP地址
    public static int serverIpAddress = 0; // 服务器IP地址
    public static int nListenPort = 0; //本地监听端口
    public static int nListenDevicePort = 0;
    public static int nListenDevicePortCMD = 0; //对方的监听端口
    public static int serverSamplingRate = 0;

    /**
     * Selections are stored as Integer values. remove(int) on these lists removes by index, so
     * removing a value needs an Integer object.
     */
    public static ArrayList<Integer> SelectMusicArrayList= new ArrayList<>(); //选择音乐列表
    public static ArrayList<Integer> SelectDeviceArrayList= new ArrayList<>(); //选择设备列表
    public static ArrayList<Integer> SelectDevicePlayArrayList = new ArrayList<>(); // 文件点播时，选择设备列表
    public static ArrayList<Integer> SelectDeviceCallArrayList = new ArrayList<>(); // 点播时，选择设备列表
    public static ArrayList<Integer> SelectDeviceListenArrayList = new ArrayList<>(); // 试听时，选择设备列表

    public static ArrayList<PartInfo> PartInfoArrayList = new ArrayList<>(); //区域设备列表
    public static ArrayList<PartInfo> PartInfoArrayListClone = new ArrayList<>(); //区域设备列表

    public static ArrayList<DeviceInfo> DeviceInfoArrayList = new ArrayList<>(); //所有设备列表表
    /**
     * Each Clone list starts as a separate empty list. This class never copies between a list and
     * its clone.
     */
    public static ArrayList<DeviceInfo> DeviceInfoArrayListClone = new ArrayList<>(); //所有设备列表表
    public static ArrayList<DeviceInfo> DeviceInfoNoPartArrayList = new ArrayList<>(); //没区域的设备列表
    public static ArrayList<DeviceInfo> DeviceStateArrayList = new ArrayList<>();
    public static ArrayList<Byte> DeviceVolArrayList = new ArrayList<>();
    /**
     * Starts empty. HashMap.get returns null for a missing key, which throws if it is unboxed into
     * an int.
     */
    public static HashMap<Integer,Integer> DeviceIDHashMap = new HashMap<>();

    public static ArrayList<PartDevice> PartDeviceArrayList = new ArrayList<>(); //区域对应的终端表
    public static ArrayList<PartDevice> PartDeviceArrayListClone = new ArrayList<>(); //区域对应的终端表

    public static ArrayList<MusicInfo> MusicInfoArrayList = new ArrayList<>(); //音乐信息表
    public static ArrayList<MusicInfo> MusicInfoArrayListClone = new ArrayList<>(); //音乐信息表

    public static int pwrVolControl = 0; //音量控制权限
    public static int pwrMediaControl = 0; // 音乐、文件等控制权限
    public static int pwrTimetaskControl = 0; //定时任务权限
    public static int pwrCallDeviceControl = 0; //点播权限
    public static int heartBeatCount = 0; //心跳包记次
    public static ArrayList<String> callIps = new ArrayList<>();//点播IP记录列表
    /**
     * Ports are kept as Short, so values above 32767 are stored negative and read back unsigned
     * only after masking with 0xFFFF.
     */
    public static ArrayList<Short> callPort = new ArrayList<>();//点播端口记录列表
    public static ArrayList<String> callIpsLocal = new ArrayList<>();//本机点播IP
    public static ArrayList<Short> callPortLocal = new ArrayList<>();//本机点播端口
    public static boolean bIsLocalCallDevice = false; // 本机是否在呼叫其他设备的标志
    public static boolean bIsEnterMainActivity = false;
    public static int requestCount = 0; //请求登录次数

    public static int CurrentSelectDeviceIndex = 0; //当前设备索引

    public static int CurrentSelectPartIndex = 0; // 当前区域索引

    /** 文件上传相关 */
    public static boolean nUploadFileFlag = false; //文件上传标志
    public static String sUploadFilePath = ""; //要上传的文件路径
    public static int nUploadFileLenth = 0;
    public static int nUploadFileCountIndex = 0;
    public static int nListenDeviceFlag = 0; //本地试听标志

    public static int callTaskID = 0;

    public static String sCurrentFileName = "";
    public static String sCurrentMusicName = "";
    public static String sCurrentMusicPath = "";
    public static String sCurrentDirPath = "";
    public static String sNextMusicPath = "";
    public static String sPlayMusicPath = "";
    public static boolean nFilePlayFlag = false;

    public static String sListenDeviceIP = ""; // 试听设备IP

    /**手机音频采集*/
    public static boolean isRecordPrepare = true;
    public static int nPlayMode = 0;
    public static int nTaskID = 0;

    public static int taskCode = 0;

    public static boolean isTrialVersion = true;//试用期标志
    public static boolean nDownloadFlag = false;

    public static boolean nDownloadFileFlag = false;
    public static String sDownloadFilePath = "";
    public static String sDownloadFileName = "";
    public static int nDownloadFileLenth = 0;
    /**
     * Both download lengths are ints, so they are limited to 2147483647.
     */
    public static int nDownloadFileCurentLenth = 0;

    public static boolean isLoginMainActivity = false;
    public static boolean isOnline = false;
    public static boolean isDownLoadDevice = false;
    public static boolean isEnterDeviceView = false;
    public static boolean bListenRunFlag = false;

    /**
     * Holds nothing itself. Every field is static, so state is reached through the class, not
     * through an instance.
     */
    public GlobalConfigData(){


    }

}
