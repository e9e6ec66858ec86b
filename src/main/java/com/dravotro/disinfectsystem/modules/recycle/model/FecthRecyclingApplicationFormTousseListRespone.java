/*
 * Response for one recycling application form: its Tousse items plus header details as strings,
 * namely operating room, expected recycle time, hospital number, patient name, case number,
 * operator and confirmer.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;

public class FecthRecyclingApplicationFormTousseListRespone extends ResponeBase {
    //器械包列表
    public Tousse[] items;

    //操作间
    public String operationRoom;

    //预计回收时间
    public String prepareRecycleDateTime;

    //医院号
    public String hospitalNum;

    //病人姓名
    public String patientName;

    //病例号
    public String treatmentNum;

    //操作者
    public String operator;

    //确认人
    public String comfirmor;
}
