/*
 * Stand-in for the fingerprint service's listener AIDL interface, part of the Lachesis (Nr510)
 * device framework. The device supplies it and no registry serves it; the app's copies of the
 * framework in src/main/java compile against this.
 * Only the local case of an AIDL Stub is kept: Stub.asInterface gives null for null (as under
 * Robolectric, where ServiceManager.getService answers null for these names) and the local
 * interface for a binder that carries one (a Stub subclass, or a fake registered with
 * ShadowServiceManager.addBinderService); there is no Proxy, so a binder of another process gives
 * null too.
 */
package android.service.lachesis.finger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerListener extends IInterface {

	public static abstract class Stub extends Binder implements IFingerListener {
		private static final String DESCRIPTOR = "android.service.lachesis.finger.IFingerListener";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IFingerListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IFingerListener)
				return (IFingerListener) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public void onFingerExit() throws RemoteException;

	public void onGetimgBack(int ret) throws RemoteException;

	public void onSearchfingerBack(int ret, int id) throws RemoteException;
}
