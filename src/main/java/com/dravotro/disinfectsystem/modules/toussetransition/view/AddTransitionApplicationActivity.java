/*
 * Creates a new transition application instead of editing one: the applicant and application time
 * fields are hidden, the header fields start blank, and the applying department is collected from
 * scans. The department comes from the department barcode response or, if none has been scanned
 * yet, from the scanned item or ID card response. It is then added to scan requests, required
 * before submitting, and sent with the submit parameters.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.view;

import android.os.Bundle;
import android.view.View;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.Department;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class AddTransitionApplicationActivity extends ModifyTransitionApplicationActivityVersion2 {
	/**
	 * Shared by all instances to turn scan responses into Department objects.
	 */
	private static final Gson gson = new Gson();
	/**
	 * Stays null until a department is found in a scan response; checked before submitting.
	 */
	private Department department;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.tousseRecyclingRecord_tv_applicant, 
											R.id.tousseRecyclingRecord_ed_applicant, 
											R.id.tousseRecyclingRecord_ll_applicateTime);
	}

	@Override
	protected void SetHeaderData() {
		// Blanks every header field so the new form starts empty.
		AndroidUiUtil.setText(this, "", R.id.tousseRecyclingRecord_ed_applicant, 
						  R.id.tousseRecyclingRecord_ed_applicateTime, 
						  R.id.tousseRecyclingRecord_ed_department, 
						  R.id.tousseRecyclingRecord_ed_patientName,
						  R.id.tousseRecyclingRecord_ed_hospitalNum);
	}
	
	@Override
	protected JSONObject getExtraParamForScan() {
		JSONObject json = super.getExtraParamForScan();
		// Until a department is known, scans are sent without department fields.
		if (department != null) {
			json.put("departCode", department.getDepartCode()); 
			json.put("depart", department.getDepart());
		}

		return json;
	}
	
	@Override
	protected void processOrgUnit(JsonObject response) {
		JsonObject data = JsonUtil.optJsonObject(response, "data");
        // Replaces any department found earlier, reading it from the response's data object.
        department = gson.fromJson(data, Department.class);
		AndroidUiUtil.setText(this, department.getDepart(), R.id.tousseRecyclingRecord_ed_department);
	}
	
	@Override
	protected void onScanedTousseInstanceOrIdCard(JsonObject response) {
		//忘记扫描条码，则从用户条码里取出所属科室
		if (department == null || StringUtils.isBlank(department.getDepartCode())) {
			department = gson.fromJson(response, Department.class);
			AndroidUiUtil.setText(this, department.getDepart(), R.id.tousseRecyclingRecord_ed_department);
		}								
	}
	
	@Override
	protected boolean checkIsCanSubmit() {
		// A blank code counts as missing; the base checks run only after this passes.
		if (department == null || (StringUtils.isBlank(department.getDepartCode()))) {
			showAndSpeakMessage("请扫描申请科室条码");
			return false;
		}
		
		return super.checkIsCanSubmit();
	}
	
	@Override
	protected JSONObject getSubmitParam() {
		JSONObject param = super.getSubmitParam();
		
		// Relies on department being set, as checkIsCanSubmit enforces.
		param.put("depart", department.getDepart());
		param.put("departCoding", department.getDepartCode());
		
		return param;
	}
}
