/*
 * Response for one use record: the UseRecord itself plus a separate array of TousseInstance
 * entries listing sterilized packages.
 */
package com.dravotro.disinfectsystem.modules.userecord.model.respone;

import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;

public class FecthUseRecordRespone extends ResponeBase {
    //使用记录
    public UseRecord useRecord;

    //灭菌包列表
    public TousseInstance[] tousseInstanceList;
}
