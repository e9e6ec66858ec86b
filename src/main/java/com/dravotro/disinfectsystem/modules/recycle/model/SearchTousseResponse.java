/*
 * Response to a tousse search; data holds the matching DefineTousse entries.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class SearchTousseResponse extends ResponseBase {
	public DefineTousse[] data;
}
