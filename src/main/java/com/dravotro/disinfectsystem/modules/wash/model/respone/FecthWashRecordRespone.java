/*
 * Response for one washer batch: its WashRecord and an array of ContainerStatus; the sterile
 * counterpart uses ContainerStatus2 instead.
 */
package com.dravotro.disinfectsystem.modules.wash.model.respone;

import com.dravotro.disinfectsystem.common.model.ContainerStatus;
import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;

public class FecthWashRecordRespone extends ResponeBase {
    //清洗机本批次工作记录
    public WashRecord washRecord;

    //集装箱状态列表
    public ContainerStatus[] containerStatusList;
}
