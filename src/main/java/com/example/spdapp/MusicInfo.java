/*
 * Holds one audio entry: id, file name, play length, folder path and name, and two flags.
 */
package com.example.spdapp;

public class MusicInfo {
    public int nMusicID;
    boolean bCurrentType;
    public String sMusicName; //音频文件名字
    public String sMusicTime; //音频播放时长
    public String sDirPath;
    public String sDirName;
    public boolean isCheck;
}
