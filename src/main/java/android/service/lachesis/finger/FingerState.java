/*
 * An enum-like set of three device states with codes 0, 1 and 2, each with a name. fromInt turns a
 * code back into its shared instance.
 */
package android.service.lachesis.finger;

import java.util.Vector;

public class FingerState {
    /**
     * Declared before the constants so that it exists when their constructors add themselves to
     * it.
     */
    private static Vector<FingerState> values = new Vector<FingerState>();
    
    public static FingerState FingerOff = new FingerState(0,"FingerOff");
    public static FingerState FingerIdle = new FingerState(1,"FingerIdle");
    public static FingerState FingerBuss = new FingerState(2,"FingerBuss");
    
    
    private FingerState(int value,String stringValue) {

        mValue = value;
        values.addElement(this);
        mStringValue = stringValue;
    }
    private final int mValue;
    private final String mStringValue;
    
    /**
     * A linear search by code; any code other than 0, 1 or 2 throws a RuntimeException.
     */
    public static FingerState fromInt(int state) {
    	FingerState s = null;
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
