/*
 * Base Thread type holding a request address, URL, result code and device for subclasses to set,
 * with getters for the first three.
 */
package com.epson.open_platform_solution_for_papercut;

public class PrinterPanelThread extends Thread {
	protected String requestIP  = null;
	protected String requestURL = null;
	protected Util.ResultCode resultCode = null;
    protected Device device = null;
    
	public String getRequestIP(){ return requestIP; }
	public String getRequestURL(){ return requestURL; }
	public Util.ResultCode getResultCode(){ return resultCode; }
}
