/*
 * Response for one sterilization run: the SterileRecord, the sterilizer, its Program as the
 * sterilization method, the next cycle counter, container statuses and the TousseInstance
 * packages. nextCycleCounter is a primitive int, so it reads 0 when never set, while the object
 * and array fields stay null.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.Program;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileMachine;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;

public class FecthSterileRecordRespone extends ResponeBase {
    //灭菌记录
    public SterileRecord sterileRecord;

    //灭菌锅
    public SterileMachine sterilizer;

    //下一个炉次号
    public int nextCycleCounter;

    //灭菌方式
    public Program sterileMethod;

    //集装箱状态列表
    public ContainerStatus2[] containerStatusList;

    //灭菌包列表
    public TousseInstance[] tousseInstanceList;
}
