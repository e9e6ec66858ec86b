/*
 * Represents the reader's off, idle and busy states as static instances with codes 0, 1 and 2.
 */
package android.service.lachesis.rfid;

import java.util.Vector;

public class RfidState {
	private final int mValue;
	private final String mStringValue;

	/**
	 * Filled by the constructor, so it must precede the instances at the end of the class.
	 */
	private static Vector<RfidState> values = new Vector<RfidState>();

	/**
	 * Searches the registered states and throws a RuntimeException for any code outside 0 to 2,
	 * for example fromInt(3).
	 */
	public static RfidState fromInt(int value) {
		for (int i = 0; i < values.size(); ++i) {
			RfidState state = (RfidState) (RfidState) values
					.elementAt(i);

			if (state.mValue == value)
				return state;
		}
		throw new RuntimeException("state not found ["+value+"]");
	}

	private RfidState(int value, String stringValue) {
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

	public static RfidState RfidOff = new RfidState(0, "RfidOff");
	public static RfidState RfidIdle = new RfidState(1, "RfidIdle");
	public static RfidState RfidBuss = new RfidState(2, "RfidBuss");

}
