/*
 * Binder service that gives clients RFID card operations by wrapping native driver calls. Every
 * override except playRing is synchronized on the instance, so native calls and the tracked
 * rfidState don't interleave. Operations that go through checkState first read the power level and
 * the tracked state, and reach the driver only when both allow it; the rest call the driver
 * directly. A negative native result is turned into OperateErrException's value, while zero or
 * positive results pass through unchanged. The state starts as RfidOff, so rfidInit must succeed
 * before any checked operation can return Success.
 */
package android.service.lachesis;

import android.content.Context;
import android.os.RemoteException;
import android.service.lachesis.rfid.DeviceConfigImpl;
import android.service.lachesis.rfid.RfidRequestResult;
import android.service.lachesis.rfid.RfidState;
import android.util.Log;

public class RfidService extends IRfidService.Stub{
    private static final String TAG="RfidService";    
	private Context mContext=null;	
    /**
     * Tracked driver state; it starts off, so every checked operation fails until rinit returns 0
     * inside rfidInit.
     */
    private RfidState rfidState = RfidState.RfidOff;
    /**
     * Sound player configuration, set up in rfidInit, released in rfidExit and used by playRing.
     */
    private DeviceConfigImpl deviceConfigImpl = null;

    public RfidService(Context aContext)
    {
    	mContext=aContext;
    	// The service passes itself to the config helper along with the context.
    	deviceConfigImpl = new DeviceConfigImpl(aContext, this);
    }    

    public void systemReady() {
    }
 
    @Override
    public synchronized int isPowerOn() throws RemoteException {
        // Returns the raw native power reading; isPowerDown treats anything below 1 as off.
        return rpowerget();
    }
    
    @Override
	public int playRing()
	{
    	// A false return from playMusic is reported as OperateErrException; this call depends on
    	// neither rfidState nor power.
    	if(!deviceConfigImpl.playMusic()) {
    		return RfidRequestResult.OperateErrException.getmValue();
    	} else {
    		return RfidRequestResult.Success.getmValue();
    	}
	}
    
    /**
     * Returns Success only when power reads at least 1 and the state is neither busy nor off.
     * Example: the state is RfidIdle but rpowerget returns 0, so the state drops to RfidOff and
     * RfidOffException comes back; only rfidInit sets a state other than off again.
     */
    private int checkState()
    {
        if(isPowerDown()){
            setRfidState(RfidState.RfidOff);
        }
        
        if(rfidState == RfidState.RfidBuss){
            return RfidRequestResult.RfidBussException.getmValue();
        }
        else if(rfidState == RfidState.RfidOff){
            return RfidRequestResult.RfidOffException.getmValue();
        }
        else
        {
            return RfidRequestResult.Success.getmValue();
        }
    }
    
    /**
     * Null and unchanged states are ignored, so callers may pass the current state freely.
     */
    private void setRfidState(RfidState aRfidState)
    {
    	if(aRfidState == null)
    		return;
    	
    	if(rfidState == aRfidState)
    		return;    	
    	rfidState = aRfidState;
    }
    
   private boolean isPowerDown()
   {
	   Log.d(TAG, "isPowerDown");
       // Zero or negative readings count as powered down.
       return rpowerget() < 1;
   }

   @Override
   public synchronized int sendCmd(ByteBuffer sendCmd, ByteBuffer returnCmd) throws RemoteException 
   {
	   Log.d(TAG, "sendCmd");
       int checkResult = checkState();
       
       if(checkResult == RfidRequestResult.Success.getmValue())
       {
           // The reply buffer is fixed at 1024 bytes whatever the command length.
           byte[] returnBuffer = new byte[1024];
           returnCmd.setBuffer(returnBuffer);
           checkResult = rsendcmd(sendCmd.getBuffer(),returnBuffer);
           // A non-negative driver result is returned as is, so callers get the driver's own code
           // rather than Success.
           if(checkResult < 0)
               checkResult = RfidRequestResult.OperateErrException.getmValue();
       }
       
       return checkResult;
   }    
    
    @Override
    public synchronized int rfidInit() throws RemoteException {
		Log.d(TAG, "Rfidinit");
		// rinit runs only from RfidOff; a non-zero return leaves the state off, and a repeated
		// call from RfidIdle skips rinit.
		if(rfidState == RfidState.RfidOff) {
			if(rinit() == 0) {
				setRfidState(RfidState.RfidIdle);
			}
		}
		// Player setup runs even when rinit failed or was skipped, and its failure is only logged,
		// so the state value still comes back.
		try{
				deviceConfigImpl.initConfig();
		} catch (Exception e) {
              Log.e(TAG, "初始化RFID提示音播放器失败");
        }
        // Returns the state's value, not rinit's code, so callers judge success by checking for
        // the idle value.
        return rfidState.getmValue();
    }

    @Override
    public synchronized int rfidExit() throws RemoteException {
    		Log.d(TAG, "Rfidexit");
        // rexit is skipped when the state is already off; if it returns non-zero, the previous
        // state is kept.
        if(rfidState != RfidState.RfidOff) {
					if(rexit() == 0) {
						 setRfidState(RfidState.RfidOff);
					}
				}
				// The player is released whatever rexit returned; its errors are logged and
				// swallowed.
				try{
					deviceConfigImpl.release();
        } catch (Exception e) {
            Log.e(TAG, "关闭RFID提示音播放器失败");
        }
        return rfidState.getmValue();
    }

	@Override
	public synchronized int setHalt() {
		Log.d(TAG, "sethalt");
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			checkResult = rsethalt();
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}

	@Override
	public synchronized long getFID() throws RemoteException {
		// The check result is held in the long, so on failure the error code itself is returned in
		// place of an FID.
		long fid = checkState();
		if(fid == RfidRequestResult.Success.getmValue()) {
			fid = rgetfid();
			Log.d(TAG, "framework:getFID:"+fid);
			// Keeps only the low 32 bits, so a sign-extended value reads as unsigned; for example
			// a native -1 becomes 4294967295.
			fid &= 0xFFFFFFFFL;
			Log.d(TAG, "framework:getFID = " + Long.toString(fid));
		}
		return fid;
	}

	@Override
	public synchronized int piccAuthKey(int mode, int block, long fid, ByteBuffer key) throws RemoteException  {
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			// key is passed as its raw bytes, together with the mode, block and card id.
			checkResult = rpiccauthkey(mode,block,fid,key.getBuffer());
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}

	@Override
	public synchronized int piccInitVL(int block, int value)throws RemoteException {
		Log.d(TAG, "piccinitvl");
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			checkResult = rpiccinitvl(block,value);
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}
	@Override
	public synchronized int piccValueOper(int type, int block, int value)throws RemoteException {
		Log.d(TAG, "piccvalueop");
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			checkResult = rpiccvalueop(type,block,value);
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}

	@Override
	public synchronized  int piccReadValue(int block, ByteBuffer value) throws RemoteException {
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			Log.d(TAG, "piccreadwl");
			// Seeding value with Integer 0 makes getBuffer return a byte array, which is then
			// handed to the driver.
			value.setBuffer(Integer.valueOf(0));
			checkResult = rpiccreadwl(block,value.getBuffer());
		byte[] data = value.getBuffer();
		for(byte val:data) {
			// Logs each byte as its low nibble and then its high nibble; >> keeps the sign, so
			// byte 0xA5 logs as 5:-6.
			Log.d(TAG,"val:"+(val&0xF)+":"+(val>>4));
		}
		// After the read, value is replaced by value.parseInteger(0) wrapped as an Integer, even
		// when the driver returned an error.
		value.setBuffer(Integer.valueOf(value.parseInteger(0).intValue()));
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}    
    
	@Override
	public synchronized int piccbackup(int block, int new_block) {
		// Unlike the checked card calls, this one skips checkState and goes straight to the
		// driver.
		int checkResult = rpiccbackup(block,new_block);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}
	

	@Override
	public synchronized int piccRead(int block,ByteBuffer value) throws RemoteException {
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			// One block is read into a fresh 16-byte array, which value receives even when the
			// read fails.
			byte[] data = new byte[16];
			checkResult = rpiccread(block, data);
			value.setBuffer(data);
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}

	@Override
	public synchronized int piccWrite(int block, ByteBuffer value) throws RemoteException {
		int checkResult = checkState();
		if(checkResult == RfidRequestResult.Success.getmValue()) {
			byte[] data = value.getBuffer();
			for(byte val:data) {
				Log.d(TAG,"val:"+(val&0xF)+":"+(val>>4));
			}
			checkResult = rpiccwrite(block,value.getBuffer());
			if(checkResult < 0) {
				checkResult = RfidRequestResult.OperateErrException.getmValue();
			}
		}
		return checkResult;
	}
	
	@Override
	public synchronized int piccrequestats() throws RemoteException {
		// No state check here; only the sign of the driver result is translated.
		int checkResult = rpiccrequestats();
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int picctpcl(int sendLen, ByteBuffer sendCmd, ByteBuffer returnLenBuffer, ByteBuffer returnBuffer) throws RemoteException {
		byte[] sendData = sendCmd.getBuffer();
		// Rejects a missing buffer, or a length outside 0 to the buffer length, before any driver
		// call; for example sendLen 5 with a 4-byte buffer returns OperateErrException.
		if(sendData == null || sendLen < 0 || sendLen > sendData.length) {
			return RfidRequestResult.OperateErrException.getmValue();
		}
		// A one-element array lets the driver hand back the reply length alongside the 1024-byte
		// reply.
		int[] returnLen = new int[1];
		byte[] returnData = new byte[1024];
		int checkResult = rpicctpcl(sendLen,sendData,returnLen,returnData);
		// Both outputs are set before the result check, so they are filled even on failure.
		returnLenBuffer.setBuffer((Integer)returnLen[0]);
		returnBuffer.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}
	
	@Override
	public synchronized int piccactivate_b(int ucrst_ms, int ucAFI, int ucmethod, ByteBuffer pUID) throws RemoteException {
		int checkResult = 0;
		// The UID buffer is 4 bytes here, while read_cid, piccactive_ul and iso15693_inventory use
		// 8.
		byte[] returnData = new byte[4];
		checkResult = rpiccactivate_b(ucrst_ms,ucAFI,ucmethod,returnData);
		pUID.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int read_cid(int type, ByteBuffer uid) throws RemoteException {
		int checkResult = 0;
		byte[] returnData = new byte[8];
		checkResult = rread_cid(type, returnData);
		uid.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int piccactive_ul(ByteBuffer uid) throws RemoteException {
		int checkResult = 0;
		byte[] returnData = new byte[8];
		checkResult = rpiccactive_ul(returnData);
		uid.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}
	
	@Override
	public synchronized int piccwrite_ul(int block, ByteBuffer data) throws RemoteException {
		int checkResult = 0;
		checkResult = rpiccwrite_ul(block, data.getBuffer());
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_inventory(int flags, int afi, int masklengh, ByteBuffer uid) throws RemoteException {
		int checkResult = 0;
		byte[] returnData = new byte[8];
		checkResult = riso15693_inventory(flags, afi, masklengh, returnData);
		uid.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_read_block(int flags, int block, int blockCount, ByteBuffer data) throws RemoteException  {
		int checkResult = 0;
		// Six bytes are reserved per block, so blockCount 3 gives 18 bytes; 0 gives an empty
		// array, and a negative count throws NegativeArraySizeException.
		byte[] returnData = new byte[6 * blockCount];
		checkResult = riso15693_read_block(flags, block, blockCount, returnData);
		data.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_write_block(int flags, int block, int blockCount, ByteBuffer data) throws RemoteException {
		int checkResult = 0;
		// data's bytes go straight to the driver together with the starting block and count.
		checkResult = riso15693_write_block(flags, block, blockCount, data.getBuffer());
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_lock_block(int flags, int block) throws RemoteException {
		int checkResult = 0;
		checkResult = riso15693_lock_block(flags, block);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}
	
	@Override
	public synchronized int iso15693_write_afi(int flags, int afi) throws RemoteException {
		int checkResult = 0;
		checkResult = riso15693_write_afi(flags, afi);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_lock_afi(int flags) throws RemoteException {
		int checkResult = 0;
		checkResult = riso15693_lock_afi(flags);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_write_dsfid(int flags, int dsfid) throws RemoteException {
		int checkResult = 0;
		checkResult = riso15693_write_dsfid(flags, dsfid);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_lock_dsfid(int flags) throws RemoteException {
		int checkResult = 0;
		checkResult = riso15693_lock_dsfid(flags);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}

	@Override
	public synchronized int iso15693_get_sysinfo(int flags, ByteBuffer data) throws RemoteException {
		int checkResult = 0;
		// System information comes back in a 16-byte buffer, which data receives whatever the
		// result.
		byte[] returnData = new byte[16];
		checkResult = riso15693_get_sysinfo(flags, returnData);
		data.setBuffer(returnData);
		if(checkResult < 0) {
			checkResult = RfidRequestResult.OperateErrException.getmValue();
		}
		return checkResult;
	}
	
  	//native func    
    native int rinit();
    /**
     * The wrappers treat rexit, like rinit, as successful only when it returns 0, and treat a
     * negative result from the other calls as failure.
     */
    native int rexit();
    native int rpowerget();        
    native int rsendcmd(byte[] sendCmd, byte[] returnCmd);
    /**
     * Returns a long, of which getFID keeps only the low 32 bits.
     */
    native long rgetfid();
    native int rsethalt();
    native int rpiccinitvl(int i,int j);
    native int rpiccvalueop(int i,int j,int k);
    native int rpiccreadwl(int i,byte[] j);
    native int rpiccauthkey(int i,int j,long k,byte[] m);
    native int rpiccread(int i,byte[] data);
    native int rpiccbackup(int block,int newBlock);
    native int rpiccrequestats();
    native int rpiccwrite(int i, byte[] data);
    /**
     * returnLen is an out parameter: element 0 carries the reply length back to picctpcl.
     */
    native int rpicctpcl(int sendLen, byte[] sendcmd, int[] returnLen,byte[] returnCmd);
    native int rpiccactivate_b(int ucrst_ms, int ucAFI, int ucmethod, byte[] uid);
    native int rread_cid(int type, byte[] uid);
    native int rpiccactive_ul(byte[] uid);
    native int rpiccwrite_ul(int block, byte[] data);
    native int riso15693_inventory(int flags, int afi, int maskLength, byte[] uid);
    native int riso15693_read_block(int flags, int block, int blockCount, byte[] data);
    native int riso15693_write_block(int flags, int block, int blockCount, byte[] data);
    native int riso15693_lock_block(int flags, int block);
    native int riso15693_write_afi(int flags, int afi);
    native int riso15693_lock_afi(int flags);
    native int riso15693_write_dsfid(int flags, int dsfid);
    native int riso15693_lock_dsfid(int flags);
    native int riso15693_get_sysinfo(int flags, byte[] sysInfo);

}
