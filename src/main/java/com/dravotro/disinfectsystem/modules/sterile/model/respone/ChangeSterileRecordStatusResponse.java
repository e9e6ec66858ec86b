/*
 * Response to a status change on a sterilization record, adding a flag that tells the client
 * whether to take a photo.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class ChangeSterileRecordStatusResponse extends ResponseBase {

	/**
	 * 是否拍照
	 */
	private boolean takePhoto;

	public boolean isTakePhoto() {
		return takePhoto;
	}

	public void setTakePhoto(boolean takePhoto) {
		this.takePhoto = takePhoto;
	}
	
}
