/*
 * Models request outcomes as an enum-like closed set of static instances. Each constructor
 * registers itself in values, and fromInt maps an int back to its instance by searching that list.
 */
package android.service.lachesis.rfid;

import java.util.Vector;

public class RfidRequestResult {
	private final int mValue;
	private final String mStringValue;

	/**
	 * Declared before the instances below so the list exists when their constructors add to it.
	 */
	private static Vector<RfidRequestResult> values = new Vector<RfidRequestResult>();

	public static RfidRequestResult fromInt(int value) {
		for (int i = 0; i < values.size(); ++i) {
			RfidRequestResult state = (RfidRequestResult) (RfidRequestResult) values
					.elementAt(i);

			if (state.mValue == value)
				return state;
		}
		// Unlike RfidException.fromInt, an unknown code throws instead of returning null. For
		// example, fromInt(-7) fails because the codes run only from 1 down to -6.
		throw new RuntimeException("state not found [" + value + "]");
	}

	private RfidRequestResult(int value, String stringValue) {
		mValue = value;
		values.addElement(this);
		this.mStringValue = stringValue;
	}

	public int getmValue() {
		return mValue;
	}

	public String getmStringValue() {
		return mStringValue;
	}

	public String toString() {
		return this.mStringValue;
	}

	public static RfidRequestResult Success = new RfidRequestResult(0, "Success");
	public static RfidRequestResult Failure = new RfidRequestResult(1, "Failure");
	/**
	 * device not open
	 */
	public static RfidRequestResult RfidOffException = new RfidRequestResult(-1,
			"RfidOffException");
	/**
	 * device working (in other action)
	 */
	public static RfidRequestResult RfidBussException = new RfidRequestResult(-2,
			"RfidBussException");
	/**
	 * operate error(related to specific item)
	 */
	public static RfidRequestResult OperateErrException = new RfidRequestResult(
			-3, "OperateErrException");
	/**
	 * system error(related to all device)
	 */
	public static RfidRequestResult SystemErrException = new RfidRequestResult(-4,
			"SystemErrException");
	public static RfidRequestResult ServiceErrException = new RfidRequestResult(
			-5, "ServiceErrException");
	/**
	 * Code -6 here means flash full, while RfidException uses -6 for DataNullException, so codes
	 * cannot be matched between the two classes by number alone.
	 */
	public static RfidRequestResult RfidFlashFullException = new RfidRequestResult(
			-6, "RfidFlashFullException");

}
