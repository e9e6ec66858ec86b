/*
 * A fixed set of shared exception values for finger operations, each with a negative code and a
 * name. FingerConfig throws OperateErrException, and fromInt maps a code back to its instance.
 */
package android.service.lachesis.finger;

import java.util.Vector;

public class FingerException extends Exception {
    /**
     * Declared before the constants so that the list exists when their constructors add themselves
     * to it.
     */
    private static Vector<FingerException> values = new Vector<FingerException>();
    
    public static FingerException FingerOffException = new FingerException(-1,"FingerOffException");
    public static FingerException FingerBussException = new FingerException(-2,"FingerBussException");
    public static FingerException OperateErrException = new FingerException(-3,"OperateErrException");
    public static FingerException SystemErrException = new FingerException(-4,"SystemErrException");
    public static FingerException ServiceErrException = new FingerException(-5,"ServiceErrException");
    
    /**
     * Searches the constants in creation order and returns the first with a matching code, or null
     * if none matches.
     */
    public static FingerException fromInt(int state) {
        FingerException s = null;
        for(int i=0;i<values.size();i++){
        	s = values.elementAt(i);
            if(s.excCode==state){
                return s;
            }
        }
        return null;
    }
    
    int excCode;
    String message;
    
    private FingerException(int excCode,String message) {
        this.excCode = excCode;
        this.message = message;
        // The constructor is private, so only the five constants above are ever registered.
        values.add(this);
    }

    public int getExcCode() {
        return excCode;
    }
    
    public String getMessage(){
    	return message;
    }
    
    public String toString(){
    	return "excCode:"+excCode+":message:"+message;
    }
}
