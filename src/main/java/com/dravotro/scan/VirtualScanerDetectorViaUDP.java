/*
 * Turns UDP datagrams arriving on port 14000 into scan messages for the outer handler, behind the
 * ScanerDetector interface. onStart starts a HandlerThread whose one runnable binds the socket and
 * blocks in receive in an endless loop. onResume and onPause only toggle whether received packets
 * are forwarded. close quits the thread and closes the socket, and closing the socket is what ends
 * the blocking loop.
 */
package com.dravotro.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.commons.lang3.StringUtils;

public class VirtualScanerDetectorViaUDP implements ScanerDetector {

	private Handler _outerHandler;
	private HandlerThread _innerHandlerThread;
	private DatagramSocket _serverSocket;
	private boolean isStarted;
	
	public VirtualScanerDetectorViaUDP(Handler outerHandler) {
		this._outerHandler = outerHandler;
		
	}
	
	@Override
	public void onStart(Context context, Handler handler) {
		// Without an outer handler nothing starts; the context and handler arguments are not used.
		if (_outerHandler != null) {
			_innerHandlerThread = new HandlerThread(getClass().getSimpleName());
			_innerHandlerThread.start();
			Handler innerHandler = new Handler(_innerHandlerThread.getLooper());
			innerHandler.post(runnable);
			isStarted = true;
		}
	}

	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				DatagramSocket socket = new DatagramSocket(14000);
				// Checked under the same lock as close: if close already ran, or a later onStart
				// replaced the thread, the new socket is closed instead of kept.
				synchronized (VirtualScanerDetectorViaUDP.this) {
					if (_innerHandlerThread != Thread.currentThread()) {
						socket.close();
						return;
					}
					_serverSocket = socket;
				}
				//确定接收缓冲区
				byte[] receiveData = new byte[1024];
				while(true) {
					// The 1024-byte buffer is reused for every packet, and longer datagrams are
					// cut to 1024 bytes; the String below copies the bytes before the next
					// receive.
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					
					// Closing the socket in close makes this call throw, which is caught below and
					// ends the runnable; quitting the HandlerThread alone would not interrupt it.
					_serverSocket.receive(receivePacket); //等待传入数据包
					// While paused, packets are still read and then dropped.
					if (isStarted) {
						// Decoded with the platform default charset.
						String dataStr = new String(receivePacket.getData(), 0, receivePacket.getLength()); //从传入的数据包中解析数据

						if (StringUtils.isBlank(dataStr)) {
							// An empty or whitespace-only payload reports failure with no data;
							// any other text becomes the obj of a SCAN_MESSAGE_COMPLETE message.
							_outerHandler.sendEmptyMessage(Constant.SCAN_MESSAGE_FAIL);
						} else {
							Message outMsg = _outerHandler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE, dataStr);
							outMsg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	@Override
	public void onResume(Context context, Handler handler) {
		isStarted = true;

	}

	@Override
	public void onPause(Context context, Handler handler) {
		isStarted = false;

	}

	@Override
	public synchronized void close() {
		isStarted = false;
		if (_innerHandlerThread != null) {
			_innerHandlerThread.quit();
			_innerHandlerThread = null;
		}
		if (_serverSocket != null) {
			_serverSocket.close();
			_serverSocket = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
