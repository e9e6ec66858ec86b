/*
 * Defines a closed set of scanner control entries, each pairing an int id, a command string sent
 * to the scanner and a human-readable remark. Every instance is created by a static field
 * initializer below. The private constructor appends each one to a shared static registry as it is
 * built. Callers reach entries either directly through the public static fields or by id through
 * fromInt, which scans that registry; getCmd supplies the command text and toString the remark.
 * Ids run consecutively from 0 to 165 in declaration order.
 */
package android.service.lachesis.barcode;

import java.util.Vector;

public class BarcodeControlParams{

    /**
     * Shared registry of every constructed entry, in construction order. It must stay declared
     * above the constant fields: static initializers run in textual order, so a constant placed
     * above it would call the constructor while this field is still null, and class initialization
     * would fail with a NullPointerException.
     */
    private static Vector< BarcodeControlParams > values = new Vector<>();
    /**
     * Numeric id matched by fromInt; the constants below each get a distinct id, so a lookup by id
     * picks out exactly one entry.
     */
    private final int mValue;
    /**
     * Command text for the scanner; lengths vary from one to four characters, so callers should
     * not assume a fixed width.
     */
    private final String mCmd;
    /**
     * Display text returned by toString. Many entries share the same remark, such as "enable" or
     * "only", so it does not identify an entry on its own.
     */
    private final String mRemark;

    /**
     * Returns the registered entry whose id equals value, by a linear scan in registration order,
     * so the first match would win if ids were ever duplicated. Calling this static method first
     * initializes the class, so all constants are already registered when the loop runs. Example:
     * fromInt(7) returns StopReading, while fromInt(166) or fromInt(-1) matches nothing and
     * throws.
     */
    public static BarcodeControlParams fromInt( int value )
	{
        // The registry is written only by the private constructor, which runs only from the static
        // initializers, so it does not change while this loop runs.
        for( int i = 0; i < values.size(); i++ )
		{
            BarcodeControlParams state = values.elementAt( i );
            if( state.mValue == value )
			{
                return state;
            }
        }
        // An unknown id is reported by an unchecked RuntimeException that carries the value,
        // unlike BarcodeException.fromInt, which returns null; callers passing ids from outside
        // this list must catch it.
        throw new RuntimeException( "state not found [" + value + "]" );
    }

    /**
     * Private, so the constants below are the only instances; because each constant registers
     * itself as it is built, the registry order matches the declaration order of the fields.
     */
    private BarcodeControlParams( int value, String cmd, String remark )
	{
        mValue = value;
        values.addElement( this );
        mCmd = cmd;
        mRemark = remark;
    }

    /**
     * Returns the id that fromInt accepts, so fromInt(e.getmValue()) yields e for every constant
     * declared here.
     */
    public int getmValue() {
        return mValue;
    }

    /**
     * Command string for this entry. It is not guaranteed to be a unique key, so use getmValue
     * rather than a reverse lookup by command to identify an entry.
     */
    public String getCmd(){
        return mCmd;
    }

    /**
     * Returns the remark rather than the command or the id, so logs and lists show text like
     * "Start reading"; two entries with equal text are not the same entry.
     */
    public String toString() {
        return mRemark;
    }
	
	/**
	 * Restore-defaults and save group, ids 0 to 5; the five BackToDefault entries differ only in
	 * the command and in which default set the remark names.
	 */
	public static BarcodeControlParams BackToDefault1 = new BarcodeControlParams( 0, "[BAP", "Custom default" );
	public static BarcodeControlParams BackToDefault2 = new BarcodeControlParams( 1, "U2", "Factory default(RS232-C)" );
	public static BarcodeControlParams BackToDefault3 = new BarcodeControlParams( 2, "[C01", "Factory default(USB-COM)" );
	public static BarcodeControlParams BackToDefault4 = new BarcodeControlParams( 3, "SU", "Factory default(USB-HID)" );
	public static BarcodeControlParams BackToDefault5 = new BarcodeControlParams( 4, "UB", "Factory default(Wedge)" );
	public static BarcodeControlParams SaveSetting = new BarcodeControlParams( 5, "Z2", "Save as stratup setting" );
	
	/**
	 * Start and stop pair, ids 6 and 7, each with a one-character command.
	 */
	public static BarcodeControlParams StartReading = new BarcodeControlParams( 6, "Z", "Start reading" );
	public static BarcodeControlParams StopReading = new BarcodeControlParams( 7, "Y", "Stop reading" );
	
	/**
	 * Diagnostic group, ids 8 to 14; ids 13 and 14 carry the bare remarks "enable" and "disable",
	 * so their meaning shows only in the field name.
	 */
	public static BarcodeControlParams DiagVersion = new BarcodeControlParams( 8, "Z1", "Transmit software version" );
	public static BarcodeControlParams DiagSettings = new BarcodeControlParams( 9, "Z3", "Transmit setting" );
    	public static BarcodeControlParams DiagOnlyChange = new BarcodeControlParams( 10, "[EAR", "Transmit only changes from default" );
	public static BarcodeControlParams DiagPrintable = new BarcodeControlParams( 11, "ZA", "Transmit ASCII printable string" );
	public static BarcodeControlParams DiagContrall = new BarcodeControlParams( 12, "YV", "Transmit ASCII contrall string" );
	public static BarcodeControlParams DiagACKNAKen = new BarcodeControlParams( 13, "WC", "enable" );
	public static BarcodeControlParams DiagACKNAKdis = new BarcodeControlParams( 14, "WD", "disable" );
	
	/**
	 * Indicator group, ids 15 to 18, each with a one-character command.
	 */
	public static BarcodeControlParams Indicator1 = new BarcodeControlParams( 15, "B", "issue the good read beep" );
	public static BarcodeControlParams Indicator2 = new BarcodeControlParams( 16, "E", "issue the error beep" );
	public static BarcodeControlParams Indicator3 = new BarcodeControlParams( 17, "L", "signal the good read LED" );
	public static BarcodeControlParams Indicator4 = new BarcodeControlParams( 18, "V", "work vibrator (OPI-3601V)" );

	/**
	 * Readable-code group, ids 19 to 147. After the two all-codes entries, symbologies mostly come
	 * as consecutive Only, En, Dis triples: for a triple whose Only id is n, the En id is n + 1
	 * and the Dis id is n + 2. For example, Code39 is 42, 43, 44, and the all-1D triple is 21, 22,
	 * 23.
	 */
	public static BarcodeControlParams ReadableCodeAllEn = new BarcodeControlParams( 19, "A0", "enable" );
	public static BarcodeControlParams ReadableCodeAllDis = new BarcodeControlParams( 20, "B0", "disable" );
	public static BarcodeControlParams ReadableCodeAll1DOnly = new BarcodeControlParams( 21, "[BCA", "only" );
	public static BarcodeControlParams ReadableCodeAll1DEn = new BarcodeControlParams( 22, "[BCM", "enable" );
	public static BarcodeControlParams ReadableCodeAll1DDis = new BarcodeControlParams( 23, "[BCY", "disable" );
	/**
	 * Per-symbology 1D triples start here with UPC-A/E at 24 to 26 and run without gaps through
	 * GS1 Expanded at 105 to 107.
	 */
	public static BarcodeControlParams ReadableCode1DUPCAEOnly = new BarcodeControlParams( 24, "J1", "only" );
	public static BarcodeControlParams ReadableCode1DUPCAEEn = new BarcodeControlParams( 25, "R1", "enable" );
	public static BarcodeControlParams ReadableCode1DUPCAEDis = new BarcodeControlParams( 26, "[X4B", "disable" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon2Only = new BarcodeControlParams( 27, "J2", "only" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon2En = new BarcodeControlParams( 28, "R2", "enable" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon2Dis = new BarcodeControlParams( 29, "[X4C", "disable" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon5Only = new BarcodeControlParams( 30, "J3", "only" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon5En = new BarcodeControlParams( 31, "R3", "enable" );
	public static BarcodeControlParams ReadableCode1DUPCAEAddon5Dis = new BarcodeControlParams( 32, "[X4D", "disable" );
	public static BarcodeControlParams ReadableCode1DJANEANOnly = new BarcodeControlParams( 33, "J4", "only" );
	public static BarcodeControlParams ReadableCode1DJANEANEn = new BarcodeControlParams( 34, "R4", "enable" );
	public static BarcodeControlParams ReadableCode1DJANEANDis = new BarcodeControlParams( 35, "[X4E", "disable" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon2Only = new BarcodeControlParams( 36, "J5", "only" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon2En = new BarcodeControlParams( 37, "R5", "enable" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon2Dis = new BarcodeControlParams( 38, "[X4F", "disable" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon5Only = new BarcodeControlParams( 39, "J6", "only" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon5En = new BarcodeControlParams( 40, "R6", "enable" );
	public static BarcodeControlParams ReadableCode1DJANEANAddon5Dis = new BarcodeControlParams( 41, "[X4G", "disable" );
	public static BarcodeControlParams ReadableCode1DCode39Only = new BarcodeControlParams( 42, "A2", "only" );
	public static BarcodeControlParams ReadableCode1DCode39En = new BarcodeControlParams( 43, "B2", "enable" );
	public static BarcodeControlParams ReadableCode1DCode39Dis = new BarcodeControlParams( 44, "VB", "disable" );
	public static BarcodeControlParams ReadableCode1DTriOpticOnly = new BarcodeControlParams( 45, "JD", "only" );
	public static BarcodeControlParams ReadableCode1DTriOpticEn = new BarcodeControlParams( 46, "JZ", "enable" );
	public static BarcodeControlParams ReadableCode1DTriOpticDis = new BarcodeControlParams( 47, "[DDJ", "disable" );
	public static BarcodeControlParams ReadableCode1DCodabarOnly = new BarcodeControlParams( 48, "A3", "only" );
	public static BarcodeControlParams ReadableCode1DCodabarEn = new BarcodeControlParams( 49, "B3", "enable" );
	public static BarcodeControlParams ReadableCode1DCodabarDis = new BarcodeControlParams( 50, "VC", "disable" );
	public static BarcodeControlParams ReadableCode1DIndustrial2Of5Only = new BarcodeControlParams( 51, "J7", "only" );
	public static BarcodeControlParams ReadableCode1DIndustrial2Of5En = new BarcodeControlParams( 52, "R7", "enable" );
	public static BarcodeControlParams ReadableCode1DIndustrial2Of5Dis = new BarcodeControlParams( 53, "[X4K", "disable" );
	public static BarcodeControlParams ReadableCode1DInterleaved2Of5Only = new BarcodeControlParams( 54, "J8", "only" );
	public static BarcodeControlParams ReadableCode1DInterleaved2Of5En = new BarcodeControlParams( 55, "R8", "enable" );
	public static BarcodeControlParams ReadableCode1DInterleaved2Of5Dis = new BarcodeControlParams( 56, "[X4L", "disable" );
	public static BarcodeControlParams ReadableCode1DSCodeOnly = new BarcodeControlParams( 57, "RA", "only" );
	public static BarcodeControlParams ReadableCode1DSCodeEn = new BarcodeControlParams( 58, "R9", "enable" );
	public static BarcodeControlParams ReadableCode1DSCodeDis = new BarcodeControlParams( 59, "[DDK", "disable" );
	public static BarcodeControlParams ReadableCode1DCode128Only = new BarcodeControlParams( 60, "A6", "only" );
	public static BarcodeControlParams ReadableCode1DCode128En = new BarcodeControlParams( 61, "B6", "enable" );
	public static BarcodeControlParams ReadableCode1DCode128Dis = new BarcodeControlParams( 62, "VE", "disable" );
	public static BarcodeControlParams ReadableCode1DCode93Only = new BarcodeControlParams( 63, "A5", "only" );
	public static BarcodeControlParams ReadableCode1DCode93En = new BarcodeControlParams( 64, "B5", "enable" );
	public static BarcodeControlParams ReadableCode1DCode93Dis = new BarcodeControlParams( 65, "VD", "disable" );
	public static BarcodeControlParams ReadableCode1DIATAOnly = new BarcodeControlParams( 66, "A4", "only" );
	public static BarcodeControlParams ReadableCode1DIATAEn = new BarcodeControlParams( 67, "B4", "enable" );
	public static BarcodeControlParams ReadableCode1DIATADis = new BarcodeControlParams( 68, "VH", "disable" );
	public static BarcodeControlParams ReadableCode1DMSIPlesseyOnly = new BarcodeControlParams( 69, "A7", "only" );
	public static BarcodeControlParams ReadableCode1DMSIPlesseyEn = new BarcodeControlParams( 70, "B7", "enable" );
	public static BarcodeControlParams ReadableCode1DMSIPlesseyDis = new BarcodeControlParams( 71, "VF", "disable" );
	public static BarcodeControlParams ReadableCode1DUKPlesseyOnly = new BarcodeControlParams( 72, "A1", "only" );
	public static BarcodeControlParams ReadableCode1DUKPlesseyEn = new BarcodeControlParams( 73, "B1", "enable" );
	public static BarcodeControlParams ReadableCode1DUKPlesseyDis = new BarcodeControlParams( 74, "VA", "disable" );
	public static BarcodeControlParams ReadableCode1DTelepenOnly = new BarcodeControlParams( 75, "A9", "only" );
	public static BarcodeControlParams ReadableCode1DTelepenEn = new BarcodeControlParams( 76, "B9", "enable" );
	public static BarcodeControlParams ReadableCode1DTelepenDis = new BarcodeControlParams( 77, "VG", "disable" );
	public static BarcodeControlParams ReadableCode1DCode11Only = new BarcodeControlParams( 78, "[BLB", "only" );
	public static BarcodeControlParams ReadableCode1DCode11En = new BarcodeControlParams( 79, "[BLC", "enable" );
	public static BarcodeControlParams ReadableCode1DCode11Dis = new BarcodeControlParams( 80, "[BLA", "disable" );
	public static BarcodeControlParams ReadableCode1DMatrix2Of5Only = new BarcodeControlParams( 81, "AB", "only" );
	public static BarcodeControlParams ReadableCode1DMatrix2Of5En = new BarcodeControlParams( 82, "BB", "enable" );
	public static BarcodeControlParams ReadableCode1DMatrix2Of5Dis = new BarcodeControlParams( 83, "[DDL", "disable" );
	public static BarcodeControlParams ReadableCode1DChineseMatrix2Of5Only = new BarcodeControlParams( 84, "JE", "only" );
	public static BarcodeControlParams ReadableCode1DChineseMatrix2Of5En = new BarcodeControlParams( 85, "JS", "enable" );
	public static BarcodeControlParams ReadableCode1DChineseMatrix2Of5Dis = new BarcodeControlParams( 86, "JT", "disable" );
	public static BarcodeControlParams ReadableCode1DKoreanPostalOnly = new BarcodeControlParams( 87, "JL", "only" );
	public static BarcodeControlParams ReadableCode1DKoreanPostalEn = new BarcodeControlParams( 88, "WH", "enable" );
	public static BarcodeControlParams ReadableCode1DKoreanPostalDis = new BarcodeControlParams( 89, "WI", "disable" );
	public static BarcodeControlParams ReadableCode1DIntelligentOnly = new BarcodeControlParams( 90, "[D5H", "only" );
	public static BarcodeControlParams ReadableCode1DIntelligentEn = new BarcodeControlParams( 91, "[D5F", "enable" );
	public static BarcodeControlParams ReadableCode1DIntelligentDis = new BarcodeControlParams( 92, "[D5G", "disable" );
	public static BarcodeControlParams ReadableCode1DPOSTNETOnly = new BarcodeControlParams( 93, "[D6C", "only" );
	public static BarcodeControlParams ReadableCode1DPOSTNETEn = new BarcodeControlParams( 94, "[D6A", "enable" );
	public static BarcodeControlParams ReadableCode1DPOSTNETDis = new BarcodeControlParams( 95, "[D6B", "disable" );
	public static BarcodeControlParams ReadableCode1DJPNOnly = new BarcodeControlParams( 96, "[D5R", "only" );
	public static BarcodeControlParams ReadableCode1DJPNEn = new BarcodeControlParams( 97, "[D5P", "enable" );
	public static BarcodeControlParams ReadableCode1DJPNDis = new BarcodeControlParams( 98, "[D5Q", "disable" );
	public static BarcodeControlParams ReadableCode1DGS1Only = new BarcodeControlParams( 99, "J9", "only" );
	public static BarcodeControlParams ReadableCode1DGS1En = new BarcodeControlParams( 100, "JX", "enable" );
	public static BarcodeControlParams ReadableCode1DGS1Dis = new BarcodeControlParams( 101, "SJ", "disable" );
	public static BarcodeControlParams ReadableCode1DGS1LimitedOnly = new BarcodeControlParams( 102, "JJ", "only" );
	public static BarcodeControlParams ReadableCode1DGS1LimitedEn = new BarcodeControlParams( 103, "JY", "enable" );
	public static BarcodeControlParams ReadableCode1DGS1LimitedDis = new BarcodeControlParams( 104, "SK", "disable" );
	public static BarcodeControlParams ReadableCode1DGS1ExpandedOnly = new BarcodeControlParams( 105, "JK", "only" );
	public static BarcodeControlParams ReadableCode1DGS1ExpandedEn = new BarcodeControlParams( 106, "DR", "enable" );
	public static BarcodeControlParams ReadableCode1DGS1ExpandedDis = new BarcodeControlParams( 107, "SL", "disable" );
	/**
	 * 2D entries begin with the all-2D triple at 108 to 110.
	 */
	public static BarcodeControlParams ReadableCodeAll2DOnly = new BarcodeControlParams( 108, "[BCB", "only" );
	public static BarcodeControlParams ReadableCodeAll2DEn = new BarcodeControlParams( 109, "[BCN", "enable" );
	public static BarcodeControlParams ReadableCodeAll2DDis = new BarcodeControlParams( 110, "[BCZ", "disable" );
	/**
	 * The GS1 and EAN/UPC 2D options at 111 to 114 are En/Dis pairs without an Only entry, so the
	 * triple arithmetic resumes only at PDF417, whose Only id is 115.
	 */
	public static BarcodeControlParams ReadableCode2DGS1En = new BarcodeControlParams( 111, "[BHE", "enable" );
	public static BarcodeControlParams ReadableCode2DGS1Dis = new BarcodeControlParams( 112, "[BHF", "disable" );
	public static BarcodeControlParams ReadableCode2DEANUPCEn = new BarcodeControlParams( 113, "[D1V", "enable" );
	public static BarcodeControlParams ReadableCode2DEANUPCDis = new BarcodeControlParams( 114, "[D1W", "disable" );
	public static BarcodeControlParams ReadableCode2DPDF417Only = new BarcodeControlParams( 115, "[BC3", "only" );
	public static BarcodeControlParams ReadableCode2DPDF417En = new BarcodeControlParams( 116, "[BCF", "enable" );
	public static BarcodeControlParams ReadableCode2DPDF417Dis = new BarcodeControlParams( 117, "[BCR", "disable" );
	public static BarcodeControlParams ReadableCode2DMicroPDF417Only = new BarcodeControlParams( 118, "[BC4", "only" );
	public static BarcodeControlParams ReadableCode2DMicroPDF417En = new BarcodeControlParams( 119, "[BCG", "enable" );
	public static BarcodeControlParams ReadableCode2DMicroPDF417Dis = new BarcodeControlParams( 120, "[BCS", "disable" );
	public static BarcodeControlParams ReadableCode2DCodablockOnly = new BarcodeControlParams( 121, "[D4R", "only" );
	public static BarcodeControlParams ReadableCode2DCodablockEn = new BarcodeControlParams( 122, "[D4P", "enable" );
	public static BarcodeControlParams ReadableCode2DCodablockDis = new BarcodeControlParams( 123, "[D4Q", "disable" );
	public static BarcodeControlParams ReadableCode2DQROnly = new BarcodeControlParams( 124, "[BC1", "only" );
	public static BarcodeControlParams ReadableCode2DQREn = new BarcodeControlParams( 125, "[BCD", "enable" );
	public static BarcodeControlParams ReadableCode2DQRDis = new BarcodeControlParams( 126, "[BCP", "disable" );
	public static BarcodeControlParams ReadableCode2DMicroQROnly = new BarcodeControlParams( 127, "[D38", "only" );
	public static BarcodeControlParams ReadableCode2DMicroQREn = new BarcodeControlParams( 128, "[D2U", "enable" );
	public static BarcodeControlParams ReadableCode2DMicroQRDis = new BarcodeControlParams( 129, "[D2V", "disable" );
	public static BarcodeControlParams ReadableCode2DDataMatrix200Only = new BarcodeControlParams( 130, "[BC0", "only" );
	public static BarcodeControlParams ReadableCode2DDataMatrix200En = new BarcodeControlParams( 131, "[BCC", "enable" );
	public static BarcodeControlParams ReadableCode2DDataMatrix200Dis = new BarcodeControlParams( 132, "[BCO", "disable" );
	public static BarcodeControlParams ReadableCode2DDataMatrix000Only = new BarcodeControlParams( 133, "[BG2", "only" );
	public static BarcodeControlParams ReadableCode2DDataMatrix000En = new BarcodeControlParams( 134, "[BG0", "enable" );
	public static BarcodeControlParams ReadableCode2DDataMatrix000Dis = new BarcodeControlParams( 135, "[BG1", "disable" );
	public static BarcodeControlParams ReadableCode2DAztecCodeOnly = new BarcodeControlParams( 136, "[BC5", "only" );
	public static BarcodeControlParams ReadableCode2DAztecCodeEn = new BarcodeControlParams( 137, "[BCH", "enable" );
	public static BarcodeControlParams ReadableCode2DAztecCodeDis = new BarcodeControlParams( 138, "[BCT", "disable" );
	public static BarcodeControlParams ReadableCode2DAztecRuneOnly = new BarcodeControlParams( 139, "[BF4", "only" );
	public static BarcodeControlParams ReadableCode2DAztecRuneEn = new BarcodeControlParams( 140, "[BF2", "enable" );
	public static BarcodeControlParams ReadableCode2DAztecRuneDis = new BarcodeControlParams( 141, "[BF3", "disable" );
	public static BarcodeControlParams ReadableCode2DSensibleOnly = new BarcodeControlParams( 142, "[D4E", "only" );
	public static BarcodeControlParams ReadableCode2DSensibleEn = new BarcodeControlParams( 143, "[D4L", "enable" );
	/**
	 * This Dis entry and the one at id 147 carry a longer remark naming the code, unlike the plain
	 * "disable" of the other Dis entries.
	 */
	public static BarcodeControlParams ReadableCode2DSensbleDis = new BarcodeControlParams( 144, "[D4M", "Chinese Sensible Code disable" );
	public static BarcodeControlParams ReadableCode2DMaxiOnly = new BarcodeControlParams( 145, "[BC2", "only" );
	public static BarcodeControlParams ReadableCode2DMaxiEn = new BarcodeControlParams( 146, "[BCE", "enable" );
	public static BarcodeControlParams ReadableCode2DMaxiDis = new BarcodeControlParams( 147, "[BCQ", "Maxi Code disable" );
	
	/**
	 * Read-mode group, ids 148 to 151: single or multiple read, then trigger repeat disable and
	 * enable.
	 */
	public static BarcodeControlParams SingleRead = new BarcodeControlParams( 148, "S0", "Single read" );
	public static BarcodeControlParams MultipleRead = new BarcodeControlParams( 149, "[D3P", "Multiple read" );
	public static BarcodeControlParams TriggerRepeatDis = new BarcodeControlParams( 150, "/K", "Disable" );
	public static BarcodeControlParams TriggerRepeatEn = new BarcodeControlParams( 151, "/M", "Enable" );
	
	/**
	 * Reading-area and illumination group, ids 152 to 159: central or whole-image reading, three
	 * illumination modes, specular-reflection prevention, then aiming on and off.
	 */
	public static BarcodeControlParams CentralReading1 = new BarcodeControlParams( 152, "[D00", "Read only a code at the center of aiming LED" );
	public static BarcodeControlParams CentralReading2 = new BarcodeControlParams( 153, "[D0Z", "Read an entire image" );
	public static BarcodeControlParams IlluminationEn = new BarcodeControlParams( 154, "[D39", "enable led illumination" );
	public static BarcodeControlParams IlluminationDis = new BarcodeControlParams( 155, "[D3A", "disable led illumination" );
	public static BarcodeControlParams IlluminationAlternating = new BarcodeControlParams( 156, "[D3B", "led illumination alternating" );
	public static BarcodeControlParams SpecularReflection = new BarcodeControlParams( 157, "[D3Q", "Prevent specular reflection" );
	public static BarcodeControlParams AimmingEn = new BarcodeControlParams( 158, "[D3D", "Led aiming enable" );
	public static BarcodeControlParams AimmingDis = new BarcodeControlParams( 159, "[D3E", "Led aiming disable" );
	/**
	 * Aiming brightness levels, ids 160 to 162, ordered high, standard, low.
	 */
	public static BarcodeControlParams AimmingBrightnessH = new BarcodeControlParams( 160, "[DDD", "High brightness" );
	public static BarcodeControlParams AimmingBrightnessS = new BarcodeControlParams( 161, "[DDE", "Standard brightness" );
	public static BarcodeControlParams AimmingBrightnessL = new BarcodeControlParams( 162, "[DDF", "Low brightness" );
	/**
	 * Code polarity group, ids 163 to 165, the last entries; a new constant should take id 166 so
	 * ids stay distinct, since fromInt returns the first match.
	 */
	public static BarcodeControlParams PositiveCode = new BarcodeControlParams( 163, "V2", "positive codes" );
	public static BarcodeControlParams NegativeCode = new BarcodeControlParams( 164, "V3", "negative codes" );
	public static BarcodeControlParams PAndNCode = new BarcodeControlParams( 165, "V4", "positive and negative codes" );
}
