/*
 * Holds the one-byte command codes sent to the RFID reader, grouped by card protocol.
 */
package android.service.lachesis.rfid;

public class RfidConstant {
	public static final byte CMD_TO_HALD=0x03;

	public static final byte CMD_14443A_TO_INIT_MONEY_PACKAGE=0x1A;
	public static final byte CMD_14443A_TO_INIT_MONEY_OPER=0x1B;
	public static final byte CMD_14443A_TO_INIT_MONEY_BACKUP=0x1C;
	public static final byte CMD_14443A_TO_INIT_MONEY_READ=0x1D;

 

	public static final byte CMD_14443A_TO_PICCAUTHKEY=0x16;
	public static final byte CMD_14443A_TO_WRITE=0x18;
	public static final byte CMD_14443A_TO_READ=0x17;
	public static final byte CMD_14443A_TO_GETID=0x22;
	public static final byte CMD_14443B_TO_GETID=0x41;

	public static final byte CMD_14443B_TO_IDCARD_ID  =0x46;
	
	public static final byte CMD_14443A_CPU_TO_REQUEST=0x2A;
	public static final byte CMD_14443A_CPU_TO_CMD_TPCL=0x2C;
	
	
	
 

	/**
	 * These repeat the values of CMD_14443A_TO_GETID and CMD_14443A_TO_READ. Only the UTRALIGHT
	 * write code, 0x19, differs from CMD_14443A_TO_WRITE's 0x18.
	 */
	public static final byte CMD_14443A_UTRALIGHT_TO_GETID=0x22;
	public static final byte CMD_14443A_UTRALIGHT_TO_READ=0x17;
	public static final byte CMD_14443A_UTRALIGHT_TO_WRITE=0x19;

	
	
	
	
	
	
	/**
	 * Codes above 0x7F need the (byte) cast and are negative in Java: 0xA3 is 163, stored as 163 -
	 * 256 = -93, so compare received bytes against these constants rather than int literals.
	 */
	public static final byte CMD_15693_TO_READ=(byte) 0xA3;
	public static final byte CMD_15693_TO_WRITE=(byte) 0xA4;
	public static final byte CMD_15693_TO_LOCK=(byte) 0xA5;
	public static final byte CMD_15693_TO_GETID=(byte) 0xA1;
	public static final byte CMD_15693_TO_GET_SYSINFO =(byte) 0xAC;
	public static final byte CMD_15693_TO_LOCK_AFI=(byte) 0xA9;
	public static final byte CMD_15693_TO_LOCK_DSFID=(byte) 0xAB;
	public static final byte CMD_15693_TO_WRITE_AFI=(byte) 0xA8;
	public static final byte CMD_15693_TO_WIRTE_DSFID=(byte) 0xAA;

}
