/*
 * Stand-in for the RFID system service's AIDL interface (service name
 * lachesis_hardware_rfid_service), part of the Lachesis (Nr510) device framework. The device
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

public interface IRfidService extends IInterface {

	public static abstract class Stub extends Binder implements IRfidService {
		private static final String DESCRIPTOR = "android.service.lachesis.IRfidService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IRfidService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRfidService)
				return (IRfidService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public int isPowerOn() throws RemoteException;

	public int playRing() throws RemoteException;

	public int sendCmd(ByteBuffer sendCmd, ByteBuffer returnCmd) throws RemoteException;

	public int rfidInit() throws RemoteException;

	public int rfidExit() throws RemoteException;

	public int setHalt() throws RemoteException;

	public long getFID() throws RemoteException;

	public int piccAuthKey(int mode, int block, long fid, ByteBuffer key) throws RemoteException;

	public int piccInitVL(int block, int value) throws RemoteException;

	public int piccValueOper(int type, int block, int value) throws RemoteException;

	public int piccReadValue(int block, ByteBuffer value) throws RemoteException;

	public int piccbackup(int block, int new_block) throws RemoteException;

	public int piccRead(int block, ByteBuffer value) throws RemoteException;

	public int piccWrite(int block, ByteBuffer value) throws RemoteException;

	public int piccrequestats() throws RemoteException;

	public int picctpcl(int sendLen, ByteBuffer sendCmd, ByteBuffer returnLenBuffer, ByteBuffer returnBuffer) throws RemoteException;

	public int piccactivate_b(int ucrst_ms, int ucAFI, int ucmethod, ByteBuffer pUID) throws RemoteException;

	public int read_cid(int type, ByteBuffer uid) throws RemoteException;

	public int piccactive_ul(ByteBuffer uid) throws RemoteException;

	public int piccwrite_ul(int block, ByteBuffer data) throws RemoteException;

	public int iso15693_inventory(int flags, int afi, int masklengh, ByteBuffer uid) throws RemoteException;

	public int iso15693_read_block(int flags, int block, int blockCount, ByteBuffer data) throws RemoteException;

	public int iso15693_write_block(int flags, int block, int blockCount, ByteBuffer data) throws RemoteException;

	public int iso15693_lock_block(int flags, int block) throws RemoteException;

	public int iso15693_write_afi(int flags, int afi) throws RemoteException;

	public int iso15693_lock_afi(int flags) throws RemoteException;

	public int iso15693_write_dsfid(int flags, int dsfid) throws RemoteException;

	public int iso15693_lock_dsfid(int flags) throws RemoteException;

	public int iso15693_get_sysinfo(int flags, ByteBuffer data) throws RemoteException;
}
