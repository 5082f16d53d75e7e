package com.example.spdapp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures mono 16-bit PCM from the microphone on a worker thread and sends each chunk through
 * GlobalNetworkManage.singlecastAudio.
 */
public class ThreadRecorder {
	private final Object mutex = new Object();

	private PcmRecorder pcmRecorder = new PcmRecorder();
	private AudioRecord recordInstance = null;
	private Thread recordThread = null;

	private int callRate = 8000;

	//运行标志
	public static volatile boolean isRunning = false;
	public boolean isRunning() {
		synchronized (mutex) {
			return isRunning;
		}
	}

	public void setRunning(boolean flag) {
		synchronized (mutex) {
			isRunning = flag;
			if (isRunning) {
				mutex.notify();
			}
		}
	}
	/**
	 * The worker reads this only when it creates its AudioRecord, so a change takes effect on the
	 * next start().
	 */
	public void setCallRate(int value){
		callRate = value;
	}
	/**
	 * Stops and releases a recorder left from an earlier run before a new worker starts; stop()
	 * has already waited for the earlier thread.
	 */
	public void start(){
		if(recordInstance != null){
			recordInstance.stop();
			recordInstance.release();
			recordInstance = null;
		}
		if(recordThread != null){
			recordThread = null;
		}
		setRunning(true);
		recordThread = new Thread(pcmRecorder);
		recordThread.start();
	}

	/**
	 * This clears the flag and waits while the worker finishes its current read and releases the
	 * recorder itself. isRunning is static, so a worker still reading would otherwise go on with
	 * the next start()'s flag beside the new one.
	 */
	public void stop(){
		setRunning(false);
		if(recordThread != null){
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		GlobalConfigData.isRecordPrepare = true;
	}

	public class PcmRecorder implements Runnable {

		//常量-音频编码格式
		private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		@Override
		public void run() {

			try {
			GlobalConfigData.isRecordPrepare = false;
			int minInternalBufferSize;
			int audioSource = MediaRecorder.AudioSource.MIC;
			//1创建录音对象
			minInternalBufferSize = android.media.AudioRecord.getMinBufferSize(callRate,
					AudioFormat.CHANNEL_IN_MONO,
					audioEncoding
					);

			// If getMinBufferSize returned an error code for an unsupported rate, this constructor
			// throws IllegalArgumentException, which is caught below.
			recordInstance = new AudioRecord(audioSource,
					callRate, AudioFormat.CHANNEL_IN_MONO,
					audioEncoding, minInternalBufferSize);
			//2启动录音
			recordInstance.startRecording();

			// 512 bytes is 256 16-bit samples, which is 32 ms of audio at 8000 Hz.
			byte[] audioRecoderBuf = new byte[512];

			while (isRunning) {
				//从mic中读取数据
				final int bytesRead = recordInstance.read(audioRecoderBuf, 0, audioRecoderBuf.length);

				switch(bytesRead) {
				case AudioRecord.ERROR_BAD_VALUE:
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				case AudioRecord.ERROR_INVALID_OPERATION:
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				default:
					// any other error code, such as ERROR_DEAD_OBJECT when the microphone is lost
					if(bytesRead < 0)
						throw new IllegalStateException("read() returned " + bytesRead);
				}
				//3配置域呼出数据包头
				ByteBuffer data = ByteBuffer.allocate(2000);
				// Byte order has no effect on single-byte and byte-array puts.
				data.order(ByteOrder.LITTLE_ENDIAN);
				// A packet is the low 8 bits of callTaskID followed by the PCM bytes, at most 513
				// of the 2000 allocated.
				data.put((byte)GlobalConfigData.callTaskID);
				// After flip(), limit() is the packet length, because array() returns the whole
				// 2000-byte backing array.
				data.put(audioRecoderBuf,0, bytesRead);
				((Buffer) data).flip();

				//4本地呼出操作
				if (GlobalConfigData.bIsLocalCallDevice) {
					// The list stays locked for every send. Each local target gets port 10062,
					// then the multicast group gets the same packet.
					synchronized (GlobalConfigData.callIpsLocal) {
					for (int i = 0; i < GlobalConfigData.callIpsLocal.size(); i++) {
						GlobalNetworkManage.singlecastAudio.setmTargeIP(GlobalConfigData.callIpsLocal.get(i), 10062);
					GlobalNetworkManage.singlecastAudio.SingSendata(data.array(), data.limit());
				}
				//组播呼叫
					GlobalNetworkManage.singlecastAudio.setmTargeIP(GlobalConfigData.serverMulticastIp, 10062);
					GlobalNetworkManage.singlecastAudio.SingSendata(data.array(), data.limit());
			}
					}else//此处是远程连接
			{
					// Remote calls offset the port by the task ID, so task 3 goes to 10065.
					GlobalNetworkManage.singlecastAudio.setmTargeIP(GlobalConfigData.serverIp, GlobalConfigData.callTaskID+10062);
				GlobalNetworkManage.singlecastAudio.SingSendata(data.array(), data.limit());
			}
		}
				recordInstance.stop();
				recordInstance.release();
				recordInstance = null;
			// This runs only on a normal loop exit. After a caught exception the finally block
			// releases the recorder, and isRecordPrepare stays false until stop().
			GlobalConfigData.isRecordPrepare = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// release() also stops a recorder that is still recording
			if(recordInstance != null){
				recordInstance.release();
				recordInstance = null;
			}
		}
	}
	}
}
