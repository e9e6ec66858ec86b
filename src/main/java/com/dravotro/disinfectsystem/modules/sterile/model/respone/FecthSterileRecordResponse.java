/*
 * Response for one sterilization record. It bundles the record with its sterilizer, loose
 * instrument packs, containers with their contents, the chosen program and the next cycle counter,
 * all held in public fields.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.Program;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileMachine;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;

public class FecthSterileRecordResponse extends ResponseBase{
	public SterileRecord sterileRecord;
	
	public SterileMachine sterilizer;
	
	public TousseInstance[] tousseInstanceList;
	
	public ContainerStatus2[] containerStatusList;
	
	/**
	 * Primitive int, so it reads 0 when the server sends no value.
	 */
	public int nextCycleCounter;
	
	public Program sterileMethod;
}
