/*
 * Wraps the barcode binder service in a lazily created, process-wide singleton and turns its
 * integer replies into typed results or exceptions. getInstance builds the instance, and the
 * private constructor looks the service up by name. Most public calls forward their arguments
 * unchanged and pass the returned int through checkResult: negative codes become a thrown
 * BarcodeException and the rest become a BarcodeRequestResult. Failures are mapped the same way in
 * every method, and each is printed before it is thrown. isBarcodeCanScan returns the service's
 * boolean without checking it, and getbarcodeversion reads its answer from an out-buffer.
 */
package android.hardware;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.service.lachesis.ByteBuffer;
import android.service.lachesis.IBarcodeService;
import android.service.lachesis.barcode.BarcodeException;
import android.service.lachesis.barcode.BarcodeRequestResult;

public class BarcodeManager {
	/**
	 * Shared instance. It is only read and replaced inside the synchronized getInstance.
	 */
	private static BarcodeManager barcodeManager = null;
	private IBarcodeService mBarcodeService = null;
	
	/**
	 * If the lookup throws, the exception is printed and mBarcodeService stays null; getInstance
	 * then retries the lookup. Calls on such an instance fail with a NullPointerException, which
	 * the generic handlers report as SystemErrException.
	 */
	private BarcodeManager() {
		try {
			mBarcodeService = IBarcodeService.Stub.asInterface(ServiceManager.getService("lachesis_hardware_barcode_service"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the class, so concurrent first callers cannot each build an instance. An
	 * instance whose lookup left the service null is thrown away, so every call after a failed
	 * lookup tries the lookup again.
	 */
	public synchronized static BarcodeManager getInstance()
	{
		if( barcodeManager == null || barcodeManager.mBarcodeService == null ){
			barcodeManager = new BarcodeManager();
		}
		return barcodeManager;
	}

	public BarcodeRequestResult startKeyboard() throws BarcodeException {
		try {
			// The handlers run in order. A BarcodeException from checkResult is rethrown as it is,
			// a RemoteException becomes OperateErrException, and anything else, including a null
			// service, becomes SystemErrException. The specific catch must stay before the generic
			// Exception catch, or checkResult's codes would be reported as SystemErrException.
			return checkResult(mBarcodeService.startKeyboard());
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult stopKeyboard() throws BarcodeException {
		try {
			return checkResult(mBarcodeService.stopKeyboard());
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult addListener(android.service.lachesis.barcode.BarcodeListener listener) throws BarcodeException {
		try {
			// The listener's getHashBuffer value is sent along with the listener, and
			// removeListener sends the same pair. A null listener fails here with a
			// NullPointerException, which is reported as SystemErrException.
			return checkResult(mBarcodeService.addListener(listener,listener.getHashBuffer()));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult removeListener(android.service.lachesis.barcode.BarcodeListener listener) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.removeListener(listener,listener.getHashBuffer()));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeControl(int status) throws BarcodeException {
		try {
			// The public name differs from the service method: status goes unchanged to
			// setBarcodeParam.
			return checkResult(mBarcodeService.setBarcodeParam(status));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeMotor(int status) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.setBarcodeMotor(status));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
            e.printStackTrace();
            throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeSound(int status) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.setBarcodeSound(status));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeBoomLevel(int level) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.setBarcodeBoomLevel(level));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeScanled(int statue) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.setBarcodeScanled(statue));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setScanBarcodeType(int type,int status) throws BarcodeException {
		try {
			// Both values are forwarded in the same order and are not checked here.
			return checkResult(mBarcodeService.setScanBarcodeType(type,status));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public String getbarcodeversion() throws BarcodeException {
		try {
			// The buffer starts with null content and acts as an out-parameter for the service to
			// fill. The value that checkResult returns is discarded; only its throwing on negative
			// codes matters.
			ByteBuffer buffer = new ByteBuffer(null);
			checkResult(mBarcodeService.getbarcodeversion(buffer));
			// If the service left the buffer empty, the method returns null rather than an empty
			// string. The bytes are decoded with the platform default charset.
			return (buffer.getBuffer() != null ) ? new String(buffer.getBuffer()):null;		
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult setBarcodeTriggerStatus(int status) throws BarcodeException {
		try {
			return checkResult(mBarcodeService.setBarcodeTriggerStatus(status));
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
            e.printStackTrace();
            throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public boolean isBarcodeCanScan() throws BarcodeException {
		try {
			// The boolean comes back without checkResult, so this method has no BarcodeException
			// handler of its own.
			return mBarcodeService.isBarcodeCanScan();
        } catch (RemoteException e) {
            e.printStackTrace();
            throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	public BarcodeRequestResult wakeupBarcode() throws BarcodeException {
		try {
			return checkResult(mBarcodeService.wakeupBarcode());
		}catch(BarcodeException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
                e.printStackTrace();
                throw BarcodeException.OperateErrException;
        } catch (Exception e) {
			e.printStackTrace();
			throw BarcodeException.SystemErrException;
		} 
	}

	

	
	/**
	 * The sign decides the outcome. For example, a reply of -2 is thrown as
	 * BarcodeException.fromInt(-2), while a reply of 0 is returned as
	 * BarcodeRequestResult.fromInt(0).
	 */
	private BarcodeRequestResult checkResult(int result) throws BarcodeException {
		if (result < 0) {
			throw BarcodeException.fromInt(result);
		}
		else{
			return BarcodeRequestResult.fromInt(result);
		}
	}
}
