/*
 * Enum-like set of barcode request result codes, each with a numeric value and a label. Each
 * constant registers itself in a static list as it is constructed, which lets fromInt map a
 * numeric code back to the shared instance.
 */
package android.service.lachesis.barcode;

import java.util.Vector;

/**
 * 功能描述 :轮询请求结果
 **/

public class BarcodeRequestResult {
	/**
	 * Must stay declared before the constants, because static initializers run in textual order
	 * and each constructor adds itself to this list.
	 */
	private static Vector<BarcodeRequestResult> values = new Vector<BarcodeRequestResult>();
	/**
	 * 成功
	 */
	public static BarcodeRequestResult Success = new BarcodeRequestResult(0, "Success");
	/**
	 * 失败
	 */
	public static BarcodeRequestResult Failure = new BarcodeRequestResult(1, "Failure");
	/**
	 * 操作错误
	 */
	public static BarcodeRequestResult OperateErrException = new BarcodeRequestResult(-3, "OperateErrException");
	/**
	 * 系统错误
	 */
	public static BarcodeRequestResult SystemErrException = new BarcodeRequestResult(-4, "SystemErrException");
	/**
	 * 服务错误
	 */
	public static BarcodeRequestResult ServiceErrException = new BarcodeRequestResult(-5, "ServiceErrException");

	/**
	 * 自动键盘异常
	 */
	public static BarcodeRequestResult AutoKeyboardErrException = new BarcodeRequestResult(-6, "autoKeyboardErr");
	private final int mValue;
	private final String mStringValue;

	private BarcodeRequestResult(int value, String stringValue) {
		mValue = value;
		values.addElement(this);
		mStringValue = stringValue;
	}

	/**
	 * Linear search in declaration order. For example, fromInt(-4) returns SystemErrException,
	 * while fromInt(2) matches nothing and throws RuntimeException.
	 */
	public static BarcodeRequestResult fromInt(int value) {
		for (int i = 0; i < values.size(); i++) {
			BarcodeRequestResult state = values.elementAt(i);
			if (state.mValue == value) {
				return state;
			}
		}
		throw new RuntimeException("state not found [" + value + "]");
	}

	public int getmValue() {
		return this.mValue;
	}

	public String getmStringValue() {
		return this.mStringValue;
	}

	@Override
	public String toString() {
		// Returns the label, which can differ from the field name: AutoKeyboardErrException prints
		// as "autoKeyboardErr".
		return mStringValue;
	}
}
