/*
 * Forwards speaker, forced-speaker and microphone state values unchanged to static native methods,
 * writing a debug log line before each call.
 */
package android.hardware;

import android.util.Log;

public class SpeakerManager
{
	private static final String TAG = "SpeakerManager";
	private int i = 0;
	public void SpeakerState(int argu)
	{
		Log.d(TAG, "framework:SpeakerState");
		setspeakerstate(argu);
	}
	
	public void SpeakerStateForce(int argu)
	{
		Log.d(TAG, "framework:SpeakerStateForce");
		setspeakerstate_force(argu);
	}
	
	public void MicState(int argu)
	{
		Log.d(TAG, "framework:MicState");
		setmicstate(argu);
	}
	
    static native void setspeakerstate(int argu);
    static native void setspeakerstate_force(int argu);
    static native void setmicstate(int argu);

}
