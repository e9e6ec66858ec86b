/*
 * Keeps a lasting table of numbered finger slots, each mapped to a user name, together with an
 * upper slot bound. It stores them as one GBK-encoded JSON document in a file under /data/system,
 * and mirrors that file to external storage when it is mounted. The constructor makes sure the
 * file exists and then loads it. Each public mutating method updates the free-slot set and the
 * JSON tree, and the name map where it changes, then rewrites the whole file and its copy. A
 * mutation that fails inside its try block reloads all state from the file before throwing. The
 * file handle is opened and closed around each load or save and is not kept between calls.
 */
package android.service.lachesis.finger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerConfig {

	static String TAG = "FingerConfig";
	
	/**
	 * Layout of the stored JSON: the root holds MAX_INDEX_PREF and USER_INFO_PREF. USER_INFO_PREF
	 * maps each slot number, written as a string, to an object holding USER_INFO_INDEX_PREF and
	 * USER_INFO_NAME_PREF.
	 */
	static final String USER_INFO_PREF = "user_info_pref";
	static final String USER_INFO_INDEX_PREF = "user_info_index_pref";
	static final String USER_INFO_NAME_PREF = "user_info_name_pref";
	static final String MAX_INDEX_PREF = "max_index_pref";
	
	static final String fileFold = "/data/system/ndr-hardware";
	static final String fileName = "finger-config.property";
	/**
	 * Stays null unless a constructor found external storage mounted; while it is null, copyToBak
	 * and readFromBak return at once. Because it is static, every instance shares it.
	 */
	static String bakFileFole = null;
	static final String textCode = "GBK";

	/**
	 * Set only during a load or save; closeConfigFile resets it to null so that openConfigFile
	 * reopens the file next time.
	 */
	private RandomAccessFile io = null;

	private JSONObject infoJsonObject = null;
	private JSONObject userJsonInfo = null;
	private HashMap<Integer, String> userMap = new HashMap<Integer, String>();
	/**
	 * Slots from 0 to maxIndex that have no entry in userMap. The set is sorted, so first() gives
	 * the lowest free slot.
	 */
	private TreeSet<Integer> emptyIndex = new TreeSet<Integer>();
	private int maxIndex = 0;
	
	
	

	public FingerConfig() {
		File f = new File(fileFold);
		// The folder and an empty file are created up front; an empty file loads as an empty tree
		// in prepareConfig.
		if(!f.exists())f.mkdirs();
		
		File f0 = new File(fileFold+"/"+fileName);
		if(!f0.exists()){
			try {
				f0.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		Log.i(TAG,"sdCardExist:"+sdCardExist);
		if(sdCardExist){
			// The backup path must be set before prepareConfig runs, because loading may restore
			// from it and saving writes to it.
			bakFileFole  = Environment.getExternalStorageDirectory()+"/com.lachesis.bak/ndr-hardware";
		}
		prepareConfig();

	}

	/**
	 * Recomputes the free slots for the new bound and saves. Names at slots above the bound stay
	 * in userMap and in the file.
	 */
	public void setMaxIndex(int maxIndex) {
		prepareEmptySet(maxIndex);
		saveConfiFile();
	}
	/**
	 * set a name for a fing-index
	 */
	public void setUserNameForIndex(int index, String userName) throws FingerException {
		// A slot that already holds a non-blank name cannot be renamed; one holding "" can be
		// overwritten.
		if(userMap.containsKey(index)&&userMap.get(index)!=null&&!"".equals(userMap.get(index).trim()))throw FingerException.OperateErrException;
		if(userName==null||"".equals(userName.trim()))userName="";
		try {
			emptyIndex.remove(index);
			userMap.put(index, userName);
			JSONObject temp = new JSONObject();
			temp.put(USER_INFO_INDEX_PREF, index);
			temp.put(USER_INFO_NAME_PREF, userName);
			// The JSON entry is keyed by the slot number as a string, for example 5 becomes "5".
			userJsonInfo.put(String.valueOf(index), temp);
			saveConfiFile();
		} catch (Exception e) {
			// Reloading from the file undoes any partial in-memory change before the error reaches
			// the caller.
			prepareConfig();
			throw FingerException.OperateErrException;
		}
	}
	/**
	 *  delete finger
	 */
	public void deleteIndex(int index, int step) throws FingerException {
		try {
			// Covers slots index through index+step-1, so index 3 with step 2 clears slots 3 and
			// 4. Slots without a name are skipped.
			for(int i = index;i<index+step;i++){
				if(userMap.containsKey(i)){
					userMap.remove(i);
					emptyIndex.add(i);
					userJsonInfo.remove(String.valueOf(i));
				}
			}
			saveConfiFile();
		} catch (Exception e) {
			prepareConfig();
			throw FingerException.OperateErrException;
		}
	}
	/**
	 * delete all finger
	 */
	public void deleteAllIndex() throws FingerException {
		try {
			userMap.clear();
			// With userMap empty, every slot from 0 to maxIndex becomes free; maxIndex 2 gives
			// {0,1,2}.
			prepareEmptySet(maxIndex);
			userJsonInfo = new JSONObject();
			// The root's entry is replaced, so the old names are dropped from the saved file.
			infoJsonObject.put(USER_INFO_PREF, userJsonInfo);
			saveConfiFile();
		} catch (Exception e) {
			prepareConfig();
			throw FingerException.OperateErrException;
		}
	}
	/**
	 * get minimum index for free
	 */
	public int getInputIndex() {
		// Returns -1 when no slot is free.
		return emptyIndex.isEmpty()?-1:emptyIndex.first();
	}
	
	public int getMaxIndex(){
		return maxIndex;
	}
	
	public Set<Integer> getFullIndexs(){
		// Returns HashMap's live key view, so it reflects later changes.
		return userMap.keySet();
	}
	public Set<Integer> getEmptyIndexs(){
		return  emptyIndex;
	}
	
	public String getUserNameFromIndex(int index){
		// Returns null for a slot with no entry, and "" for a slot given a blank name.
		return userMap.containsKey(index)?userMap.get(index):null;
	}
	
	
	/**
	 * get full user list
	 */
	public HashMap<Integer, String> getUserList() {
		return userMap;
	}

	private void prepareConfig() {
		try {
			openConfigFile();
			// The whole file is read in a single call into a buffer sized to the file's length.
			byte[] bufffer = new byte[(int)io.length()];
			int count = io.read(bufffer);
			if(count<=0){
				infoJsonObject = new JSONObject();
			}else{
				String content = new String(bufffer, textCode);
				infoJsonObject = new JSONObject(content);
			}
			
			// A missing max key gives a bound of 0.
			maxIndex = infoJsonObject.optInt(MAX_INDEX_PREF, 0);
			
			prepareuserJsonInfo();
			prepareEmptySet(maxIndex);
			
			// Writing back stores the tree with both root keys filled in and refreshes the backup
			// copy.
			saveConfiFile();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			closeConfigFile();
		}
	}

	private void prepareuserJsonInfo() {
		
		try {
			// getJSONObject throws when the key is missing, and then userJsonInfo keeps its
			// previous value.
			userJsonInfo = infoJsonObject.getJSONObject(USER_INFO_PREF);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		if(userJsonInfo==null){
			userJsonInfo = new JSONObject();
			try {
				infoJsonObject.put(USER_INFO_PREF, userJsonInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			userMap.clear();
			Iterator<String> keyIt = userJsonInfo.keys();
			while(keyIt.hasNext()){
				try {
					JSONObject tempJson = userJsonInfo.getJSONObject(keyIt.next());
					// The slot number comes from the stored index field, not from the entry's key.
					// An entry missing either field is skipped.
					userMap.put(tempJson.getInt(USER_INFO_INDEX_PREF),tempJson.getString(USER_INFO_NAME_PREF));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void prepareEmptySet(int maxIndex){
		this.maxIndex = maxIndex;
		emptyIndex.clear();
		// The bound is inclusive: maxIndex 2 with userMap {1} gives emptyIndex {0,2}.
		for(int i=0;i<=maxIndex;i++){
			if(!userMap.containsKey(i)){
				emptyIndex.add(i);
			}
		}
		try {
			infoJsonObject.put(MAX_INDEX_PREF, maxIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openConfigFile() {
		if (io == null) {
			File f = new File(fileFold+"/"+fileName);
			// If the main file is gone, it is first restored from the backup; "rw" mode then
			// creates it if it is still absent.
			if(!f.exists()||!f.isFile()){
				readFromBak();
			}
			try {
				io = new RandomAccessFile(f, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveConfiFile() {
		try {
			openConfigFile();
			// Truncating first means a shorter document leaves no leftover bytes from the old one.
			io.setLength(0);
			io.write(infoJsonObject.toString().getBytes(textCode));
			// The backup is refreshed only after the main file has been written.
			copyToBak();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			closeConfigFile();
		}
	}

	private void closeConfigFile() {
		try {
			if (io != null)
				io.close();
			io = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void readFromBak(){
		RandomAccessFile bInfo = null;
		RandomAccessFile s = null;
		try{
			if(bakFileFole==null)return;
			File  f = new File(bakFileFole+"/"+fileName);
			if(!f.exists()||!f.isFile())return;
			
			s = new RandomAccessFile(f, "rw");
			
			// An empty backup is not copied, so the main file is never replaced with nothing.
			if(s.length()>0){
				byte[] buffer = new byte[(int) s.length()];
				int size = s.read(buffer);
				if(size > 0){
					bInfo = new RandomAccessFile(new File(fileFold+"/"+fileName), "rw");
					bInfo.setLength(0);
					bInfo.write(buffer);
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(s!=null)try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(bInfo!=null)try {
				bInfo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	private void copyToBak(){
		RandomAccessFile bInfo = null;
		try{
			if(bakFileFole==null)return;
			File  f = new File(bakFileFole+"/"+fileName);
			// Creates the backup folder tree on first use.
			if(!new File(bakFileFole).exists()){
				new File(bakFileFole).mkdirs();
			}
			
			bInfo = new RandomAccessFile(f, "rw");
			bInfo.setLength(0);
			String fileInfos = infoJsonObject.toString();
			bInfo.write(fileInfos.getBytes("GBK"));
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(bInfo!=null)
				try {
					bInfo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
	}
}
