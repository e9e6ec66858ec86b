/*
 * Response body that holds one use record together with the tousse instances returned with it, on
 * top of what ResponseBase holds.
 */
package com.dravotro.disinfectsystem.modules.userecord.model.respone;

import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;

public class FecthUseRecordResponse extends ResponseBase {

    public UseRecord useRecord;

    public TousseInstance[] tousseInstanceList;
}
