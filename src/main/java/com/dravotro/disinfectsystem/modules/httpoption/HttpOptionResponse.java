/*
 * Response holding an array of HttpOption entries beside the common response fields, exposed
 * through a getter and setter.
 */
package com.dravotro.disinfectsystem.modules.httpoption;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class HttpOptionResponse extends ResponseBase {
	
	private HttpOption[] data;

	public HttpOption[] getData() {
		return data;
	}

	public void setData(HttpOption[] data) {
		this.data = data;
	}
	
}
