/*
 * Binder service whose systemReady runs the native initCommon, while init ignores its descriptor
 * and returns 1.
 */
package android.service.lachesis;

import android.content.Context;

public class LachesisCommonService extends ILachesisCommonService.Stub{
	
	public LachesisCommonService(Context context){
		
	}
	
	public void systemReady(){
		initCommon();
	}

	@Override
	public int init(int fd) {
		return 1;
	}
	
	native int initCommon();

}
