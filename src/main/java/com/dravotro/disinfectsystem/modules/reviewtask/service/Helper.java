/*
 * Lets the user pick one task group from a single-choice dialog, then opens the review screen for
 * it. The chosen group's name is passed as the "taskGroup" extra, which ReviewTaskActivity reads
 * when it is created.
 */
package com.dravotro.disinfectsystem.modules.reviewtask.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravotro.disinfectsystem.common.model.TaskGroup;
import com.dravotro.disinfectsystem.modules.reviewtask.view.ReviewTaskActivity;

import java.util.List;

public class Helper {

	public static void fecthTaskGroupAndShowReviewTaskActivity(
			final Activity originalActivity) {
	}

	private static void selectTaskGroupAndShowReviewTaskActivity(
			final List<TaskGroup> taskGroups, final Activity originalActivity) {
		// Names are stored at the same indexes as taskGroups, so the dialog's `which` index maps
		// straight to groupNames[which].
		final String[] groupNames = new String[taskGroups.size()];
		for (int i = 0; i < taskGroups.size(); i++) {
			groupNames[i] = taskGroups.get(i).getTaskGroupName();
		}

		AlertDialog dialog = new AlertDialog.Builder(originalActivity)
				.setTitle("选择任务组").setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 用户选中的item的index
						Intent intent = new Intent(originalActivity,
								ReviewTaskActivity.class);
						intent.putExtra("taskGroup", groupNames[which]);
						originalActivity.startActivity(intent);

						// The dialog is dismissed after starting the activity; a single-choice
						// dialog stays open on selection otherwise.
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}
}
