/*
 * Stand-in for the barcode service's listener AIDL interface, part of the Lachesis (Nr510) device
 * framework. The device supplies it and no registry serves it; the app's copies of the framework
 * in src/main/java compile against this.
 * Only the local case of an AIDL Stub is kept: Stub.asInterface gives null for null (as under
 * Robolectric, where ServiceManager.getService answers null for these names) and the local
 * interface for a binder that carries one (a Stub subclass, or a fake registered with
 * ShadowServiceManager.addBinderService); there is no Proxy, so a binder of another process gives
 * null too.
 */
package android.service.lachesis.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.service.lachesis.ByteBuffer;

public interface IBarcodeListener extends IInterface {

	public static abstract class Stub extends Binder implements IBarcodeListener {
		private static final String DESCRIPTOR = "android.service.lachesis.barcode.IBarcodeListener";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IBarcodeListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IBarcodeListener)
				return (IBarcodeListener) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public void onGetCode(ByteBuffer value) throws RemoteException;

	public void onOpenError() throws RemoteException;

	public void checkStub() throws RemoteException;
}
