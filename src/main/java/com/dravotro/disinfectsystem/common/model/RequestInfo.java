/*
 * Wraps a Volley request with a waiting message, a what code, a tag and a timeout task that
 * callers attach later through the setter. Identity rests on the tag alone. Two instances with
 * equal tags are equal and share a hash code, so a hash set or map keyed by them holds at most one
 * entry per tag.
 */
package com.dravotro.disinfectsystem.common.model;

import com.android.volley.Request;

import java.util.TimerTask;

public class RequestInfo {
	private Object tag;
	private Request request;
	private String waitingMsg;
	private int what;
	private TimerTask timeoutTask;
	
	/**
	 * what defaults to 0 in every constructor that does not take it.
	 */
	public RequestInfo(Request request, String waitingMsg, Object tag){
		this(request, waitingMsg, 0, tag);
	}
	
	public RequestInfo(Request request, String waitingMsg, int what, Object tag){
		this.request = request;
		this.waitingMsg = waitingMsg;
		this.what = what;
		this.tag = tag;
	}

	public RequestInfo(Request request, Object tag){
		this(request, null, 0, tag);
	}
	
	public RequestInfo(Request request){
		this(request, null, 0, null);
	}

	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public String getWaitingMsg() {
		return waitingMsg;
	}

	public void setWaitingMsg(String waitingMsg) {
		this.waitingMsg = waitingMsg;
	}

	public TimerTask getTimeoutTask() {
		return timeoutTask;
	}

	public void setTimeoutTask(TimerTask timeoutTask) {
		this.timeoutTask = timeoutTask;
	}
	
	
	
	/**
	 * Without a tag this falls back to identity hashing, which agrees with equals because a
	 * tagless instance equals only itself.
	 */
	@Override
	public int hashCode() {	 
        return (tag != null) ? tag.hashCode() : super.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if (o == null || !(o instanceof RequestInfo))
            return false;
		
		RequestInfo requestInfo = (RequestInfo)o;
		return tag != null && tag.equals(requestInfo.tag);
	}
}
