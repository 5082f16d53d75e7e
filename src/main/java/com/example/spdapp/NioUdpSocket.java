/*
 * Runs one UDP link to a server through a non-blocking DatagramChannel and a Selector, shared as a
 * lazily created single instance. The calls go in order: init() sets the server port and arms
 * PREPARE, then CreateConnect opens, binds, connects and registers the channel. run(), on its own
 * thread, then waits for readable datagrams and hands each ready key to
 * GlobalNetworkManage.DealData. A failure inside CreateConnect tears everything down through
 * setParameter and rearms PREPARE, while close() stops the loop and closes both resources.
 */
package com.example.spdapp;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class
NioUdpSocket implements Runnable {

    public  Selector wSelector;
    public  DatagramChannel wChannel;
    public String serverIp;

    public  int wNetIp;
    /**
     * Server port used by CreateConnect; it is 0 until init() sets 10060.
     */
    private  int port;

    private volatile boolean isConnected;

    private static NioUdpSocket nioClientSocket = null;
    /**
     * Lazily created single instance. CreateConnect does nothing until init() or destroyConnect()
     * has set PREPARE.
     */
    public static  NioUdpSocket getNioUdpSocket()
    {
        if(nioClientSocket==null)
        {
            nioClientSocket= new NioUdpSocket();
        }

        return nioClientSocket;
    }

    /**
     * Cleared by close() to end run(). It is false by default, so run() returns at once unless
     * init() has already set it.
     */
    private volatile boolean RunFlag;
    private boolean PREPARE;

    public void close()
    {
        RunFlag = false;
        closeChannel();
    }

    /**
     * Closes the selector before the channel and nulls both, so repeated calls do nothing. A
     * select() blocked in run() returns when its selector is closed.
     */
    private void closeChannel(){
        if(wSelector!=null)
        {
            if(wSelector.isOpen()){
                try{
                    wSelector.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            wSelector = null;
        }
        if(wChannel!=null){
            // A channel whose bind or connect failed is open but not connected, and is closed too.
            if(wChannel.isOpen()){
                try{
                    wChannel.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            wChannel = null;
        }
    }

    /**
     * Called on connect failure: clears the flags, then destroyConnect closes everything and sets
     * PREPARE back to true so a later CreateConnect can retry.
     */
    public void setParameter()
    {
        PREPARE = false;
        isConnected = false;
        destroyConnect();
    }

    public void CreateConnect(String strServerIP)
    {
        if(PREPARE)
        {
            try{
                Log.d("TestValue","开始连接");
                this.serverIp = strServerIP;
                GlobalConfigData.serverIp = strServerIP;
                wChannel = DatagramChannel.open();
                // Reuse must be set before the bind. The socket is then bound to the fixed local
                // port 35050, whatever the server port.
                wChannel.socket().setReuseAddress(true);
                wChannel.socket().bind(new InetSocketAddress(35050));
                InetSocketAddress InetSA = new InetSocketAddress(serverIp, port);
                wChannel.connect(InetSA);
                // Non-blocking mode must be set before register, which otherwise throws
                // IllegalBlockingModeException.
                wChannel.configureBlocking(false);
                wSelector = Selector.open();
                wChannel.register(wSelector, SelectionKey.OP_READ);
                byte nIPByte[] = wChannel.socket().getLocalAddress().getAddress();
                // 本地IPv4地址按字节逆序打包成整数
                wNetIp = (((nIPByte[3] & 0xff) << 24) | (nIPByte[2] & 0xff) << 16
                        | (nIPByte[1] & 0xff) << 8 | (nIPByte[0] & 0xff));

                GlobalNetworkManage.SendData.start();
                // Set last, so run() starts selecting only once the selector holds the registered
                // channel and SendData has been started.
                isConnected = true;
            }catch (SocketException e){
                e.printStackTrace();
                setParameter();
            }catch (ClosedChannelException e){
                e.printStackTrace();
                setParameter();
            }catch (IOException e){
                e.printStackTrace();
                setParameter();
            }
        }
    }

    public void destroyConnect()
    {
        closeChannel();
        PREPARE = true;
    }

    public void init()
    {
        wNetIp = 0;
        port = 10060;
        isConnected = false;
        RunFlag = true;
        PREPARE = true;
        closeChannel();
    }



    @Override
    public void run() {
        while (RunFlag)
        {
            // Keys are read only after CreateConnect has succeeded.
            if(isConnected)
            {
                // close() on another thread may null or close the field at any moment, so one
                // reference is read and a closed selector ends this pass.
                Selector selector = wSelector;
                if(selector==null)
                    continue;
                try{
                    // Waits at most 10000 ms. A timeout returns 0 and the loop goes round to check
                    // RunFlag again, so close() is noticed within about ten seconds even with no
                    // traffic.
                    int iSelectTimes = selector.select(10000);

                    if(iSelectTimes<1)
                        continue;

                    Set<SelectionKey> wReadyKeys = selector.selectedKeys();
                    Iterator<SelectionKey> it = wReadyKeys.iterator();
                    while (it.hasNext())
                    {
                        SelectionKey key = it.next();
                        GlobalNetworkManage.DealData.dealWithKey(key);
                    }
                    // The selector never removes keys from its selected set by itself. Without
                    // this clear, every key handled here would be handed to dealWithKey again on
                    // the next pass.
                    wReadyKeys.clear();

                }catch (IOException e){
                    e.printStackTrace();
                }catch (ClosedSelectorException e){
                    e.printStackTrace();
                }

            }
        }
    }



}
