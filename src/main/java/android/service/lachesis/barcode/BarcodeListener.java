/*
 * Receives scan results through the IBarcodeListener stub and hands them to subclasses twice:
 * first as raw bytes through onGetBytes, then as a decoded String through onGetString. Pure ASCII
 * input is decoded directly, and anything else goes through the chardet detector to pick a
 * charset. pauseMsg and resumeMsg flip a flag that makes onGetCode drop incoming scans. The
 * constructor builds a 16-byte identity buffer, exposed by getHashBuffer, and finalize removes
 * this listener from BarcodeManager.
 */
package android.service.lachesis.barcode;

import android.hardware.BarcodeManager;
import android.service.lachesis.ByteBuffer;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * 功能描述 :扫描结果回调接口
 **/

public abstract class BarcodeListener extends IBarcodeListener.Stub {
	static String TAG = "BarcodeListener";
	private ByteBuffer hashBuffer = null;
	private boolean stopRecevie = false;
	private String charType = null;

	public BarcodeListener() {
		// Layout: bytes 0-3 hold the process id, bytes 4-7 the thread id and bytes 8-15 the
		// current milliseconds, each little-endian.
		byte[] temp = new byte[16];// 4+4+8
		int myProcessID = android.os.Process.myPid();
		int2byte(temp, 0, myProcessID);
		int myThreadID = android.os.Process.myTid();
		int2byte(temp, 4, myThreadID);
		long2byte(temp, 8, System.currentTimeMillis());
		hashBuffer = new ByteBuffer(temp);
	}

	@Override
	public void checkStub() {
	}

	/**
	 * finalize调用barcodeManager.removeListener
	 */
	@Override
	public void finalize() {
		try {
			Log.i("BarcodeListener", "finalize removeListener");
			BarcodeManager.getInstance().removeListener(this);
		} catch (BarcodeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 暂时停止接收扫描事件
	 */
	public void pauseMsg() {
		synchronized (this) {
			stopRecevie = true;
		}
	}

	/**
	 * 恢复事件接收
	 */
	public void resumeMsg() {
		synchronized (this) {
			stopRecevie = false;
		}
	}

	@Override
	public final void onGetCode(ByteBuffer byteBufferValue) {
		// While paused, the scan is discarded entirely and neither onGetBytes nor onGetString
		// runs.
		if (!stopRecevie) {
			byte[] value = byteBufferValue.getBuffer();
			onGetBytes(value);
			// Reset per scan so a charset found for an earlier scan is not reused; the observer
			// below sets it only when the detector reaches a verdict.
			charType = null;
			nsDetector det = new nsDetector();
			det.Init(new nsICharsetDetectionObserver() {
				public void Notify(String charset) {
					charType = charset;
					Log.i(TAG, "CHARSET = " + charType);
				}
			});
			boolean isAscii = det.isAscii(value, value.length);
			Log.i(TAG, "isAscii = " + isAscii);
			// ASCII bytes decode the same in any charset, so the detector pass is skipped.
			if (isAscii) {
				// 如果是ASCII(控制在1个字节)，直接新建String
				onGetString(new String(value));
			} else { // 使用Chardet判断编码
				det.DoIt(value, value.length, false);
				det.DataEnd();
				Log.i(TAG, "CHARSET = " + charType + ":" + value.length);
				// With no verdict, the probable candidates are scanned. For ["UTF-8", "GB18030",
				// "GBK"], GB18030 is taken as the first "GB" match and GBK then overrides it.
				if (charType == null) {
					String[] prob = det.getProbableCharsets();
					for (int i = 0; i < prob.length; i++) {
						if (prob[i] != null) {
							Log.i("MainActivity", "Probable Charset = "
									+ prob[i]);
							if (charType == null
									&& prob[i].toUpperCase().indexOf("GB") > -1) {
								charType = prob[i];
							} else if (prob[i].toUpperCase().indexOf("GBK") > -1) {
								charType = prob[i];
							}
						}
					}
					// 默认取第一个
					if (charType == null && prob != null && prob.length > 0) {
						charType = prob[0];
					} else if (prob[0] != null
							&& prob[0].toUpperCase().equals("UTF-8")) {
						// A first candidate of UTF-8 overrides any GB pick made above, so in the
						// example the final choice is UTF-8.
						charType = prob[0];
					}
				}
				try {
					// If the chosen name is unsupported, the exception is only printed and
					// onGetString is not called for this scan.
					onGetString(new String(value, charType));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final ByteBuffer getHashBuffer() {
		return hashBuffer;
	}

	/**
	 * Little-endian: byte i takes bits 8i to 8i+7, so 0x01020304 is stored as 04 03 02 01.
	 */
	private void int2byte(byte[] buffer, int begin, int value) {
		for (int i = 0; i < 4; i++) {
			buffer[begin + i] = (byte) (value >> (i * 8));
		}
	}

	/**
	 * Same little-endian scheme over 8 bytes for the timestamp.
	 */
	private void long2byte(byte[] buffer, int begin, long value) {
		for (int i = 0; i < 8; i++) {
			buffer[begin + i] = (byte) (value >> (i * 8));
		}
	}

	/**
	 * 扫描结果回调，以字节方式返回
	 * 
	 * @param bytes
	 *            扫描的码值
	 */
	public abstract void onGetBytes(byte[] bytes);

	/**
	 * 扫描结果回调
	 * 
	 * @param codeStream
	 *            扫描的码值
	 */
	public abstract void onGetString(String codeStream);
}
