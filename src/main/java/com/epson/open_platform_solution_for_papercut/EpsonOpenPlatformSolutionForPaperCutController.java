/*
 * Serves the panel pages. Each listed URL is logged with the caller's address and returned, minus
 * its leading slash, as the view name, so the request path itself picks the template. /h2 adds an
 * application-name attribute and forwards to the type0 version of that page, which the pages
 * mapping then handles.
 */
package com.epson.open_platform_solution_for_papercut;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class EpsonOpenPlatformSolutionForPaperCutController {
    private Logger logger = Util.getLogger(this);

    EpsonOpenPlatformSolutionForPaperCutController(){
    }

    @RequestMapping("/h2")
    String testPage(HttpServletRequest request){
        // A forward keeps the same request, so the forwarded page can read this attribute.
        request.setAttribute("application_name", "Epson Open Platform Solution for PaperCut");
        return "forward:/type0/h2";
    }


    /**
     * Each pattern matches any first path segment that begins with "type", such as /type0/... or
     * /type1/.... A page is served only if its name is listed here.
     */
    @RequestMapping({"/type*/processing",
                     "/type*/account_confirmation_sharedaccount_step",
                     "/type*/account_confirmation_step",
                     "/type*/account_confirmation",
                     "/type*/copier_button_step",
                     "/type*/alert_msg_back2",
                     "/type*/alert_msg_server","/type*/alert_msg_server_notification","/type*/alert_msg_timeout","/type*/alert_msg_unexpected","/type*/alert_msg_no_back","/type*/alert_msg_jump_url","/type*/alert_msg","/type*/alert_top","/type*/alert_msg_back2_step","/type*/alert_msg_server_step","/type*/alert_msg_server_notification_step","/type*/alert_msg_timeout_step","/type*/alert_msg_unexpected_step","/type*/alert_msg_no_back_step","/type*/alert_msg_jump_url_step","/type*/alert_msg_step","/type*/alert_top_step",
                     "/type*/held_job_confirmation_nojob","/type*/held_job_confirmation","/type*/held_job_confirmation_nojob_with_refresh","/type*/held_job_confirmation_with_refresh","/type*/held_job_confirmation_nojob_v22","/type*/held_job_confirmation_v22","/type*/held_job_confirmation_nojob_with_refresh_v22","/type*/held_job_confirmation_with_refresh_v22","/type*/held_job_confirmation_with_refresh_step_v22",
                     "/type*/held_job_detail_step","/type*/held_job_detail","/type*/held_job_detail_v22","/type*/held_job_detail_step_v22","/type*/held_job_detail_page_v22","/type*/held_job_print_step",
                     "/type*/held_job_order","/type*/held_job_order_v22","/type*/held_job_order_page","/type*/held_job_order_page_v22",
                     "/type*/held_job_detail_select_account_step","/type*/held_job_step","/type*/held_job","/type*/held_job_v22",
                     "/type*/login_id_create_pin","/type*/login_id_create_pin_confirm","/type*/login_id_pin","/type*/login_id","/type*/login_msg_associate",
                     "/type*/login_swipecard_associate_username","/type*/login_swipecard_create_pin","/type*/login_swipecard_create_pin_confirm","/type*/login_swipecard_id_pin","/type*/login_swipecard_id","/type*/login_swipecard_pin","/type*/login_swipecard_pin_step","/type*/login_swipecard_unknown","/type*/login_swipecard_username_id","/type*/login_swipecard_username","/type*/login_swipecard",
                     "/type*/login_username_id","/type*/login_username","/type*/login_without_authentication",
                     "/type*/native_processing","/type*/native_white_page",
                     "/type*/root_processing","/type*/processing_with_string",
                     "/type*/h2",
                     "/type*/select_account_order","/type*/select_account_order_page","/type*/select_account_pin_search_no_result_step","/type*/select_account_pin_search_no_result","/type*/select_account_pin_search","/type*/select_account_pin_step","/type*/select_account_pin","/type*/select_account_search_no_result_step","/type*/select_account_search_no_result","/type*/select_account_search_order","/type*/select_account_search_order_page","/type*/select_account_search_step","/type*/select_account_search","/type*/select_account_step","/type*/select_account",
                     "/type*/menu_function","/type*/menu_function_step","/type*/menu_function_no_job",
                     "/type*/scan_actions","/type*/scan_details","/type*/scan_details_v22","/type*/scan_settings","/type*/scan_more","/type*/scan_more_v22","/type*/scan_send_query",
                     "/type*/message_timeout",
                     "/type*/blank",
                     "/type*/scan_test"})
    public String pages(HttpServletRequest request){
        // getRequestURI includes any context path and leaves out the query string, so
        // /type1/login_id?x=1 gives type1/login_id.
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();
        String method = request.getMethod();
        // Read through Util. When it is absent or empty, the socket's remote address is what gets
        // logged.
        String xForwardedFor = Util.getForwardedFor(request);

        if(xForwardedFor != null && !xForwardedFor.isEmpty()){
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            // It may contain several addresses when passed through multiple proxies.
            String[] xForwardedForList = xForwardedFor.split(",");
            // Top is the client address.
            requestIP = xForwardedForList[0];
        }

        // Logs the resolved address, the HTTP method and the path for every page request.
        Util.loggerURLInfo(logger, requestIP,method , requestURL);

        // Drops only the leading slash, so under a non-root context path that path would stay in
        // the view name.
        return requestURL.substring(1);
    }
}
