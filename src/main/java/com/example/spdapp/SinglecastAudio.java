/*
 * Keeps one DatagramSocket on a system-chosen local port, shared through a lazily created single
 * instance. openSocket must run before either send method, since both call sock.send. SingSendata
 * sends to the address and port stored by setmTargeIP, and sendMediaBase sends to the server. Send
 * and lookup errors are printed and swallowed, so callers learn nothing of a failed packet.
 */
package com.example.spdapp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SinglecastAudio {

    private int port;
    private String multiIp = null;
    private DatagramSocket sock = null;


    private static SinglecastAudio singlecast = null;
    public  static SinglecastAudio getSinglecastAudio()
    {
        if(singlecast==null)
            singlecast = new SinglecastAudio();
        return singlecast;
    }



    private SinglecastAudio() {//构造方法
    }

    /**
     * The field keeps the closed socket, so later sends fail with an IOException, which is
     * printed, until openSocket replaces it.
     */
    public void closeSocket()
    {
        if(sock!=null){
            sock.close();
        }
    }

    public void openSocket()
    {
        try{
            sock = new DatagramSocket();
        }catch (IOException e){
            e.printStackTrace();
        }

    }
    public void setmTargeIP(String strIP,int nPort)
    {
        multiIp = strIP;
        port = nPort;
    }

    public void SingSendata(byte[] buffer,int dataLen){
        try {
            // Only the first dataLen bytes of buffer are sent, and the host name is resolved again
            // on every call.
            DatagramPacket dp = new DatagramPacket(buffer, dataLen, InetAddress.getByName(multiIp), port);
            sock.send(dp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void sendMediaBase(byte[] buffer,int dataLen) {
        try {
            // Goes to the server IP that NioUdpSocket.CreateConnect stored, on port 35002.
            DatagramPacket dp = new DatagramPacket(buffer, dataLen, InetAddress.getByName(GlobalConfigData.serverIp), 35002);
            sock.send(dp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
