/*
 * An enum-like set of request outcomes, each a code and a name: 0 for success, 1 for failure, and
 * negative codes. Codes -1 to -5 carry the same names as the FingerException constants, and -6 is
 * added for a full flash store.
 */
package android.service.lachesis.finger;

import java.util.Vector;

public class FingerRequestResult {
    /**
     * Declared before the constants so that it exists when each constructor registers itself.
     */
    private static Vector<FingerRequestResult> values = new Vector<FingerRequestResult>();
    
    public static FingerRequestResult Success = new FingerRequestResult(0,"Success");
    public static FingerRequestResult Failure = new FingerRequestResult(1,"Failure");
    public static FingerRequestResult FingerOffException = new FingerRequestResult(-1,"FingerOffException");
    public static FingerRequestResult FingerBussException = new FingerRequestResult(-2,"FingerBussException");
    public static FingerRequestResult OperateErrException = new FingerRequestResult(-3,"OperateErrException");
    public static FingerRequestResult SystemErrException = new FingerRequestResult(-4,"SystemErrException");
    public static FingerRequestResult ServiceErrException = new FingerRequestResult(-5,"ServiceErrException");
    public static FingerRequestResult FingerFlashFullException = new FingerRequestResult(-6,"FingerFlashFullException");
    
    private FingerRequestResult(int value,String stringValue) {

        mValue = value;
        // Registering in the constructor fills the list in declaration order, and fromInt searches
        // it in that order.
        values.addElement(this);
        mStringValue = stringValue;
    }
    private final int mValue;
    private final String mStringValue;
    
    /**
     * Finds a result by its code with a linear search. An unknown code such as 7 throws a
     * RuntimeException instead of returning null.
     */
    public static FingerRequestResult fromInt(int state) {
    	FingerRequestResult s = null;
        for(int i=0;i<values.size();i++){
        	s = values.elementAt(i);
            if(s.mValue==state){
                return s;
            }
        }
        throw(new RuntimeException("state not found ["+state+"]"));
    }

    public int getmValue() {
        return mValue;
    }
    public String getmStringValue(){
        return mStringValue;
    }
    public String toString() {
        return mStringValue;
    }
}
