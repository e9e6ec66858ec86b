/*
 * Carries a reader command failure as a status byte plus a message, and EXC_CODE_MAP names each
 * known status byte. The constructor does not consult the map, so callers supply the message
 * themselves.
 */
package android.service.lachesis.rfid;

import java.util.HashMap;

public class RfidCmdException extends Exception {
	/**
	 * Keys are Byte, so a lookup must use a byte value: the key for 0xF0 is (byte)0xF0, which is
	 * -16, while an int 0xF0 boxes to Integer and finds nothing.
	 */
	public static final HashMap<Byte, String> EXC_CODE_MAP = new HashMap<>();
	static {
		
		EXC_CODE_MAP.put((byte)0xF0,("OPERATORerror"));
		EXC_CODE_MAP.put((byte)0xF1,("LRCerror"));
		EXC_CODE_MAP.put((byte)0xF2,("NOTHISCMD"));
		EXC_CODE_MAP.put((byte)0xF3,("SET_ERRO"));
		EXC_CODE_MAP.put((byte)0xF4,("PARA_ERRO"));
		EXC_CODE_MAP.put((byte)0xB1,("NO_CARD"));

		EXC_CODE_MAP.put((byte)0xB2,("ANTICOLL_ERROR"));
		EXC_CODE_MAP.put((byte)0xB3,("SELECT_ERROR"));

		EXC_CODE_MAP.put((byte)0xB4,("HALT_ERROR"));
		EXC_CODE_MAP.put((byte)0xB6,("AUTH_ERROR"));
		EXC_CODE_MAP.put((byte)0xB7,("READ_ERROR"));
		EXC_CODE_MAP.put((byte)0xB8,("WRITE_ERROR"));
		EXC_CODE_MAP.put((byte)0xB9,("VALUEOPER_ERROR"));
		EXC_CODE_MAP.put((byte)0xBA,("VALUEBAK_ERROR"));

		EXC_CODE_MAP.put((byte)0xBC,("RATS_ERROR"));

		EXC_CODE_MAP.put((byte)0xBE,("TPCL_ERROR"));

		EXC_CODE_MAP.put((byte)0xD1,("POWERUP_ERROR"));
		EXC_CODE_MAP.put((byte)0xD2,("POWEROFF_ERROR"));
		EXC_CODE_MAP.put((byte)0xD3,("APDU_ERRO"));
		EXC_CODE_MAP.put((byte)0xD4,("PTS_ERRO"));
		EXC_CODE_MAP.put((byte)0xD5,("NO_SLOT"));
		EXC_CODE_MAP.put((byte)0xD6,("CHACK_ERRO"));
	}

	byte excCode;
	String message;
	public RfidCmdException(byte excCode, String message) {
		super();
		this.excCode = excCode;
		this.message = message;
	}
	/**
	 * Widens the signed byte, so code 0xF0 comes back as -16, not 240, and toString prints it the
	 * same way.
	 */
	public int getExcCode() {
		return excCode;
	}
	public String getMessage() {
		return message;
	}
	@Override
	public String toString() {
		return "excCode:" + excCode + ":message:" + message;
	}
	
	
}
