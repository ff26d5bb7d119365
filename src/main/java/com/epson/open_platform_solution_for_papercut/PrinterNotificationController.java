/*
 * Accepts HTTP notifications from devices, answers "OK", and, when the sending address maps to a
 * known Device, pulls the device's pending updates and acts on them. notice resolves the caller's
 * address and hands it to handleNotifyMessage. That method throttles repeats, fetches the update
 * list and routes ID card, query operation and job log or job state data to three handlers, in
 * that order. Payloads travel as positional lists, so the order given to Arrays.asList must match
 * the index casts in each handler. lastDeviceIp and lastTime are read and written only under the
 * static lock, and the handlers read and update fields of the shared Device objects.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloScanAPI;
import com.epson.open_platform_solution_for_papercut.hello.data.ChangeScreenPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.IDCardStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.NextactionPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.QueryOperationData;
import com.epson.open_platform_solution_for_papercut.hello.data.StartjobPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.SurfaceCountData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("epson-ops-papercut-notification")


public class PrinterNotificationController {

	private Logger log = Util.getLogger(this);
    /**
     * Address of the most recent notification that passed the access token check; compared with
     * the next one to detect bursts from the same device.
     */
    private String lastDeviceIp  = "";
    /**
     * Time in milliseconds when lastDeviceIp was recorded.
     */
    private long   lastTime      = 0;

    /**
     * Static, so every instance shares it; it guards the throttle fields and the message building
     * below.
     */
    public static final Object lock =  new Object();


    //////////////////
    // Singleton
    //////////////////
    private static PrinterNotificationController instance = new PrinterNotificationController();
    /**
     * Returns the eagerly created static instance. lastDeviceIp and lastTime are instance fields,
     * so any other instance keeps its own copy, while lock is shared.
     */
    public static PrinterNotificationController getInstance () {
        return instance;
    }

    @RequestMapping("")
    void notice(HttpServletRequest request,HttpServletResponse response ){
		PrinterNotification pnf = PrinterNotification.getInstance();
		// The socket address is used unless a forwarding header is present.
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo( log, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
        // Stored for later use as the host in change-screen URLs and as one of the matches in
        // isToBeProcessed.
        pnf.setLocalIPAddress(request.getLocalAddr());
        // Both the device id and the protocol version are parsed from the same User-Agent header.
        String deviceId =Util.getDeviceId(request.getHeader("User-Agent"));
        String eopVersion =Util.getProtocolVersion(request.getHeader("User-Agent"));
        // A null result means the address is not a known device: the notification is still
        // acknowledged but nothing else happens.
        Device device = Util.getDeviceObject(requestIP);
	    Util.loggerRemarkInfo( log, requestIP," notification :"+ deviceId + ":eop_" + eopVersion + (device!=null ? " *sended1" : ""));
	    // The reply is written before any processing, so the device gets "OK" whatever happens
	    // next. A write failure is only logged.
	    try {
		    response.getWriter().write("OK");
	    } catch (IOException e) {
		    Util.loggerRemarkError( log,  requestIP," notification error: "+e.toString()+","+e.getMessage());
	    }
		if(device != null){
			// handleQueryOperationProcess parses this value as a float and returns early while it
			// is null.
			device.deviceCommon1.helloProtocolVersion = eopVersion;
			Message<String> message = null;
			synchronized (lock) {
				message = MessageBuilder.withPayload(requestIP).build();
			}
			// Processing runs on the request thread after the reply has been written.
			handleNotifyMessage(message);
            Util.loggerRemarkInfo( log, requestIP," notification :"+ deviceId + ":eop_" + eopVersion + (device!=null ? " *sended2" : ""));
		}
	}

    /**
     * Each step can end processing early: a null access token, a null update list, or a failed
     * address check.
     */
    void handleNotifyMessage( Message<String> message ){
        PrinterNotification pnf = PrinterNotification.getInstance();
        String  remoteIP= message.getPayload();

        Util.loggerRemarkInfo( log, remoteIP, "  notify_msg " );
        //control access_token
		String response_3lo = Util.getAccessToken(remoteIP, false);
	    if( response_3lo == null ){
            Util.loggerRemarkError( log, remoteIP, " * null access_token* ");
            return;
	    }

        synchronized (lock) {
            // Example: the previous notification from the same address was at t=1000 and this one
            // arrives at t=1060. Since 60 < 100, the thread sleeps 50 ms. A different address
            // never waits. The sleep holds lock, so every other thread needing lock waits too, and
            // an interrupt is ignored.
            if( remoteIP.equals(lastDeviceIp) &&  (new Date()).getTime() - lastTime < 100 ) {
                Util.loggerRemarkError( log,remoteIP, " * Since the interval is too short, wait *");
                try {
                    Thread.sleep(50);
                }catch( InterruptedException e){
                }
            }
            lastDeviceIp   =  remoteIP;
            lastTime = new Date().getTime();
        }

        // The returned list mixes data objects. Util.getDataObject picks one by its simple class
        // name, or gives null when none is present.
        List<Object> retList = pnf.checkDeviceUpdate( remoteIP, false );
        Device device = Util.getDeviceObject(remoteIP);
        if(isToBeProcessed(retList, device) == false){
            return;
        }
        //IDCard process
        List<Object> mesDataList = null;
        IDCardStateData  stateData = (IDCardStateData)Util.getDataObject(IDCardStateData.class.getSimpleName(), retList);
        if( stateData != null ) {

            mesDataList = Arrays.asList(stateData, remoteIP);
            Message<List<Object>> mse = null;
            synchronized (lock) {
                mse = MessageBuilder.withPayload(mesDataList).build();
            }
            handleIDCardProcess(mse);
        }

        // Fetched once and shared by the query operation branch and the job log branch.
        JobStateArrayList stateList= (JobStateArrayList) Util.getDataObject(JobStateArrayList.class.getSimpleName(), retList);
        //QueryOperation process
        QueryOperationData queryData= (QueryOperationData) Util.getDataObject(QueryOperationData.class.getSimpleName(), retList);

        if(queryData != null){
            // Indices 0, 1 and 2 here are the indices cast in handleQueryOperationProcess;
            // stateList may be null.
            mesDataList = Arrays.asList(queryData, stateList, remoteIP);
            Message<List<Object>> mse = null;
            synchronized (lock) {
                mse = MessageBuilder.withPayload(mesDataList).build();
            }
            handleQueryOperationProcess(mse);


        }



        //JobLog process
        JobLogArrayList  loglist= (JobLogArrayList) Util.getDataObject(JobLogArrayList.class.getSimpleName(), retList);
        // Runs when either list is present. Arrays.asList accepts null elements, and
        // handleJobLogStateProcess checks each one before use.
        if(loglist != null || stateList != null){

            mesDataList = Arrays.asList(loglist, stateList, remoteIP);
            Message<List<Object>> mse = null;
            synchronized (lock) {
                mse = MessageBuilder.withPayload(mesDataList).build();
            }
            handleJobLogStateProcess(mse);
        }


    }

    /**
     * Payload layout: index 0 is the card state, index 1 is the address.
     */
    private void handleIDCardProcess(Message<List<Object>> message){
        PrinterNotification pnf = PrinterNotification.getInstance();
        List<Object> dataList = message.getPayload();
        IDCardStateData idCardState = (IDCardStateData)dataList.get(0);
        String remoteIP = (String)dataList.get(1);
        Device device = Util.getDeviceObject(remoteIP);
        // A missing device is only logged. preCheckCardProcess still receives null, and the device
        // check inside the branch prevents use of the null device.
        if (device == null) {
            Util.loggerRemarkError( log, remoteIP, "  null device " );
        }
        // Both checks must pass, and card-swipe login must be enabled on the device, before the
        // card number is stored.
        if(pnf.cardValueCheck(idCardState) && pnf.preCheckCardProcess(device)) {
            if(device != null && device.deviceCommon1.cardSwipeLoginEnable ) {


                String base64 = idCardState.getCard_value();
                byte[] decVal = Base64Utils.decodeFromString(base64);
                // The Base64 card value is decoded to bytes and stored as lowercase hex. For
                // example, "AQI=" decodes to bytes 01 02 and is stored as "0102".
                device.deviceCommon1.card_number = new  String(Hex.encodeHex(decVal));

                if (device.deviceCommon1.card_number != null) {

                    // Sends the panel to the touch_card page served at the local address recorded
                    // by notice.
                    EpsonHelloBasicAPI.changescreen(remoteIP, new ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction.BROWSE,
                                                                                        Util.makeChangeScreenURL(pnf.getLocalIPAddress(), "/epson-ops-papercut/touch_card")));

                } else {
                    Util.loggerRemarkError( log, remoteIP, " ID Card ceck:NG!! " + " null");
                }
            }
        }
    }

    /**
     * Payload layout: query data, job state list (possibly null), then the address.
     */
    void handleQueryOperationProcess( Message<List<Object>> message ){
        PrinterNotification pnf = PrinterNotification.getInstance();
        List<Object> dataList = message.getPayload();
        QueryOperationData querydata = (QueryOperationData)dataList.get(0);
        JobStateArrayList jobStateArray = (JobStateArrayList)dataList.get(1);
        String remoteIP = (String)dataList.get(2);
        Device device = Util.getDeviceObject(remoteIP);

        if(device!=null) {

            // Both fields must already be set on the device; otherwise the query is logged and
            // dropped.
            if (device.deviceCommon1.scanMorePageNumber == null||device.deviceCommon1.helloProtocolVersion == null) {

                Util.loggerRemarkError(log, remoteIP, " device is not initialized.: query operation = " + querydata.getScan_query());

                return;
            }
            // Used only in the log line below. A value such as "1.2" becomes 1.2f; a non-numeric
            // value throws NumberFormatException.
            float eopVer =Float.parseFloat(device.deviceCommon1.helloProtocolVersion);
            int numSheets= 0;
            int numImpressions = 0;
            int jobID = 0;
            Boolean isContinue=true;
            if(querydata.getScan_query()!= null&& jobStateArray != null) {
                numSheets = pnf.getIntegratedScanningCurNumSheets(device, jobStateArray);
                numImpressions = pnf.getIntegratedScanningCurNumImpressions(device, jobStateArray);
                jobID= pnf.getIntegratedScanningJobID(device, jobStateArray);
                if (jobStateArray.size() > 0) {
                    // isContinue is overwritten on each pass, so only the last job state decides
                    // it. For example, states A passing and B failing give false, while A failing
                    // and B passing give true.
                    for(JobStateData jobState : jobStateArray) {
                        if(Util.ResultCode.SUCCESS ==pnf.continuationCheck(device,jobState)){
                            isContinue=true;
                        }else{
                            isContinue=false;
                        }

                    }
                }
            }else {
                // Without a scan query or job states, the job id is looked up from the device's
                // deviceIDHello alone, and the counts stay 0.
                jobID = pnf.getIntegratedScanningJobID(device.deviceCommon1.deviceIDHello);
            }
            int numSheetsCalc=0;
            int numImpressionsCalc=0;
           if (device.deviceCommon1.scanMorePageNumber == null) {
                 numSheetsCalc = 0;
                 numImpressionsCalc = 0;
                 device.deviceCommon1.scanMorePageNumber = 0;
            }else {
                  numSheetsCalc = numSheets;

                  numImpressionsCalc = numImpressions;

                  // Records the current impression count on the device.
                  device.deviceCommon1.scanMorePageNumber = numImpressions;
            }
            Util.loggerRemarkInfo( log, remoteIP, " EOP:" +eopVer+ "[query operation = " + querydata.getScan_query() + "] jobID = "+jobID+
                                   ":nums = " +numSheets+"("+numSheetsCalc+")"+numImpressions+"("+numImpressionsCalc+"):continue = " +isContinue);
            // A job id of 0 means no integrated scanning job was found, so no answer is sent.
            if(jobID == 0 || querydata.getScan_query() == null){
                return;
            }

            switch (querydata.getScan_query()) {
                // When continuation is allowed, the job is marked as needing a screen change and
                // the panel opens the scan_more update page with the sheet count. For example, 3
                // sheets give ".../scan_more/update/3". Otherwise the device is told NO.
                case CONTINUATION:

                    if(isContinue == true){
                        PrinterNotification.getInstance().setIntegratedScanningJobNeedChangeScreen(device,jobID,true);
                        EpsonHelloBasicAPI.changescreen(remoteIP, new ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction.BROWSE,
                                                                                            Util.makeChangeScreenURL(pnf.getLocalIPAddress(), "/epson-ops-papercut/scan_more/update/"+Integer.toString(numSheetsCalc))));
                    }else{

                        NextactionPostData data = new NextactionPostData(Util.EpsonHelloConstants.scanquery.CONTINUATION, Util.EpsonHelloConstants.answer.NO);
                        EpsonHelloScanAPI.nextaction(remoteIP, data);
                    }

                    break;
                case PAGELIMIT:
                        // A page-limit query is always answered NO.
                        NextactionPostData data = new NextactionPostData(Util.EpsonHelloConstants.scanquery.PAGELIMIT, Util.EpsonHelloConstants.answer.NO);
                        EpsonHelloScanAPI.nextaction(remoteIP, data);


                break;

                default:
                    break;
            }
        } else {
            Util.loggerRemarkError(log, remoteIP, " device is not initialized.: query operation = " + querydata.getScan_query());
        }

    }
    /**
     * Payload layout: job log list, job state list (either may be null), then the address.
     */
    void handleJobLogStateProcess( Message<List<Object>> message ){
        PrinterNotification pnf = PrinterNotification.getInstance();
        List<Object> dataList = message.getPayload();
        JobLogArrayList jobLogArray = (JobLogArrayList)dataList.get(0);
        JobStateArrayList jobStateArray = (JobStateArrayList)dataList.get(1);
        String remoteIP = (String)dataList.get(2);

        Util.loggerRemarkInfo( log, remoteIP, "  joblogstate_msg " );
        Device device = Util.getDeviceObject(remoteIP);

        // A missing device is only logged, and processing continues with null.
        if( device == null ){
            Util.loggerRemarkError( log, remoteIP, "  null device " );
        }
        if(jobLogArray != null) {
            // Logs are completed first. Then the stored surface counts for those jobs are removed,
            // so later APPROVED comparisons no longer find them.
            Util.ResultCode resultCode = pnf.completeJobArray(jobLogArray,device);

            pnf.removeJobStateNumSurfaces(jobLogArray,device);
            if( resultCode == Util.ResultCode.MISS_PAPER_SIZE ){

                // On a paper-size mismatch, the message is stored on the device before the panel
                // is sent to alert_top, which shows it.
                device.deviceCommon1.displayMessage = device.messageSource.getMessage( "incorrect_papersize");
                EpsonHelloBasicAPI.changescreen(remoteIP, new ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction.BROWSE,
                                                                                   Util.makeChangeScreenURL(pnf.getLocalIPAddress(), "/epson-ops-papercut/alert_top")));
            }

        }
        if(jobStateArray != null) {
            // Both flags carry across iterations. One DENY or one failed continuation check makes
            // the later jobs in the same notification see false.
            boolean isContinue = true;
            boolean icResetDeviceData = false;
            Util.loggerRemarkInfo( log, remoteIP, " job states nums = " + jobStateArray.size());
            if(jobStateArray.size()>1){
                for (JobStateData jobState : jobStateArray) {
                    Util.loggerRemarkInfo( log, remoteIP, " job id:" + jobState.getJob_id() + ":" + jobState.getJob_type() + ":" + jobState.getState() + ":" + jobState.getJob_tag());
                }
            }
            // Incremented in the log line before print jobs are skipped, so loop == 1 always means
            // the first entry of the array, even when that entry is a skipped print job.
            int loop =0;
            for (JobStateData jobState : jobStateArray) {

                if (jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.SCAN&&
                      jobState.getScan_info().getDestination().equals(Util.EpsonHelloConstants.destination.FAX.toString())) {
                    jobState.setJob_type(Util.EpsonHelloConstants.jobtype.FAX);
                }
                Util.loggerRemarkInfo( log, remoteIP," loop = "+ (++loop)+ "[job id:" + jobState.getJob_id() + ":" + jobState.getJob_type()+":"+jobState.getState() + ":" + jobState.getJob_tag()+"]");
                Util.EpsonHelloConstants.jobstate state =  jobState.getState();
                // Network and USB print jobs are never handled here.
                if (jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.NETWORK_PRINT ||
                        jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.USB_PRINT ) {
                    Util.loggerRemarkInfo( log, remoteIP," skip!"+ jobState.getJob_id() +":"+jobState.getJob_type());
                    continue;
                }

                switch (state) {
                    case PENDING:
                        // A pending scan or copy job that already has a tag is left as it is. A
                        // pending job without a tag, or of any other type, gets start job data.
                        if(jobState.getJob_tag().length()>0){
                            if (jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.SCAN) {
                                Util.loggerRemarkInfo( log, remoteIP," scan: break");
                                break;
                            }else if (jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.COPY) {
                                Util.loggerRemarkInfo( log, remoteIP," copy: break");
                                break;
                            }
                        }

                        // Built with the current isContinue. A DENY action turns isContinue off
                        // for the rest of the loop.
                        StartjobPostData data = pnf.buildStartjobPostData(device, jobState, isContinue);
                        if (data.getAction().equals(Util.EpsonHelloConstants.jobaction.DENY.toString())) {
                            isContinue = false;
                        }
                        joblogSurfaces(jobState, data);
                        if (pnf.startJobCheck(remoteIP, data)) {
                        }
                        // The surface count is stored under the job tag only when the job may
                        // continue; APPROVED compares this stored count with the job's current
                        // count.
                        if (isContinue) {
                            pnf.putJobStateNumSurfaces(data.getJob_tag(), device, jobState);
                        }
                        break;
                    case APPROVED:
                        if(jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.FAX) {

                            // Fax jobs always stop here; the comparison only chooses the log text,
                            // with equal counts logged as sending and others as receiving.
                            if (pnf.getJobStateNumSurfaces(jobState.getJob_tag()) == pnf.getNumsSurfaces(jobState)) {
                                Util.loggerRemarkInfo(log, remoteIP, " Fax being sent...break!");
                                break;
                            } else {
                                Util.loggerRemarkInfo(log, remoteIP, " Fax being received...break!(jobid = " + jobState.getJob_id() + ")");
                                break;
                            }

                        }
                        if(pnf.isIntegratedScanningJob( device,  jobState)){
                            jobState.setJob_type(Util.EpsonHelloConstants.jobtype.INTEGRATED_SCAN);
                            Util.loggerRemarkInfo( log, remoteIP,
                                                   " *** IntegratedScanningJob: !!"+ jobState.getJob_id() +":"+jobState.getNum_sheets()+"/"+jobState.getNum_impressions());

                        }
                        if(isContinue){
                            // The job proceeds when it is the first entry with a changed count, or
                            // a later entry after a reset. Example: loop 2 with no reset yet stops
                            // here. Loop 1 with an unchanged count stops when there is no job log,
                            // and otherwise sets the reset flag and proceeds.
                            if(loop != 1||pnf.getJobStateNumSurfaces(jobState.getJob_tag())!= pnf.getNumsSurfaces(jobState)){
                                if(icResetDeviceData == false &&loop>1){
                                    Util.loggerRemarkInfo( log, remoteIP, " break");
                                    break;
                                }
                            } else {
                                if(jobLogArray == null){
                                    joblogSurfaces(jobState,null);
                                    Util.loggerRemarkInfo( log, remoteIP, " break");
                                    break;
                                }
                                icResetDeviceData = true;
                                Util.loggerRemarkInfo( log, remoteIP, " icResetDeviceData = true");
                            }
                        } else {
                            // While continuation is off, the check runs without a reset, may turn
                            // isContinue back on for later jobs, and this job goes no further.
                            if(Util.ResultCode.SUCCESS ==pnf.continuationCheck(device,jobState, isContinue,false)){
                                isContinue=true;
                            }else{
                                isContinue=false;
                            }
                            Util.loggerRemarkInfo( log, remoteIP, " break");
                            break;
                        }
                        joblogSurfaces(jobState ,null);
                        // Passes the reset flag so the check can treat device data as reset once
                        // the first job's count matched.
                        if(Util.ResultCode.SUCCESS == pnf.continuationCheck(device, jobState, isContinue , icResetDeviceData)){
                            isContinue=true;
                        }else{
                            isContinue=false;
                        }
                        if(isContinue == false) {
                            // A blocked integrated scanning job that can still be cancelled is
                            // marked as aborted for exceeded quota.
                            if (  pnf.isIntegratedScanningJob( device,  jobState) && jobState.isCancelable()) {
                                Util.loggerRemarkInfo(log, remoteIP, " IntegratedScanningJob::We do not have enough funds. I will suspend! It is!");
                                pnf.setIntegratedScanningaAortedReasonQuotaExceeded(device, jobState.getJob_id());
                            }
                        }
                        continue;
                    case DENIED:
                        // Denied and canceling jobs are only logged.
                        Util.loggerRemarkInfo( log, remoteIP," "+ Util.EpsonHelloConstants.jobstate.DENIED.toString());
                        Util.loggerRemarkInfo( log, remoteIP," job id = "+jobState.getJob_id() +":transactionID = "+jobState.getJob_tag());

                        break;
                    case CANCELING:
                        Util.loggerRemarkInfo( log, remoteIP," "+ Util.EpsonHelloConstants.jobstate.CANCELING.toString());
                        Util.loggerRemarkInfo( log, remoteIP," job id = "+jobState.getJob_id() +":transactionID = "+jobState.getJob_tag());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Logging only. Types are matched by simple class name suffix, and only the first surface
     * entry's num_surfaces is printed. With StartjobPostData as the second argument, the tag is
     * taken from the post data; otherwise a line is logged only when surfaces are non-empty.
     */
    private <T,A> void joblogSurfaces(T dataObject, A subObject) {
        String className = dataObject.getClass().getSimpleName();
        String classNameSub = null;

        StartjobPostData postData = null;
        if (subObject != null) {
            classNameSub = subObject.getClass().getSimpleName();
            if (classNameSub.endsWith(StartjobPostData.class.getSimpleName()))
            postData = (StartjobPostData)subObject;
        }

        if(className.endsWith(JobStateData.class.getSimpleName())) {
            JobStateData jobState = (JobStateData)dataObject;
            ArrayList<SurfaceCountData> surList = jobState.getSurfaces();
            if (postData!=null) {
                Util.loggerRemarkInfo(log, null, " job id = " + jobState.getJob_id() + ":transactionID = " + postData.getJob_tag() + ":IP= " + jobState.getLogged_in_server());
                if (surList !=null && surList.size() > 0) {
                      Util.loggerRemarkInfo(log, null, " num_surfaces = " + surList.get(0).getNum_surfaces());
                }
            } else {
                if (surList !=null && surList.size() > 0) {
                    Util.loggerRemarkInfo( log, null," job type = " + jobState.getJob_type() + "job id = " + jobState.getJob_id() + ":transactionID = " + jobState.getJob_tag() + ":num_surfaces = " + surList.get(0).getNum_surfaces()+":num_sheets" +jobState.getNum_sheets()+":num_impressions"+jobState.getNum_impressions()+":IP= " + jobState.getLogged_in_server());
                }
            }

        }
    }


    /**
     * Returns false when the update list or its DeviceStateData is missing. When address checking
     * is off, every list with device state passes.
     */
    public boolean isToBeProcessed(List<Object> devStateList, Device device) {

        if(devStateList== null) {
            Util.loggerRemarkError( log,null, " * Communication error1 * ");
            return false;
        }

        DeviceStateData state =(DeviceStateData) Util.getDataObject(DeviceStateData.class.getSimpleName(), devStateList);
        if(state == null) {
            Util.loggerRemarkError( log,null, " * Communication error2 * ");
            return false;
        }
        if( Util.Constants.checkRequestAddress ==	true ) {
            String server = state.getSelected_server();
            // A device with no selected server is never processed.
            if (server == null || server.length() == 0) {
                Util.loggerRemarkInfo( log,null, " * The destination is difference. break!* server null");
                return false;
            }

            PrinterNotification pnf = PrinterNotification.getInstance();
            String serverIP = Util.getHostNameOrIPaddress(server);
            String deviceIP = null;
            // Without a loggedInServer, that comparison is skipped rather than failing.
            if (device.deviceCommon1.loggedInServer != null) {
                deviceIP = Util.getHostNameOrIPaddress(device.deviceCommon1.loggedInServer);
            }
            String hostName = Util.getLocalHostName();

            Util.loggerRemarkInfo(log, null, "isToBeProcessed() serverIP:" + serverIP + " / deviceIP:" + deviceIP + " / hostName:" + hostName + " / localIPAddress:" + pnf.getLocalIPAddress());
            // A selected server that cannot be resolved is treated as not addressed to this
            // server.
            if (serverIP == null) {
                Util.loggerRemarkInfo(log, null, "isToBeProcessed() skipped1");
                return false;
            } else if (serverIP.equals(pnf.getLocalIPAddress()) ||
                    (hostName != null && serverIP.equals(hostName)) ||
                    (deviceIP != null && serverIP.equals(deviceIP)) ||
                    Util.checkRequestAddress(serverIP, hostName, log)) {
                Util.loggerRemarkInfo(log, null, "isToBeProcessed() request address check: pass");
                return true;
            } else {
                Util.loggerRemarkInfo(log, null, "isToBeProcessed() skipped2");
                return false;
            }

        }else {
            Util.loggerRemarkInfo( log, null, "isToBeProcessed() request address check: false");
            return true;
        }
    }

}
