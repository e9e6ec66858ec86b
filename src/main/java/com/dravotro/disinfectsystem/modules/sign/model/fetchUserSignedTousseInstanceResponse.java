package com.dravotro.disinfectsystem.modules.sign.model;

import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

/**
 * 所有灭菌消毒物品签收列表
 */
public class fetchUserSignedTousseInstanceResponse extends ResponseBase {

    /**
     * 签收物品列表
     */
    public TousseInstance[] tousseSigns;
    
}
