/*
 * Defines a fixed set of RFID error exceptions as shared static instances. Each instance registers
 * itself in a list when constructed, so fromInt can map a numeric code back to its instance.
 */
package android.service.lachesis.rfid;

import java.util.Vector;

public class RfidException extends Exception {
	/**
	 * Must stay declared above the static instances, because fields initialise in text order and
	 * each constructor adds itself to this list.
	 */
	private static Vector<RfidException> values = new Vector<RfidException>();

	/**
	 * Linear search over the eight registered codes, -1 to -8. Returns null, not an exception, for
	 * any other value.
	 */
	public static RfidException fromInt(int value) {
		for (int i = 0; i < values.size(); ++i) {
			RfidException state = (RfidException) (RfidException) values
					.elementAt(i);

			if (state.excCode == value)
				return state;
		}

		return null;
	}
	
	public static RfidException RfidOffException = new RfidException(-1,
			"RfidOffException");
	public static RfidException RfidBussException = new RfidException(-2,
			"RfidBussException");
	public static RfidException OperateErrException = new RfidException(-3,
			"OperateErrException");
	public static RfidException SystemErrException = new RfidException(-4,
			"SystemErrException");
	public static RfidException ServiceErrException = new RfidException(-5,
			"ServiceErrException");
	
	public static RfidException DataNullException = new RfidException(-6,
			"DataNullException");
	public static RfidException DataTooLongException = new RfidException(-7,
			"DataTooLongException");
	public static RfidException DataTooShortException = new RfidException(-8,
			"DataTooShortException");

	int excCode ;
	String message;

	private RfidException(int excCode, String message) {
		super();
		this.excCode = excCode;
		this.message = message;
		values.add(this);
	}
	public int getExcCode() {
		return excCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "excCode:" + excCode + ":message:" + message;
	}

}
