/*
 * Keeps a fixed registry of four exception singletons keyed by the codes -3 to -6, filled by the
 * private constructor as each constant is built; fromInt finds one by code and returns null for
 * any other code.
 */
package android.service.lachesis.barcode;

import java.util.Vector;

/**
 * @description fixed set of barcode error codes, looked up by code.
 * 
 */
public class BarcodeException extends Exception{

    private static Vector<BarcodeException> values = new Vector<>();
	public static BarcodeException fromInt( int code )
	{
        for (int i = 0; i < values.size(); ++i) {
			BarcodeException state = values.elementAt(i);
			if(state.excCode == code){
				return state;
			}
        }

        return null;
    }

	int excCode;
	String message;		
	private BarcodeException(int code, String msg){
		excCode = code;
		message = msg;
		values.add(this);
	}

	public int getExcCode(){
		return excCode;
	}
	
	/**
	 * Returns the field set in the constructor, since msg is never passed to the superclass
	 * constructor.
	 */
	public String getMessage(){
		return message;
	}

	public String toString(){
		return "excCode:" + excCode + ":" + "message:" + message;
	}

	/**
	 * Each instance is created once during class initialization, so its stack trace records that
	 * point, not the place where it is later thrown.
	 */
	public static BarcodeException OperateErrException = new BarcodeException(-3, "OperateErrException");
	public static BarcodeException SystemErrException = new BarcodeException(-4, "SystemErrException");
	public static BarcodeException ServiceErrException = new BarcodeException(-5, "ServiceErrException");
	public static BarcodeException AutoKeyboardErrException = new BarcodeException(-6, "autoKeyboardErr");
}
