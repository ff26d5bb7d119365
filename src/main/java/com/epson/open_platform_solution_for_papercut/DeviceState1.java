/*
 * Decides, for each request from a device panel, which page or controller path comes next, and
 * fills the servlet request with the strings and switches that page needs. changeState is the
 * entry point: it branches first on the result code and then on the request path, and picks either
 * a bare view name or a full path under the application root. It passes that choice through
 * setWebPageStringsAndFlags, which records whether the target is a servlet path and whether to
 * forward or redirect, and sets the page's request attributes. setBackURL keeps a back-navigation
 * history in urlStack, which the BACK, BACKBACK and account back branches pop from.
 * getNextURLWithDirection returns the stored target with its forward or redirect prefix, so it
 * only means something after changeState has run on the same instance.
 */
package com.epson.open_platform_solution_for_papercut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.slf4j.Logger;

import com.epson.open_platform_solution_for_papercut.Util.Constants;
import com.epson.open_platform_solution_for_papercut.Util.ProvidedFunction;

/**
 * Navigation state persists between calls: urlStack, nextURL and the two flags keep their values
 * from one changeState call to the next, so what one request pushes or chooses shapes how later
 * requests on the same instance are routed.
 */
public class DeviceState1 {
	private Logger logger = Util.getLogger(this);
	/**
	 * Final target written at the end of changeState: the full path itself when servletFlag is
	 * set, otherwise the device's prefix folder joined to a bare view name.
	 */
	private String nextURL;
	/**
	 * Overwritten by every setWebPageStringsAndFlags call, so after changeState it holds the value
	 * from the last such call that changeState made, directly or through a helper.
	 */
	private boolean forwardFlag;
	/**
	 * Also overwritten by every setWebPageStringsAndFlags call; true means nextURL1 is already a
	 * full path and must not get the device prefix folder prepended in changeState.
	 */
	private boolean servletFlag;
	
	/**
	 * The prefix tells the caller whether to hand the request on internally or send the browser
	 * elsewhere; for example forwardFlag false with nextURL "held_job" gives "redirect:held_job".
	 */
	public String getNextURLWithDirection(){
		if( forwardFlag ){
			return "forward:" + nextURL;
		}
		else {
			return "redirect:" + nextURL;
		}		
	}

	/**
	 * Lets callers branch on the direction chosen by the last setWebPageStringsAndFlags call
	 * without parsing the prefix that getNextURLWithDirection adds.
	 */
	public boolean isForwardFlag(){
		return forwardFlag;
	}

	/**
	 * Back-navigation history, most recent entry on top, fed by setBackURL and by direct pushes in
	 * changeState. Entries are either bare view names such as "held_job" or full paths under the
	 * application root; the back branches tell them apart by checking for the root path and route
	 * full paths with servletFlag set. Stack.search, used below, counts from the top starting at 1
	 * and returns -1 when the entry is absent.
	 */
	public Stack<String> urlStack = new Stack<>();
	
	/**
	 * The outer if-chain tests resultCode and each branch then switches on url, the request path.
	 * Nearly every case picks a view name or path, runs it through setWebPageStringsAndFlags to
	 * set flags and request attributes, and many push it with setBackURL. Result codes with no
	 * branch of their own end in the alert handling at the end, which uses a different routine for
	 * device types listed in DeviceType100Type.
	 */
	public void changeState(Device device, String url, Util.ResultCode resultCode){
		// Stays null when no case in the chosen branch matches; setBackURL then pushes nothing,
		// and servletFlag and forwardFlag keep whatever the previous setWebPageStringsAndFlags
		// call left.
		String nextURL1 = null;
		
		Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "ResultCode: " + resultCode);
		Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "currentURL: " + url);

		// SUCCESS covers the normal flow: the request path alone decides the next page, with
		// device configuration and constants choosing between variants.
		if( resultCode == Util.ResultCode.SUCCESS ){
			switch( url ){
			case "/epson-ops-papercut":
				/* root page for papercut server */
				urlStack.clear();
				// Visiting the root resets history so that it holds only the root path before the
				// login page is added on top by the fall-through below.
				urlStack.push(url);
				
				/* FALLTHROUGH: the root page shows the login page like the front page */
			case "/epson-ops-papercut/background":	
				/* for front page */
				if( device.deviceCommon1.getAuthModeUsername() &&
						device.deviceCommon1.getAuthModeCard() &&
						device.deviceCommon1.getAuthModeID() ){
					// The auth-mode tests run in a fixed order and the first true one wins; with
					// username, card and ID all enabled this page is chosen even though the later
					// username-and-card and ID-and-card tests would also match. When no mode is
					// enabled no branch runs and nextURL1 stays null, so the page falls back to
					// the device prefix folder with no view name.
					nextURL1 = "login_swipecard_username_id";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeUsername() &&
					device.deviceCommon1.getAuthModeID() ){
					nextURL1 = "login_username_id";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeAutoLogin() ){
					// Auto-login is tested before username-with-card and the single modes; for
					// example username, card and auto-login on (ID off) skips the first two tests,
					// which need ID, and lands here rather than on the swipe-card username page.
					nextURL1 = "login_without_authentication";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeUsername() &&
					device.deviceCommon1.getAuthModeCard() ){
					nextURL1 = "login_swipecard_username";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeUsername() ){
					nextURL1 = "login_username";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeID() &&
					device.deviceCommon1.getAuthModeCard() && 
					device.deviceCommon1.getAuthIDRequiresPin() ){
					// ID with card and a PIN requirement is tested before plain ID with card, so
					// the PIN variant wins whenever getAuthIDRequiresPin is true; the same
					// ordering holds for the two ID-only pages below.
					nextURL1 = "login_swipecard_id_pin";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else if( device.deviceCommon1.getAuthModeID() &&
					device.deviceCommon1.getAuthModeCard() ){
					nextURL1 = "login_swipecard_id";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				else if( device.deviceCommon1.getAuthModeID() && device.deviceCommon1.getAuthIDRequiresPin() ){
					nextURL1 = "login_id_pin";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				else if( device.deviceCommon1.getAuthModeID() ){
					nextURL1 = "login_id";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				else if( device.deviceCommon1.getAuthModeCard() ){
					nextURL1 = "login_swipecard";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				
				// Pushes whichever login view was chosen so a later BACK can return to it; a null
				// choice is skipped by setBackURL.
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_username/button":
				nextURL1 = "login_username";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_id/button":
				// Pressing the ID login button shows the ID-and-PIN form or the plain ID form
				// depending only on getAuthIDRequiresPin, whatever the other auth modes are.
				if( device.deviceCommon1.getAuthIDRequiresPin() ){
					nextURL1 = "login_id_pin";
				}
				else {
					nextURL1 = "login_id";
				}
				
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_swipecard_unknown/button":
				nextURL1 = "login_swipecard_associate_username";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			// After the associate-username form is submitted successfully the confirmation message
			// page follows and becomes the back target.
			case "/epson-ops-papercut/login_swipecard_associate_username/input":
				nextURL1 = "login_msg_associate";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_id_create_pin/input":
				nextURL1 = "login_id_create_pin_confirm";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_swipecard_create_pin/input":
				nextURL1 = "login_swipecard_create_pin_confirm";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/login_swipecard_pin.html":
				nextURL1 = "login_swipecard_pin";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
					
			case "/epson-ops-papercut/touch_card":
			case "/epson-ops-papercut/login_username/input":
			case "/epson-ops-papercut/login_id/input":
			case "/epson-ops-papercut/login_id_pin/input":
			case "/epson-ops-papercut/login_id_create_pin_confirm/input":
			case "/epson-ops-papercut/login_without_authentication_start/button":
			case "/epson-ops-papercut/login_swipecard_pin/input":
			case "/epson-ops-papercut/login_swipecard_create_pin_confirm/input":
			case "/epson-ops-papercut/scan_finish":	
				// Landing page after a successful login, a swiped card or a finished scan. With
				// integrated scanning the user goes to release-on-login confirmation only when the
				// device is a release station with release-all-on-login set, else to the menu;
				// without it, a release station goes to release-on-login or the held job list, and
				// any other device goes to account selection. All targets are full paths, so
				// servletFlag is true.
				if(device.deviceCommon1.getIntegratedScanningEnabled()){
					if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() &&
							device.deviceCommon1.getReleaseAllOnLogin() ){
						// Full paths are handed to another controller path rather than rendered as
						// a view, which is why these calls pass servletFlag true.
						nextURL1 = "/epson-ops-papercut/job_confirmation_release_on_login";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					}
					else{
						nextURL1 = "/epson-ops-papercut/menu_function";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					}
				}
				else{
					if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
						if( device.deviceCommon1.getReleaseAllOnLogin() ){
							nextURL1 = "/epson-ops-papercut/job_confirmation_release_on_login";
							nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
						}
						else{
							nextURL1 = "/epson-ops-papercut/held_job";
							nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
						}
					}
					else{
						nextURL1 = "/epson-ops-papercut/select_account/button";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					}
				}
				
				// The pushed value is a full path; the "/button" path chosen for account selection
				// is filtered out by setBackURL and not pushed.
				setBackURL(nextURL1);
				break;
			
			case "/epson-ops-papercut/message_timeout":
				// The timeout message page is shown without setBackURL, so it never appears in the
				// back history.
				nextURL1 = "message_timeout";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			case "/epson-ops-papercut/menu_function":
			case "/epson-ops-papercut/menu_function_selected_job":
			case "/epson-ops-papercut/menu_function_clear_jobs":
				// Each menu entry clears history and seeds it with the menu path, so back
				// navigation after the menu can never go further than the menu itself.
				urlStack.clear();
				urlStack.push("/epson-ops-papercut/menu_function");
				
				nextURL1 = "menu_function";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/cancel/button":
				nextURL1 = "/epson-ops-papercut/menu_function";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				setBackURL(nextURL1);
				break;	
				
			case "/epson-ops-papercut/job_confirmation_release_on_login":
				// releasedJobs counts jobs released at login; a count of zero or less selects the
				// no-job variant, and changePrintJobSettings picks the _v22 page in either case.
				if( device.deviceCommon1.releasedJobs > 0 ) {
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_confirmation_v22";
					}
					else{
						nextURL1 = "held_job_confirmation";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else {
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_confirmation_nojob_v22";
					}
					else {
						nextURL1 = "held_job_confirmation_nojob";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/held_job":
			case "/epson-ops-papercut/refresh_job":
			case "/epson-ops-papercut/refresh_job_v22":
				// indexOf returning anything but -1 means the device type number is listed in
				// DeviceType100Type; such devices get the paged held-job list and header buttons
				// throughout this class. Here they are sent on to the held_job_order path instead
				// of rendering a page.
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					nextURL1 = "/epson-ops-papercut/held_job_order";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
					// The held job path is pushed explicitly because the chosen target contains
					// "_order", which setBackURL refuses; this keeps a back entry for the held job
					// list.
					setBackURL("/epson-ops-papercut/held_job");
					break;
				}
				else{	
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_v22";
					}
					else{
						nextURL1 = "held_job";
					}
					// Tells the held job page to show the list rather than the details frame; the
					// held_job_detail case sets this to true for type-100 devices.
					device.servletRequest.setAttribute("switch_held_job_details_frame", false);
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
					setBackURL(nextURL1);

					break;
				}
			case "/epson-ops-papercut/held_job_order":
				// For either device family the view is held_job_order_v22 when
				// changePrintJobSettings is set, otherwise held_job_order; the "_order" name is
				// not pushed by setBackURL.
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_order_v22";
					}
					else{
						nextURL1 = "held_job_order";
					}
				}
				else{
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_order_v22";
					}
					else{
						nextURL1 = "held_job_order";
					}
				}
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);				
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/held_job_order_v22":	
				nextURL1 = "held_job_order_v22";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);				
				setBackURL(nextURL1);
				break;

			// With changePrintJobSettings the job list is refreshed through the refresh_job path;
			// otherwise the held_job_step view is shown. Both use forwardFlag false, so
			// getNextURLWithDirection gives a redirect.
			case "/epson-ops-papercut/held_job_detail_print/button":
				if( Constants.changePrintJobSettings ){
					nextURL1 = "/epson-ops-papercut/refresh_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);
				} else {
					nextURL1 = "held_job_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
				}
				setBackURL(nextURL1);
				break;
				
			// Deleting a job reloads the list through a refresh path; only the _v22 refresh is
			// forwarded, the other is redirected.
			case "/epson-ops-papercut/held_job/trash_button":
				if( Constants.changePrintJobSettings ){
					nextURL1 = "/epson-ops-papercut/refresh_job_v22";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				} else {
					nextURL1 = "/epson-ops-papercut/refresh_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);
				}
				setBackURL(nextURL1);
				break;
				
			// The "_step" view name is never pushed, so cancelling a job detail leaves the back
			// history as it was.
			case "/epson-ops-papercut/held_job_detail_cancel/button":
				nextURL1 = "held_job_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
				setBackURL(nextURL1);
				break;
				
			// For type-100 devices without changePrintJobSettings the detail page is prepared but
			// the order page is shown with the details frame switched on.
			case "/epson-ops-papercut/held_job_detail":
			case "/epson-ops-papercut/held_job_detail_v22":
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){	
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_detail_v22";
					}
					else{
						// This call only fills the request attributes that the detail content
						// needs; its return value is overwritten on the next line and the flags it
						// set are overwritten by the call below.
						nextURL1 = "held_job_detail";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);					
						nextURL1 = "held_job_order_page";
						device.servletRequest.setAttribute("switch_held_job_details_frame",true);
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);				
					setBackURL(nextURL1);
					break;
				}
				else{
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_detail_v22";
					}
					else {
						nextURL1 = "held_job_detail";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);			
					setBackURL(nextURL1);
					break;
				}
			
			case "/epson-ops-papercut/held_job_detail_page_v22":
				nextURL1 = "held_job_detail_page_v22";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);
				break;
			
			case "/epson-ops-papercut/held_job_detail_reset_to_original/button":
				// Resetting a job's settings reloads the detail through its controller path by
				// redirect, so the job data are read again.
				nextURL1 = "/epson-ops-papercut/held_job_detail";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);	
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/held_job_detail_print_update_release_v22":
				nextURL1 = "/epson-ops-papercut/refresh_job";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);	
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/held_job_detail_v22_back":
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					// Returns to the page of the job list the user was on; the path contains
					// "_order", so setBackURL does not push it.
					nextURL1 = "/epson-ops-papercut/held_job_order_page_v22/" + device.deviceCommon1.heldJobPageNumber;
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);	
					setBackURL(nextURL1);
					break;
				}
				else {
					nextURL1 = "held_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);	
					setBackURL(nextURL1);	
					break;
				}
					
			case "/epson-ops-papercut/held_job_detail_print_v22/button":
			case "/epson-ops-papercut/held_job_detail_cancel_v22/button":
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					// Number of list pages, found by ceiling division with integer arithmetic: 7
					// jobs at 3 per page gives (7 - 1) / 3 + 1 = 3. With no jobs, (0 - 1) / 3 is 0
					// in Java, so the maximum is still 1. The current page is then clamped, so
					// page 4 becomes 3 after a job is removed.
					Integer heldJobPageNumberMax = (device.deviceCommon1.heldPrintJobs.size() - 1)/Constants.heldJobsChPSType100PageListNumber + 1;
					device.deviceCommon1.heldJobPageNumber=Math.min(device.deviceCommon1.heldJobPageNumber,heldJobPageNumberMax);
					nextURL1 = "/epson-ops-papercut/held_job_order_page_v22/"+device.deviceCommon1.heldJobPageNumber;
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);	
					setBackURL(nextURL1);
					break;
				}
				else{
					nextURL1 = "/epson-ops-papercut/held_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  false);	
					setBackURL(nextURL1);
					break;
				}
				
			case "/epson-ops-papercut/held_job_print_all/button":
			case "/epson-ops-papercut/held_job_print_all/background": 
			case "/epson-ops-papercut/held_job_print_selected/button":
				// Printing all or selected jobs leads to a confirmation with refresh; only
				// non-type-100 devices with changePrintJobSettings get the "_step" variant, which
				// is redirected and not pushed.
				if( Constants.changePrintJobSettings ){
					if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
						nextURL1 = "held_job_confirmation_with_refresh_v22";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
					}
					else{
						nextURL1 = "held_job_confirmation_with_refresh_step_v22";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  false);
					}
				}
				else {
					nextURL1 = "held_job_confirmation_with_refresh";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				setBackURL(nextURL1);					
				break;
				
			case "/epson-ops-papercut/held_job_set_account_selected_print":
				nextURL1 = "held_job_confirmation_with_refresh_v22";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);	
				break;
				
			case "/epson-ops-papercut/held_job_confirmation_with_refresh_v22":
				nextURL1 = "held_job_confirmation_with_refresh_v22";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);
				break;
				
			// The back button on the held job list returns to the menu when integrated scanning is
			// on, otherwise to the held job step view; neither is pushed.
			case "/epson-ops-papercut/held_job/back":
			case "/epson-ops-papercut/held_job_clear_back":
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					nextURL1 = "menu_function_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				else{
					nextURL1 = "held_job_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				}
				break;
				
			// With integrated scanning, back from the confirmation reopens the held job list
			// through its path; otherwise the confirmation itself is shown again and not pushed a
			// second time.
			case "/epson-ops-papercut/held_job_confirmation/back":
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					nextURL1 = "/epson-ops-papercut/held_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					setBackURL(nextURL1);	
					break;
				}
				else{	
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_confirmation_v22";
					} else {
						nextURL1 = "held_job_confirmation";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
					break;
				}
				
			case "/epson-ops-papercut/held_job_confirmation_with_refresh/back":
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					nextURL1 = "/epson-ops-papercut/held_job";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					setBackURL(nextURL1);	
					break;
				}
				else{	
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_confirmation_with_refresh_v22";
					} else {
						nextURL1 = "held_job_confirmation_with_refresh";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
					break;
				}
				
			case "/epson-ops-papercut/held_job_confirmation_nojob_with_refresh/back":
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					nextURL1 = "/epson-ops-papercut/menu_function";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
					setBackURL(nextURL1);
					break;
				}
				else{	
					// The _v22 no-job page is used only when both changePrintJobSettings is set
					// and the device type is listed in DeviceType100Type; any other combination
					// gets the plain page.
					if( (Constants.changePrintJobSettings) && (-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) ){
						nextURL1 = "held_job_confirmation_nojob_with_refresh_v22";
					}else {
						nextURL1 = "held_job_confirmation_nojob_with_refresh";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
					break;
				}
				
			case "/epson-ops-papercut/held_job_confirmation_nojob/back":
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
				     nextURL1 = "/epson-ops-papercut/menu_function";
					 nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					 setBackURL(nextURL1);
					 break;
				 }
				 else {	
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_confirmation_nojob_v22";
					} else {
						nextURL1 = "held_job_confirmation_nojob";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
					break;
				 }
				
			case "/epson-ops-papercut/logout/button":
			case "/epson-ops-papercut/scan_job_finish/prompt_timeout":
				// Logout and a timed-out scan-finish prompt both redirect to the application root,
				// whose own case resets history and shows the login page.
				nextURL1 = "/epson-ops-papercut";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, false);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/select_account/button":
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/device_function/button":
				nextURL1 = "select_account";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);					
				break;					
				
			case "/epson-ops-papercut/held_job_detail_select_account/button":
				// Non-type-100 devices show the select-account step only when
				// changePrintJobSettings is set; otherwise nextURL1 stays null and nothing is
				// pushed.
				if (-1==Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_detail_select_account_step";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
					}
					break;
				}
				else{
					nextURL1 = "select_account";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
					setBackURL(nextURL1);	
					break;
				}
				
			case "/epson-ops-papercut/held_job_select_account":
				nextURL1 = "select_account";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
				
			case "/epson-ops-papercut/held_job_detail_select_account_step/button":
				nextURL1 = "select_account";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_order":							
				nextURL1 = "select_account_order";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);
				break;
					
			case "/epson-ops-papercut/select_account_pin/button":
				nextURL1 = "select_account_pin_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
				setBackURL(nextURL1);	
				break;
				
			case "/epson-ops-papercut/select_account_pin":
			case "/epson-ops-papercut/select_account_pin/input":
				nextURL1 = "select_account_pin";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_search/button":
				nextURL1 = "select_account_search_no_result_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_pin_search/button":
				nextURL1 = "select_account_pin_search_no_result_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_search":
				nextURL1 = "select_account_search";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
			
			case "/epson-ops-papercut/select_account_pin_search":
				nextURL1 = "select_account_pin_search";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_search_no_result":
				nextURL1 = "select_account_search_no_result";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
				
			case "/epson-ops-papercut/select_account_pin_search_no_result":
				nextURL1 = "select_account_pin_search_no_result";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
					
			case "/epson-ops-papercut/select_account_search_order":
				nextURL1 = "select_account_search_order";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);	
				setBackURL(nextURL1);	
				break;
				
			case "/epson-ops-papercut/select_account_id/button":
				// With account confirmation enabled, an empty transactionSharedAccountId picks the
				// personal-account confirmation and any other value the shared-account one;
				// without it the copier step follows. All three names end in "_step", so
				// setBackURL skips them.
				if( device.deviceCommon1.getAccountConfirmation() ){
					if( device.deviceCommon1.transactionSharedAccountId.equals("") ){
						nextURL1 = "account_confirmation_step";
					} 
					else{
						nextURL1 = "account_confirmation_sharedaccount_step";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else{
					nextURL1 = "copier_button_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/native/back":
			case "/epson-ops-papercut/select_account/back":
				/* determines correct state before accounts page based on config & url stack */
				Boolean nativeBack = false;
				if( url.equals("/epson-ops-papercut/native/back") ){
					nativeBack = true;
				}
				
				// Stack.search gives 1 for the top entry. For example history [root, menu,
				// select_account, select_account_search, select_account_pin], bottom to top, gives
				// depthSelectAccount 3, and -1 when an entry is absent.
				int depthAccountConfirmation = urlStack.search("account_confirmation");
				int depthSelectAccount = urlStack.search("select_account"); // depth is 1-indexed
				int depthSelectAccount_ = 0;
				int depthScanActions = urlStack.search("scan_actions");
				int numberSelectAccountSearch = 0, numberSelectAccountPin = 0;				
				String urlTmp;
						
				/* remove stack values until reaching select_account or account_confirmation */
				if( depthSelectAccount != -1 ){ /* remove values up to and including the select_account element */						
					// Pops down to and including the select_account entry while counting nested
					// search and PIN pages; in the example above this pops three entries and
					// counts one of each.
					for( int i=0; i<depthSelectAccount; i++){
						urlTmp = urlStack.pop();
						/* count number of pages nested before pressing top back button */
						if( urlTmp.equals("select_account_search") ){ 
							numberSelectAccountSearch++;
						}
						if( urlTmp.equals("select_account_pin") ){ 
							numberSelectAccountPin++;
						}
					}
				}
				else{ /* erase everything until reach account confirmation element */			
					// When account_confirmation is also absent its depth is -1, so this loop runs
					// zero times and the stack is left as is.
					for( int i=0; i<depthAccountConfirmation; i++){  
						urlStack.pop();					
					}
				}
				
				if( depthSelectAccount != -1 ){				
					// Subtracting the nested pages gives the distance to select_account not
					// counting them; the example gives 3 - 1 - 1 = 1. When none were nested the
					// value is set to 9999, which is simply not 1, so the later test treats the
					// history as deeper than one step.
					if( numberSelectAccountSearch == 0 && numberSelectAccountPin == 0){
						depthSelectAccount_ = 9999;
					} else {
						depthSelectAccount_ = (depthSelectAccount - numberSelectAccountSearch) - numberSelectAccountPin;	
					}
				}							
				/* Make decision depending upon navigation stack and device config. */		
				if( nativeBack ){ 
					// Native back returns to account confirmation when it was in history, and
					// re-pushes the select_account entries popped above so a further back can
					// reach account selection again; non-type-100 devices also get the search
					// entry.
					if( depthAccountConfirmation != -1){
						nextURL1 = "account_confirmation";
						if( depthSelectAccount != -1 ){ // re-push the select_account history removed above
							if( -1==Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {									
								urlStack.push("select_account");
								urlStack.push("select_account_search");			
							}
							else{
								urlStack.push("select_account");
							}
						}
					}
					else if( depthSelectAccount != -1 ){
						nextURL1 = "select_account_step";
					}
					else{								
						if( device.deviceCommon1.getIntegratedScanningEnabled() ){
							nextURL1 = "menu_function_step";
						}
						else{
							if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
								nextURL1 = "held_job_step";
							}
							else{
								nextURL1 = "select_account_step";							
							}
						}
					}
				}
				else if (depthScanActions != -1){
					// Reached when scan_actions is in history. Same choices as the native back,
					// except that select_account entries are re-pushed whenever
					// account_confirmation was found, even if select_account was never popped.
					if( depthAccountConfirmation != -1){
						nextURL1 = "account_confirmation";
						if( -1==Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {									
							urlStack.push("select_account");
							urlStack.push("select_account_search");			
						}
						else{
							urlStack.push("select_account");
						}
					}
					else if( depthSelectAccount != -1 ){
						nextURL1 = "select_account_step";
					}
					else{								
						if( device.deviceCommon1.getIntegratedScanningEnabled() ){
							nextURL1 = "menu_function_step";
						}
						else{
							if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
								nextURL1 = "held_job_step";
							}
							else{
								nextURL1 = "select_account_step";							
							}
						}
					}
				}
				else {								
					// Other back presses first check whether a job detail page lies below the
					// current point in history and, if so, return to it.
					int depthHeldJobDetail = urlStack.search("held_job_detail_v22");
					
					int depth_held_job = 0;
					
					if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {									
						// This depth is taken from the urlStack of device.deviceState_2, not from
						// this instance's stack; the entry searched for depends on the device
						// type.
						depth_held_job = device.deviceState_2.urlStack.search("/epson-ops-papercut/held_job");
					}
					else{
						depth_held_job = device.deviceState_2.urlStack.search("held_job_v22");
					}
				
					// The detail page is returned to only when it is found in this stack and the
					// held job entry in the other stack is deeper than it; history is then popped
					// down to and including the detail entry.
					if( (-1!=depthHeldJobDetail)								
							&& (depth_held_job > depthHeldJobDetail) ){
						depthHeldJobDetail=urlStack.search("held_job_detail_v22");
						for( int i=0; i<depthHeldJobDetail; i++) {
							urlStack.pop();
						}
						nextURL1 = "/epson-ops-papercut/held_job_detail";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);							
						// Leaves the switch directly with a servlet path, skipping the shared
						// setWebPageStringsAndFlags call after the branches.
						break;
						
					}
					else if( depthAccountConfirmation != -1 ){	
						// A depth other than 1 means account_confirmation was not on top, so the
						// confirmation page is shown again with select_account pushed beneath the
						// history it will build.
						if( depthAccountConfirmation != 1 ){
							nextURL1 = "account_confirmation";
							urlStack.push("select_account");
						} 
						else {
							if( depthSelectAccount != -1 ){
								nextURL1 = "select_account_step";
							}
							else{								
								if( device.deviceCommon1.getIntegratedScanningEnabled() ){
									nextURL1 = "menu_function_step";
								}
								else{
									if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
										nextURL1 = "held_job_step";
									}
									else{
										nextURL1 = "select_account_step";							
									}
								}
							}
						}
					}
					else if( ( (depthSelectAccount_  != 1 && (depthSelectAccount != -1 || depthAccountConfirmation != -1)) 
							||  -1==Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()) ) 
							&& ( (depthSelectAccount != 1 && (depthSelectAccount != -1 || depthAccountConfirmation != -1)) 
							||  -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()) ) ) {		
						// For type-100 devices the test needs depthSelectAccount_ other than 1 and
						// an entry found; for others it needs depthSelectAccount other than 1 and
						// an entry found. As account_confirmation is absent in this branch,
						// finding means select_account was present. Otherwise the fallback below
						// picks menu, held job or account selection from the device configuration.
						nextURL1 = "select_account_step";
					}		
					else{
						if( device.deviceCommon1.getIntegratedScanningEnabled() ){
							nextURL1 = "menu_function_step";
						}
						else{
							if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
								nextURL1 = "held_job_step";
							}
							else{
								nextURL1 = "select_account_step";	
							}
						}
					}									
				}
				// Every choice made by the back routine above is a bare view name, rendered by
				// forward and not pushed, since the back routine has already reshaped the history
				// itself.
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			case "/epson-ops-papercut/copier/button":
				// The blank page shown while native device functions run is pushed, so a later
				// BACK sees it and is routed to the native back path.
				nextURL1 = "native_white_page";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/scan_actions/button":
				nextURL1 = "scan_actions";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/scan_actions/left_arrow/button":
			case "/epson-ops-papercut/scan_actions/right_arrow/button":
			case "/epson-ops-papercut/scan_details/back":
			// Arrow paging and scan-details back reshow scan_actions without pushing it, so moving
			// between pages of actions does not grow history.
			nextURL1 = "scan_actions";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			case "/epson-ops-papercut/scan_actions/item/0":
			case "/epson-ops-papercut/scan_actions/item/1":
			case "/epson-ops-papercut/scan_actions/item/2":
			case "/epson-ops-papercut/scan_actions/item/3":
			case "/epson-ops-papercut/scan_settings/back":
				// Whatever emulationScanSimulate is, the page is scan_details_v22 when
				// promptForMorePages is set and scan_details otherwise.
				if( Constants.emulationScanSimulate ){
					if( Constants.promptForMorePages ){
						nextURL1 = "scan_details_v22";
					}
					else{
						nextURL1 = "scan_details";
					}
				}
				else {
					if( Constants.promptForMorePages ){
						nextURL1 = "scan_details_v22";
					}
					else{
						nextURL1 = "scan_details";
					}
				}
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			case "/epson-ops-papercut/scan_details/scan_new_document":
				if( Constants.emulationScanSimulate ){
						if( Constants.promptForMorePages ){
							nextURL1 = "scan_details_v22";
						}
						else{
							nextURL1 = "scan_details";
						}
				}
				else {
					if( Constants.promptForMorePages ){
						nextURL1 = "scan_details_v22";
					}
					else{
						nextURL1 = "scan_details";
					}
				}
				
				// Starting a new document fetches the scan action details again for the current
				// user, shared account and action, so the details page reflects the server's
				// current settings.
				Util.ResultCode result = device.getIntegratedScanActionDetails(
					device.deviceCommon1.deviceIDPaperCut,
					device.deviceCommon1.username,
					device.deviceCommon1.transactionSharedAccountId,
					device.deviceCommon1.scanActionId);
				
				device.deviceCommon1.promptMorePage = false; /* this is new page, never ask yet */
				// On any failure the alert page with a jump target is shown instead; the jump URL
				// sends the user back to the menu after the alert.
				if( result != Util.ResultCode.SUCCESS ){
					device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
					nextURL1 = "alert_msg_jump_url";
				}
				
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);

				break;
				
			case "/epson-ops-papercut/scan_details/settings/button":
			// Scan settings and scan details pages are rendered by forward and not pushed, so
			// moving between them does not grow the history.
			case "/epson-ops-papercut/scan_settings/item":
				nextURL1 = "scan_settings";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
				
			case "/epson-ops-papercut/scan_more/prompt_timeout":
				// The send prompt timing out is handed to the send_scan prompt-timeout path, whose
				// own case below shows the processing page.
				nextURL1 = "/epson-ops-papercut/send_scan/prompt_timeout";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				break;
				
			case "/epson-ops-papercut/send_scan/button":
			// Sending a scan shows the processing page with its title and text taken from
			// deviceCommon1; it is never pushed.
			case "/epson-ops-papercut/send_scan/scan_new_document":
				nextURL1 = "processing_with_string";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
					
			case "/epson-ops-papercut/scan_job_finish":
				nextURL1 = "/epson-ops-papercut/menu_function";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				setBackURL(nextURL1);
				break;
				
			case "/epson-ops-papercut/send_scan/prompt_timeout":
				nextURL1 = "processing_with_string";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
				
			case "/epson-ops-papercut/scan_send_query":
				nextURL1 = "scan_send_query";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
				
			case "/epson-ops-papercut/scan_test/button":	
				nextURL1 = "scan_test";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
				
			case "/epson-ops-papercut/processing_with_string":
				nextURL1 = "processing_with_string";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				break;
				
			default:
				break;
			}
		}
		
		else if( resultCode == Util.ResultCode.SCAN_ACTIONS ){
			// SCAN_ACTIONS means account selection or the copier button should open the scan
			// action list instead; given the filter in setBackURL, neither the "/button" path nor
			// a null choice is pushed.
			switch( url ){
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/copier/button":
				nextURL1 = "/epson-ops-papercut/scan_actions/button";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				break;
				
			default:
				break;
			}
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.SCAN_ONE_ACTION ){
			switch( url ){
			case "/epson-ops-papercut/scan_actions/button":
			case "/epson-ops-papercut/scan_actions/left_arrow/button":
			case "/epson-ops-papercut/scan_actions/right_arrow/button":
				// With a single scan action the list is skipped and the first item's details are
				// opened directly.
				nextURL1 = "/epson-ops-papercut/scan_actions/item/0";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				
				break;
				
			case "/epson-ops-papercut/scan_details/scan_new_document":
				if( Constants.promptForMorePages ){
					nextURL1 = "scan_details_v22";
				}
				else{
					nextURL1 = "scan_details";
				}
				Util.ResultCode result = device.getIntegratedScanActionDetails(
					device.deviceCommon1.deviceIDPaperCut,
					device.deviceCommon1.username,
					device.deviceCommon1.transactionSharedAccountId,
					device.deviceCommon1.scanActionId);
				// Cleared so the fresh details page does not carry over an earlier prompt for more
				// pages.
				device.deviceCommon1.promptMorePage = false; /* this is new page, never ask yet */
				if( result != Util.ResultCode.SUCCESS ){
					device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
					nextURL1 = "alert_msg_jump_url";
				}
				
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);

				break;
				
			case "/epson-ops-papercut/scan_details/back":
				// An empty history gets the root path so the pop below always has an entry to
				// return.
				if(urlStack.empty()){
					urlStack.push("/epson-ops-papercut");
				}
				
				nextURL1 = urlStack.pop();
								
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){	
					// On type-100 devices, going back from scan details into account selection is
					// redirected to the account back routine, with scan_details pushed so that
					// routine finds the scan context.
					if( nextURL1.indexOf("select_account")!=-1 ){				
						urlStack.add("scan_details");
						nextURL1 = "/epson-ops-papercut/select_account/back";
					}
					else{
						setBackURL(nextURL1);
					}
				}
				else{
					setBackURL(nextURL1);
				}
						
				// Entries containing the application root are full paths and go through with
				// servletFlag set; bare view names are rendered.
				if( nextURL1.indexOf("/epson-ops-papercut")!=-1){
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				}	
				else{
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				break;							
				
			default:
				break;
			}		
		}
		
		else if( resultCode == Util.ResultCode.PIN_REQUIRED ){
			// A swiped card that needs a PIN leads to the swipe-card PIN step; PIN_REQUIRED from
			// any other path shows the top alert.
			switch( url ){
			case "/epson-ops-papercut/touch_card":
				nextURL1 = "login_swipecard_pin_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				nextURL1 = "alert_top";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
			}
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.NEW_PIN_REQUIRED ){
			// A new PIN is requested through the swipe-card form after a swipe or card
			// association, and through the ID form in every other case.
			switch( url ){
			case "/epson-ops-papercut/touch_card":
			case "/epson-ops-papercut/login_swipecard_associate_username/input":
				nextURL1 = "login_swipecard_create_pin";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				nextURL1 = "login_id_create_pin";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
			}
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.NO_JOB){
			// NO_JOB after opening or refreshing the held job list shows the no-job page; as in
			// the SUCCESS branch, the _v22 page needs both changePrintJobSettings and a type-100
			// device.
			switch(url){
			case "/epson-ops-papercut/held_job":
			case "/epson-ops-papercut/refresh_job":
			case "/epson-ops-papercut/refresh_job_v22":
			case "/epson-ops-papercut/held_job_detail_print_v22/button": 
			case "/epson-ops-papercut/held_job_detail_cancel_v22/button":
				if( (Constants.changePrintJobSettings) && (-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) ){  
					nextURL1 = "held_job_confirmation_nojob_with_refresh_v22";
				}
				else{
					nextURL1 = "held_job_confirmation_nojob_with_refresh";
				}
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			case "/epson-ops-papercut/menu_function_clear_jobs":
			case "/epson-ops-papercut/menu_function":
				// The menu resets history to the menu path before showing its no-job variant,
				// matching the SUCCESS menu case.
				urlStack.clear();
				urlStack.push("/epson-ops-papercut/menu_function");
				nextURL1 = "menu_function_no_job";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				break;	
			}	
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.UNKNOWN_CARD_REQUEST_ASSOCIATION ){
			switch(url){
			case "/epson-ops-papercut/touch_card":
				// An unrecognised card from the swipe path leads to the page offering to associate
				// it; the page is pushed so BACK returns to it.
				nextURL1 = "login_swipecard_unknown";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				break;
			}
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT ){
			// Only the confirmation page itself is pushed; the shared-account step chosen for the
			// selection paths is not pushed.
			switch( url ){
			case "/epson-ops-papercut/account_confirmation_sharedaccount":
				nextURL1 = "account_confirmation";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
			case "/epson-ops-papercut/select_account/button":
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/select_account_pin/input":
			case "/epson-ops-papercut/select_account_pin_search/input":
			case "/epson-ops-papercut/device_function/button":
			case "/epson-ops-papercut/held_job_detail_select_account/button":
			case "/epson-ops-papercut/held_job_select_account":
				nextURL1 = "account_confirmation_sharedaccount_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				break;
			}
		}
		
		else if( resultCode == Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT ){
			switch( url ){
			case "/epson-ops-papercut/select_account/button":
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/select_account_pin/input":
			case "/epson-ops-papercut/select_account_pin_search/input":
			case "/epson-ops-papercut/device_function/button":
			case "/epson-ops-papercut/held_job_detail_select_account/button": 
			case "/epson-ops-papercut/held_job_select_account":	
				// No shared-account confirmation is needed, so every listed selection path goes
				// straight to the copier step.
				nextURL1 = "copier_button_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				break;
			}
			setBackURL(nextURL1);
		}
	
		else if( resultCode == Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT ){
			switch( url ){
			case "/epson-ops-papercut/select_account/button":
			case "/epson-ops-papercut/device_function/button":
			case "/epson-ops-papercut/held_job_detail_select_account/button": 
			case "/epson-ops-papercut/held_job_detail_select_account_step/button": 
			case "/epson-ops-papercut/held_job_select_account":
				nextURL1 = "account_confirmation_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
			
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/account_confirmation":
				// For scan selection and the confirmation path, account confirmation is shown only
				// when enabled in the device configuration; otherwise the copier step follows.
				if( device.deviceCommon1.getAccountConfirmation() ){
					nextURL1 = "account_confirmation";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else{
					nextURL1 = "copier_button_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				break;
			
			default:
				break;
			}
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.ACCOUNT_PIN ){
			switch( url ){
			// All listed paths fall through to default, so ACCOUNT_PIN always shows the account
			// PIN step whatever the path.
			case "/epson-ops-papercut/select_account_order":							
			case "/epson-ops-papercut/select_account/button":
			case "/epson-ops-papercut/select_account/scan_function":
			case "/epson-ops-papercut/device_function/button":
			case "/epson-ops-papercut/held_job_detail_select_account/button":
				
			default:
				nextURL1 = "select_account_pin_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
			}
		}
		
		else if( resultCode == Util.ResultCode.PROCESSING ){
			switch( url ){
			case "/epson-ops-papercut/copier/button":
				// The native processing page is pushed so that a later BACK can detect it and go
				// to the native back path; the root processing page is never pushed.
				nextURL1 = "native_processing";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
				break;
			case "/epson-ops-papercut":
			default:
				nextURL1 = "root_processing";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
		}
		
		else if( resultCode == Util.ResultCode.PROCESSING_THREAD ){
			nextURL1 = "processing";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
		}
		
		else if( resultCode == Util.ResultCode.PROCESSING_WITH_STRING_THREAD ){
			
			switch( url ){
			
			// When already on the processing path the page is rendered; from any other path the
			// request is redirected to that path first.
			case "/epson-ops-papercut/processing_with_string":
				nextURL1 = "processing_with_string";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				break;
				
			default:
				nextURL1 = "/epson-ops-papercut/processing_with_string";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, false);
				break;
			}
		}
		
		else if( resultCode == Util.ResultCode.BACK ){
			// BACK pops the top entry and shows it; full paths and ordinary views are pushed again
			// through setBackURL so they stay as the current entry.
			if(urlStack.empty()){
				urlStack.push("/epson-ops-papercut");
			}
			
			nextURL1 = urlStack.pop();
							
			if( nextURL1.indexOf("/epson-ops-papercut")!=-1){
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				setBackURL(nextURL1);
			}
			else if(nextURL1.equals("native_processing")||nextURL1.equals("native_white_page")){
				nextURL1 = "/epson-ops-papercut/native/back";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				
			}
			else if(nextURL1.indexOf("held_job_detail_v22")!=-1){
				nextURL1 = "/epson-ops-papercut/held_job_detail";
				nextURL1= setWebPageStringsAndFlags(device, nextURL1, true, true);
				setBackURL(nextURL1);
			}
			else{
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				setBackURL(nextURL1);
			}
			
		}
		
		else if( resultCode == Util.ResultCode.BACKBACK ){
			// BACKBACK drops the top entry and shows the one below it, seeding the root when the
			// stack runs empty. For example [root, login_id] pops login_id, then root, and shows
			// the root path; a stack holding only the root shows the root again.
			if(urlStack.empty()){
				urlStack.push("/epson-ops-papercut");
			}
			
			urlStack.pop();
					
			if(urlStack.empty()){
				urlStack.push("/epson-ops-papercut");
			}
					
			nextURL1 = urlStack.pop();
							
			if( nextURL1.indexOf("/epson-ops-papercut")!=-1){
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
			}
			else{
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
			}
			
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.TEST_PAGE ){
			nextURL1 = "h2";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
		}
		
		else if( resultCode == Util.ResultCode.TEST_SCAN_SIMULATE ){
			// The simulated scan starts its page count at 1, so the scan more page shows the "page
			// scanned" text and the centred buttons.
			device.deviceCommon1.scanMorePageNumber = 1;
			if( Constants.promptForMorePages ){
				nextURL1 = "scan_more_v22";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else{
				nextURL1 = "scan_more";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_ORDER_PAGE ){
			switch(url){
				// Arriving from an order path redirects to page 1 of the order page through the
				// servlet; any other path renders the order page view with the current paging
				// data.
				case "/epson-ops-papercut/held_job_order":
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_order_page_v22/1";
					}
					else{
						nextURL1 = "held_job_order_page/1";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
					break;
				case "/epson-ops-papercut/held_job_order_v22":
					nextURL1 = "held_job_order_page_v22/1";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
					break;
				default:
					if( Constants.changePrintJobSettings ){
						nextURL1 = "held_job_order_page_v22";
					}
					else{
						nextURL1 = "held_job_order_page";
					}
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
					break;
			}
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_DOC ){
				switch( url ){
				case "/epson-ops-papercut/copier/button":
					// From the copier button the job detail print flow continues through its
					// set-account-print path; from that path it goes on to the update-and-release
					// path.
					nextURL1 = "/epson-ops-papercut/held_job_detail_set_account_print";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					break;
				case "/epson-ops-papercut/held_job_detail_set_account":
					if( Constants.changePrintJobSettings ){
						// The _v22 detail step is used only when changePrintJobSettings is set and
						// the device type is not listed in DeviceType100Type; every other path
						// gets the plain detail step, redirected.
						if (-1==Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
							nextURL1 = "held_job_detail_step_v22";
							nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
							setBackURL(nextURL1);
							break;
						}
						else {
							nextURL1 = "held_job_detail_step";
							nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
							setBackURL(nextURL1);
							break;
						}
					} else {
						nextURL1 = "held_job_detail_step";
						nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
						setBackURL(nextURL1);
						break;
					}
				case "/epson-ops-papercut/held_job_detail_set_account_print":	
					nextURL1 = "/epson-ops-papercut/held_job_detail_print_update_release_v22";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
					break;
				default:								
					nextURL1 = "held_job_detail_step";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
					setBackURL(nextURL1);
					break;			
				}		
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_PRINT ){
			nextURL1 = "held_job_print_step";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
			setBackURL(nextURL1);
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_PRINT_BUTTON ){
			switch( url ){
			case "/epson-ops-papercut/held_job_select_account/button":
				nextURL1 = "/epson-ops-papercut/held_job_select_account";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				// The account selection page for held jobs is opened through its path, while the
				// held job list is pushed as the back target so BACK returns to the list.
				setBackURL("/epson-ops-papercut/held_job");				
				break;
			case "/epson-ops-papercut/held_job_print_selected/button":
				nextURL1 = "/epson-ops-papercut/held_job";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				setBackURL(nextURL1);
				break;
			case "/epson-ops-papercut/held_job_print_all/button":
				nextURL1 = "/epson-ops-papercut/menu_function";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				setBackURL(nextURL1);
				break;
			default:
				nextURL1 = "held_job_step";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, false);
				setBackURL(nextURL1);
				break;
			}
			
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_SELECTED_PRINT ){
			switch( url ){
			case "/epson-ops-papercut/copier/button":
				// Only the copier button continues the selected-print flow; any other path leaves
				// nextURL1 null.
				nextURL1 = "/epson-ops-papercut/held_job_set_account_selected_print";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
				break;
			default:
				break;
			}
		}
		
		else if( resultCode == Util.ResultCode.HELD_JOB_DETAIL_ACCOUNT ){
			
			switch( url ){
			case "/epson-ops-papercut/copier/button":
				nextURL1 = "/epson-ops-papercut/held_job_detail_set_account";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);					
				break;
			default:
				break;
			
			}	
		}
		
		else if( resultCode == Util.ResultCode.SELECT_ACCOUNT_SEARCH ){
			nextURL1 = "select_account_search";
			// Turned off so the search page is not treated as an alert shown inside a frame, the
			// case setAlertCondition turns on.
			device.servletRequest.setAttribute("switch_iframe_alert",false); /* in case is an iframe session */
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			setBackURL(nextURL1);
		}	
		
		else if( resultCode == Util.ResultCode.SELECT_ACCOUNT_PIN_SEARCH ){		
			nextURL1 = "select_account_pin_search";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			setBackURL(nextURL1);
		}	
		
		else if( resultCode == Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE ){
			// Arriving from the order path redirects to page 1 of the account list through the
			// servlet; later paging renders the page view directly.
			if( url.equals("/epson-ops-papercut/select_account_order") ){
				nextURL1 = "/epson-ops-papercut/select_account_order_page/1";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);			
			}			
			else{
				nextURL1 = "select_account_order_page";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false,  true);
			}
		}
		
		else if( resultCode == Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE ){
			
			if( url.equals("/epson-ops-papercut/select_account_search_order") ){
				nextURL1 = "select_account_search_order_page/1";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
			}
			else {
				nextURL1 = "select_account_search_order_page";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}	
			
		}
		
		else if( resultCode == Util.ResultCode.SELECT_ACCOUNT_BY_FORCE ){
			nextURL1 = "/epson-ops-papercut/held_job_detail_select_account_step/button";
		    nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true,  true);
		}
		
		else if( resultCode == Util.ResultCode.SCAN_MORE_UPDATE ){
			if( Constants.promptForMorePages ){
				// With promptForMorePages on, the scan more page is shown only while
				// promptMorePage is set; otherwise the scans taken so far are sent through the
				// send_scan button path.
				if( device.deviceCommon1.promptMorePage ){
					nextURL1 = "scan_more_v22";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				}
				else {
					/* abandon new scans and send the existing ones */
					nextURL1 = "/epson-ops-papercut/send_scan/button";
					nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, true);
				}
			} 
			else {
				nextURL1 = "scan_more";
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
		}
		
		else if( resultCode == Util.ResultCode.LOGOUT ){
			// LOGOUT redirects to the root without touching history; the root case clears it when
			// that path is handled.
			nextURL1 = "/epson-ops-papercut";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, true, false);	
		}
		
		else if( resultCode == Util.ResultCode.BLANK_PAGE ){
			nextURL1 = "blank";
			nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
		}
		
		else if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()) ){
			// Alerts for type-100 devices go through setAlertCondition, which can keep the user on
			// the current frame; each result code only chooses the alert page name.
			if( resultCode == Util.ResultCode.ALERT ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg");
			}
			else if( resultCode == Util.ResultCode.ALERT_BACK2 ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_back2");					
			}
			else if( resultCode == Util.ResultCode.ALERT_NO_BACK ){
				nextURL1 = setAlertCondition(device, url, urlStack,  "alert_msg_no_back"); 
			}
			else if( resultCode == Util.ResultCode.ALERT_TOP ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_top");
			} 
			else if( resultCode == Util.ResultCode.ALERT_TIMEOUT ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_timeout");
			}
			else if( resultCode == Util.ResultCode.ALERT_JUMP_URL ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_jump_url");
				// A jump alert leaves the current flow entirely, so history is reset to just the
				// root path.
				urlStack.clear();
				urlStack.push("/epson-ops-papercut");
			}
			else if( resultCode == Util.ResultCode.ERROR ){
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_server");
			}
			else if( resultCode == Util.ResultCode.ERROR_NOTIFICATION ) {
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_server_notification");
			}
			else {							
				// Any result code not handled earlier ends here as a timeout alert, and the alert
				// text is replaced with the generic error message.
				nextURL1 = setAlertCondition(device, url, urlStack, "alert_msg_timeout");
				device.servletRequest.setAttribute("alertMessage", device.messageSource.getMessage("generic_error"));
			}
		}
		else{
			// Other devices always show the alert page; addURL_step adds the "_step" suffix unless
			// the request is already on that alert's path.
			if( resultCode == Util.ResultCode.ALERT ){
				nextURL1 = addURL_step(url, "alert_msg");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else if( resultCode == Util.ResultCode.ALERT_BACK2 ){
				nextURL1 = addURL_step(url, "alert_msg_back2");					
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else if( resultCode == Util.ResultCode.ALERT_NO_BACK ){
				nextURL1 = addURL_step(url, "alert_msg_no_back"); 
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else if( resultCode == Util.ResultCode.ALERT_TOP ){
				nextURL1 = addURL_step(url, "alert_top");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			} 
			else if( resultCode == Util.ResultCode.ALERT_TIMEOUT ){
				nextURL1 = addURL_step(url, "alert_msg_timeout");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else if( resultCode == Util.ResultCode.ALERT_JUMP_URL ){
				nextURL1 = addURL_step(url, "alert_msg_jump_url");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
				
				urlStack.clear();
				urlStack.push("/epson-ops-papercut");
			}
			else if( resultCode == Util.ResultCode.ERROR ){
				nextURL1 = addURL_step(url, "alert_msg_server");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else if( resultCode == Util.ResultCode.ERROR_NOTIFICATION ) {
				nextURL1 = addURL_step(url, "alert_msg_server_notification");
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			else {							
				nextURL1 = addURL_step(url, "alert_msg_timeout");
				device.servletRequest.setAttribute("alertMessage", device.messageSource.getMessage("generic_error"));
				nextURL1 = setWebPageStringsAndFlags(device, nextURL1, false, true);
			}
			
		}

		
		// Turns the choice into the stored target; for example a view name "menu_function" with
		// servletFlag false becomes getDevicePreFixFolder() + "menu_function", while a full path
		// stays as it is.
		if( servletFlag ){
			nextURL = nextURL1;
		}
		else {
			nextURL = device.deviceType.getDevicePreFixFolder() + nextURL1;
		}
		Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "urlStackSize: " + urlStack.size());
	}	
	
	/**
	 * Returns url_in when url is the application root path followed by "/" and url_in, otherwise
	 * url_in with "_step" added; for example "alert_msg" requested from another path gives
	 * "alert_msg_step".
	 */
	String addURL_step(String url, String url_in ){
		String nextURL_ ;
		
		if(url.equals("/epson-ops-papercut/" + url_in)){
			nextURL_ = url_in;
		} 
		else{
			nextURL_ = url_in + "_step";
		}
		
		return nextURL_;
	}
	
	/**
	 * Pushes only entries that are pages a user can return to: null and anything containing
	 * "/input", "/button", "_order" or "_step" are skipped. For example "held_job" is pushed,
	 * while "held_job_step" and "held_job_order_page_v22/2" are not.
	 */
	void setBackURL(String currentURL){

		if( currentURL!=null &&
				currentURL.indexOf("/input")==-1 &&
				currentURL.indexOf("/button")==-1 &&
				currentURL.indexOf("_order")==-1 &&
				currentURL.indexOf("_step")==-1){
			// Once the history exceeds Constants.urlStackMax entries it is discarded and restarted
			// from the root path before the new entry goes on top.
			if(urlStack.size() > Constants.urlStackMax){	
				urlStack.clear();
				urlStack.push("/epson-ops-papercut");
			}
			urlStack.push(currentURL);			
		}
		
	}

	/**
	 * Picks the page for an alert on type-100 devices. If the message now set in displayMessage
	 * equals the text of any key in iFrameAlertStringKeyList, the current page is kept and shown
	 * with an in-frame alert; otherwise the alert page is shown by forward.
	 */
	String setAlertCondition(Device device, String currentURL,  Stack<String> urlStack, String alertURL) {
		boolean iFrameAlert = false;
		// Compares the display message with the current text of each listed key, so matching
		// follows the message language in use; the loop stops at the first match.
		for( String key: Constants.iFrameAlertStringKeyList ) {
			String alertString = device.messageSource.getMessage(key);
			if( alertString.equals(device.deviceCommon1.displayMessage) ) {
				iFrameAlert = true;
				break;
			}
		}
				
		String nextURL_;
		if( iFrameAlert ) {
			/* Do not navigate away from the current frame if current session is an in-frame operation */ 
			device.servletRequest.setAttribute("switch_iframe_alert",true);
			// The current path is reduced by Util.getStringExceptForTailIndexString and reissued
			// as a servlet path, which keeps the user on the same screen while switch_iframe_alert
			// is set.
			nextURL_ = Util.getStringExceptForTailIndexString(currentURL);
			nextURL_ = setWebPageStringsAndFlags(device, nextURL_, true, true);
		} else {
			// The "_step" suffix is added unless the request is already on this alert's path,
			// matching addURL_step for other devices.
			if( !currentURL.equals("/epson-ops-papercut/"+alertURL) ){
				nextURL_ = alertURL + "_step";
			} else {
				nextURL_ = alertURL;
			}
			
			nextURL_ = setWebPageStringsAndFlags(device, nextURL_, false, true);
			
		}
		
		return nextURL_;
	}
     
	/**
	 * Records the flags in the fields, then sets the request attributes the named page needs:
	 * localized strings, images, header buttons and switches. It returns the name unchanged,
	 * except that a scan folder page with no path returns the jump alert name. Names with no case,
	 * such as "_step" views and most full paths, only set the flags.
	 */
	String setWebPageStringsAndFlags( Device device,
            String nextURL_, 
            boolean servletFlag, 
            boolean forwardFlag) {
		// Onclick scripts handed to the header buttons: most navigate with location.href, the two
		// job detail scripts call postDescription on the page.
		String backUrl = "location.href='/epson-ops-papercut/back/button'";
		String backBackUrl = "location.href='/epson-ops-papercut/back_back/button'";
		String heldJobBackUrl = "location.href='/epson-ops-papercut/held_job/back'";
		String heldJobDetailBackUrl = "postDescription('/epson-ops-papercut/held_job_detail_v22_back')";
		String heldJobDetailLogoutUrl = "postDescription('/epson-ops-papercut/held_job_detail_v22_logout')";
		String selectAccountBackUrl = "location.href='/epson-ops-papercut/select_account/back'";
		String scanDetailsBackUrl = "location.href='/epson-ops-papercut/scan_details/back'";
		String scanSettingsBackUrl = "location.href='/epson-ops-papercut/scan_settings/back'";
		String logOutUrl = "location.href='/epson-ops-papercut/logout/button'";
		String menuUrl = "location.href='/epson-ops-papercut/menu_function'";
		String menuClearJobsUrl = "location.href='/epson-ops-papercut/menu_function_clear_jobs'";
		String topUrl = "location.href='/epson-ops-papercut'";
		String cancelUrl = "location.href='/epson-ops-papercut/cancel/button'";
					
		this.servletFlag = servletFlag;
		this.forwardFlag = forwardFlag;
		// Cleared on every call so card-swipe login is active only on the swipe-card login pages,
		// which set it back to true below.
		device.deviceCommon1.cardSwipeLoginEnable = false;
		
		switch( nextURL_ ){
			case "login_swipecard_username_id":
				device.deviceCommon1.cardSwipeLoginEnable = true;
				// Swipe logout is switched on only when the device configuration allows it; this
				// call never switches it off, while the non-swipe login pages below do.
				if(device.deviceCommon1.getSwipeLogoutEnabled()){
					device.deviceCommon1.cardSwipeLogoutEnable = true;
				}
				
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) { 
					// Passing null names hides both header buttons, so the login page shows none.
					setHeaderButton( device , urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("swipeImage", "/img" + device.deviceType.getDevicePreFixFolder() + "swipe_img.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("swipe_or_login_method", device.messageSource.getMessage("swipe_or_login_method"));
				device.servletRequest.setAttribute("username_password", device.messageSource.getMessage("username_password"));
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));				
				break;
				
			case "login_without_authentication":
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.deviceCommon1.cardSwipeLogoutEnable = false;
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				
				device.servletRequest.setAttribute("press_start", device.messageSource.getMessage("press_start"));
				device.servletRequest.setAttribute("start", device.messageSource.getMessage("start"));
				break;
			
			case "login_username_id":
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.deviceCommon1.cardSwipeLogoutEnable = false;
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("select_login_method", device.messageSource.getMessage("select_login_method"));
				device.servletRequest.setAttribute("username_password", device.messageSource.getMessage("username_password"));
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));
				break;
				
			case "login_swipecard_username":				
				device.deviceCommon1.cardSwipeLoginEnable = true;
				if(device.deviceCommon1.getSwipeLogoutEnabled()){
					device.deviceCommon1.cardSwipeLogoutEnable = true;
				}
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
				device.servletRequest.setAttribute("swipeImage", "/img" + device.deviceType.getDevicePreFixFolder() + "swipe_img.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("swipe_or_enter_info", device.messageSource.getMessage("swipe_or_enter_info"));
				device.servletRequest.setAttribute("username", device.messageSource.getMessage("username"));
				device.servletRequest.setAttribute("password", device.messageSource.getMessage("password"));				
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				break;
				
			case "login_username":
				device.deviceCommon1.cardSwipeLogoutEnable = false;				
				
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					// On these login forms the left header button goes back two steps, skipping
					// the page that led here.
					setHeaderButton( device, urlStack, "back", null, backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("enter_login_info", device.messageSource.getMessage("enter_login_info"));
				device.servletRequest.setAttribute("username", device.messageSource.getMessage("username"));
				device.servletRequest.setAttribute("password", device.messageSource.getMessage("password"));
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				break;
				
			case "login_id":
				device.deviceCommon1.cardSwipeLogoutEnable = false;
				
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device , urlStack, "back", null,backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("enter_login_id", device.messageSource.getMessage("enter_login_id"));
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));				
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
				// A masked ID number is entered in a password field, so typed digits are hidden;
				// otherwise a plain text field is used.
				if( device.deviceCommon1.getAuthMaskIDNumber() ) {
					device.servletRequest.setAttribute("id_number_type","password");
				} else {
					device.servletRequest.setAttribute("id_number_type","text");
				}
				break;
				
			case "login_swipecard_id":
				device.deviceCommon1.cardSwipeLoginEnable = true;
				if(device.deviceCommon1.getSwipeLogoutEnabled()){
					device.deviceCommon1.cardSwipeLogoutEnable = true;
				}		
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device , urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("swipeImage", "/img" + device.deviceType.getDevicePreFixFolder() + "swipe_img.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("swipe_or_enter_id", device.messageSource.getMessage("swipe_or_enter_id"));
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));				
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
				
				if( device.deviceCommon1.getAuthMaskIDNumber() ) {
					device.servletRequest.setAttribute("id_number_type", "password");
				} else {
					device.servletRequest.setAttribute("id_number_type", "text");
				}
				break;
				
			case "login_swipecard_id_pin":					
				device.deviceCommon1.cardSwipeLoginEnable = true;
				if(device.deviceCommon1.getSwipeLogoutEnabled()){
					device.deviceCommon1.cardSwipeLogoutEnable = true;
				}		
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("swipeImage", "/img" + device.deviceType.getDevicePreFixFolder() + "swipe_img.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("swipe_or_enter_id_pin", device.messageSource.getMessage("swipe_or_enter_id_pin"));
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));			
				device.servletRequest.setAttribute("pin", device.messageSource.getMessage("pin"));
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
				
				if( device.deviceCommon1.getAuthMaskIDNumber() ) {
					device.servletRequest.setAttribute("id_number_type", "password");				
				} else {
					device.servletRequest.setAttribute("id_number_type", "text");
				}
				break;
				
			case "login_id_pin":
				device.deviceCommon1.cardSwipeLogoutEnable = false;				
				
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null, backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("enter_login_id_pin", device.messageSource.getMessage("enter_login_id_pin"));			
				device.servletRequest.setAttribute("id_number", device.messageSource.getMessage("id_number"));
				device.servletRequest.setAttribute("pin", device.messageSource.getMessage("pin"));
				device.servletRequest.setAttribute("login", device.messageSource.getMessage("login"));
				device.servletRequest.setAttribute("login2", device.messageSource.getMessage("login2"));
					
				if( device.deviceCommon1.getAuthMaskIDNumber() ) {
					device.servletRequest.setAttribute("id_number_type", "password");
				} else {
					device.servletRequest.setAttribute("id_number_type", "text");
				}
				break;
				
			case "login_swipecard":						
				device.deviceCommon1.cardSwipeLoginEnable = true;
				if(device.deviceCommon1.getSwipeLogoutEnabled()){
					device.deviceCommon1.cardSwipeLogoutEnable = true;
				}
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("swipeImage", "/img" + device.deviceType.getDevicePreFixFolder() + "swipe_img.png");
				device.servletRequest.setAttribute("welcome", device.messageSource.getMessage("welcome"));
				device.servletRequest.setAttribute("swipe", device.messageSource.getMessage("swipe"));		
				break;
			
			case "login_swipecard_pin":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					// Back from the PIN page returns to the root, which resets history and shows
					// login again.
					setHeaderButton( device, urlStack, "back", null, topUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");											
				device.servletRequest.setAttribute("enter_pin", device.messageSource.getMessage("enter_pin"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
				break;
				
			case "login_swipecard_create_pin":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null,backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("associate_new_pin", device.messageSource.getMessage("associate_new_pin"));
				device.servletRequest.setAttribute("associate_new_pin_with", device.messageSource.getMessage("associate_new_pin_with"));
				device.servletRequest.setAttribute("enter_new_pin", device.messageSource.getMessage("enter_new_pin"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));			
				break;
				
			case "login_id_create_pin":			
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null, backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				device.servletRequest.setAttribute("associate_new_pin", device.messageSource.getMessage("associate_new_pin"));
				device.servletRequest.setAttribute("associate_new_pin_with", device.messageSource.getMessage("associate_new_pin_with"));
				device.servletRequest.setAttribute("enter_new_pin", device.messageSource.getMessage("enter_new_pin"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));			
				break;
			
			case "login_id_create_pin_confirm":
			case "login_swipecard_create_pin_confirm":		
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null, backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
			
				device.servletRequest.setAttribute("associate_new_pin", device.messageSource.getMessage("associate_new_pin"));
				device.servletRequest.setAttribute("enter_same_pin", device.messageSource.getMessage("enter_same_pin"));
				device.servletRequest.setAttribute("confirm_pin", device.messageSource.getMessage("confirm_pin"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
				break;
				
			case "login_swipecard_unknown":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null, topUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
		
				device.servletRequest.setAttribute("unknown_card", device.messageSource.getMessage("unknown_card"));
				device.servletRequest.setAttribute("press_next_associate", device.messageSource.getMessage("press_next_associate"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
				break;
				
			case "login_swipecard_associate_username":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", null, backBackUrl, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
								
				device.servletRequest.setAttribute("associate_card_account_message", device.messageSource.getMessage("associate_card_account_message"));
				device.servletRequest.setAttribute("username", device.messageSource.getMessage("username"));
				device.servletRequest.setAttribute("password", device.messageSource.getMessage("password"));
				device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
				break;
											
			case "login_msg_associate":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, null, null, null, null );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("topBarImage", "/img" + device.deviceType.getDevicePreFixFolder() + "TopBar.png");
				
				// The success message is a format string filled with the username of the
				// associated account.
				device.servletRequest.setAttribute("card_associate_success", String.format(device.messageSource.getMessage("card_associate_success"), device.deviceCommon1.username));
				device.servletRequest.setAttribute("ok", device.messageSource.getMessage("ok"));
				break;
			
			case "/epson-ops-papercut/held_job":										
			case "held_job":
			case "held_job_v22":
			case "held_job_order":
			case "held_job_order_v22":
			case "held_job_order_page":	
			case "held_job_order_page_v22":
				// On type-100 devices the left button goes to the menu only with integrated
				// scanning; with changePrintJobSettings it posts to the selected-job menu path so
				// the page's selection is sent along. Without scanning only logout is shown.
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if(Constants.changePrintJobSettings){
							setHeaderButton( device, urlStack, "menu", "logout", "postDescription('/epson-ops-papercut/menu_function_selected_job')", logOutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );						
						}
					}
					else{
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("held_print_jobs", device.messageSource.getMessage("held_print_jobs"));
				
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("print", device.messageSource.getMessage("print"));
				device.servletRequest.setAttribute("cancel_job", device.messageSource.getMessage("cancel_job"));		
				// The copier button doubles as a menu button when integrated scanning is on, and
				// as a device functions button leading to account selection otherwise.
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					device.servletRequest.setAttribute("switch_held_job_device_function", false);
					device.servletRequest.setAttribute("class_copy_btn", "copy_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("menu"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("menu"));
					if(Constants.changePrintJobSettings){
						// With changePrintJobSettings the button calls postDescription inside the
						// iframe_held_job_order frame so the selected jobs are posted.
						device.servletRequest.setAttribute("copier_onclick", "document.getElementById('iframe_held_job_order').contentWindow.postDescription('/epson-ops-papercut/menu_function_selected_job');");
					}
					else{
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function'");
					}
				}
				else{
					device.servletRequest.setAttribute("switch_held_job_device_function", true);
					device.servletRequest.setAttribute("class_copy_btn", "copy_lt_font_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/select_account/button'");
				}
				if( Constants.changePrintJobSettings ){
					device.servletRequest.setAttribute("print_as_grayscale", device.messageSource.getMessage("print_as_grayscale"));
					device.servletRequest.setAttribute("print_as_2_sided", device.messageSource.getMessage("print_as_2_sided"));
					
					// The grayscale and duplex choices are offered only when the matching device
					// configuration entry is "Y", compared ignoring case; any other value hides
					// them.
					if( device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.grayscale.enabled").toString().equalsIgnoreCase("Y") ){
						device.servletRequest.setAttribute("switch_select_force_grayscale", true);
					} else {
						device.servletRequest.setAttribute("switch_select_force_grayscale", false);
					}
					
					if( device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.duplex.enabled").toString().equalsIgnoreCase("Y") ){
						device.servletRequest.setAttribute("switch_select_force_duplex", true);
					} else {
						device.servletRequest.setAttribute("switch_select_force_duplex", false);
					}
				}
			
				device.servletRequest.setAttribute("refresh", device.messageSource.getMessage("refresh"));
				device.servletRequest.setAttribute("print_all", device.messageSource.getMessage("print_all"));
				device.servletRequest.setAttribute("print", device.messageSource.getMessage("print"));
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					// Paging switches and page text come from deviceCommon1 fields set elsewhere;
					// only type-100 devices get arrows and page numbers.
					device.servletRequest.setAttribute("switch_up_arrow", device.deviceCommon1.heldJobSwitchUpArrow);
					device.servletRequest.setAttribute("switch_down_arrow", device.deviceCommon1.heldJobSwitchDownArrow);
					device.servletRequest.setAttribute("switch_page", device.deviceCommon1.heldJobSwitchPage);
					device.servletRequest.setAttribute("string_page", device.deviceCommon1.heldJobStringPage);
					device.servletRequest.setAttribute("arrowDownImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_down.png");
					device.servletRequest.setAttribute("arrowUpImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_up.png");
				}
				break;
				
			case "held_job_detail":
			case "held_job_detail_v22":
			case "held_job_detail_page_v22":
				if(-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if(Constants.changePrintJobSettings){
							// With changePrintJobSettings the job detail buttons post the page
							// content to the detail back and logout paths; otherwise the menu and
							// logout paths are plain links.
							setHeaderButton( device, urlStack, "back", "logout", heldJobDetailBackUrl, heldJobDetailLogoutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );
						}
					}
					else{
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("print_job_details", device.messageSource.getMessage("print_job_details"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("document", device.messageSource.getMessage("document"));
				device.servletRequest.setAttribute("document2", device.messageSource.getMessage("document2"));
				device.servletRequest.setAttribute("time", device.messageSource.getMessage("time"));
				device.servletRequest.setAttribute("time2", device.messageSource.getMessage("time2"));
				device.servletRequest.setAttribute("pages", device.messageSource.getMessage("pages"));
				device.servletRequest.setAttribute("pages2", device.messageSource.getMessage("pages2"));
				device.servletRequest.setAttribute("client", device.messageSource.getMessage("client"));
				device.servletRequest.setAttribute("account", device.messageSource.getMessage("account"));
				device.servletRequest.setAttribute("account2", device.messageSource.getMessage("account2"));
				device.servletRequest.setAttribute("cost", device.messageSource.getMessage("cost"));
				device.servletRequest.setAttribute("cost2", device.messageSource.getMessage("cost2"));
				device.servletRequest.setAttribute("page_size", device.messageSource.getMessage("page_size"));
				device.servletRequest.setAttribute("printed_by", device.messageSource.getMessage("printed_by"));
				device.servletRequest.setAttribute("printed_by2", device.messageSource.getMessage("printed_by2"));
				device.servletRequest.setAttribute("print", device.messageSource.getMessage("print"));
				device.servletRequest.setAttribute("cancel_job", device.messageSource.getMessage("cancel_job"));
				device.servletRequest.setAttribute("reset_to_original", device.messageSource.getMessage("reset_to_original"));
				device.servletRequest.setAttribute("copies", device.messageSource.getMessage("copies"));
				device.servletRequest.setAttribute("Duplex_mode", device.messageSource.getMessage("Duplex_mode"));
				device.servletRequest.setAttribute("Color_mode", device.messageSource.getMessage("Color_mode"));
				device.servletRequest.setAttribute("balance", device.messageSource.getMessage("balance"));
				device.servletRequest.setAttribute("balance2", device.messageSource.getMessage("balance2"));
				device.servletRequest.setAttribute("balance_wo_colon", device.messageSource.getMessage("balance_wo_colon"));
				device.servletRequest.setAttribute("1-sided", device.messageSource.getMessage("1-sided"));
				device.servletRequest.setAttribute("2-sided", device.messageSource.getMessage("2-sided"));
				device.servletRequest.setAttribute("grayscale", device.messageSource.getMessage("grayscale"));
				device.servletRequest.setAttribute("color", device.messageSource.getMessage("Color"));
				device.servletRequest.setAttribute("grayscale", device.messageSource.getMessage("Grayscale"));
				
				// The reset-to-original button is shown according to a flag in deviceCommon1.
				device.servletRequest.setAttribute("switch_reset_to_original", device.deviceCommon1.heldJobDetailSwitchResetToOriginal);
				break;
				
			case "held_job_confirmation":
			case "held_job_confirmation_v22":
				if(-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if(Constants.changePrintJobSettings){
							setHeaderButton( device, urlStack, "menu", "logout", menuClearJobsUrl, logOutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );
						}
					}
					else{
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("job_confirmation", device.messageSource.getMessage("job_confirmation"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				// More than one released job uses the plural message; one, zero or a negative
				// count uses the singular, each formatted with the count.
				if(device.deviceCommon1.releasedJobs > 1){
					device.servletRequest.setAttribute("n_printjob_released", String.format(device.messageSource.getMessage("n_printjob_released"), device.deviceCommon1.releasedJobs));
				}
				else{
					device.servletRequest.setAttribute("n_printjob_released", String.format(device.messageSource.getMessage("n_printjob_released_singular"), device.deviceCommon1.releasedJobs));
				}
				
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					device.servletRequest.setAttribute("switch_held_job_device_function", false);
					device.servletRequest.setAttribute("class_copy_btn", "copy_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("menu"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("menu"));
					// With changePrintJobSettings the menu link goes through
					// menu_function_clear_jobs, one of the paths that reset history to the menu.
					if( Constants.changePrintJobSettings ){
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function_clear_jobs'");
					}
					else{
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function'");
					}
				}
				else{
					device.servletRequest.setAttribute("switch_held_job_device_function", true);
					device.servletRequest.setAttribute("class_copy_btn", "copy_lt_font_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/select_account/button'");
				}
				break;
				
			case "held_job_confirmation_nojob":
			case "held_job_confirmation_nojob_v22":
				if(-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if( Constants.changePrintJobSettings ){
							setHeaderButton( device, urlStack, "menu", "logout", menuClearJobsUrl, logOutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );
						}
					}
					else{	
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("job_confirmation", device.messageSource.getMessage("job_confirmation"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("no_waiting_jobs", device.messageSource.getMessage("no_waiting_jobs"));
				
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					device.servletRequest.setAttribute("switch_held_job_device_function", false);
					device.servletRequest.setAttribute("class_copy_btn", "copy_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("menu"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("menu"));
					if( Constants.changePrintJobSettings ){
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function_clear_jobs'");
					}
					else{
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function'");
					}
				}
				else{
					device.servletRequest.setAttribute("switch_held_job_device_function", true);
					device.servletRequest.setAttribute("class_copy_btn", "copy_lt_font_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/select_account/button'");
				}
				break;
				
			case "held_job_confirmation_with_refresh":
			case "held_job_confirmation_with_refresh_v22":
				if(-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if(Constants.changePrintJobSettings){
							setHeaderButton( device, urlStack, "menu", "logout", menuClearJobsUrl, logOutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );
						}
					}
					else{
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("job_confirmation", device.messageSource.getMessage("job_confirmation"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				if( device.deviceCommon1.releasedJobs > 1 ){
					device.servletRequest.setAttribute("n_printjob_released", String.format(device.messageSource.getMessage("n_printjob_released"), device.deviceCommon1.releasedJobs));
				} else {
					device.servletRequest.setAttribute("n_printjob_released", String.format(device.messageSource.getMessage("n_printjob_released_singular"), device.deviceCommon1.releasedJobs));
				}
				
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					device.servletRequest.setAttribute("switch_held_job_device_function", false);
					device.servletRequest.setAttribute("class_copy_btn", "copy_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("menu"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("menu"));
					if( Constants.changePrintJobSettings ){
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function_clear_jobs'");
					}
					else{
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function'");
					}
				}
				else{
					device.servletRequest.setAttribute("switch_held_job_device_function", true);
					device.servletRequest.setAttribute("class_copy_btn", "copy_lt_font_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));				
					device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/select_account/button'");
				}
			
				device.servletRequest.setAttribute("refresh", device.messageSource.getMessage("refresh"));
				break;
				
			case "held_job_confirmation_nojob_with_refresh":
			case "held_job_confirmation_nojob_with_refresh_v22":
				if(-1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){
						if(Constants.changePrintJobSettings){
							setHeaderButton( device, urlStack, "menu", "logout", menuClearJobsUrl, logOutUrl );
						}
						else{
							setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );
						}
					}
					else{
						setHeaderButton( device, urlStack, null, "logout", null, logOutUrl );
					}
				}	
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("job_confirmation", device.messageSource.getMessage("job_confirmation"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("no_waiting_jobs", device.messageSource.getMessage("no_waiting_jobs"));
				
				if( device.deviceCommon1.getIntegratedScanningEnabled() ){
					device.servletRequest.setAttribute("switch_held_job_device_function", false);
					device.servletRequest.setAttribute("class_copy_btn", "copy_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("menu"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("menu"));
					if( Constants.changePrintJobSettings ){
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function_clear_jobs'");
					}
					else{
						device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/menu_function'");
					}
				}
				else{
					device.servletRequest.setAttribute("switch_held_job_device_function", true);
					device.servletRequest.setAttribute("class_copy_btn", "copy_lt_font_btn");
					device.servletRequest.setAttribute("copier", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));
					device.servletRequest.setAttribute("copier_onclick", "location.href='/epson-ops-papercut/select_account/button'");
				}
				device.servletRequest.setAttribute("refresh", device.messageSource.getMessage("refresh"));
				break;
				
			case "account_confirmation":					
				// When the current function is printing or selected printing with
				// changePrintJobSettings, both action buttons read "print"; otherwise they read
				// "next" and "ok".
				if(Constants.changePrintJobSettings){
					setHeaderButton( device, urlStack, "back", "logout", selectAccountBackUrl, logOutUrl );
					if((device.deviceCommon1.selectedFunction == ProvidedFunction.Print)||(device.deviceCommon1.selectedFunction == ProvidedFunction.SelectedPrint)){
						device.servletRequest.setAttribute("next", device.messageSource.getMessage("print"));
					}else{
						device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
					}
				}
				else{
					device.servletRequest.setAttribute("next", device.messageSource.getMessage("next"));
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("account_confirmation", device.messageSource.getMessage("account_confirmation"));
				device.servletRequest.setAttribute("access_approved", device.messageSource.getMessage("access_approved"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("user", device.messageSource.getMessage("user"));
				device.servletRequest.setAttribute("account", device.messageSource.getMessage("account"));
				device.servletRequest.setAttribute("balance", device.messageSource.getMessage("balance"));
				device.servletRequest.setAttribute("balance_2", device.messageSource.getMessage("balance_2"));
				if(Constants.changePrintJobSettings){
					if((device.deviceCommon1.selectedFunction == ProvidedFunction.Print)||(device.deviceCommon1.selectedFunction == ProvidedFunction.SelectedPrint)){
						device.servletRequest.setAttribute("ok", device.messageSource.getMessage("print"));
					}else{
						device.servletRequest.setAttribute("ok", device.messageSource.getMessage("ok"));
					}
				}else{
					device.servletRequest.setAttribute("ok", device.messageSource.getMessage("ok"));
				}
				// An empty transactionSharedAccountId means the personal account, shown with the
				// user's balance; otherwise the shared account name is shortened by
				// Util.displayAcountName and its balance formatted with the availableCredit >= 0
				// flag.
				if( device.deviceCommon1.transactionSharedAccountId.equals("") ){
					device.servletRequest.setAttribute("account_user", device.deviceCommon1.username);
					device.servletRequest.setAttribute("account_account", device.messageSource.getMessage("my_personal_account"));
					device.servletRequest.setAttribute("account_balance", device.deviceCommon1.getUserFormattedBalance()); 
				}
				else{
					device.servletRequest.setAttribute("account_user", device.deviceCommon1.username);
					device.servletRequest.setAttribute("account_account", Util.displayAcountName(device.deviceCommon1.sharedAccountGetResult.parentName, device.deviceCommon1.sharedAccountGetResult.subName, Constants.parentAccount2ColumnMaxStringLength, Constants.parentAccount2ColumnDisplayStringLength, true));
					device.servletRequest.setAttribute("account_balance", device.deviceCommon1.getFormattedBalance(device.deviceCommon1.transacionGetResult.balance, device.deviceCommon1.transacionGetResult.availableCredit >= 0)); 
				}
				break;
			
			case "alert_msg":
			case "alert_msg_back2":
			case "alert_msg_no_back":
			case "alert_top":
			case "alert_msg_server":
			case "alert_msg_server_notification":
			case "alert_msg_timeout":
			case "alert_msg_jump_url":	
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("alert", device.messageSource.getMessage("alert"));
				// Type-100 devices get a ready onclick script for the jump target, other devices
				// the bare URL.
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					device.servletRequest.setAttribute("alert_jump_url", "location.href='"+ device.deviceCommon1.alertJumpUrl+"'");
				} else {
					device.servletRequest.setAttribute("alert_jump_url", device.deviceCommon1.alertJumpUrl);
					
				}
				device.servletRequest.setAttribute("alertMessage", device.deviceCommon1.displayMessage);

				Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "ALERT url:" + nextURL_ + ", message:" + device.deviceCommon1.displayMessage);
				
				device.servletRequest.setAttribute("ok", device.messageSource.getMessage("ok"));
				break;
		
			case "/epson-ops-papercut/alert_msg":
			case "/epson-ops-papercut/alert_msg_back2":
			case "/epson-ops-papercut/alert_msg_no_back":
			case "/epson-ops-papercut/alert_top":
			case "/epson-ops-papercut/alert_msg_server":
			case "/epson-ops-papercut/alert_msg_server_notification":	
			case "/epson-ops-papercut/alert_msg_timeout":
			case "/epson-ops-papercut/alert_msg_jump_url": 
				// For full alert paths no attributes are set; the alert text already on the
				// request is copied back into displayMessage, where setAlertCondition and the
				// alert view cases read it.
				device.deviceCommon1.displayMessage = (String) device.servletRequest.getAttribute("alertMessage");
				break;
		
			case "root_processing":
			case "native_processing":
			case "processing":
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("processing", device.messageSource.getMessage("processing"));
				break;
			
			case "processing_with_string":	
				// On type-100 devices a cancel header button appears only while scanCancelEnable
				// is set, matching the cancel switch below.
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					if(device.deviceCommon1.scanCancelEnable){
						setHeaderButton( device, urlStack, null, "cancel", null, cancelUrl );
					}
					else{
						setHeaderButton( device, urlStack, null, null, null, null );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("processing_with_string_title", device.deviceCommon1.processingWithStringTitle);
				if(device.deviceCommon1.scanCancelEnable){
					device.servletRequest.setAttribute("cancelEnable", true);
					device.servletRequest.setAttribute("cancel", device.messageSource.getMessage("cancel"));
				}
				else{
					device.servletRequest.setAttribute("cancelEnable", false);	
				}
				
				device.servletRequest.setAttribute("processing_with_string_image", "/img" + device.deviceType.getDevicePreFixFolder() + "processing_string.png");
				device.servletRequest.setAttribute("processing_with_string_string", device.deviceCommon1.processingWithStringString);
				break;
							
			case "select_account":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					if( device.deviceCommon1.getIntegratedScanningEnabled() ){						
						setHeaderButton( device, urlStack, "menu", "logout", menuUrl, logOutUrl );						
					}
					else{
						// Without integrated scanning the left button runs the account back
						// routine rather than going to the menu.
						setHeaderButton( device, urlStack, "back", "logout", selectAccountBackUrl, logOutUrl );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				device.servletRequest.setAttribute("select_account", device.messageSource.getMessage("select_account"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
			
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					device.servletRequest.setAttribute("from_list", device.messageSource.getMessage("from_list"));
					device.servletRequest.setAttribute("search", device.messageSource.getMessage("search"));
					device.servletRequest.setAttribute("by_code", device.messageSource.getMessage("by_code"));
					device.servletRequest.setAttribute("switch_list", device.deviceCommon1.selectAccountFromListEnable);
					device.servletRequest.setAttribute("switch_search_accounts", device.deviceCommon1.selectAccountSearchAccountsEnable);
					device.servletRequest.setAttribute("switch_pin_code", device.deviceCommon1.selectAccountPinCodeEnable);
				} 				
				break;

			case "select_account_pin":
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("account_code_pin", device.messageSource.getMessage("account_code_pin"));
				device.servletRequest.setAttribute("go", device.messageSource.getMessage("go"));
				device.servletRequest.setAttribute("enter_pin_code", device.messageSource.getMessage("enter_pin_code"));
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					// The PIN display text is shown once and then cleared, so it does not reappear
					// on the next visit.
					device.servletRequest.setAttribute("pin_code_display_text", device.deviceCommon1.pinCodeDisplayText);
				    device.deviceCommon1.pinCodeDisplayText="";
				}
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				break;

			case "select_account_order":
			case "select_account_order_page":
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					device.servletRequest.setAttribute("switch_up_arrow", device.deviceCommon1.selectAccountSwitchUpArrow);
					device.servletRequest.setAttribute("switch_down_arrow", device.deviceCommon1.selectAccountSwitchDownArrow);
					device.servletRequest.setAttribute("switch_page", device.deviceCommon1.selectAccountSwitchPage);
					device.servletRequest.setAttribute("string_page", device.deviceCommon1.selectAccountStringPage);
					device.servletRequest.setAttribute("arrowDownImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_down.png");
					device.servletRequest.setAttribute("arrowUpImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_up.png");		
				} 
				break;

			case "select_account_search_order":
			case "select_account_search_order_page":
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					device.servletRequest.setAttribute("switch_up_arrow", device.deviceCommon1.selectAccountSearchSwitchUpArrow);
					device.servletRequest.setAttribute("switch_down_arrow", device.deviceCommon1.selectAccountSearchSwitchDownArrow);
					device.servletRequest.setAttribute("switch_page", device.deviceCommon1.selectAccountSearchSwitchPage);
					device.servletRequest.setAttribute("string_page", device.deviceCommon1.selectAccountStringPage);
					device.servletRequest.setAttribute("arrowDownImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_down.png");
					device.servletRequest.setAttribute("arrowUpImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_up.png");	
				} 	
				break;
				
			case "select_account_search":						
			case "select_account_search_no_result":		
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("account_name_search", device.messageSource.getMessage("account_name_search"));
				device.servletRequest.setAttribute("search_text", device.messageSource.getMessage("search_text"));
				device.servletRequest.setAttribute("search", device.messageSource.getMessage("search"));			
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("search_display_txt", device.deviceCommon1.searchDisplayText);
				break;
				
			case "select_account_pin_search":
			case "select_account_pin_search_no_result":						
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("pin_code_search", device.messageSource.getMessage("pin_code_search"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));			
				break;

			case "menu_function":
			case "menu_function_no_job":						
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					setHeaderButton(device, urlStack,null, "logout", null, logOutUrl );
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				// The Unifont font gets its own CSS classes for the info area; any other font uses
				// the default classes.
				if(device.deviceCommon1.fontString.equals("font-family:'Unifont';")){
					device.servletRequest.setAttribute("info_number", "info_number_unifont");
					device.servletRequest.setAttribute("info_caption", "info_caption_unifont");
				}else{
					device.servletRequest.setAttribute("info_number", "info_number");
					device.servletRequest.setAttribute("info_caption", "info_caption");
				}
				
				device.servletRequest.setAttribute("menu", device.messageSource.getMessage("menu"));
				device.servletRequest.setAttribute("username", device.deviceCommon1.username);
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("number_jobs", device.deviceCommon1.numberOfJobs);
				device.servletRequest.setAttribute("jobs_pages", device.messageSource.getMessage("jobs_pages"));
				device.servletRequest.setAttribute("number_pages", device.deviceCommon1.numberOfPages);
				device.servletRequest.setAttribute("release_all", device.messageSource.getMessage("print_all"));
				
				device.servletRequest.setAttribute("homePrintReleaseImage", "/img" + device.deviceType.getDevicePreFixFolder() + "home_print_release.png");
				device.servletRequest.setAttribute("homeCopierImage", "/img" + device.deviceType.getDevicePreFixFolder() + "home_copier.png");
				device.servletRequest.setAttribute("homeScanImage", "/img" + device.deviceType.getDevicePreFixFolder() + "home_scan.png");					
				device.servletRequest.setAttribute("print_release", device.messageSource.getMessage("print_release"));
				device.servletRequest.setAttribute("device_functions", device.messageSource.getMessage("device_functions"));					
				device.servletRequest.setAttribute("scan", device.messageSource.getMessage("scan"));
										
				// Device functions are always shown, so the count starts at 1; scan actions and
				// print release each add one. For example a release station whose user has scan
				// actions gets 3 and "menu_3button".
				Integer button_number=1;
				device.servletRequest.setAttribute("switch_device_function", true);
				device.servletRequest.setAttribute("switch_scan", false);
				
				device.servletRequest.setAttribute("switch_print_release", false);
				if( device.deviceCommon1.getUserHasScanActions() && device.deviceCommon1.isScanAction ){
					button_number++;
					device.servletRequest.setAttribute("switch_scan", true);
				}
				if( device.deviceCommon1.getDeviceFunctionRELEASE_STATION() ){
					button_number++;
					device.servletRequest.setAttribute("info_no_job", device.messageSource.getMessage("no_waiting_jobs"));
					device.servletRequest.setAttribute("switch_print_release", true);
				} else{
					device.servletRequest.setAttribute("info_no_job", device.messageSource.getMessage("welcome"));
				}
				if(button_number==3){
					device.servletRequest.setAttribute("menu_class", "menu_3button");
				}
				else if(button_number==2){
					device.servletRequest.setAttribute("menu_class", "menu_2button");
				}
				else {
					device.servletRequest.setAttribute("menu_class", "menu_1button");
				}
				break;
			
			case "scan_actions":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
					setHeaderButton( device, urlStack, "back", "logout", selectAccountBackUrl, logOutUrl );
				}
				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				device.servletRequest.setAttribute("scan", device.messageSource.getMessage("scan"));
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("account", device.messageSource.getMessage("account"));
				device.servletRequest.setAttribute("balance_2", device.messageSource.getMessage("balance_2"));				
				
				Boolean switch_account=false;
				Boolean switch_balance=false;
				String account_name="";
				// Account and balance are shown only when the device has the scanner function and
				// the cost for one page is zero or more.
				if( device.deviceCommon1.getDeviceFunctionSCANNER() && device.deviceCommon1.scanCostGetResult.calculateCost(1) >= 0 ){
					switch_account=true;
					switch_balance=true;
					device.servletRequest.setAttribute("class_info", "info");					

					if( device.deviceCommon1.transactionSharedAccountId.equals("") ){
						account_name = (String)device.messageSource.getMessage("my_personal_account");
						device.servletRequest.setAttribute("account_balance", device.deviceCommon1.getUserFormattedBalance()); 
					}
					else{
						account_name = Util.displayAcountName(device.deviceCommon1.sharedAccountGetResult.parentName, device.deviceCommon1.sharedAccountGetResult.subName, Constants.parentAccount2ColumnMaxStringLength, Constants.parentAccount2ColumnDisplayStringLength, true);
						device.servletRequest.setAttribute("account_balance", device.deviceCommon1.getFormattedBalance(device.deviceCommon1.transacionGetResult.balance, device.deviceCommon1.transacionGetResult.availableCredit >= 0)); 
					}					
				}
				else {
					switch_account=false;
					switch_balance=false;
					device.servletRequest.setAttribute("class_info", "info_blank");
				}

				device.servletRequest.setAttribute("switch_account", switch_account);	
				device.servletRequest.setAttribute("switch_balance", switch_balance);
				device.servletRequest.setAttribute("account_account", account_name);
				// Reads the item lists by index for every slot on the page, so each list must hold
				// at least scanActionsNumberPerPage entries.
				for( int i = 0; i < Constants.scanActionsNumberPerPage; i++) {
					device.servletRequest.setAttribute("item_switch_" + String.valueOf(i), device.deviceCommon1.scanActionsItemSwitch.get(i));
					device.servletRequest.setAttribute("item_title_" + String.valueOf(i),  device.deviceCommon1.scanActionsItemTitle.get(i));
					device.servletRequest.setAttribute("item_image_filename_" + String.valueOf(i), device.deviceCommon1.scanActionsItemImageFileName.get(i));
				}				
				device.servletRequest.setAttribute("switch_left_arrow", device.deviceCommon1.scanActionsSwitchLeftArrow);
				device.servletRequest.setAttribute("switch_page", device.deviceCommon1.scanActionsSwitchPage);
				device.servletRequest.setAttribute("string_page", device.deviceCommon1.scanActionsStringPage);
				device.servletRequest.setAttribute("switch_right_arrow", device.deviceCommon1.scanActionsSwitchRightArrow);
				device.servletRequest.setAttribute("arrowLeftImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_left.png");
				device.servletRequest.setAttribute("arrowRightImage", "/img" + device.deviceType.getDevicePreFixFolder() + "arrow_right.png");
				break;
				
			case "scan_details_v22":
			case "scan_details":
				HashMap<String, Object> scanAction;
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					setHeaderButton( device, urlStack, "back", "logout", scanDetailsBackUrl, logOutUrl );
				}
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
				
				// The details map fetched for the current action holds a "scanAction" map whose
				// "type", "fields" and "settings" drive this page and the settings helpers.
				scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
				device.servletRequest.setAttribute("scan_details_title", scanAction.get("label") );
				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));
				device.servletRequest.setAttribute("prompt_for_more_pages", device.messageSource.getMessage("prompt_for_more_pages"));
				device.servletRequest.setAttribute("prompt_more_page", device.deviceCommon1.promptMorePage);
				// The type is matched case-insensitively by substring: email actions fill three
				// title and text rows, folder actions two.
				if( ((String)scanAction.get("type")).toLowerCase().indexOf("email")!=-1 ){
					Object[] fields = (Object[])(Object[])scanAction.get("fields");		
					HashMap<String, Object> map1 = null;
					for(int i = 0; i < fields.length; i++){
						// A null entry ends the field list, so later entries are never read.
						if( fields[i] == null ) {
							break;
						}
						map1 = (HashMap)fields[i];						
						String id = (String)map1.get("id");
						if( id.indexOf("action")!=-1 ){
							String label = (String)map1.get("label");
							// The server labels "To", "Subject", "Filename" and "Path" are
							// replaced by localized messages; any other label is shown as
							// received.
							if( label.equals("To") ){
								label = device.messageSource.getMessage("To");
							}
							device.servletRequest.setAttribute("title_1", label);
							device.servletRequest.setAttribute("text_1", map1.get("value"));
						}
						if( id.indexOf("subject")!=-1 ){
							String label = (String)map1.get("label");
							if( label.equals("Subject") ){
								label = device.messageSource.getMessage("Subject");
							}
							device.servletRequest.setAttribute("title_2", label);
							device.servletRequest.setAttribute("text_2", map1.get("value"));
							if( (Boolean)map1.get("canEdit") ){
								device.servletRequest.setAttribute("switch_input_2", true);
							}
							else {
								device.servletRequest.setAttribute("switch_input_2", false);
							}
						}
						if( id.indexOf("filename")!=-1 ){
							String label = (String)map1.get("label");
							if( label.equals("Filename") ){
								label = device.messageSource.getMessage("Filename");
							} else if( label.equals("Filename&nbsp;") ){
								label = "Filename";
							}
							device.servletRequest.setAttribute("title_3", label);
							device.servletRequest.setAttribute("text_3", map1.get("value"));
							if( (Boolean)map1.get("canEdit") ){
								device.servletRequest.setAttribute("switch_input_3", true);
							}
							else {
								device.servletRequest.setAttribute("switch_input_3", false);
							}
						}
						// A fax field takes the second row only when it is the first entry in the
						// list.
						if( (id.equals("fax") || id.equals("fax_number")) && i == 0 ){
							String label = (String)map1.get("label");
							device.servletRequest.setAttribute("title_2", label);
							device.servletRequest.setAttribute("text_2", map1.get("value"));
							if( (Boolean)map1.get("canEdit") ){
								device.servletRequest.setAttribute("switch_input_2", true);
							}
							else {
								device.servletRequest.setAttribute("switch_input_2", false);
							}
						}
					}										
				}
				else if( ((String)scanAction.get("type")).toLowerCase().indexOf("folder")!=-1 ){
					// Folder actions need a destination path; an empty path is reported as an
					// alert with the username, after which the user returns to the menu.
					Object[] fields = (Object[])(Object[])scanAction.get("fields");		
					HashMap<String, Object> map1 = null;
					for(int i = 0; i < fields.length; i++){
						if( fields[i] == null ) {
							break;
						}
						map1 = (HashMap)fields[i];						
						String id = (String)map1.get("id");
						if( id.indexOf("action")!=-1 ){
							String label = (String)map1.get("label");
							if( label.equals("Path") ){
								label = device.messageSource.getMessage("Path");
							}
								
							device.servletRequest.setAttribute("title_1", label);
							String path = (String)map1.get("value");
							if( path.equals("") ){ //Folder is not defined in the PaperCut server settings
								device.deviceCommon1.displayMessage = String.format(device.messageSource.getMessage("scan_folder_not_defined"), device.deviceCommon1.username);
								device.servletRequest.setAttribute("alertMessage",  device.deviceCommon1.displayMessage);
								device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
								
								// The recursive call fills the jump alert attributes, overwrites
								// the flags for a forwarded view and supplies the returned name;
								// the break leaves only the field loop, so the settings lines
								// below still run.
								servletFlag = false;
								forwardFlag = true;
								nextURL_ = setWebPageStringsAndFlags(device, "alert_msg_jump_url", false, true);
								break;
							}
							device.servletRequest.setAttribute("text_1", path);
						}
						if( id.indexOf("filename")!=-1 ){
							String label = (String)map1.get("label");
							if( label.equals("Filename") ){
								label = device.messageSource.getMessage("Filename");
							} else if( label.equals("Filename&nbsp;") ){
								label = "Filename";
							}
							device.servletRequest.setAttribute("title_2", label);
							device.servletRequest.setAttribute("text_2", map1.get("value"));
							if( (Boolean)map1.get("canEdit") ){
								device.servletRequest.setAttribute("switch_input_2", true);
							}
							else {
								device.servletRequest.setAttribute("switch_input_2", false);
							}
						}
					}										
				}
				
				// Each settings line joins the localized labels of the selected options, for
				// example color mode and file type in the first line and resolution with its label
				// in the fourth.
				String settings_1 =
					device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-color-mode")) + " " +
					device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-file-type"));
				device.servletRequest.setAttribute("settings_1", settings_1);
				
				String settings_2 = device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-duplex"));
				device.servletRequest.setAttribute("settings_2", settings_2);
				
				String settings_3 =
					device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-paper-size")) + " " +
					device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-orientation"));
				device.servletRequest.setAttribute("settings_3", settings_3);
				
				String settings_4 =
					device.messageSource.getMessage(getIntegratedScanSettingsOptionSelectedLabel(device, "scan-dpi")) + " " + 
					device.messageSource.getMessage(getIntegratedScanSettingsElement(device, "scan-dpi.label"));
				device.servletRequest.setAttribute("settings_4", settings_4);

				device.servletRequest.setAttribute("settings", device.messageSource.getMessage("settings"));

				device.servletRequest.setAttribute("start", device.messageSource.getMessage("start"));
				break;

			case "scan_settings":					
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					setHeaderButton(device, urlStack,  "back", "logout", scanSettingsBackUrl, logOutUrl );
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);

				scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
				
				device.servletRequest.setAttribute("scan_settings_title", scanAction.get("label") );

				device.servletRequest.setAttribute("logout", device.messageSource.getMessage("logout"));

				if(device.deviceCommon1.fontString.equals("font-family:'Unifont';")){
					device.servletRequest.setAttribute("mainbox", "mainbox_unifont");
				}
				else{
					device.servletRequest.setAttribute("mainbox", "mainbox");
				}
				
				// The order of this list fixes the numbering of attributes: duplex fills label_1,
				// switch_1_* and class_1_*, and so on down to color mode in position 6.
				ArrayList<String> optionArray = new ArrayList<String>();
				optionArray.add("scan-duplex");
				optionArray.add("scan-file-type");
				optionArray.add("scan-orientation");
				optionArray.add("scan-dpi");	
				optionArray.add("scan-paper-size");
				optionArray.add("scan-color-mode");

				// Each option gets at most six buttons. For example a resolution option with four
				// choices and "2" selected sets colspan_4 to "4", switch_4_1 to switch_4_4 to true
				// and the rest false, class_4_3 to "set_btn4_on" and the others to "set_btn4_off".
				for( int i=0; i<6; i++ ){
					String option = optionArray.get(i);
					Integer selectionNumber = getIntegratedScanSettingsOptionSize(device, option);
					selectionNumber = Math.min(selectionNumber, 6);
					
					String label_ = "label_" + String.valueOf(i+1);					
					device.servletRequest.setAttribute(
						label_, 
						device.messageSource.getMessage(Util.replaceSpaceToUnderscore(getIntegratedScanSettingsElement(device, option+".label")))
					);

					String colspan_ = "colspan_" + String.valueOf(i+1);
					device.servletRequest.setAttribute(colspan_,  String.valueOf(selectionNumber));				
					
					String set_btn_on = "set_btn" + String.valueOf(selectionNumber) + "_on";
					String set_btn_off = "set_btn" + String.valueOf(selectionNumber) + "_off";
					
					// All six switches are cleared first so that positions beyond this option's
					// choices stay hidden.
					for( int j=0; j<6; j++ ){
						String switch_ = "switch_" +  String.valueOf(i+1) + "_" + String.valueOf(j+1);
						device.servletRequest.setAttribute(switch_, false);
					}					

					String lock_ =  "lock_" + String.valueOf(i+1);
					String default_ =  "default_" + String.valueOf(i+1);
					// An option that cannot be edited shows its selected value with a lock, except
					// paper size, which always shows its choice buttons.
					if( !getIntegratedScanSettingsCanEdit(device, option) && !option.equals("scan-paper-size") ) {
						device.servletRequest.setAttribute(lock_, true);						
						device.servletRequest.setAttribute(
							default_,
							device.messageSource.getMessage(Util.replaceSpaceToUnderscore(getIntegratedScanSettingsOptionSelectedLabel(device, option)))
						);
					} else {
						device.servletRequest.setAttribute(lock_, false);						
						for( int j=0; j<selectionNumber; j++ ){
							String switch_ = "switch_" +  String.valueOf(i+1) + "_" + String.valueOf(j+1);
							device.servletRequest.setAttribute(switch_, true);
							
							String text_ = "text_" + String.valueOf(i+1) + "_" + String.valueOf(j+1);
							String class_ = "class_" + String.valueOf(i+1) + "_" + String.valueOf(j+1);
							
							device.servletRequest.setAttribute(
								text_, 
								device.messageSource.getMessage(Util.replaceSpaceToUnderscore(getIntegratedScanSettingsOptionIndexedLabel(device, option, j)))
							);
							if( getIntegratedScanSettingsIndexedSelection(device, option, j) ){
								device.servletRequest.setAttribute(class_, set_btn_on);
							}
							else{
								device.servletRequest.setAttribute(class_, set_btn_off);
							}	
						}
					}					
				}				
				device.servletRequest.setAttribute("lockImage","/img" + device.deviceType.getDevicePreFixFolder() + "lock.png");
				device.servletRequest.setAttribute("start", device.messageSource.getMessage("start"));
				break;

			case "scan_more_v22":
			case "scan_more":				
				if( -1!=Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())){
					if(device.deviceCommon1.scanCancelEnable){
						setHeaderButton( device, urlStack, null, "cancel", null, cancelUrl );
					}
					else{
						setHeaderButton( device, urlStack, null, null, null, null );
					}
				}				
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
			
				// Refresh content in "seconds; url=..." form: the timeout in milliseconds divided
				// by 1000 with integer division, so 30000 gives "30" and 1500 gives "1", after
				// which the page loads the scan more timeout path.
				device.servletRequest.setAttribute("content", String.valueOf(device.deviceCommon1.getScanPromptSendTimeoutMs()/1000) + "; url=/epson-ops-papercut/scan_more/prompt_timeout");
				if( Constants.promptForMorePages ){
					device.servletRequest.setAttribute("scan_more_title", device.messageSource.getMessage("scan_more_or_finish"));
				}
				else{
					device.servletRequest.setAttribute("scan_more_title", device.deviceCommon1.integratedScanActionLabel);				
				}
				if(device.deviceCommon1.scanCancelEnable){
					device.servletRequest.setAttribute("cancelEnable", true);
					device.servletRequest.setAttribute("cancel", device.messageSource.getMessage("cancel"));
				}
				else{
					device.servletRequest.setAttribute("cancelEnable", false);	
				}
				device.servletRequest.setAttribute("scan_more", device.messageSource.getMessage("scan_more"));
				device.servletRequest.setAttribute("scan_more_pages",device.messageSource.getMessage("scan_more_pages"));
				device.servletRequest.setAttribute("scan_new_document", device.messageSource.getMessage("scan_new_document"));
				// Once at least one page has been scanned its count is shown and the normal button
				// classes are used; with zero the text is a blank space and the shifted button
				// classes are used.
				if( device.deviceCommon1.scanMorePageNumber != 0 ){
					device.servletRequest.setAttribute("page_scanned", device.messageSource.getMessage("page_scanned") + " "  + String.valueOf(device.deviceCommon1.scanMorePageNumber));
					device.servletRequest.setAttribute("on_btn", "on_btn");
					device.servletRequest.setAttribute("off_btn", "off_btn");				
				}
				else{
					device.servletRequest.setAttribute("page_scanned", "&nbsp;");
					device.servletRequest.setAttribute("on_btn", "on_left_sft_btn");
					device.servletRequest.setAttribute("off_btn", "off_left_sft_btn");				
				}	
				device.servletRequest.setAttribute("send", device.messageSource.getMessage("send"));
				device.servletRequest.setAttribute("finish", device.messageSource.getMessage("finish"));		
				break;

			case "scan_send_query":					
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);
		
				device.servletRequest.setAttribute("content", String.valueOf(device.deviceCommon1.getScanPromptSendTimeoutMs()/1000) + "; url=/epson-ops-papercut/scan_more/prompt_timeout");
				device.servletRequest.setAttribute("scan_send_query_title", device.deviceCommon1.integratedScanActionLabel);
				device.servletRequest.setAttribute("cancel",device.messageSource.getMessage("cancel"));
				device.servletRequest.setAttribute("scan_interrupted", device.messageSource.getMessage("scan_interrupted"));
				device.servletRequest.setAttribute("send", device.messageSource.getMessage("send"));		
				break;

			case "message_timeout":					
				device.servletRequest.setAttribute("fontFamily", device.deviceCommon1.fontString);

				// Same refresh format, using Constants.messageTimeoutDurationMs and the next URL
				// stored in deviceCommon1.
				device.servletRequest.setAttribute("content", String.valueOf(Constants.messageTimeoutDurationMs/1000) + "; url=" + device.deviceCommon1.messageTimeoutNextUrl);
				device.servletRequest.setAttribute("message_timeout_title", device.deviceCommon1.integratedScanActionLabel);
				device.servletRequest.setAttribute("message_timeout_message", device.deviceCommon1.messageTimeoutDisplayMessage);
				break;
				
			case "h2":
				device.servletRequest.setAttribute ("application_name", "Epson Open Platform Solution for PaperCut");
				break;
				
			default:
				break;
		} 
		
		return nextURL_;
		
	}
	
	/**
	 * Returns the value stored under the given key in the current scan action's settings map, such
	 * as "scan-dpi.label".
	 */
	String getIntegratedScanSettingsElement(Device device, String elementString) {
		
		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		
		return (String)settings.get(elementString);
	}
	
	/**
	 * Each option stores its choices under "<option>.options" and the chosen index as a string
	 * under "<option>.selected"; for example a "1" returns the label of the second choice.
	 * Integer.parseInt throws on non-numeric text, and an index past the array throws.
	 */
	String getIntegratedScanSettingsOptionSelectedLabel(Device device, String optionsString) {
		
		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		Object[] options = (Object[])(Object[])settings.get(optionsString + ".options");
		Integer selected = Integer.parseInt((String)settings.get(optionsString + ".selected"));
		HashMap<String, Object> map = null;
		map = (HashMap)options[selected];

		return (String)map.get("label");
	}
	
	/**
	 * Counts the choices for an option; the scan settings page caps the result at six.
	 */
	Integer getIntegratedScanSettingsOptionSize(Device device, String optionsString) {
		
		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		Object[] options = (Object[])(Object[])settings.get(optionsString + ".options");
		
		return options.length;
	}

	/**
	 * An index past the last choice gives an empty label instead of failing, so callers may pass
	 * any index.
	 */
	String getIntegratedScanSettingsOptionIndexedLabel(Device device, String optionsString, Integer index) {

		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		Object[] options = (Object[])(Object[])settings.get(optionsString + ".options");
		
		if( index < options.length ){
			return (String)((HashMap)options[index]).get("label");
		}
		else{
			return "";
		}
	}

	/**
	 * Compares the index with the parsed "<option>.selected" value using equals, so the Integer
	 * values are compared by number.
	 */
	Boolean getIntegratedScanSettingsIndexedSelection(Device device, String optionsString, Integer index) {
		
		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		Integer selected = Integer.parseInt((String)settings.get(optionsString + ".selected"));
		
		if( index.equals(selected) ){
			return true;
		}
		return false;
	}

	/**
	 * Returns whatever Boolean the settings map holds under "<option>.canEdit", without a default.
	 */
	Boolean getIntegratedScanSettingsCanEdit(Device device, String optionsString) {
		
		HashMap<String, Object> scanAction = (HashMap)(device.deviceCommon1.integratedScanActionDetails.get("scanAction"));
		HashMap<String, Object> settings = (HashMap)scanAction.get("settings");
		return (Boolean)settings.get(optionsString + ".canEdit");
	}
	
	/**
	 * A null button name hides that button and sets none of its attributes; an empty name shows it
	 * with an empty label and no message lookup; any other name is looked up as a message key.
	 */
	void setHeaderButton( Device device,  Stack<String> urlStack, String left_btn_name, String right_btn_name, String left_btn_url, String right_btn_url){		
		Boolean switch_header_left_button = false;
		Boolean switch_header_right_button = false;
		String name = null;

		if( left_btn_name != null ){
			switch_header_left_button = true;
			if(left_btn_name.equals("")){
				name = "";
			}else{
				name = (String)device.messageSource.getMessage(left_btn_name);
			}
			device.servletRequest.setAttribute("header_left_btn_string", name);				
			device.servletRequest.setAttribute("header_left_btn_url", left_btn_url);
		}
		if( right_btn_name != null ){
			switch_header_right_button = true;
			if(right_btn_name.equals("")){
				name = "";
			}else{
				name = (String)device.messageSource.getMessage(right_btn_name);
			}
			device.servletRequest.setAttribute("header_right_btn_string", name);
			device.servletRequest.setAttribute("header_right_btn_url", right_btn_url);
		}
		
		// The empty-stack check runs after the attributes are set, so the label and URL attributes
		// may still be present while both switches are false.
		if( urlStack.empty() ){
			/* never show button on front page */ 			
			switch_header_left_button = false;
			switch_header_right_button = false;
		}			
		device.servletRequest.setAttribute("switch_header_left_button", switch_header_left_button);			
		device.servletRequest.setAttribute("switch_header_right_button", switch_header_right_button);
			
	}
}
