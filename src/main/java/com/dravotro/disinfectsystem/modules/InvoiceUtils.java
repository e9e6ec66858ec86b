/*
 * Decides whether tousse instances may be shipped, based on their biological monitoring flags. The
 * single-instance check blocks a failed result outright and asks the operator through blocking
 * yes/no dialogs in the other cases. The collection overload runs that check on each element in
 * iteration order and keeps only the accepted ones, so each element can raise its own dialog.
 */
package com.dravotro.disinfectsystem.modules;

import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.ui.YesNoDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class InvoiceUtils {

	/**
	 * 检查生物监测，如果有不合格的生物监测，则不允许发货。
	 * @param tousseInstance 可以为null
	 * @return 返回true   表示允许发货，false则不允许。
	 */
	public static boolean checkBiologicalMonitoring(CommonActivity context , TousseInstance tousseInstance) {
		// A null instance skips every check and counts as shippable.
		if (tousseInstance != null) {
			if (tousseInstance.getBiologicalMonitoringFail()) {
				context.showAndSpeakMessage("["+ tousseInstance.getTousseName() +"]生物监测结果为不合格，不能发货");
				return false;
			} else if (tousseInstance.getBiologicalMonitoringNoResult()) {
				//如果生物监测结果为“无”，请询问用户是否要发货。如果工具包正在做生物监测，请询问用户是否要发货。
				String message = "["+ tousseInstance.getTousseName() +"]生物监测结果为无，确定要发货吗？";
				// Urgent delivery of a monitored package changes only the wording of the same
				// question, not the outcome.
				if (tousseInstance.getUrgentDelivery() && !tousseInstance.getNoBiologicalMonitoring()) {
					message = "["+ tousseInstance.getTousseName() +"]正在做生物监测，并且生物监测结果为无，确定要发货吗？";
				}
				
				// Any answer other than an explicit TRUE, including null, counts as a refusal.
				if (!Boolean.TRUE.equals(new YesNoDialog(context, message).showDialog())) {
					return false;
				}
			}
			
			//如果工具包正在做生物监测，也需要询问用户是否需要紧急发货
			if (tousseInstance.getUrgentDelivery() && !tousseInstance.getBiologicalMonitoringNoResult()) {
				if(!Boolean.TRUE.equals(new YesNoDialog(context,"["+ tousseInstance.getTousseName() +"]正在做生物监测，需要紧急发货吗？").showDialog())) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public static List<TousseInstance> checkBiologicalMonitoring(CommonActivity context , Collection<TousseInstance> tousseInstances) {
		List<TousseInstance> results = new ArrayList<>();

		// Null or empty input yields an empty list, never null.
		if (!CollectionUtils.isEmpty(tousseInstances)) {
			for (TousseInstance ti : tousseInstances) {
				if (checkBiologicalMonitoring(context , ti)) {
					results.add(ti);
				}
			}
		}

		return results;
	}
}
