/*
 * Holds one sign-off entry's signer name and remark as private fields behind plain getters and
 * setters, with no checks or defaults.
 */
package com.dravotro.disinfectsystem.modules.sign.model;

public class TousseSignSummary {
	
    /**
     * 签收人姓名
     */
    private String signedUser;
    
    /**
     * 备注
     */
    private String remark;

	public String getSignedUser() {
		return signedUser;
	}

	public void setSignedUser(String signedUser) {
		this.signedUser = signedUser;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
