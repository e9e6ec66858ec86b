/*
 * Response body carrying an array of wash transition records in a public field.
 */
package com.dravotro.disinfectsystem.modules.packing.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FecthWashTransitionRecordListResponse extends ResponseBase{
   public WashTransitionRecord[] data;
}
