/*
 * Stand-in for the fingerprint system service's AIDL interface (service name
 * lachesis_hardware_finger_service), part of the Lachesis (Nr510) device framework. The device
 * supplies it and no registry serves it; the app's copies of the framework in src/main/java
 * compile against this.
 * Only the local case of an AIDL Stub is kept: Stub.asInterface gives null for null (as under
 * Robolectric, where ServiceManager.getService answers null for these names) and the local
 * interface for a binder that carries one (a Stub subclass, or a fake registered with
 * ShadowServiceManager.addBinderService); there is no Proxy, so a binder of another process gives
 * null too.
 */
package android.service.lachesis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.service.lachesis.finger.IFingerListener;

public interface IFingerService extends IInterface {

	public static abstract class Stub extends Binder implements IFingerService {
		private static final String DESCRIPTOR = "android.service.lachesis.IFingerService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IFingerService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IFingerService)
				return (IFingerService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public int getFingerState() throws RemoteException;

	public int fingerprintInit() throws RemoteException;

	public int fingerprintUnlockScreenExit() throws RemoteException;

	public int fingerprintExit() throws RemoteException;

	public int TempleteNum() throws RemoteException;

	public int fingerprintEmpty() throws RemoteException;

	public int fingerprintDel(int id, int count) throws RemoteException;

	public int fingerprintEnter(int index) throws RemoteException;

	public int fingerprintUnlockScreen(IFingerListener fingerListener) throws RemoteException;

	public int fingerprintSearch(IFingerListener fingerListener) throws RemoteException;

	public int fingergetimg(IFingerListener fingerListener) throws RemoteException;

	public int fingergenchar(int id) throws RemoteException;

	public int fingerregmodel() throws RemoteException;

	public int fingerstoremodel(String userName) throws RemoteException;

	public int fingerloadmodel(int pageid) throws RemoteException;

	public int fingerprintUpload(ByteBuffer value1, ByteBuffer value2, int pageid) throws RemoteException;

	public int fingerprintUpchar(ByteBuffer value1, ByteBuffer value2) throws RemoteException;

	public int fingerprintDownchar(ByteBuffer value) throws RemoteException;

	public int fingerprintDown(ByteBuffer value, String userName) throws RemoteException;

	public int fingersecurity(byte level) throws RemoteException;

	public int getfingersecurity() throws RemoteException;

	public String getFingerUserName(int index) throws RemoteException;

	public int setFingerUserName(int index, String userName) throws RemoteException;
}
