package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import com.epson.open_platform_solution_for_papercut.papercut_client.json.RestfulConnection;
import com.google.gson.Gson;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

    private Logger logger;

    /**
     * Result holder for getRestfulHeldPrintJobs. resultCode is set on every return path;
     * heldPrintJobs is filled only when resultCode is SUCCESS.
     */
    class ResultRestfulHeldPrintJobs{
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs;
        Util.ResultCode resultCode;
    }

    private ResultRestfulHeldPrintJobs getRestfulHeldPrintJobs(String requestIP, String requestURL,
                                                               Device device,
                                                               Integer offset, Integer limit){
        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = new ResultRestfulHeldPrintJobs();

        // MessageFormat fills the placeholders, so the template must stay free of single quotes.
        // Integers get the locale's digit grouping: an offset of 1234 would appear as "1,234"
        // under an English locale.
        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs?&offset={2}&limit={3}";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username,
                offset,
                limit);

        // The GET carries no body; the entity exists only to send the PaperCut headers.
        MultiValueMap<String, String> body = null;

        // The entity keeps the headers it was built with, so the retry below must build a new one
        // after setHeaders.
        HttpEntity<?> entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> res = null;

        // 1st
        try{
            // Only one retry is made. Any RestClientException, including the one RestTemplate's
            // default handler throws for 4xx/5xx, refreshes the headers and tries again.
            res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                // If the headers cannot be refreshed, no second request is sent; the panel shows
                // the generic error and ALERT_BACK2 is returned.
                Util.loggerRemarkInfo(logger, requestIP,
                        "getRestfulHeldPrintJobs() fail to setHeaders:" + e1.toString());
                resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return resultRestfulHeldPrintJobs;
            }
            entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getRestfulHeldPrintJobs() fail to exchange:RestClientException:" + e2.toString());
                resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return resultRestfulHeldPrintJobs;
            }
        }
        // Wait for the PaperCut server before using the response.
        try{
            // This wait runs after every response, successful or not, so each call here takes at
            // least paperCutServerWaitMs1. An interrupt only ends the wait early and processing
            // continues.
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        // 4xx/5xx already threw above, so this catches other non-200 replies such as 204.
        if(res.getStatusCode() != HttpStatus.OK){
            Util.loggerRemarkInfo(logger, requestIP,
                    "getRestfulHeldPrintJobs() fail to exchange");
            resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return resultRestfulHeldPrintJobs;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump held_job:" + string);
            resultRestfulHeldPrintJobs.heldPrintJobs = rest.parseHeldJob(string, device);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "parseHeldJob(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            // A response that cannot be parsed gives ALERT_NO_BACK, unlike the transport failures
            // above, which give ALERT_BACK2.
            resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_NO_BACK;
            return resultRestfulHeldPrintJobs;
        }
        resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobs;
    }

    /**
     * Fills device.deviceCommon1.heldPrintJobs for the panel. Returns NO_JOB for an empty list,
     * and a failure code from the fetch otherwise.
     */
    private Util.ResultCode heldJob(String requestIP, String requestURL,
                                    Boolean refresh_job, Device device){

        // With release-all-on-login there is nothing to pick from, so the list is emptied and
        // NO_JOB is reported without asking the server.
        if (device.deviceCommon1.getReleaseAllOnLogin()) {
            device.deviceCommon1.heldPrintJobs = new ArrayList<ServerConnectionTypes.HeldPrintJob>();
            return Util.ResultCode.NO_JOB;
        }

        Util.ResultCode resultCode;
        if (Util.Constants.changePrintJobSettings) {

            ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = null;
            List<ServerConnectionTypes.HeldPrintJob> heldPrintJobsReserver = null;

            // A refresh keeps a copy of the current list so selections can be carried over. It
            // then clears the cache so the "Already read" check below cannot short-circuit the
            // fetch.
            if (refresh_job){
                heldPrintJobsReserver = new ArrayList<ServerConnectionTypes.HeldPrintJob>(device.deviceCommon1.heldPrintJobs);
                device.deviceCommon1.heldPrintJobs = null;
            }

            // Already read
            if (device.deviceCommon1.heldPrintJobs != null &&
                    device.deviceCommon1.heldPrintJobs.size() != 0 &&
                    device.deviceCommon1.heldPrintJobs.get(0).settings != null) {
                return Util.ResultCode.SUCCESS;
            }

            // Get held job
            resultRestfulHeldPrintJobs = getRestfulHeldPrintJobs(requestIP, requestURL, device, 0, 0);
            if (resultRestfulHeldPrintJobs.resultCode != Util.ResultCode.SUCCESS){
                return resultRestfulHeldPrintJobs.resultCode;
            }
            // On success the cache is replaced by the server's list.
            device.deviceCommon1.heldPrintJobs = resultRestfulHeldPrintJobs.heldPrintJobs;
            if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                return Util.ResultCode.NO_JOB;
            }

            List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
            // After a refresh, selected_job is copied from the saved list by matching printJobId.
            // A job new on the server keeps whatever selected_job the parser gave it. A saved job
            // no longer on the server is dropped.
            if (refresh_job){
                for(ServerConnectionTypes.HeldPrintJob heldPrint : heldPrintJobs) {
                    for (ServerConnectionTypes.HeldPrintJob heldPrintRes:heldPrintJobsReserver) {
                        if (heldPrint.printJobId.equals(heldPrintRes.printJobId)) {
                            heldPrint.selected_job = heldPrintRes.selected_job;
                            break;
                        }
                    }
                }
            }
            resultCode = Util.ResultCode.SUCCESS;

        } else {

            // Get user release station jobs
            resultCode = device.getUserReleaseStationJobs(
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username);
            if (resultCode == Util.ResultCode.SUCCESS) {
                if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                    return Util.ResultCode.NO_JOB;
                }
                return resultCode;
            }

        }

        return resultCode;
    }

    /**
     * Updates the settings of a single job. indexHeldJob must be a valid index into
     * deviceCommon1.heldPrintJobs whenever an account override is sent.
     */
    private Util.ResultCode updateHeldPrintOneJob(String requestIP, String requestURL,
                                                  String jobId, Integer indexHeldJob,
                                                  ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                  Device device){

        ArrayList<String> jobIds = new ArrayList<String>();
        jobIds.add(jobId);

        Util.ResultCode resultCode = updateHeldPrintJobCore(requestIP, requestURL, jobIds,
                heldPrintJobSettingsRequest, device);

        // serverUpdated is set only when the update succeeded and an account was actually sent in
        // the override.
        if (resultCode == Util.ResultCode.SUCCESS &&
                heldPrintJobSettingsRequest.accountOverride != null &&
                heldPrintJobSettingsRequest.accountOverride.account != null){

            ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(indexHeldJob);
            heldPrintJob.serverUpdated = true;
            // get returns the same object that was modified, so this set writes the same element
            // back.
            device.deviceCommon1.heldPrintJobs.set(indexHeldJob, heldPrintJob);
        }

        return resultCode;

    }

    /**
     * Updates every selected job in one request. With accountNeededJobOnly, only selected jobs
     * with no accountId are included. If nothing qualifies, an empty jobIds array is still posted.
     */
    private Util.ResultCode updateHeldPrintJobs(String requestIP, String requestURL,
                                                ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                Boolean accountNeededJobOnly,
                                                Device device){

        ArrayList<String> jobIds = new ArrayList<String>();
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        for (int index = 0; index < heldPrintJobs.size(); index++) {
            if (heldPrintJobs.get(index).selected_job){
                if (accountNeededJobOnly){
                    if (heldPrintJobs.get(index).accountId == null){
                        jobIds.add(device.deviceCommon1.heldPrintJobs.get(index).printJobId);
                    }
                }else {
                    jobIds.add(device.deviceCommon1.heldPrintJobs.get(index).printJobId);
                }
            }
        }

        Util.ResultCode resultCode = updateHeldPrintJobCore(requestIP, requestURL, jobIds,
                heldPrintJobSettingsRequest, device);

        if (resultCode == Util.ResultCode.SUCCESS &&
                heldPrintJobSettingsRequest.accountOverride != null &&
                heldPrintJobSettingsRequest.accountOverride.account != null){

            // Repeats the same filter as the first loop, so serverUpdated is set on exactly the
            // jobs that were posted.
            for (int index = 0; index < heldPrintJobs.size(); index++) {
                if (heldPrintJobs.get(index).selected_job){
                    if (accountNeededJobOnly){
                        if (heldPrintJobs.get(index).accountId == null){
                            heldPrintJobs.get(index).serverUpdated = true;
                        }
                    }else {
                        heldPrintJobs.get(index).serverUpdated = true;
                    }
                }
            }
            // heldPrintJobs is the same list object already held by the device, so this assignment
            // changes nothing.
            device.deviceCommon1.heldPrintJobs = heldPrintJobs;
        }

        return resultCode;

    }

    /**
     * Posts one settings object for all jobIds and reports only SUCCESS or ALERT_BACK2. Every
     * failure sets displayMessage.
     */
    private Util.ResultCode updateHeldPrintJobCore(String requestIP, String requestURL,
                                                   ArrayList<String> jobIds,
                                                   ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                   Device device){

        DeviceManager deviceManager = DeviceManager.getInstance();

        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/update";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username);

        Gson gson = new Gson();
        // The request body is assembled by hand around two Gson fragments. For example, jobIds
        // ["12","15"] gives {"jobIds":["12","15"],"settings":{...}}, with the settings object
        // serialized by Gson.
        String data = "{\"jobIds\":";
        data += gson.toJson(jobIds);
        data += ",\"settings\":";
        data += gson.toJson(heldPrintJobSettingsRequest);
        data += "}";
        Util.loggerRemarkDebug(logger, requestIP,
                "Dump heldPrintJobSettingsRequest: " + data);

        HttpEntity<String> entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        // These converters go after RestTemplate's defaults, so the String body is still written
        // by the default string converter that comes earlier in the list.
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(
                new MappingJackson2HttpMessageConverter());
        ResponseEntity<String> res;

        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "updateHeldPrintJobCore() fail to setHeaders:" + e1.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return Util.ResultCode.ALERT_BACK2;
            }
            // Rebuilt with the refreshed headers; the JSON body string is reused unchanged.
            entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "updateHeldPrintJobCore() fail to exchange:RestClientException:" + e2.toString());
                // A failed retry and a non-200 reply both set this message key rather than
                // generic_error. A setHeaders failure uses generic_error.
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
                return Util.ResultCode.ALERT_BACK2;
            }

        }
        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){

            Util.loggerRemarkInfo(logger, requestIP,
                    "updateHeldPrintJobCore() fail to exchange");
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
            return Util.ResultCode.ALERT_BACK2;

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Result holder for getHeldPrintJobsCost. heldPrintJobsCost is set only when resultCode is
     * SUCCESS.
     */
    class ResultRestfulHeldPrintJobsCost{
        ServerConnectionTypes.HeldPrintJobsCost heldPrintJobsCost;
        Util.ResultCode resultCode;
    }

    /**
     * Asks the server to cost the given jobs under the proposed settings. Follows the same
     * retry-once, wait, status-check and parse sequence as the held-job fetch.
     */
    private ResultRestfulHeldPrintJobsCost getHeldPrintJobsCost(String requestIP,
                                                                String requestURL,
                                                                ArrayList<String> jobIds,
                                                                ServerConnectionTypes.HeldPrintJobSettingsRequestCost heldPrintJobSettingsRequestCost,
                                                                Device device){

        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = new ResultRestfulHeldPrintJobsCost();

        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/cost";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username);

        Gson gson = new Gson();
        // Same hand-built body shape as the update request, with the cost settings type in
        // "settings".
        String data = "{\"jobIds\":";
        data += gson.toJson(jobIds);
        data += ",\"settings\":";
        data += gson.toJson(heldPrintJobSettingsRequestCost);
        data += "}";
        Util.loggerRemarkDebug(logger, requestIP, "Dump heldPrintJobsRequestCost: " + data);

        HttpEntity<String> entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(
                new MappingJackson2HttpMessageConverter());
        ResponseEntity<String> res = null;
        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsCost() fail to setHearders:" + e1.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
                e1.printStackTrace();
                return resultRestfulHeldPrintJobsCost;
            }
            entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsCost() fail to exchange:RestClientException:" + e2.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
                return resultRestfulHeldPrintJobsCost;
            }
        }
        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){

            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsCost() fail to exchange");
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
            return resultRestfulHeldPrintJobsCost;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump heldPrintJobsCost: " + string);
            resultRestfulHeldPrintJobsCost.heldPrintJobsCost = rest.parseHeldJobsCost(string);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsCost(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            // A cost response that cannot be parsed gives ALERT, while a failed held-job parse
            // gives ALERT_NO_BACK and a failed account parse gives ALERT_BACK2.
            resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT;
            return resultRestfulHeldPrintJobsCost;
        }
        resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobsCost;
    }

    /**
     * Result holder for the account-details calls. heldPrintJobsAccountBalance is set only when
     * resultCode is SUCCESS.
     */
    class ResultRestfulHeldPrintJobsAccount{
        ServerConnectionTypes.HeldPrintJobsAccountBalance heldPrintJobsAccountBalance;
        Util.ResultCode resultCode;
    }

    /**
     * Details of the account the job is currently charged to. No accountId is needed, so null is
     * passed.
     */
    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsAccount(String requestIP,
                                                                      String requestURL,
                                                                      String jobId,
                                                                      Boolean includeBalance,
                                                                      Device device){

        return getHeldPrintJobsAccountCore(requestIP, requestURL, jobId,
                false, null, includeBalance, device);
    }

    /**
     * Details for accountId as a proposed new account for the job, without changing the job.
     */
    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsNewAccount(String requestIP,
                                                                         String requestURL,
                                                                         String jobId,
                                                                         String accountId,
                                                                         Boolean includeBalance,
                                                                         Device device){

        return getHeldPrintJobsAccountCore(requestIP, requestURL, jobId,
                true, accountId, includeBalance, device);
    }

    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsAccountCore(String requestIP,
                                                                          String requestURL,
                                                                          String jobId,
                                                                          Boolean newAccount,
                                                                          String accountId,
                                                                          Boolean includeBalance,
                                                                          Device device){
        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobsAccount resultRestfulHeldPrintJobsAccount = new ResultRestfulHeldPrintJobsAccount();

        String uri = null;
        // newAccount selects the endpoint. accountId is used only on the new-account path.
        // includeBalance is formatted as "true" or "false" by MessageFormat.
        if (newAccount){
            uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/{2}/new-account/details?&accountId={3}&includeBalance={4}";
            uri = MessageFormat.format(uri,
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username,
                    jobId,
                    accountId,
                    includeBalance);
        }else {
            uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/{2}/account/details?&includeBalance={3}";
            uri = MessageFormat.format(uri,
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username,
                    jobId,
                    includeBalance);
        }

        MultiValueMap<String, String> body = null;

        // No body is sent, as in the held-job GET; the entity carries only the headers and must be
        // rebuilt after a header refresh.
        HttpEntity<?> entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> res = null;

        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsAccount() fail to setHeaders:" + e1.toString());
                resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return resultRestfulHeldPrintJobsAccount;
            }
            entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsAccount() fail to exchange:RestClientException:" + e2.toString());
                resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return resultRestfulHeldPrintJobsAccount;
            }
        }

        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){
            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsAccountCore() fail to exchange");
            resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return resultRestfulHeldPrintJobsAccount;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump held_job_account_balance:" + string);
            resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance = rest.parseHeldJobAccountBalance(string, device);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "parseHeldJobAccountBalance(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
            return resultRestfulHeldPrintJobsAccount;
        }
        resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobsAccount;
    }
}
