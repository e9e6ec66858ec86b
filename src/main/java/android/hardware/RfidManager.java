/*
 * Wraps a system RFID service, reached through a Binder interface looked up by name, as one shared
 * manager with a nested helper object per card protocol. Each helper is an inner class that calls
 * the outer manager's mRfidService, so all helpers share its connection and the status mapping in
 * checkResult. Most calls follow one pattern: check arguments, call the service, turn a negative
 * status into an RfidException, then read any reply from a ByteBuffer the service filled.
 * RemoteException becomes ServiceErrException, other unexpected exceptions become
 * SystemErrException, and each is printed before it is thrown.
 */
package android.hardware;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.service.lachesis.ByteBuffer;
import android.service.lachesis.IRfidService;
import android.service.lachesis.rfid.RfidException;
import android.service.lachesis.rfid.RfidRequestResult;
import android.service.lachesis.rfid.RfidState;

public class RfidManager {
	private static final String TAG = "RfidManager";
	/**
	 * Shared manager, replaced by getInstance whenever it is null or holds no service.
	 */
	private static RfidManager rfidManager = null;
	/**
	 * Binder proxy used by every method, including those of the inner helpers; none of them checks
	 * it for null before calling.
	 */
	private IRfidService mRfidService;
	/**
	 * Helpers are inner instances bound to the manager that built them, so they use that manager's
	 * service. When getInstance builds a new manager, helpers taken from the old one still point
	 * at the old, service-less manager.
	 */
	public ISO14443A mISO14443A = null;
	public ISO14443B mISO14443B = null;
	public ISO14443A_CPU mISO14443A_CPU = null;
	public ISO14443A_UTRALIGHT mISO14443A_UTRALIGHT = null;
	public ISO15693 mISO15693 = null;

	/**
	 * Synchronized, so concurrent first calls still build only one instance. The lookup is
	 * retried while the service has not been found.
	 */
	public static synchronized RfidManager getInstance() {
		// A manager whose lookup failed is discarded here, so each call retries the lookup until
		// the service is found; from then on the same manager is returned.
		if (rfidManager == null || rfidManager.mRfidService == null) {
			rfidManager = new RfidManager();
		}
		return rfidManager;
	}

	private RfidManager() {
		// If the lookup throws, the exception is printed and mRfidService stays null. Calls on
		// such an instance fail with a NullPointerException, which the generic catch turns into
		// SystemErrException.
		try {
			mRfidService = IRfidService.Stub.asInterface(ServiceManager
					.getService("lachesis_hardware_rfid_service"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The helpers are built even when the lookup failed, so they are never null on a
		// constructed manager.
		this.mISO14443A = new ISO14443A();
		this.mISO14443B = new ISO14443B();
		this.mISO14443A_CPU = new ISO14443A_CPU();
		this.mISO14443A_UTRALIGHT = new ISO14443A_UTRALIGHT();
		this.mISO15693 = new ISO15693();
	}

	/********************************************************************
	 * 模块初始化
	 ********************************************************************/
	public RfidState rfidInit() throws RfidException {
		int initResult = 0;
		try {
			// The raw status goes straight to RfidState.fromInt without checkResult, so negative
			// codes are not turned into exceptions here.
			initResult = mRfidService.rfidInit();
			return RfidState.fromInt(initResult);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw RfidException.ServiceErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw RfidException.SystemErrException;
		}
	}

	/********************************************************************
	 * 模块去初始化
	 ********************************************************************/
	public RfidState rfidExit() throws RfidException {
		int exitResult = 0;
		try {
			// As in rfidInit, the status is mapped to RfidState without checkResult.
			exitResult = mRfidService.rfidExit();
			return RfidState.fromInt(exitResult);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw RfidException.ServiceErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw RfidException.SystemErrException;
		}
	}

	/********************************************************************
	 * RC531 去激活
	 ********************************************************************/
	public RfidRequestResult setHalt() throws RfidException {
		int resultCode = 0;
		try {
			resultCode = mRfidService.setHalt();
			return checkResult(resultCode);
		} catch (RfidException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
			e.printStackTrace();
			throw RfidException.ServiceErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw RfidException.SystemErrException;
		}
	}

	/********************************************************************
	 * RC531 是否上电
	 ********************************************************************/
	public boolean isPowerOn() throws RfidException {
		int result = 0;
		try {
			result = mRfidService.isPowerOn();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw RfidException.ServiceErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw RfidException.SystemErrException;
		}
		// Only a status of exactly 1 counts as powered; 0, negative error codes and any other
		// value give false without an exception.
		return (result == 1 ? true : false);
	}

	/********************************************************************
	 * 警报
	 ********************************************************************/
	public RfidRequestResult playRing() throws RfidException {
		int resultCode = 0;
		try {
			resultCode = mRfidService.playRing();
			return checkResult(resultCode);
		} catch (RfidException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
			e.printStackTrace();
			throw RfidException.ServiceErrException;
		} catch (Exception e) {
			e.printStackTrace();
			throw RfidException.SystemErrException;
		}
	}

	/**
	 * Maps a service status to a result. Non-negative values go through RfidRequestResult.fromInt.
	 * A negative value that RfidException.fromInt maps to OperateErrException gives Failure
	 * instead of an exception. Any other negative value throws the RfidException that fromInt
	 * picks for it. Callers that check only negative statuses therefore still go on after an
	 * operate error, because that case returns rather than throws.
	 */
	private RfidRequestResult checkResult(int result) throws RfidException {
		RfidRequestResult m_result = RfidRequestResult.Success;
		if (result < 0) {
			if (RfidException.fromInt(result) == RfidException.OperateErrException) {
				m_result = RfidRequestResult.Failure;
			} else {
				throw RfidException.fromInt(result);
			}
		} else {
			m_result = RfidRequestResult.fromInt(result);
		}
		return m_result;
	}

	/********************************************************************
	 * 14443A 操作
	 ********************************************************************/
	public class ISO14443A {
		/********************************************************************
		 * 获取14443A卡FID
		 ********************************************************************/
		public long getID() throws RfidException {
			long result = 0;
			try {
				result = mRfidService.getFID();
				// Negative values are error codes. The long is narrowed to int and thrown as its
				// RfidException, so no error code is returned as an ID.
				if (result < 0) {
					throw RfidException.fromInt((int) result);
				}
				return result;
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A KeyA授权
		 ********************************************************************/
		public RfidRequestResult authKeyA(int blockNum, long id, byte[] key)
				throws RfidException {
			// Key A is sent to the service as keyType 1; authKeyB sends 0.
			return authKey(1, blockNum, id, key);
		}

		/********************************************************************
		 * 14443A KeyB授权
		 ********************************************************************/
		public RfidRequestResult authKeyB(int blockNum, long id, byte[] key)
				throws RfidException {
			return authKey(0, blockNum, id, key);
		}

		private RfidRequestResult authKey(int keyType, int blockNum, long id,
				byte[] key) throws RfidException {
			// The key must be exactly 6 bytes. Null or empty gives DataNullException, 7 or more
			// gives DataTooLongException, 1 to 5 gives DataTooShortException. All checks run
			// before any service call.
			if (key == null || key.length == 0) {
				throw RfidException.DataNullException;
			}
			if (key.length > 6) {
				throw RfidException.DataTooLongException;
			}
			if (key.length < 6) {
				throw RfidException.DataTooShortException;
			}

			int resultCode = 0;
			try {
				// The key bytes go over in a ByteBuffer; the card id is passed on as a long
				// unchanged.
				resultCode = mRfidService.piccAuthKey(keyType, blockNum, id,
						new ByteBuffer(key));
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A 初始化一个金额块
		 ********************************************************************/
		public RfidRequestResult initMoneyPack(int blockNum, int initMoney)
				throws RfidException {
			int resultCode = 0;
			try {
				// The block number and initial amount are passed on without range checks; the
				// status then goes through checkResult.
				resultCode = mRfidService.piccInitVL(blockNum, initMoney);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A 金额减值
		 ********************************************************************/
		public RfidRequestResult decreaseMoneyPack(int blockNum,
				int decreaseMoney) throws RfidException {
			// A decrease is sent as operType 1, an increase as 0, through the same service call.
			return operMoneyPack(1, blockNum, decreaseMoney);
		}

		/********************************************************************
		 * 14443A 金额增值
		 ********************************************************************/
		public RfidRequestResult increaseMoneyPack(int blockNum,
				int increaseMoney) throws RfidException {
			return operMoneyPack(0, blockNum, increaseMoney);
		}

		/**
		 * operMoney is not validated here, so its sign and size reach the service unchanged.
		 */
		private RfidRequestResult operMoneyPack(int operType, int blockNum,
				int operMoney) throws RfidException {
			int resultCode = 0;
			try {
				resultCode = mRfidService
						.piccValueOper(operType, blockNum, operMoney);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A 读金额块金额
		 ********************************************************************/
		public int readMoneyPack(int blockNum) throws RfidException {
			// The -1 start value is never returned: every failure path throws, and a successful
			// path overwrites it with the parsed amount.
			int returnMoney = -1;
			ByteBuffer returnBuffer = new ByteBuffer();
			int resultCode = 0;
			try {
				resultCode = mRfidService.piccReadValue(blockNum,
						returnBuffer);
				// The status is checked before the buffer is read, so every error code throws
				// before anything is parsed.
				if (checkResult(resultCode) == RfidRequestResult.Failure) {
					// Failure from an operate error is turned into an exception so no amount is
					// parsed for it; the RfidException clause below rethrows it unchanged.
					throw RfidException.OperateErrException;
				}
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			// The amount is read as an int from offset 0 of the buffer the service filled.
			returnMoney = returnBuffer.parseInteger(0);
			return returnMoney;
		}

		/********************************************************************
		 * 14443A 备份金额到另一个块
		 ********************************************************************/
		public RfidRequestResult backupMoneyPack(int fromBlock, int toBlock)
				throws RfidException {
			int resultCode = 0;
			try {
				resultCode = mRfidService.piccbackup(fromBlock, toBlock);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A 读块
		 ********************************************************************/
		public byte[] read(int blockNum) throws RfidException {
			ByteBuffer readBuffer = new ByteBuffer();
			int resultCode = 0;
			try {
				resultCode = mRfidService.piccRead(blockNum, readBuffer);
				// The returned result is not inspected. Negative codes other than the operate
				// error throw inside checkResult, but an operate error returns Failure and the
				// buffer is still returned.
				checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			// The length of the returned array is whatever the service put in the buffer; this
			// method does not fix it to a block size.
			return readBuffer.getBuffer();
		}

		/********************************************************************
		 * 14443A 写块
		 ********************************************************************/
		public RfidRequestResult write(int blockNum, byte[] writeData)
				throws RfidException {
			// Data is checked before any service call: null or empty gives DataNullException.
			if (writeData == null || writeData.length == 0) {
				throw RfidException.DataNullException;
			}
			// Up to 16 bytes are accepted, with no minimum length.
			if (writeData.length > 16) {
				throw RfidException.DataTooLongException;
			}
			int resultCode = 0;
			try {
				// Shorter data is zero-padded to 16 bytes. For example, 5 bytes of input are sent
				// as those 5 bytes followed by 11 zero bytes.
				byte[] writeBuffer = new byte[16];
				System.arraycopy(writeData, 0, writeBuffer, 0,
						writeData.length);
				resultCode = mRfidService.piccWrite(blockNum, new ByteBuffer(writeBuffer));
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}
	}

	/**
	 * Ultralight helpers: ID activation and 4-byte page writes use their own service calls, while
	 * page reads reuse ISO14443A.read.
	 */
	public class ISO14443A_UTRALIGHT {
		/********************************************************************
		 * mifare ultralight 取卡ID
		 ********************************************************************/
		public long getId() throws RfidException {
			long result = 0;
			try {
				ByteBuffer returnBuffer = new ByteBuffer();
				// The activation status is held in result. A negative status is thrown; otherwise
				// it is overwritten by the ID parsed from the buffer.
				result = mRfidService.piccactive_ul(returnBuffer);
				if (result < 0) {
					throw RfidException.fromInt((int) result);
				}
				result = returnBuffer.parseLong(0);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			// The mask keeps only the low 32 bits of the parsed long. A parsed -1 becomes
			// 4294967295, and 0xFFFFFFFF12345678 becomes 0x12345678.
			return result & 0x00000000FFFFFFFFL;
		}

		/********************************************************************
		 * mifare ultralight 写页(4 bytes)
		 ********************************************************************/
		public RfidRequestResult write(int pageNum, byte[] writeData)
				throws RfidException {
			if (writeData == null || writeData.length == 0) {
				throw RfidException.DataNullException;
			}
			// Pages take at most 4 bytes. Null or empty data throws DataNullException and anything
			// longer throws DataTooLongException, with no minimum length.
			if (writeData.length > 4) {
				throw RfidException.DataTooLongException;
			}

			// Shorter data is zero-padded to 4 bytes. For example, 2 input bytes are sent as those
			// 2 bytes and then 2 zeros.
			byte[] writeBuffer = new byte[4];
			System.arraycopy(writeData, 0, writeBuffer, 0, writeData.length);

			try {
				ByteBuffer sendCmd = new ByteBuffer();
				sendCmd.setBuffer(writeBuffer);
				int resultCode = mRfidService.piccwrite_ul(pageNum, sendCmd);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * mifare ultralight 读取页
		 ********************************************************************/
		public byte[] read(int pageNum) throws RfidException {
			// The page number is passed as the block number to the 14443A read path, so the status
			// handling and returned buffer are the same as there.
			return mISO14443A.read(pageNum);
		}
	}

	/********************************************************************
	 * 14443A CPU卡操作
	 ********************************************************************/
	public class ISO14443A_CPU {
		/********************************************************************
		 * 14443A 激活CPU卡(picc_request_ts)
		 ********************************************************************/
		public RfidRequestResult piccrequestats() throws RfidException {
			int resultCode = 0;
			try {
				// The card is activated through the service, and the status is mapped by
				// checkResult.
				resultCode = mRfidService.piccrequestats();
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 14443A CPU卡发送APDU命令
		 ********************************************************************/
		public byte[] picctpcl(byte[] sendData) throws RfidException {
			// Sends a command and returns a reply trimmed to the length the service reports in
			// returnSize, not the full returnBuffer.
			byte[] returnData;
			int resultCode = 0;
			try {
				ByteBuffer sendCmd = new ByteBuffer();
				sendCmd.setBuffer(sendData);

				ByteBuffer returnSize = new ByteBuffer();

				ByteBuffer returnBuffer = new ByteBuffer();
				// The command length comes from sendData.length. A null sendData makes this block
				// throw, which ends in SystemErrException through the generic catch.
				resultCode = mRfidService.picctpcl(sendData.length, sendCmd,
						returnSize, returnBuffer);
				// Only negative statuses go through checkResult. An operate error returns Failure
				// there without throwing, so the reply is still parsed.
				if (resultCode < 0) {
					checkResult(resultCode);
				}
				// The reply length is the int at offset 0 of returnSize. For example, a length of
				// 2 and a 16-byte returnBuffer give the first 2 bytes. A negative length or one
				// longer than returnBuffer makes the array creation or arraycopy throw, which ends
				// in SystemErrException.
				returnData = new byte[returnSize.parseInteger(0)];
				System.arraycopy(returnBuffer.getBuffer(), 0, returnData, 0,
						returnData.length);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			return returnData;
		}
	}

	/**
	 * 14443B helpers. Both read an ID from a ByteBuffer after checking for a negative status.
	 * getID widens a 32-bit value to an unsigned long, while read_cid returns the parsed 64-bit
	 * value as is.
	 */
	public class ISO14443B {
		public long getID() throws RfidException {
			int id = 0;
			try {
				ByteBuffer b = new ByteBuffer();
				// The status is returned as a long and narrowed to int for RfidException.fromInt.
				long result = mRfidService.piccactivate_b(0, 1, 0, b);
				 if (result < 0) {
					 throw RfidException.fromInt((int)result);
				 }
				// The ID is the int at offset 0 of the buffer the activation filled.
				id = b.parseInteger(0);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			// The int is widened to long and masked, so its bits are read as unsigned. For
			// example, -2 becomes 4294967294 instead of staying negative.
			return (id & 0x00000000FFFFFFFFL);
		}

		/********************************************************************
		 * 14443B read_cid
		 ********************************************************************/
		public long read_cid() throws RfidException {
			long result = 0;
			try {
				ByteBuffer b = new ByteBuffer();
				// result first holds the service status and is then overwritten by the parsed ID.
				result = mRfidService.read_cid(1, b);
				if (result < 0) {
					throw RfidException.fromInt((int)result);
				}
				// Unlike getID, the parsed long is not masked, so it can be returned as a negative
				// number.
				result = b.parseLong(0);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}

			return result;
		}
	}

	/**
	 * ISO 15693 helpers. Every call here except the inventory passes the constant 2 as the
	 * service's first argument, and most of them map the status through checkResult.
	 */
	public class ISO15693 {
		/********************************************************************
		 * 15693 取卡ID
		 ********************************************************************/
		public long iso15693_getID() throws RfidException {
			long returnID = 0;
			try {
				ByteBuffer returnBuffer = new ByteBuffer();
				returnID = mRfidService.iso15693_inventory(0x26, 0, 0,
						returnBuffer);
				// The inventory status and the ID share returnID. A negative status is thrown; otherwise
				// it is overwritten by the long parsed at offset 0 of returnBuffer.
				if (returnID < 0) {
					throw RfidException.fromInt((int) returnID);
				}
				returnID = returnBuffer.parseLong(0);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			return returnID;
		}

		/********************************************************************
		 * 15693 读块
		 ********************************************************************/
		public byte[] iso15693_read_block(int block) throws RfidException {
			int resultCode = 0;
			byte[] returnData = null;
			try {
				ByteBuffer readBuffer = new ByteBuffer();
				resultCode = mRfidService.iso15693_read_block(2, block, 1,
						readBuffer);
				// Only negative statuses go through checkResult. An operate error returns Failure
				// without throwing, so the buffer is still returned.
				if (resultCode < 0) {
					checkResult(resultCode);
				}
				returnData = readBuffer.getBuffer();
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			return returnData;
		}

		/********************************************************************
		 * 15693 写块
		 ********************************************************************/
		public RfidRequestResult iso15693_write_block(int block, byte[] writeData)
				throws RfidException {
			// Blocks take at most 4 bytes. Null or empty data throws DataNullException and
			// anything longer throws DataTooLongException, before the service is called.
			if (writeData == null || writeData.length == 0) {
				throw RfidException.DataNullException;
			}
			if (writeData.length > 4) {
				throw RfidException.DataTooLongException;
			}
			int resultCode = 0;

			// Shorter data is zero-padded to 4 bytes. For example, 3 bytes are sent with one
			// trailing zero byte.
			byte[] writeBuffer = new byte[4];
			System.arraycopy(writeData, 0, writeBuffer, 0, writeData.length);

			try {
				ByteBuffer sendCmd = new ByteBuffer();
				sendCmd.setBuffer(writeBuffer);
				resultCode = mRfidService.iso15693_write_block(2, block, 1,
						sendCmd);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693锁块
		 ********************************************************************/
		public RfidRequestResult iso15693_lock_block(int block)
				throws RfidException {
			int resultCode = 0;
			try {
				// The block number is passed on without a range check; the status then goes
				// through checkResult.
				resultCode = mRfidService.iso15693_lock_block(2, block);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693 写应用族标识(afi)(mifare 为安全扇区)
		 ********************************************************************/
		public RfidRequestResult iso15693_write_afi(int afi) throws RfidException {
			int resultCode = 0;
			try {
				// The afi value is passed on unchecked; range checks, if any, are left to the
				// service.
				resultCode = mRfidService.iso15693_write_afi(2, afi);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693 锁afi
		 ********************************************************************/
		public RfidRequestResult iso15693_lock_afi() throws RfidException {
			int resultCode = 0;
			try {
				resultCode = mRfidService.iso15693_lock_afi(2);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693 写数据存储格式标识(DSFID)(mifare 为安全块)
		 ********************************************************************/
		public RfidRequestResult iso15693_write_dsfid(int dsfid)
				throws RfidException {
			int resultCode = 0;
			try {
				// The dsfid value is passed on unchecked, like afi, and the status goes through
				// checkResult.
				resultCode = mRfidService.iso15693_write_dsfid(2, dsfid);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693 锁存数据存储格式标识(DSFID)
		 ********************************************************************/
		public RfidRequestResult iso15693_lock_dsfid() throws RfidException {
			int resultCode = 0;
			try {
				resultCode = mRfidService.iso15693_lock_dsfid(2);
				return checkResult(resultCode);
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
		}

		/********************************************************************
		 * 15693 获取系统信息
		 ********************************************************************/
		public byte[] iso15693_get_sysinfo(int flags) throws RfidException {
			int resultCode = 0;
			byte[] returnData = null;
			try {
				ByteBuffer b = new ByteBuffer();
				resultCode = mRfidService.iso15693_get_sysinfo(2, b);
				// As in iso15693_read_block, only negative statuses are checked, so an operate
				// error still returns the buffer contents.
				if (resultCode < 0) {
					checkResult(resultCode);
				}
				returnData = b.getBuffer();
			} catch (RfidException e) {
				e.printStackTrace();
				throw e;
			} catch (RemoteException e) {
				e.printStackTrace();
				throw RfidException.ServiceErrException;
			} catch (Exception e) {
				e.printStackTrace();
				throw RfidException.SystemErrException;
			}
			return returnData;
		}
	}
}
