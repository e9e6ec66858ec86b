/*
 * Stand-in for the barcode system service's AIDL interface (service name
 * lachesis_hardware_barcode_service), part of the Lachesis (Nr510) device framework. The device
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
import android.service.lachesis.barcode.IBarcodeListener;

public interface IBarcodeService extends IInterface {

	public static abstract class Stub extends Binder implements IBarcodeService {
		private static final String DESCRIPTOR = "android.service.lachesis.IBarcodeService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IBarcodeService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IBarcodeService)
				return (IBarcodeService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public int startKeyboard() throws RemoteException;

	public int stopKeyboard() throws RemoteException;

	public int addListener(IBarcodeListener listener, ByteBuffer hashValue) throws RemoteException;

	public int removeListener(IBarcodeListener listener, ByteBuffer hashValue) throws RemoteException;

	public int setBarcodeParam(int controlValue) throws RemoteException;

	public int setBarcodeMotor(int status) throws RemoteException;

	public int setBarcodeSound(int status) throws RemoteException;

	public int setBarcodeBoomLevel(int level) throws RemoteException;

	public int setBarcodeScanled(int status) throws RemoteException;

	public int setScanBarcodeType(int codeid, int status) throws RemoteException;

	public int getbarcodeversion(ByteBuffer versionValue) throws RemoteException;

	public int setBarcodeTriggerStatus(int status) throws RemoteException;

	public boolean isBarcodeCanScan() throws RemoteException;

	public int wakeupBarcode() throws RemoteException;
}
