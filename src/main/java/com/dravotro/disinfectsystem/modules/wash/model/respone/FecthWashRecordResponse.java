/*
 * Reply body for a single wash record, holding the record and the status of each of its containers
 * (baskets).
 */
package com.dravotro.disinfectsystem.modules.wash.model.respone;

import com.dravotro.disinfectsystem.common.model.ContainerStatus;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;

public class FecthWashRecordResponse extends ResponseBase {
	public WashRecord washRecord;
	public ContainerStatus[] containerStatusList;
}
