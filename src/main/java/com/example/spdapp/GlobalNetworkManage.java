/*
 * Fetches the UDP socket, sender, receive handler and unicast audio receiver from each class's
 * static get method, in declared order, when this class initializes.
 */
package com.example.spdapp;

public class GlobalNetworkManage {
    //NIO UDPSocket
    public static NioUdpSocket ClientSocket = NioUdpSocket.getNioUdpSocket();
    //发送数据,用单例模式
    public static SendDataToServer SendData = SendDataToServer.getSendDataToServer();
    //处理接收的数据
    public static DealDataFromServer DealData = DealDataFromServer.getDealDataFromServer();
    // 单播音频接收
    public static SinglecastAudio singlecastAudio = SinglecastAudio.getSinglecastAudio();

}
