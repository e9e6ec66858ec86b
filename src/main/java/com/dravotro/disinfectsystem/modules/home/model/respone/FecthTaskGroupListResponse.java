/*
 * Response for a task-group list fetch: the common response fields plus a public array of task
 * groups.
 */
package com.dravotro.disinfectsystem.modules.home.model.respone;

import com.dravotro.disinfectsystem.common.model.TaskGroup;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FecthTaskGroupListResponse extends ResponseBase {
	public TaskGroup[] taskGroups;
}
