/*
 * Wraps the fingerprint binder service in a lazily created singleton and converts its int replies
 * into FingerState values, FingerRequestResult values, plain counts, or FingerException.
 * State-returning calls map the code with FingerState.fromInt. Request calls go through
 * checkResult, and count-returning calls test the sign inline. Failures are mapped the same way
 * throughout: a FingerException is rethrown, a RemoteException becomes OperateErrException, and
 * anything else becomes SystemErrException. fingerprintInit chains state reads with
 * fingerprintExit and fingerprintOpen to move the device out of the busy or off state. Only some
 * methods are synchronized on the instance, so only those are serialized against each other.
 */
package android.hardware;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.service.lachesis.ByteBuffer;
import android.service.lachesis.IFingerService;
import android.service.lachesis.finger.FingerException;
import android.service.lachesis.finger.FingerListener;
import android.service.lachesis.finger.FingerRequestResult;
import android.service.lachesis.finger.FingerState;
import android.util.Log;

public class FingerManager {
	private static final String TAG = "FingerManager";	

/**
 * Shared instance. getInstance replaces it when the service lookup failed.
 */
private static FingerManager fingerManager = null;
private IFingerService mFingerService;		

 /**
  * Locks the class, which is a separate monitor from the one used by the synchronized instance
  * methods.
  */
 public synchronized static FingerManager getInstance()
 {
	 if( fingerManager == null || fingerManager.mFingerService == null ){
		 fingerManager = new FingerManager();
	 }
	 return fingerManager;
 }
 
 /**
  * If the lookup throws, the exception is printed and mFingerService stays null; getInstance then
  * retries the lookup. Calls on such an instance surface as SystemErrException through the generic
  * Exception handlers.
  */
 private FingerManager()
 {
	 try {
		 mFingerService = IFingerService.Stub.asInterface(ServiceManager.getService("lachesis_hardware_finger_service"));
	 } catch (Exception e) {
		 e.printStackTrace();
	 }
 }
 
 /**
  * Not synchronized and has no sign check. The raw code goes straight to FingerState.fromInt, and
  * a null service surfaces as SystemErrException.
  */
 public FingerState getFingerState() throws FingerException {
 	try {
	 	return FingerState.fromInt(mFingerService.getFingerState());
 	} catch (RemoteException e) {
		e.printStackTrace();
		throw FingerException.OperateErrException;
	} catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	} 
 }

/**
 * Reads the state, exits if the device is busy, opens it if it is off, and then reports the state.
 * Failures of the first two steps are printed and swallowed so the sequence continues; only a
 * failure of the final read reaches the caller. Calling the synchronized fingerprintExit and
 * fingerprintOpen from here works because Java monitors are reentrant.
 */
public synchronized FingerState fingerprintInit() throws FingerException {
	try {
		if (getFingerState() == FingerState.FingerBuss)
			fingerprintExit();
	} catch (FingerException e) {
		e.printStackTrace();
	}
	try {
		// The state is read again after the exit step. If an exit left the device reading
		// FingerOff, the device is opened in the same call.
		if (getFingerState() == FingerState.FingerOff)
			this.fingerprintOpen();
	} catch (FingerException e) {
		e.printStackTrace();
	}
	try {
		// The caller gets this final reading. It can still be FingerBuss or FingerOff if an
		// earlier step failed.
		return getFingerState();
	}catch(FingerException e) {
		e.printStackTrace();
		throw e;
	}
}

 public synchronized FingerState fingerprintOpen() throws FingerException
 {
	 // Logs at error level on every call, whether or not the service is null.
	 Log.e(getClass().toString(), "mFingerService=null?" + (mFingerService == null));

	 try {
		// The service's fingerprintInit performs the open. A FingerBuss reply is turned into
		// FingerBussException instead of being returned.
		FingerState state =  FingerState.fromInt(mFingerService.fingerprintInit());
		if (state == FingerState.FingerBuss)
		{
			// Thrown inside the try block, so the FingerException handler below rethrows it
			// unchanged rather than letting it become SystemErrException.
			throw FingerException.FingerBussException;
		}
		return state; 
	} catch(FingerException e) {
		e.printStackTrace();
		throw e;	 
	} catch (RemoteException e) {
		e.printStackTrace();
		throw FingerException.OperateErrException;
	} catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
 }

public synchronized FingerState fingerprintUnlockScreenExit() throws FingerException {	
	try {
		// Same busy check as fingerprintOpen. Any other state is returned as it is.
		FingerState state = FingerState.fromInt(mFingerService.fingerprintUnlockScreenExit());
		if (state == FingerState.FingerBuss)
		{
			throw FingerException.FingerBussException;
		}
		return state;
	} catch(FingerException e) {
		e.printStackTrace();
		throw e;	 
	} catch (RemoteException e) {
		e.printStackTrace();
		throw FingerException.OperateErrException;
	} catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }

 
  public synchronized FingerState fingerprintExit() throws FingerException {	
	  try {
		FingerState state = FingerState.fromInt(mFingerService.fingerprintExit());
		if (state == FingerState.FingerBuss)
		{
			throw FingerException.FingerBussException;
		}
		return state;
	} catch(FingerException e) {
		e.printStackTrace();
		throw e;	 
	} catch (RemoteException e) {
		e.printStackTrace();
		throw FingerException.OperateErrException;
	} catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }
	
  /**
   * Returns the service's count as is. For example, 5 is returned, while -1 is thrown as
   * FingerException.fromInt(-1).
   */
  public synchronized int TempleteNum() throws FingerException  	
 {
  	try {
 	 	int num = mFingerService.TempleteNum();
 		
 		 if (num < 0) {
			throw FingerException.fromInt(num);
		 }
		 
 		 return num;
	 } catch(FingerException e) {
		 e.printStackTrace();
		 throw e;	 
 	 } catch (RemoteException e) {
		e.printStackTrace();
		throw FingerException.OperateErrException;
	 } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	 }
  }
  
  public synchronized FingerRequestResult fingerprintEmpty() throws FingerException { 
  	try {
  		return checkResult(mFingerService.fingerprintEmpty());
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
          e.printStackTrace();
          throw FingerException.OperateErrException;
    } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }

  /**
   * startPageID and n are forwarded without any range check.
   */
  public synchronized FingerRequestResult fingerprintDel(int startPageID, int n) throws FingerException { 
  	try {
  		return checkResult(mFingerService.fingerprintDel(startPageID, n));
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
          e.printStackTrace();
          throw FingerException.OperateErrException;
    } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
 	
  }

  public synchronized FingerRequestResult fingerprintEnter(int userId)  throws FingerException { 
  	try {
  		return checkResult(mFingerService.fingerprintEnter(userId));
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
          e.printStackTrace();
          throw FingerException.OperateErrException;
    } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }
 
  /**
   * Only the immediate reply is checked here. The listener object is passed to the service as it
   * is.
   */
  public synchronized FingerRequestResult fingerprintUnlockScreen(FingerListener FingerListener) throws FingerException {
	  try {
		  return checkResult(mFingerService.fingerprintUnlockScreen(FingerListener));
	  } catch(FingerException e) {
		  e.printStackTrace();
		  throw e;	 
	  } catch (RemoteException e) {
		  e.printStackTrace();
		  throw FingerException.OperateErrException;
	  } catch (Exception e) {
		  e.printStackTrace();
		  throw FingerException.SystemErrException;
	  }
  }

  public synchronized FingerRequestResult fingerprintSearch(FingerListener FingerListener) throws FingerException {
  	try {
  		return checkResult(mFingerService.fingerprintSearch(FingerListener));
  	} catch (FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}    	
  }    
	  
  public synchronized  FingerRequestResult  fingergetimg(FingerListener listener) throws FingerException {
  	try {
  		return checkResult(mFingerService.fingergetimg(listener));
     } catch (FingerException e) {
  		 e.printStackTrace();
  		 throw e;	 
  	} catch (RemoteException e) {
          e.printStackTrace();
          throw FingerException.OperateErrException;
    } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  	
  }  

   
  /**
   * From here to the end, the methods are not synchronized, so they can overlap with the
   * synchronized calls on the same instance.
   */
  public FingerRequestResult fingergenchar(int type) throws FingerException {
  	try {
  		return checkResult(mFingerService.fingergenchar(type));
  	} catch (FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  	
  }

   
  public FingerRequestResult fingerregmodel()  throws FingerException {
  	try {
  		return checkResult(mFingerService.fingerregmodel());
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  	
  }
 
  
  /**
   * A non-negative reply is returned as the number; a negative reply is thrown through
   * FingerException.fromInt.
   */
  public int fingerstoremodel(String userName)  throws FingerException {
  	try {
 		int num = mFingerService.fingerstoremodel(userName);
 		
  		 if (num < 0) {
 			throw FingerException.fromInt(num);
 		 }
 		 
  		 return num;
 	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 		 } catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }

  public FingerRequestResult fingerloadmodel(int pageid) throws FingerException { 
  	try {
  		return checkResult(mFingerService.fingerloadmodel(pageid));
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }

  /**
   * value is both input and output. It is sent in inbuffer, and only on Success are exactly
   * value.length bytes copied back over it from outbuffer.
   */
  public FingerRequestResult fingerprintUpload(byte[] value, int type) throws FingerException {   
  	try {
  		ByteBuffer inbuffer = new ByteBuffer(value);
		ByteBuffer outbuffer = new ByteBuffer(null);
		FingerRequestResult result = checkResult(mFingerService.fingerprintUpload(inbuffer, outbuffer, type));
		// If the returned buffer is null or shorter than value, arraycopy throws, and this
		// surfaces as SystemErrException. Any result other than Success leaves value untouched.
		if( result == FingerRequestResult.Success )
			System.arraycopy(outbuffer.getBuffer(), 0, value, 0, value.length);
		return result;
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
  }

  /**
   * Uses the same in/out pattern as fingerprintUpload, but without a type argument.
   */
  public FingerRequestResult fingerprintUpchar(byte[] value) throws FingerException {
  	try {
  		ByteBuffer inBuffer = new ByteBuffer(value);
		ByteBuffer outBuffer = new ByteBuffer(null);
  		FingerRequestResult result = checkResult(mFingerService.fingerprintUpchar(inBuffer, outBuffer));
		if( result == FingerRequestResult.Success )
			System.arraycopy(outBuffer.getBuffer(), 0, value, 0, value.length);
  		return result;
  	} catch(FingerException e) {
 		 e.printStackTrace();
 		 throw e;	 
 	} catch (RemoteException e) {
         e.printStackTrace();
         throw FingerException.OperateErrException;
   } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}  	
  }

   
  public FingerRequestResult fingerprintDownchar(byte[] value) throws FingerException { 
 	try {
 		ByteBuffer buffer = new ByteBuffer(value);
 		// Only sends the bytes; nothing is copied back into value.
 		return checkResult(mFingerService.fingerprintDownchar(buffer));
	} catch(FingerException e) {
		e.printStackTrace();
		throw e;	 
	} catch (RemoteException e) {
        e.printStackTrace();
        throw FingerException.OperateErrException;
    } catch (Exception e) {
		e.printStackTrace();
		throw FingerException.SystemErrException;
	}
 		
  }

  public int fingerprintDown(byte[] value,String userName) throws FingerException {	         	
	  try {
	 		// A non-negative reply is returned; a negative reply is thrown through
	 		// FingerException.fromInt.
	 		int num = mFingerService.fingerprintDown(new ByteBuffer(value),userName);
	 		
	  		 if (num < 0) {
	 			throw FingerException.fromInt(num);
	 		 }
	 		return num;

	  } catch(FingerException e) {
		  e.printStackTrace();
		  throw e;	 
	  } catch (RemoteException e) {
          e.printStackTrace();
          throw FingerException.OperateErrException;
	  } catch (Exception e) {
		  e.printStackTrace();
		  throw FingerException.SystemErrException;
	  }
  }
  	public FingerRequestResult fingersecurity(byte security) throws FingerException {
		try {
			// The byte is forwarded as it is, with no range check.
			return checkResult(mFingerService.fingersecurity(security));
		} catch (FingerException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
			e.printStackTrace();
			throw FingerException.OperateErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw FingerException.SystemErrException;
		}
	}
  	public int getFingersecurity() throws FingerException {
  	  	try {
  	 		// The service method name is lower-case. A negative reply is thrown as a
  	 		// FingerException; a non-negative reply is returned.
  	 		int num = mFingerService.getfingersecurity();
  	 		
  	  		 if (num < 0) {
  	 			throw FingerException.fromInt(num);
  	 		 }
  	 		 
  	  		 return num;
  	 	} catch(FingerException e) {
  	 		 e.printStackTrace();
  	 		 throw e;	 
  	 		 } catch (RemoteException e) {
  	         e.printStackTrace();
  	         throw FingerException.OperateErrException;
  	   } catch (Exception e) {
  			e.printStackTrace();
  			throw FingerException.SystemErrException;
  		}
  	}
  	
  	public String getFingerUserName(int userID) throws FingerException {
  		try {
			// The string is returned without any check, so this method has no FingerException
			// handler.
			return mFingerService.getFingerUserName(userID);
		} catch (RemoteException e) {
			 e.printStackTrace();
       	     throw FingerException.OperateErrException;
		} catch (Exception e) {
			 e.printStackTrace();
      	     throw FingerException.SystemErrException;
		} 
  	}
  	
  	public FingerRequestResult setFingerUserName(int userID, String userName) throws FingerException {
  		try {
  			return checkResult(mFingerService.setFingerUserName(userID, userName));
  		}catch(FingerException e) {
	 		 e.printStackTrace();
	 		 throw e;	 
	 	} catch (RemoteException e) {
	         e.printStackTrace();
	         throw FingerException.OperateErrException;
	   } catch (Exception e) {
			e.printStackTrace();
			throw FingerException.SystemErrException;
		}
  	}
	
  /**
   * The sign decides the outcome. For example, -3 is thrown as FingerException.fromInt(-3), while
   * 0 is returned as FingerRequestResult.fromInt(0).
   */
  private FingerRequestResult checkResult(int result) throws FingerException {
 		if (result < 0) {
  			throw FingerException.fromInt(result);
 		 }
 		 else{
 			return FingerRequestResult.fromInt(result);
 		 }
  }
}
