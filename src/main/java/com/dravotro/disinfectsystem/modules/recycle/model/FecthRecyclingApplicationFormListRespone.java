/*
 * Response returning recycling application forms in data and, separately, their groups in groups,
 * both as arrays.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;

public class FecthRecyclingApplicationFormListRespone extends ResponeBase {
    //申领单列表
    public RecyclingApplicationForm[] data;

    //申领单组列表
    public ApplicationFormGroup[] groups;
}
