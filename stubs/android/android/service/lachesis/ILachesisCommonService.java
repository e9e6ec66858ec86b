/*
 * Stand-in for the common system service's AIDL interface (service name
 * lachesis_hardware_common_service), part of the Lachesis (Nr510) device framework. The device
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

public interface ILachesisCommonService extends IInterface {

	public static abstract class Stub extends Binder implements ILachesisCommonService {
		private static final String DESCRIPTOR = "android.service.lachesis.ILachesisCommonService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ILachesisCommonService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILachesisCommonService)
				return (ILachesisCommonService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public int init(int fd) throws RemoteException;
}
