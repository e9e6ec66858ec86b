/*
 * Response carrying an array of TaskGroup entries along with the inherited success flag and error
 * text.
 */
package com.dravotro.disinfectsystem.modules.home.model.respone;

import com.dravotro.disinfectsystem.common.model.TaskGroup;
import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;

public class FecthTaskGroupListRespone extends ResponeBase {
    //组别列表
    public TaskGroup[] taskGroups;
}
