/*
 * Turns the Lachesis value broadcast into a message for the Handler given at construction. A null,
 * empty or whitespace-only string extra sends SCAN_MESSAGE_FAIL; any other text sends
 * SCAN_MESSAGE_COMPLETE with the text as the message object.
 */
package com.dravotro.scan.lachesis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dravotro.scan.Constant;

import org.apache.commons.lang3.StringUtils;

public class ValueBroadcastReceiver extends BroadcastReceiver {
	private Handler outHandler;
	
	public ValueBroadcastReceiver(Handler outHandler){
		this.outHandler = outHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("lachesis_barcode_value_notice_broadcast_data_string");
		if(StringUtils.isBlank(value)){
			 outHandler.sendEmptyMessage(Constant.SCAN_MESSAGE_FAIL);
		}else{
			Message outMsg = outHandler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE, value);
			outMsg.sendToTarget();
		}
	}
}
