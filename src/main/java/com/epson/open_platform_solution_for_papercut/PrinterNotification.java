/*
 * Singleton that runs each device job through an accounting server: it approves or denies a job's
 * start, rechecks credit while the job runs, and bills it from the device job log when it ends.
 * buildStartjobPostData begins a transaction, refreshes costs and checks credit; continuationCheck
 * repeats the check and cancels jobs that fail; completeJobArray walks the log newest first and
 * passes each entry to completeJob, which builds copy, scan or fax details. State shared across
 * calls lives in static maps: transaction tag → Device (qmDeviceMap), tag → summed surfaces,
 * device id → pending integrated scans, and device id → highest completed job id. The last map is
 * kept in an encrypted file that is loaded when the class loads. Integrated scans are registered
 * by startIntegratedScannig and finished by completeScanIntegrationJob. setLocalIPAddress must be
 * called first, because completeJobArray(Device) returns ERROR while the address is null.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloError;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloErrorReason;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.authorizeAction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.authorizeState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.changescreenAction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.destination;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobaction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobstate;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobtype;
import com.epson.open_platform_solution_for_papercut.Util.ResultCode;
import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloScanAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseDeviceData;
import com.epson.open_platform_solution_for_papercut.hello.ResponseCheck;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.CanceljobPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.ChangeScreenPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.File_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.Folder_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.IDCardStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.LargeFormatPaperInformationData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.ShowmessagePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.StartjobPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.SurfaceCountData;
import com.epson.open_platform_solution_for_papercut.hello.data.set.scanAPI_parametersDataSet;
import com.epson.open_platform_solution_for_papercut.papercut_client.DeviceUtils;
import com.epson.open_platform_solution_for_papercut.papercut_client.DeviceUtils.CreditRemainingResponse;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.CopyDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.DeviceTransactionDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.FaxCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.FaxJobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobType;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.PriceLine;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.ScanCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.ScanJobDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.springframework.util.Base64Utils;

public class PrinterNotification {
	
	/**
	 * Created when the class loads. The constructor is private, so getInstance always returns this
	 * one object, and instance fields such as localIPAddress are shared by every caller.
	 */
	private static PrinterNotification instance = new PrinterNotification();
	private Logger log = Util.getLogger(this);

	/**
	 * Host address used to build every change-screen URL and to compare with a job log's logged-in
	 * server. It is null until setLocalIPAddress is called.
	 */
	private String localIPAddress;

	/**
	 * 作業デバイスのみを扱う MapのkeyにはtransactionID
	 */
	private static final Map<String, Device> qmDeviceMap = Collections.synchronizedMap(new HashMap<String, Device>());

	/**
	 * デバイスごとのjob_idとnum_surfacesを格納.
	 */
	private class JobInfo {
		/**
		 * deviceID and jobID together identify the device job. putJobStateNumSurfaces uses them to
		 * find and drop an older entry for the same job stored under a different tag. NumSurfaces
		 * is the sum computed by getNumsSurfaces.
		 */
		private String deviceID;
		private int jobID;
		private int NumSurfaces;

		public JobInfo(String deviceID, int jobID, int numSurfaces) {
			this.deviceID = deviceID;
			this.jobID = jobID;
			this.NumSurfaces = numSurfaces;
		}

		public String getDeviceID() {
			return deviceID;
		}

		public int getJobID() {
			return jobID;
		}

		public int getNumSurfaces() {
			return NumSurfaces;
		}
	}

	/**
	 * Keyed by transaction tag (job_tag). Entries are added by putJobStateNumSurfaces and dropped
	 * by cancelJob, removeJobStateNumSurfaces or clearQmDevice. Multi-step access is wrapped in
	 * synchronized blocks on the map itself, so iterating and removing do not interleave with
	 * other threads.
	 */
	private static final Map<String, JobInfo> jobStateNumSurfacesMap = Collections.synchronizedMap(new HashMap<String, JobInfo>());

	/**
	 * Record of one integrated scan on one device. It holds the device job id, the tag issued when
	 * the scan started, the cancelable flag last copied from job state, and the log entry once it
	 * is seen. It also holds whether the panel should change afterwards, whether the job was
	 * cancelled for quota, and whether the upload was already attempted.
	 */
	private class integratedScanningJobInfo {
		private int jobID;
		private boolean cancelable;
		private String jobTag;
		private JobLogData jobLogData;
		private boolean needChangeScren;
		private boolean abortedReasonQuotaExceeded;
		private boolean sentToPapercutServer;

		/**
		 * needChangeScren starts true, so the result screen is shown unless
		 * resetIntegratedScanningJob or cancelJob(Device) clears the flag. cancelable,
		 * abortedReasonQuotaExceeded and sentToPapercutServer start false.
		 */
		public integratedScanningJobInfo(int jobID, String jobTag) {
			this.jobID = jobID;
			this.jobTag = jobTag;
			this.needChangeScren = true;
		}

		/**
		 * Matches on the job id only. Callers first select the list for one device, so the same
		 * job id on two devices does not collide.
		 */
		public boolean isIntegratedScanningJob(int jobID) {
			if (this.getJobID() == jobID) {
				return true;
			}
			return false;
		}

		private int getJobID() {
			return jobID;
		}

		public String getJobTag() {
			return jobTag;
		}

		public void setJobTag(String jobTag) {
			this.jobTag = jobTag;
		}

		public boolean isCancelable() {
			return cancelable;
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		public JobLogData getJobLogData() {
			return jobLogData;
		}

		public void setJobLogData(JobLogData jobLogData) {
			this.jobLogData = jobLogData;
		}

		public boolean isNeedChangeScren() {
			return needChangeScren;
		}

		public void setNeedChangeScren(boolean needChangeScren) {
			this.needChangeScren = needChangeScren;
		}

		public boolean isAbortedReasonQuotaExceeded() {
			return abortedReasonQuotaExceeded;
		}

		public void setAbortedReasonQuotaExceeded(boolean abortedReasonQuotaExceeded) {
			this.abortedReasonQuotaExceeded = abortedReasonQuotaExceeded;
		}

		public boolean isSentToPapercutServer() {
			return sentToPapercutServer;
		}

		public void setSentToPapercutServer(boolean sentToPapercutServer) {
			this.sentToPapercutServer = sentToPapercutServer;
		}
	}

	/**
	 * Device id (deviceIDHello) → integrated scans in the order they were started. Every read or
	 * change of these lists happens inside a method or block synchronized on this singleton, so
	 * that lock, not the map wrapper, guards the lists.
	 */
	private static final Map<String, ArrayList<integratedScanningJobInfo>> integratedScanningJobMap = Collections.synchronizedMap(new HashMap<String, ArrayList<integratedScanningJobInfo>>());

	/**
	 * complete job ID
	 */	
	private static final ConcurrentMap<String, AtomicInteger> completeJobMap = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * DES/CBC cipher put into encrypt mode by the static block below; putCompleteJobID seals
	 * completeJobMap with it. If initialization throws, it stays unset, and writing the file then
	 * fails and is only logged.
	 */
	private static Cipher cipher;
	/**
	 * Relative to the process working directory; the file DB_DIR/DB_NAME holds the sealed
	 * completeJobMap between restarts.
	 */
	private static final String DB_DIR = "data" + File.separator + "internal";
	private static final String DB_NAME = "job-info";
	static {
		// Restores the completed-job ids before the singleton is used. It creates the data
		// directory, prepares the cipher, then, if the file exists, unseals it with the same key
		// spec and merges it into completeJobMap. Any failure (bad file, unknown algorithm, wrong
		// class) is only logged and leaves the map empty. getCompleteJobID then returns -1, and
		// completeJobArray walks the whole job log.
		Logger log = Util.getLogger("PrinterNotification");

		byte[] key = "CHANGEME".getBytes();
		ObjectInputStream ois = null;
		
		try {
			Files.createDirectories(Paths.get(DB_DIR));
			File file = new File(DB_DIR + File.separator + DB_NAME);
			SecretKeySpec skp = new SecretKeySpec(key, "DES");
			// CBC picks a random IV at init. SealedObject stores the cipher parameters with the
			// sealed bytes, so getObject(skp) can decrypt later without this code keeping the IV.
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skp);
			if (file.exists()) {
				ois = new ObjectInputStream(new FileInputStream(file));
				SealedObject so2 = (SealedObject) ois.readObject();
				ConcurrentMap<String, AtomicInteger> tmpMap = 
						(ConcurrentMap<String, AtomicInteger>) so2.getObject(skp);
				// A stored map that is empty adds nothing, so it is neither merged nor logged.
				if (tmpMap.size() > 0) {
					completeJobMap.putAll(tmpMap);
					Util.loggerRemarkInfo(log, null, " Read: completeJobMap size=" + completeJobMap.size());
				}
			}
		} catch (Exception e) {
			Util.loggerRemarkError(log, null, " completeJobMap1: " + e.toString() + "," + e.getMessage());
		} finally {
			try {
				if(ois != null) ois.close();
			} catch (IOException e) {
				Util.loggerRemarkError(log, null, " completeJobMap2: " + e.toString() + "," + e.getMessage());
			}
		}
	}
	
	public static PrinterNotification getInstance() {
		return instance;
	}

	private PrinterNotification() {	}

	/**
	 * Reads the device in two steps. checkforupdate reports which sections changed, and that reply
	 * becomes the getdevicedata request body. DEVICE_STATE is always added to the request, plus
	 * AUTHORIZATION when called from the monitor. Returns null on an error reply to the first
	 * call, or when the second reply is empty or fails to parse. Otherwise it returns the parsed
	 * objects, which callers search by type with Util.getDataObject.
	 */
	public List<Object> checkDeviceUpdate(String deviceIP, boolean fromDeviceMonitor) {
		Util.loggerRemarkInfo(log, deviceIP, " checkDeviceUpdate" + (fromDeviceMonitor ? ": fromDeviceMonitor" : " "));
		String resJson = EpsonHelloBasicAPI.checkforupdate(deviceIP);
		Util.loggerRemarkInfo(log, deviceIP, " checkforupdate ::" + resJson);

		ResponseCheck chk = new ResponseCheck();
		if (chk.errorOccurred(resJson)) {
			ErrorResponseData data = chk.getErrorData();
			Util.loggerRemarkError(log, deviceIP, " error: " + data.getError() + "/" + data.getReason());
			return null;
		}

		// The update reply is turned into the request, so the device is asked only for the
		// sections it reported as changed, plus the ones added below.
		GetdevicePostData bodydata = new GetdevicePostData(resJson, 0, true);
		if (bodydata.getSection().contains(HelloKey.DEVICE_STATE.toString()) == false) {
			bodydata.getSection().add(HelloKey.DEVICE_STATE.toString());
		}
		// AUTHORIZATION section is added only for device monitoring
		if (fromDeviceMonitor && bodydata.getSection().contains(HelloKey.AUTHORIZATION.toString()) == false) {
			bodydata.getSection().add(HelloKey.AUTHORIZATION.toString());
		}
		resJson = EpsonHelloBasicAPI.getdevicedata(deviceIP, bodydata, fromDeviceMonitor);

		List<Object> retList = deviceDataWork(resJson);

		// With the dump flag on, the whole reply is logged once per matching section, so a request
		// holding both job sections writes it twice.
		if (Util.Constants.isDumpJobstateJoblog) {
			if (bodydata.getSection().contains(HelloKey.JOB_LOG.toString())) {
				Util.loggerRemarkInfo(log, deviceIP, " Dump_job_log: " + resJson);
			}
			if (bodydata.getSection().contains(HelloKey.JOB_STATE.toString())) {
				Util.loggerRemarkInfo(log, deviceIP, " Dump_job_state: " + resJson);
			}
		}
		return retList;
	}

	public List<Object> checkDevicState(String deviceIP, Boolean fromDeviceMonitor) {
		// Always asks for device state plus authorization, whatever changed since the last poll.
		GetdevicePostData bodydata = new GetdevicePostData(Arrays.asList(HelloKey.DEVICE_STATE.toString(), HelloKey.AUTHORIZATION.toString()), 0, true);
		String resJson = EpsonHelloBasicAPI.getdevicedata(deviceIP, bodydata, fromDeviceMonitor);
		// Element 0 is getStackTrace and element 1 is this method, so index 3 is the caller's
		// caller. When that frame is monitorAllDevices, the log line is skipped, which keeps the
		// monitor's periodic polls out of the log.
		StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
	    if (steArray.length > 4) {
	        StackTraceElement ste = steArray[3];
	        StringBuilder sb = new StringBuilder();
	        sb.append(ste.getMethodName());
	        // 监视线程不打印日志，其他都打印
	        if (sb.indexOf("monitorAllDevices") == -1) {
	        	Util.loggerRemarkInfo(log, deviceIP, " checkDevicState");
	        }
	    }
		List<Object> retList = deviceDataWork(resJson);
		return retList;
	}

	public JobLogArrayList getJoblog(String deviceIP) {
		// Returns whatever Util.getDataObject finds for the JobLogArrayList type in the parsed
		// reply. completeJobArray and removeJobStateNumSurfaces check the result for null before
		// walking it.
		GetdevicePostData bodydata = new GetdevicePostData(Arrays.asList(HelloKey.JOB_LOG.toString()), 0, true);
		String resJson = EpsonHelloBasicAPI.getdevicedata(deviceIP, bodydata, false);
		List<Object> retList = deviceDataWork(resJson);
		return (JobLogArrayList) Util.getDataObject(JobLogArrayList.class.getSimpleName(), retList);
	}

	public JobStateArrayList getJobState(String deviceIP) {
		// Same pattern for the JOB_STATE section. cancelJob(Device) and checkJobState iterate over
		// the result.
		GetdevicePostData bodydata = new GetdevicePostData(Arrays.asList(HelloKey.JOB_STATE.toString()), 0, true);
		String resJson = EpsonHelloBasicAPI.getdevicedata(deviceIP, bodydata, false);
		List<Object> retList = deviceDataWork(resJson);
		return (JobStateArrayList) Util.getDataObject(JobStateArrayList.class.getSimpleName(), retList);
	}

	public List<Object> deviceDataWork(String resJson) {
		// Single parse point for getdevicedata replies. Null or empty text and any error reported
		// by the parser both give null, so callers must check for null before searching the list.
		if (resJson == null || resJson.equals("")) {
			return null;
		}
		ParseDeviceData parser = new ParseDeviceData();
		List<Object> retList = parser.parseData(resJson);
		if (parser.errorOccurred()) {
			return null;
		}
		return retList;
	}

	public boolean cardValueCheck(IDCardStateData idCardState) {
		// The card value arrives Base64-encoded. It is hex-encoded only for the log line. The card
		// is accepted when the value is non-null and decodes to at least one byte. For example, a
		// value decoding to 3 bytes gives a 6-character hex string and passes; an empty value
		// decodes to no bytes and fails.
		String base64 = idCardState.getCard_value();
		byte[] decVal = base64 == null ? new byte[0] : Base64Utils.decodeFromString(base64);
		String val = new String(Hex.encodeHex(decVal));
		if (base64 == null || val == null || val.length() < 1) {
			Util.loggerRemarkInfo(log, "", " ID Card ceck:NG!! ::" + "touch_count = " + idCardState.getTouch_count() + "/card_value = " + val);
			return false;
		}
		Util.loggerRemarkInfo(log, "", " ID Card ceck:OK!! :" + "touch_count = " + idCardState.getTouch_count() + "/card_value = " + val);
		return true;
	}

	public boolean preCheckCardProcess(Device device) {
		// Decides whether a card swipe may go on to a new login. Logged in with card-swipe logout
		// enabled: it switches the panel to this app and, if that is accepted, logs out and
		// returns false. Logged out on the native screen: it returns false. Every other case
		// returns true, including missing authorization data, a refused screen change and logout
		// not allowed.
		String IP = device.deviceCommon1.addressIP;

		// 現在の状態を確認し、ログインされているならば、printerとscanner両方がlogoutされているか確認
		GetdevicePostData data = new GetdevicePostData(Arrays.asList(
				HelloKey.AUTHORIZATION.toString(),
				HelloKey.DEVICE_STATE.toString()
				), false);
		String resJson = EpsonHelloBasicAPI.getdevicedata(IP, data, false);
		List<Object> retList = deviceDataWork(resJson);
		AuthorizationData authData = (AuthorizationData) Util.getDataObject(AuthorizationData.class.getSimpleName(), retList);
		DeviceStateData devStateData = (DeviceStateData) Util.getDataObject(DeviceStateData.class.getSimpleName(), retList);
		if (authData != null && authData.getState() == authorizeState.LOGIN) {
			Util.loggerRemarkInfo(log, IP, " Already logged in state!!:Printer = " + devStateData.getPrinter() 
			+ ":scanner = " 
			+ devStateData.getScanner());
			if (device != null) {
				if (device.deviceCommon1.cardSwipeLogoutEnable) {
					// Change screen, then log out
					ChangeScreenPostData changeScreenPostData = new ChangeScreenPostData(changescreenAction.BROWSE,
							Util.makeChangeScreenURL(getLocalIPAddress(), "/epson-ops-papercut"));
					// The panel is moved off the user's session before the logout. The logout is
					// sent only if the screen change was accepted, and the logout reply is only
					// logged.
					resJson = EpsonHelloBasicAPI.changescreen(IP, changeScreenPostData);
					Util.loggerRemarkInfo(log, IP, " changescreen!!" + resJson);
					if (Util.responseCheck(resJson) == true) {
						AuthorizePostData authPostData = new DataBuilder().createAuthorizePostData(authorizeAction.LOGOUT, device);
						resJson = EpsonHelloBasicAPI.authorize(IP, authPostData);
						Util.loggerRemarkInfo(log, IP, " logout!!" + resJson);
						return false;
					}
				} else {
					Util.loggerRemarkInfo(log, IP, " Card swipe log out is not allowed!!");
				}
			}
		} else if (authData != null && authData.getState() == authorizeState.LOGOUT) {
			Util.loggerRemarkInfo(log, IP, " Now,logged_out state!!");
			if (devStateData.getScreen() == deviceState.NATIVE) {
				return false;
			}
		}
		return true;
	}

	public boolean startJobCheck (String remoteIP, StartjobPostData data) {
		// Sends the approve or deny decision to the device. On an error reply, the device stored
		// under the job's tag is dropped so no mapping is left for a job that never started.
		// Returns whether the device accepted the decision.
		String res = EpsonHelloBasicAPI.startjob(remoteIP, data);
		if (new ResponseCheck().errorOccurred(res)) {
			removeQmDevice(data.getJob_tag());
			Util.loggerRemarkError(log, remoteIP, " startjob::" + res);
			return false;
		} else {
			Util.loggerRemarkInfo(log, remoteIP, " startjob::success");
			return true;
		}
	}

	public StartjobPostData buildStartjobPostData(Device device, JobStateData jobState, boolean isContinue) {
		// Turns a job-start request into an approve or deny answer. With isContinue false, the
		// result stays ERROR and no transaction is begun. Otherwise a transaction is begun; on
		// success a tag combining transaction id and invoice option is created, the device is
		// stored under it, and the user's credit is checked for this job. Only a SUCCESS credit
		// check approves. Any denial removes the stored mapping and sends "jobDeny" as the tag.
		String deviceIP = device.deviceCommon1.addressIP;
		String transactionIdMemorizePrinter = "";

		jobaction action = jobaction.DENY;
		String displayMessage = "";
		ResultCode result = isContinue ? ResultCode.SUCCESS : ResultCode.ERROR;
		if (isContinue) {
			result = BeginTransaction(device, jobState.getJob_type(), jobState.getSso_user_id());
			if (device.deviceCommon1.transacionGetResult != null) {
				Util.loggerRemarkInfo(log, deviceIP, " availableCredit = " + device.deviceCommon1.transacionGetResult.availableCredit + ":balance = " + device.deviceCommon1.transacionGetResult.balance);
			}
		}
		if (result == ResultCode.SUCCESS) {
			// The tag returned to the device is the key later used by getQmDevice and completeJob
			// to find this transaction again.
			transactionIdMemorizePrinter = creatTransactionIdMemorizePrinter(device);
			putQmDevice(transactionIdMemorizePrinter, device);
			action = jobaction.DENY;
			result = checkUsersCredit(device,  jobState);
			if (result == ResultCode.SUCCESS) {
				action = jobaction.APPROVE;
			}
			else if (result == ResultCode.INSUFFICIENT_CREDIT) {
				if (isValidCredit(device)) {
					displayMessage = device.messageSource.getMessage("insufficient_credit");
				}
				else {
					displayMessage = device.messageSource.getMessage("insufficient_credit");
				}
			}
			else if (result == ResultCode.MISS_PAPER_SIZE) {
				displayMessage = device.messageSource.getMessage("incorrect_papersize");
			}
			else {
				displayMessage = device.messageSource.getMessage("generic_error");
			}
			// Stored only when a transaction was begun; it is empty when the job is approved and
			// holds the refusal text otherwise.
			device.deviceCommon1.displayMessage = displayMessage;
		}
		else {
			displayMessage = device.messageSource.getMessage("cannot_begin_transaction");
			// Only a plain ERROR from beginning the transaction resets every device. Other failure
			// codes just deny this job.
			if (result == ResultCode.ERROR) {
				DeviceManager.getInstance().resetAllWithoutRemoveDevices();
			}
		}

		if (action == jobaction.DENY) {
			removeQmDevice(transactionIdMemorizePrinter);
			transactionIdMemorizePrinter = "jobDeny";
		}
		Util.loggerRemarkInfo(log, deviceIP, " " + action.toString());
		return new StartjobPostData(action, jobState.getJob_id(), displayMessage, transactionIdMemorizePrinter);
	}

	public ResultCode continuationCheck(Device device, JobStateData jobState, boolean isContinue, boolean isBeginTransaction) {
		// Rechecks a running job. With isContinue false, the job is cancelled with the credit
		// message and ERROR is returned. With isBeginTransaction set, a new transaction is begun
		// and, if that succeeds, the device is stored under the job's tag. The device stored for
		// the tag then replaces the passed one, so credit is checked against the transaction that
		// owns the job. Tagless copies are cancelled, scans with tracking off pass, and the rest
		// get a cost refresh and a credit check.
		String deviceIP = device.deviceCommon1.addressIP;
		if (!isContinue) {
			cancelJob(device, jobState.getJob_id(), jobState.getJob_tag(), true);
			return ResultCode.ERROR;
		}

		if(isBeginTransaction) {
			Util.loggerRemarkInfo(log, deviceIP, " **** reBegin " + jobState.getJob_id() + ":" + jobState.getJob_tag());
			ResultCode result = BeginTransaction(device, jobState.getJob_type(), jobState.getSso_user_id());
			if (result == ResultCode.SUCCESS) {
				putQmDevice(jobState.getJob_tag(), device);
			}
			else if(result == ResultCode.ERROR) {
				DeviceManager.getInstance().resetAllWithoutRemoveDevices();
			}
			// Set to PENDING whatever the begin result. setCheckpages then counts one page for
			// every type except MEM_PRINT, whose surface counts are still used.
			jobState.setState(jobstate.PENDING);
		}

		String jobTag = jobState.getJob_tag();
		// 集合扫描的job_tag为空
		if (jobTag == null || jobTag.length() == 0) {
			// Falls back to the tag recorded by putIntegratedScanningJoblist. It stays null for
			// unregistered jobs, and getQmDevice then returns null, so the caller's device is
			// kept.
			jobTag = getIntegratedScanningJobTag(device.deviceCommon1.deviceIDHello,
					jobState.getJob_id());
		}
		Device deviceTemp = getQmDevice(jobTag);
		if (deviceTemp != null) {
			device = deviceTemp;
		}
		// job_tagの無いCOPYはキャンセル
		if (jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.COPY) { 
			if ((jobState.getJob_tag() == null || jobState.getJob_tag().length() == 0)) {
				// Passed with showMessage false, so no credit message appears on the panel for a
				// copy rejected only for lacking a tag.
				cancelJob(device, jobState.getJob_id(), jobState.getJob_tag(), false);
				return ResultCode.ERROR;
			}
		}

		// 扫描用户跟踪管理关闭时跳过
		if ((jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.SCAN
				|| jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.INTEGRATED_SCAN)
				&& !device.deviceCommon1.getDeviceFunctionSCANNER()) {
			return ResultCode.SUCCESS;
		}
		
		ResultCode resultCode;

		// pageCostsを更新する
		if (ResultCode.SUCCESS != (resultCode = resetPageCosts(device, jobState.getJob_type(), jobState.getSso_user_id()))) {
			// A failed cost refresh cancels without the credit message and returns its own code. A
			// failed credit check below cancels with the message.
			cancelJob(device, jobState.getJob_id(), jobState.getJob_tag(), false);
			return resultCode;
		}

		if (ResultCode.SUCCESS != (resultCode = checkUsersCredit(device, jobState))) {
			cancelJob(device, jobState.getJob_id(), jobState.getJob_tag(), true);
			return resultCode;
		}
		return ResultCode.SUCCESS;
	}
	public ResultCode continuationCheck(Device device, JobStateData jobState) {
		// Same lookup and checks as the overload above, but it never begins a transaction,
		// resolves tagless integrated scans or cancels the job. It only returns the first
		// non-SUCCESS code, or SUCCESS.
		Device deviceTemp = getQmDevice(jobState.getJob_tag());
		if (deviceTemp != null) {
			device = deviceTemp;
		}
		// 扫描用户跟踪管理关闭时跳过
		if ((jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.SCAN
				|| jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.INTEGRATED_SCAN)
				&& !device.deviceCommon1.getDeviceFunctionSCANNER()) {
			return ResultCode.SUCCESS;
		}
		ResultCode resultCode;
		if (ResultCode.SUCCESS != (resultCode = resetPageCosts(device, jobState.getJob_type(), jobState.getSso_user_id()))) {
			return resultCode;
		}

		if (ResultCode.SUCCESS != (resultCode = checkUsersCredit(device, jobState))) {
			return resultCode;
		}
		return ResultCode.SUCCESS;
	}

	public void cancelJob(Device device, int jobID, String jobTag, boolean showMessage) {
		// Cancels one device job, except a registered integrated scan whose last reported state
		// was not cancelable; that returns without calling the device or touching the maps. A
		// cancelable integrated scan is marked as cancelled for quota and its message suppressed,
		// so completeScanIntegrationJob reports it as cancelled and shows its own alert. Whether
		// or not the cancel succeeds, the tag's surface-count and device entries are removed
		// afterwards.
		String deviceIP = device.deviceCommon1.addressIP;
		CanceljobPostData canceljobPostData;

		Util.loggerRemarkInfo(log, deviceIP, " job stop !!!");
		// 判定该job是否为集合扫描，是的话判定是否可以被取消
		synchronized (this) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(device.deviceCommon1.deviceIDHello);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.getJobID() == jobID) {
					if (!info.isCancelable()) {
						Util.loggerRemarkInfo(log, deviceIP, " job stop !!! NOT cancelable");
						return;
					}
					else {
						info.setAbortedReasonQuotaExceeded(true);
						showMessage = false;
						break;
					}
				}
			}
		}
		}
		canceljobPostData = new CanceljobPostData(jobID);
		String res = EpsonHelloBasicAPI.canceljob(deviceIP, canceljobPostData);
		if (new ResponseCheck().errorOccurred(res)) {
			Util.loggerRemarkError(log, deviceIP, " canceljob:" + res);
		}
		else {
			// The panel message is shown only when the cancel succeeded and showMessage is still
			// true; it is always the insufficient-credit text.
			if (showMessage) {
				Util.loggerRemarkInfo(log, deviceIP, " canceljob: success");
				String displayMessage = device.messageSource.getMessage("insufficient_credit");
				ShowmessagePostData showmessagePostData = new ShowmessagePostData(displayMessage);
				res = EpsonHelloBasicAPI.showmessage(deviceIP, showmessagePostData);
				if (new ResponseCheck().errorOccurred(res)) {
					Util.loggerRemarkError(log, deviceIP, " showmessage:" + res);
				}
			}
		}

		removeJobStateNumSurfaces(jobTag);
		removeQmDevice(jobTag);
	}
	public void cancelJob(Device device) {
		// Cancels every job the device currently reports as cancelable and only logs the others.
		// For each successful cancel, the matching integrated scan, if any, is marked as not
		// needing a screen change, so its later completion leaves the panel alone. Unlike the
		// other overload, it does not touch the tag or surface maps.
		String deviceIP = device.deviceCommon1.addressIP;
		
		JobStateArrayList JobStateList = getJobState(deviceIP);
		Util.loggerRemarkInfo(log, deviceIP, " JobStateList(size= " + JobStateList.size() + " )");

		for (JobStateData stateData : JobStateList) {
			CanceljobPostData canceljobPostData;
			int jobid = stateData.getJob_id();

			//判定该job是否可以被取消
			if (stateData.isCancelable()) {
				canceljobPostData = new CanceljobPostData(jobid);
				String res = EpsonHelloBasicAPI.canceljob(deviceIP, canceljobPostData);
				if (new ResponseCheck().errorOccurred(res)) {
					Util.loggerRemarkError(log, deviceIP, " canceljob:" + res);
				}
				else {
					Util.loggerRemarkInfo(log, deviceIP, " canceljob: success(jobid= " + jobid + " )");
					setIntegratedScanningJobNeedChangeScreen(device, jobid, false);
				}
			} else {
				Util.loggerRemarkError(log, deviceIP, " cancelable: false: " + jobid);
			}
		}
	}

	/**
	 * Can I run it in the machine? True: Yes False: Insufficient credit
	 */
	public boolean isValidCredit(Device device) {
		// False only when the balance is positive and the available credit is exactly zero. For
		// example, balance 5.0 with credit 0 gives false, and balance 0 with credit 0 gives true.
		// transacionGetResult must be set.
		return !(device.deviceCommon1.transacionGetResult.balance > 0
				&& device.deviceCommon1.transacionGetResult.availableCredit == 0);
	}

	private ResultCode BeginTransaction(Device device, jobtype jobType, String jobSsoUserId) {
		// Chooses the shared account and begins the transaction. If the job's SSO user is non-null
		// and differs from the shared account's user name, and the job is an interruption, an
		// empty account id is passed. Every other combination reuses the stored shared account id;
		// a null SSO user counts as matching.
		String deviceIDPaperCut = device.deviceCommon1.deviceIDPaperCut;
		String username = device.deviceCommon1.username;
		String sharedAccountId = null;
		if (jobSsoUserId != null && (!jobSsoUserId.equals(device.deviceCommon1.transactionSharedAccountUserName))) {
			if (device.deviceCommon1.helloInterruptionJob != null &&  device.deviceCommon1.helloInterruptionJob) {
				sharedAccountId = "";
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " BeginTransaction: jobsSsoUserId != transaction user, interrupt:yes, sharedAccountID: " + sharedAccountId);
			}
			else {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " BeginTransaction: jobsSsoUserId != transaction user, interrupt:no, sharedAccountID: " + sharedAccountId);
			}
		}
		else {
			if (device.deviceCommon1.helloInterruptionJob != null &&  device.deviceCommon1.helloInterruptionJob) {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " BeginTransaction: jobsSsoUserId == transaction user, interrupt:yes, sharedAccountID: " + sharedAccountId);
			}
			else {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " BeginTransaction: jobsSsoUserId == transaction user, interrupt:no, sharedAccountID: " + sharedAccountId);
			}
		}

		// A missing transaction result is replaced with an empty DeviceTransactionDetails, so
		// later reads of its fields do not hit null, even on the scan-tracking-off shortcut below.
		if (device.deviceCommon1.transacionGetResult == null) {
			Util.loggerRemarkError(log, device.deviceCommon1.addressIP, " transacionGetResult is null !!");
			device.deviceCommon1.transacionGetResult = new DeviceTransactionDetails();
		}
		// 扫描用户跟踪管理关闭时跳过
		if ((jobType == Util.EpsonHelloConstants.jobtype.SCAN
				|| jobType == Util.EpsonHelloConstants.jobtype.INTEGRATED_SCAN)
				&& !device.deviceCommon1.getDeviceFunctionSCANNER()) {
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " Scan Tracking OFF : skip 'beginDeviceTransaction'");
			return ResultCode.SUCCESS;
		}
		// Costs are refreshed before the transaction begins. Any failure there is reported as
		// ERROR rather than its own code, which buildStartjobPostData then turns into a reset of
		// all devices.
		if(resetPageCosts(device, jobType, jobSsoUserId) != ResultCode.SUCCESS) {
			return ResultCode.ERROR;
		}
		ResultCode resultCode = device.beginDeviceTransaction(deviceIDPaperCut, username, sharedAccountId);
		return resultCode;
	}

	private ResultCode resetPageCosts(Device device, jobtype jobType, String jobSsoUserId) {
		// Refreshes the cost data that checkUsersCredit reads, using the same shared-account
		// choice as BeginTransaction. COPY and MEM_PRINT price every paper size and option
		// combination. Scans fetch the scan cost model with retry only when none is cached. FAX
		// always fetches its model. Any other type returns ERROR.
		List<String> paperSizes = Util.EpsonHelloConstants.getAllPaperSizeString(true);
		String deviceIDPaperCut = device.deviceCommon1.deviceIDPaperCut;
		String username = device.deviceCommon1.username;
		String sharedAccountId = null;
		if (jobSsoUserId != null && (!jobSsoUserId.equals(device.deviceCommon1.transactionSharedAccountUserName))) {
			if (device.deviceCommon1.helloInterruptionJob != null &&  device.deviceCommon1.helloInterruptionJob) {
				sharedAccountId = "";
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " resetPageCosts: jobsSsoUserId != transaction user, interrupt:yes, sharedAccountID: " + sharedAccountId);
			}
			else {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " resetPageCosts: jobsSsoUserId != transaction user, interrupt:no, sharedAccountID: " + sharedAccountId);
			}
		}
		else {
			if (device.deviceCommon1.helloInterruptionJob != null &&  device.deviceCommon1.helloInterruptionJob) {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " resetPageCosts: jobsSsoUserId == transaction user, interrupt:yes, sharedAccountID: " + sharedAccountId);
			}
			else {
				sharedAccountId = device.deviceCommon1.transactionSharedAccountId;
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " resetPageCosts: jobsSsoUserId == transaction user, interrupt:no, sharedAccountID: " + sharedAccountId);
			}
		}
		switch (jobType) {
			case COPY:
			case MEM_PRINT:
				List<PriceLine> priceLines = DeviceUtils.buildPriceLineCombinations(paperSizes, false, false);
				return device.calculateCopierPageCosts(deviceIDPaperCut, username, sharedAccountId, priceLines);
			case INTEGRATED_SCAN:
			case SCAN:
				// A cached scan cost model is reused, so scan prices are fetched once per device
				// state rather than on every check.
				if (device.deviceCommon1.scanCostGetResult == null) {
					return device.getScanCostModelWithRetry(deviceIDPaperCut, username, sharedAccountId);
				}
				return ResultCode.SUCCESS;
			case FAX:
				return device.getFaxCostModel(deviceIDPaperCut, username, sharedAccountId);
			default:
				return ResultCode.ERROR;
		}
	}

	public ResultCode completeJobArray(Device device) {

		// Entry point for a full completion pass; it requires the local address set by
		// setLocalIPAddress.
		if (localIPAddress == null) {
			return ResultCode.ERROR;
		}
		String deviceIP = device.deviceCommon1.addressIP;
		Util.loggerRemarkInfo(log, deviceIP, " * resetIntegratedScanningJob * ");
		// Clears the screen-change flag of every pending integrated scan on the device first, so
		// integrated scans completed by this pass leave the panel as it is.
		resetIntegratedScanningJob(device.deviceCommon1.deviceIDHello);
		JobLogArrayList jobLogArray = getJoblog(deviceIP);
		return completeJobArray(jobLogArray, device);
	}
	public ResultCode completeJobArray(JobLogArrayList jobLogArray, Device device) {
		// Bills finished jobs newer than the last one recorded for the device. The log is walked
		// newest first whatever its order, and the walk stops at the stored job id, so each job is
		// reported once across calls. A NO_JOB result, a paper-size miss or an ERROR stops the
		// walk; ERROR also resets every device. A null or empty log and a final NO_JOB both return
		// SUCCESS.
		assert localIPAddress != null;

		String deviceIP = device.deviceCommon1.addressIP;
		ResultCode result = ResultCode.NO_JOB;

		if (jobLogArray != null) {
			int latestCompleteJobID = getCompleteJobID(device);
			Util.loggerRemarkInfo(log, deviceIP, " CompleteTransaction :" + "(last job:" + latestCompleteJobID + ")");
			if (jobLogArray.size() > 0) {
				int start_id = jobLogArray.get(0).getJob_id();
				int end_id = jobLogArray.get(jobLogArray.size() - 1).getJob_id();
				// For example, ids [7,8,9] are ascending, so i=0 reads index 2 (job 9), then 8,
				// then 7; [9,8,7] is read from index 0. With stored id 8, only job 9 is processed
				// in either order.
				boolean isAscending = (start_id <= end_id);
				for (int i = 0; i < jobLogArray.size(); i++) {
					int idx = isAscending ? jobLogArray.size() - 1 - i : i;
					JobLogData joblog = jobLogArray.get(idx);
					// When the stored id is absent from the log (for example -1 on first run), the
					// loop runs over every entry.
					if (joblog.getJob_id() == latestCompleteJobID) {
						Util.loggerRemarkInfo(log, deviceIP,
								" job:" + joblog.getJob_id() + ": Since it's completed transaction, exit from the loop");
						break;
					}
					if(checkJoblog(joblog, device)) {
						// 宛先がFAXのSCANはFAXとして扱う
						if (jobtype.getEnum(joblog.getJob_type()) == jobtype.SCAN) {
							if (joblog.getScan_info().getDestination().equals(destination.FAX.toString())) {
								joblog.setJob_type(jobtype.FAX.toString());
							}
						}
						Util.loggerRemarkInfo(log, deviceIP,
								" job id = " + joblog.getJob_id() + ":transactionID = "
								+ joblog.getJob_tag() + ":job_type = " + joblog.getJob_type()
								+ ":state = " + joblog.getState() + " (sn:" + joblog.getSequential_number() + ")");

						result = completeJob(joblog, device);
						Util.loggerRemarkInfo(log, deviceIP, " completeJob::" + result);
						if (result == ResultCode.NO_JOB) {
							// 出力なし
							break;
						}
						if (result == ResultCode.MISS_PAPER_SIZE) {
							Util.loggerRemarkInfo(log, deviceIP, "    convertAreaToSizeForCopy MISS_PAPER_SIZE   ");
							break;
						} else if (result == ResultCode.ERROR) {
							DeviceManager.getInstance().resetAllWithoutRemoveDevices();
							Util.loggerRemarkInfo(log, deviceIP, "    resetAll     ");
							break;
						}
					}
				}
			}
		}

		return  result == ResultCode.NO_JOB ? ResultCode.SUCCESS : result;
	}

	 private boolean checkJoblog(JobLogData joblog, Device device) {
		// Filters log entries down to those this server should bill. With address checking on, an
		// entry needs a logged-in server. Unless that server matches this host's IP, host name or
		// the server recorded for the device, it must also pass Util.checkRequestAddress. A
		// registered integrated scan is completed here and reported as handled (false), so the
		// caller does not bill it a second time. Entries without a tag are skipped.
		String joblogIP = Util.getHostNameOrIPaddress(joblog.getLogged_in_server());
		String deviceIP = Util.getHostNameOrIPaddress(device.deviceCommon1.loggedInServer);
		String hostName = Util.getLocalHostName();
		if (Util.Constants.checkRequestAddress) {
			if (joblogIP == null) {
				Util.loggerRemarkInfo(log, null, "checkJoblog skipp 1");
				return false;
			}
			if (!joblogIP.equals(getLocalIPAddress())) {
				// The extra address check runs only when the entry's server differs from both the
				// local host name and the device's recorded server; a null name or server counts
				// as different.
				if ((hostName == null || (hostName != null && !joblogIP.equals(hostName)))
						&& (deviceIP == null || (deviceIP != null && !joblogIP.equals(deviceIP)))) {
					if (!Util.checkRequestAddress(joblogIP, hostName, log)) {
						Util.loggerRemarkInfo(log, null, "checkJoblog skipp 2");
						return false;
					}
				}
			}
		}
		// Returns false after completing the scan here, so completeJobArray does not call
		// completeJob again for this entry.
		if (getJobtagFromIntegratedScanningJobMap(device, joblog)) {
			completeScanIntegrationJob(joblog, device);
			return false;
		}
		if (joblog.getJob_tag() == null || joblog.getJob_tag().length() == 0) {
			return false;
		}
		return true;
	}
	 
	 public boolean checkScanStatusTask(String deviceID, int jobID) {
		// Looks for a live status-polling thread for this device and job among all active threads.
		// The array is sized from activeCount, which is an estimate. Any exception during the scan
		// is logged and reported as false.
		Thread[] threads = new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		try {
			for (Thread thread : threads) {
				// Within this class, only completeScanIntegrationJob gives a thread this name, and
				// only for CheckIntegratedScanJobStatusTask, which is what the casts rely on.
				if (thread.getName() != null && thread.getName().equals("scanStatusTask")) {
					if (((CheckIntegratedScanJobStatusTask) thread).getDeviceID().equals(deviceID) 
							&& ((CheckIntegratedScanJobStatusTask) thread).getScanJobID() == jobID) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Util.loggerRemarkError(log, null, "checkScanStatusTask: " + e.toString() + "," + e.getMessage());
		}
		return false;
	}

	/**
	 * 集合扫描ジョブを完了させ、PaperCutへ送信し、機器の画面を切り替える
	 * @param joblog
	 * @param device
	 */
	private void completeScanIntegrationJob(JobLogData joblog, Device device) {
		// Uses the tag saved at scan start to find the device that owns the scan's transaction, so
		// credit and costs come from that transaction rather than the polling device.
		String deviceIP = device.deviceCommon1.addressIP;
		String deviceID = device.deviceCommon1.deviceIDHello;
		int jobID = joblog.getJob_id();
		String jobTag = getIntegratedScanningJobTag(deviceID, jobID);
		Device deviceTemp = getQmDevice(jobTag);
		if (deviceTemp != null) {
			device = deviceTemp;
		}
		// 当线程尚在执行
		if (checkScanStatusTask(deviceID, jobID)) {
			Util.loggerRemarkInfo(log, deviceIP, " integrated Scanning  BREAK!!");
			return;
		}
		Util.loggerRemarkInfo(log, deviceIP, " integrated Scanning!!" + joblog.getState() + ":" + jobID);
		ResultCode resultCode = ResultCode.SUCCESS;
		String reason = Util.Constants.reasonString.get("SUCCESS");
		String reasonMessage = "success";
		boolean isChangeScreen = isIntegratedScanningJobNeedChangeScren(device, jobID);
		boolean usersCreditOK = true;
			// An aborted job whose screen flag is cleared skips the credit check. Every other case
			// checks credit for the log's sheet count, which always passes when scan tracking is
			// off.
			if (joblog.getState() == Util.EpsonHelloConstants.jobstate.ABORTED 
					&& isChangeScreen == false) {
				usersCreditOK = true;
			}
			else {
			if (ResultCode.SUCCESS != checkUsersCreditForIntegratedScan(device, joblog.getNum_sheets())) {
				usersCreditOK = false;
			}
			}
		// クォータ超過でキャンセルされたか
		boolean abortedReasonQuotaExceeded = checkAbortedReasonQuotaExceeded(device, joblog.getJob_id());
		Util.loggerRemarkInfo(log, deviceIP, 
				" !! isChangeScreen: " + isChangeScreen + "  usersCreditOK: " + usersCreditOK);

		// 未送信のときのみ送信
		if (!isIntegratedScanningaJobSent(deviceID, jobID)) {
			// Short-circuit order means the upload runs only for a DONE job that was not cancelled
			// for quota and whose credit passed; any of those conditions, or a failed upload,
			// turns the reason into CANCELLED. The job is marked sent either way, so a later pass
			// never retries the upload.
			if (joblog.getState() != Util.EpsonHelloConstants.jobstate.DONE
					|| abortedReasonQuotaExceeded
					|| !usersCreditOK
					|| sendToPaperCutServer(device, isChangeScreen) != ResultCode.SUCCESS) {
				reason = Util.Constants.reasonString.get("CANCELLED");
				reasonMessage = "cancel";
				Util.loggerRemarkInfo(log, deviceIP, 
						" aborted !!! user=" + (device.deviceCommon1.displayUsername != null ? device.deviceCommon1.displayUsername : "null")
								+ ":" + joblog.getAborted_reason());
			}
			setIntegratedScanningaJobSent(deviceID, jobID);
		}
		// The per-device FTP folder created by startIntegratedScannig is removed whether or not
		// the upload happened.
		UtilFtp.deleteSubFtpDir(deviceID);
	
		//integratedScanJobCompleted
		resultCode = device.integratedScanJobCompleted(device.deviceCommon1.deviceIDPaperCut
				, device.deviceCommon1.scanJobId, reason, reasonMessage);
		// Polls the server's processing status on a separate thread for up to 4.1 seconds, then
		// asks it to stop. integratedScanJobStatus is cleared first, so a value from an earlier
		// job is not read as this one's.
		if (reason.equals("SUCCESS")) {
			// 确认图像发送完成 para1: deviceInstance  para2: 扫描机的job id
			CheckIntegratedScanJobStatusTask scanStatusTask = new CheckIntegratedScanJobStatusTask(device, jobID);
			try {
				device.deviceCommon1.integratedScanJobStatus = "";
				scanStatusTask.setName("scanStatusTask");
				scanStatusTask.start();
				scanStatusTask.join(4100);
			} catch (InterruptedException e) { }
			finally {
				scanStatusTask.stopThread();
				Util.loggerRemarkInfo(log, deviceIP, " ScanJobStatus !!! " + device.deviceCommon1.integratedScanJobStatus + ":" + jobID);
			}
		}

		// Counts as successful only if the completion call succeeded, nothing cancelled the job
		// and polling did not end in CANCELLED. Otherwise the entry is rewritten as ABORTED with
		// no surfaces, so the details built from it carry zero pages.
		if (resultCode == ResultCode.SUCCESS
				&& reason.equals(Util.Constants.reasonString.get("SUCCESS"))
				&& !device.deviceCommon1.integratedScanJobStatus.equals("CANCELLED")) {
			Util.loggerRemarkInfo(log, deviceIP, " SUCCEEDED integratedScanJobCompleted:" + jobID);
		} else {
			Util.loggerRemarkInfo(log, deviceIP, " FAILED integratedScanJobCompleted:" + resultCode + ":" + jobID);
			joblog.setState(Util.EpsonHelloConstants.jobstate.ABORTED);
			joblog.getSurfaces().clear();
		}

		// ジョブを完了を通知
		completeJob(joblog, device);
		// After removal, checkJoblog and cancelJob no longer treat this job id as an integrated
		// scan.
		removeIntegratedScanningJob(deviceID, jobID);
		Util.loggerRemarkInfo(log, deviceIP, " * ScanIntegrationJob completeDeviceTransaction :"
				+ jobID
				+ (device.deviceCommon1.getDeviceFunctionSCANNER() ? "" : "-Tracking OFF"));
		// 机器画面跳转
		if (!isChangeScreen) {
			// Completions whose screen flag was cleared (by completeJobArray(Device) or
			// cancelJob(Device)) stop here and leave the panel unchanged.
			return;
		}
		String page_URL = "";
		// && binds tighter than ||. The branch runs for a cancelled job that was either cancelled
		// for quota with a reason ending in "canceled", or has no aborted reason at all. It shows
		// the send-failed text when credit was fine and there was no quota cancel, otherwise the
		// credit text, through the alert page that returns to the menu.
		if (reason.equals(Util.Constants.reasonString.get("CANCELLED"))
				&& (abortedReasonQuotaExceeded && joblog.getAborted_reason() != null
						&& joblog.getAborted_reason().endsWith("canceled")
						|| joblog.getAborted_reason() == null)) {
			if (abortedReasonQuotaExceeded == false && usersCreditOK == true) {
				device.deviceCommon1.displayMessage
						= device.messageSource.getMessage("scan_send_failed");
			} else {
				device.deviceCommon1.displayMessage
						= device.messageSource.getMessage("insufficient_credit");
			}
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(),
					"/epson-ops-papercut/alert_msg_jump_url");

		} else if (reason.equals(Util.Constants.reasonString.get("CANCELLED"))) {
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(), "/epson-ops-papercut/menu_function");
		} else if (device.deviceCommon1.getDeviceFunctionSCANNER() == false) {
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(), "/epson-ops-papercut/menu_function");
		} else if (device.deviceCommon1.integratedScanJobStatus.equals("CANCELLED")){
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			device.deviceCommon1.displayMessage
					= device.messageSource.getMessage("scan_send_failed");
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(),
					"/epson-ops-papercut/alert_msg_jump_url");
		}
		// Checked last, so with tracking on but no cached scan cost model, the scan-disabled alert
		// replaces any choice made above.
		if (device.deviceCommon1.getDeviceFunctionSCANNER() == true && device.deviceCommon1.scanCostGetResult == null) {
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			device.deviceCommon1.displayMessage
					= device.messageSource.getMessage("scan_disabled");
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(),
					"/epson-ops-papercut/alert_msg_jump_url");
		}

		ChangeScreenPostData changeScreenPostData = new ChangeScreenPostData(changescreenAction.BROWSE, page_URL);
		// The screen change is sent whatever page_URL ended up as, and its reply is not checked.
		EpsonHelloBasicAPI.changescreen(deviceIP, changeScreenPostData);
	}

	/**
	 * Shows the scan-sent message if needed and sends the scanned file to PaperCut.
	 */
	private Util.ResultCode sendToPaperCutServer(Device device, boolean isChangeScreen) {
		// When the panel may be switched, a timed scan-sent message is shown first, along with the
		// page it leads to next. That page is the start page after a flatbed "scan more" session
		// ended neither by the send button nor by a new-document request, the new-document page
		// when one was requested, and the function menu otherwise. The upload runs in every case,
		// and its result code is returned.
		if (isChangeScreen) {										
			String page_URL = "";
			device.deviceCommon1.messageTimeoutDisplayMessage = device.messageSource.getMessage("scan_sent");
			if (device.deviceCommon1.scanByFlatbedThroughScanMore
					&& device.deviceCommon1.sendScanByButton == false
					&& device.deviceCommon1.scanNewDocument == false) {
				device.deviceCommon1.messageTimeoutNextUrl = "/epson-ops-papercut";
			} else if (device.deviceCommon1.scanNewDocument) {
				device.deviceCommon1.messageTimeoutNextUrl = "/epson-ops-papercut/scan_details/scan_new_document";
			} else {
				device.deviceCommon1.messageTimeoutNextUrl = "/epson-ops-papercut/menu_function";
			}
			page_URL = Util.makeChangeScreenURL(getLocalIPAddress(),
					"/epson-ops-papercut/message_timeout");
			EpsonHelloBasicAPI.changescreen(device.deviceCommon1.addressIP,
					new ChangeScreenPostData(changescreenAction.BROWSE, page_URL));

		}
		return device.sendFilePaperCutServer(device.deviceCommon1.deviceIDPaperCut);
	}
	/**
	 * Thread that asks the server for the integrated scan's processing status. It stops when the
	 * status is COMPLETED, FAILED or CANCELLED, when a status call fails, or when stopThread
	 * clears the loop flag, which is read once per loop. Each status read is left in
	 * device.deviceCommon1.integratedScanJobStatus for completeScanIntegrationJob.
	 */
	private class CheckIntegratedScanJobStatusTask extends Thread {
		Device device;
		boolean isCheck = true;
		String lastState;
		int jobID;
		public CheckIntegratedScanJobStatusTask(Device device, int jobID) {
			this.device = device;
			this.jobID = jobID;
		}
		
		public void stopThread() {
			this.isCheck = false;
		}
		public int getScanJobID() {
			return this.jobID;
		}
		
		public String getDeviceID() {
			return this.device.deviceCommon1.deviceIDHello;
		}
		
		/**
		 * ループが停止したか
		 * @return
		 */
		public boolean isCheckIntegratedScanJobStatusComplete() {
			return !this.isCheck;
		}

		@Override
		public void run() {
			// lastState only suppresses repeated log lines. Unknown statuses keep polling like NEW
			// and IN_PROGRESS, 500 ms apart, so the 4100 ms join in completeScanIntegrationJob
			// allows about eight polls.
			lastState = "";
			do {
				ResultCode resultCode = device.getIntegratedScanJobStatus(
						device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.scanJobId);
				if (resultCode == ResultCode.SUCCESS) {
					if (!lastState.equals(device.deviceCommon1.integratedScanJobStatus)) {
						Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " ## IntegratedScanJobStatus = "
								+ device.deviceCommon1.integratedScanJobStatus);
					}
					lastState = device.deviceCommon1.integratedScanJobStatus;
					switch (device.deviceCommon1.integratedScanJobStatus) {
					case "COMPLETED":
					case "FAILED":
					case "CANCELLED":
						this.isCheck = false;
						break;
					case "NEW":
					case "IN_PROGRESS":
					default:
						// 每次间隔0.5秒
						try {
							this.sleep(500);
						} catch (InterruptedException e) {
						}
						break;
					}
				} else {
					this.isCheck = false;
				}
			} while (this.isCheck == true);
		}
	}

	/**
	 * 	通知 PaperCut ジョブの完了
	 * @param jobLog
	 * @param device
	 * @return
	 */
	ResultCode completeJob(JobLogData jobLog, Device device) {
		// Reports one finished log entry to the server. The convertAreaToSizeForCopy setting picks
		// the copy-like builder. "N" counts per surface, preferring each surface's own size when
		// large-format info exists. "Y" converts by area when a CUSTOM surface and large-format
		// info exist. "A" converts whenever large-format info exists. Any other value uses the
		// plain builder, and any exception while building copy details becomes MISS_PAPER_SIZE.
		if (device == null) {
			return ResultCode.ERROR_NON_COMUNICATION;
		}
		JobDetails jd = null;
		jobtype joblogType = jobtype.getEnum(jobLog.getJob_type());
		switch (joblogType) {
			case COPY:
			case MEM_PRINT:
				try {
					String convertAreaToSizeForCopy = device.deviceCommon1.getConvertAreaToSizeForCopy();
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " completeJob::convertAreaToSizeForCopy: " + convertAreaToSizeForCopy);
					if (convertAreaToSizeForCopy.equals("N") == true) {
						if (jobLog.getLarge_format_paper_info() != null) {
							jd = createCopyJobDetailsConvertAreaToSize(jobLog.getState(), jobLog.getSurfaces(), jobLog.getLast_page_size(), null, false, true, jobtype.getEnum(jobLog.getJob_type()), device);
						} else {
							jd = createCopyJobDetails(jobLog.getState(), jobLog.getSurfaces(), jobLog.getLast_page_size(), jobtype.getEnum(jobLog.getJob_type()), device);
						}
					} else {
						if (convertAreaToSizeForCopy.equals("Y") == true) {
							jd = createCopyJobDetailsConvertAreaToSize(jobLog.getState(), jobLog.getSurfaces(), jobLog.getLast_page_size(), jobLog.getLarge_format_paper_info(), false, true, jobtype.getEnum(jobLog.getJob_type()), device);
						} else {
							if (convertAreaToSizeForCopy.equals("A") == true) {
								jd = createCopyJobDetailsConvertAreaToSize(jobLog.getState(), jobLog.getSurfaces(), jobLog.getLast_page_size(), jobLog.getLarge_format_paper_info(), true, true, jobtype.getEnum(jobLog.getJob_type()), device);
							} else {
								jd = createCopyJobDetails(jobLog.getState(), jobLog.getSurfaces(), jobLog.getLast_page_size(), jobtype.getEnum(jobLog.getJob_type()), device);
							}
						}
					}
				} catch (Exception e) {
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " completeJob::createCopyJobDetailsConvertAreaToSize: " + e.toString() + " ConvertAreaToSizeForCopyPaperSize: " + device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize());
					e.printStackTrace();
					return ResultCode.MISS_PAPER_SIZE;
				}
				break;
			case SCAN:
				jd = createScanJobDetails(jobLog.getState(), jobLog.getSurfaces(), jobtype.getEnum(jobLog.getJob_type()), device);
				break;
			case FAX:
				jd = createFaxJobDetails(jobLog.getState(), jobLog.getSurfaces(), jobtype.getEnum(jobLog.getJob_type()), device);
				break;
			// Other types, including INTEGRATED_SCAN, leave jd null. No transaction is then
			// completed and ERROR is returned.
			default:
				break;
		}
		String transactionIdMemorizePrinter = jobLog.getJob_tag();
		ResultCode result = ResultCode.ERROR;
		// The tag is the one creatTransactionIdMemorizePrinter built with
		// combineTransactionIdWithInvoice. The next lines read
		// transactionIdForCompleteDeviceTransaction and invoiceFlagForCompleteDeviceTransaction
		// back after this call.
		device.deviceCommon1.separateTransactionIdWithInvoice(transactionIdMemorizePrinter);
		String deviceIDPaperCut = device.deviceCommon1.deviceIDPaperCut;
		String transactionId = device.deviceCommon1.transactionIdForCompleteDeviceTransaction;
		Boolean invoiceFlag = device.deviceCommon1.invoiceFlagForCompleteDeviceTransaction;

		// 移除上次的key dev
		removeQmDevice(transactionIdMemorizePrinter);
		// All four values are required. If any is missing, the failure is logged and ERROR is
		// returned, which makes completeJobArray stop and reset all devices.
		if (deviceIDPaperCut != null && transactionId != null && jd != null && invoiceFlag != null) {
			Boolean isCompleteDeviceTransaction = true;
			// 扫描用户跟踪管理关闭时跳过
			if ((joblogType != jobtype.SCAN && joblogType != jobtype.INTEGRATED_SCAN)
					|| device.deviceCommon1.getDeviceFunctionSCANNER()) {
				result = device.completeDeviceTransaction(deviceIDPaperCut, transactionId, -1.0d, jd, "", invoiceFlag);
			} else {
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " Scan Tracking OFF : skip 'completeDeviceTransaction'");
				result = ResultCode.SUCCESS;
				isCompleteDeviceTransaction = false;
			}
			// Any result other than ERROR records the job id, so the next completeJobArray pass
			// stops at it. Scans skipped because tracking is off are not recorded.
			if (isCompleteDeviceTransaction && result != ResultCode.ERROR) {
				putCompleteJobID(device, jobLog.getJob_id());
			}
		}
		else {
			Util.loggerRemarkError(log, device.deviceCommon1.addressIP,
					deviceIDPaperCut + "/" + transactionId	 + "/" + invoiceFlag);
		}
		return result;
	}

	private JobDetails createCopyJobDetails(jobstate state, ArrayList<SurfaceCountData> surList, jobtype jobtype, Device device) {
		// Passes no last page size, so each surface is priced by its own size; checkUsersCredit
		// uses this form.
		return createCopyJobDetails(state, surList, null, jobtype, device);
	}

	private JobDetails createCopyJobDetails(jobstate state, ArrayList<SurfaceCountData> surList, String last_page_size, jobtype jobtype, Device device) {
		// Builds one CopyDetails per surface, counting pages with setCheckpages. Without cached
		// copier costs it returns empty details, and with no surfaces it returns a single
		// zero-page line. A non-empty last_page_size overrides every surface's own size.
		JobDetails jd = new JobDetails();
		if (device.deviceCommon1.costsGetResult != null) {
			if (surList == null || surList.size() <= 0) {
				//note：arrayの数が０の場合は枚数を０にして計算する
				CopyDetails job = new CopyDetails("", false, false, 0);
				jd.appendCopyDetails(job);
				Util.loggerRemarkError(log, device.deviceCommon1.addressIP, " !!SurfaceCountData *0* ZERO");
				return jd;
			}
			if (surList.size() > 1) {
				Util.loggerRemarkError(log, device.deviceCommon1.addressIP, " !!SurfaceCountData nums = " + surList.size());
			}
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " last_page_size = " + last_page_size);
			for(SurfaceCountData surface : surList) {
				int pages = setCheckpages(jobtype, state, surface);
				int pagesOrg = surface.getNum_surfaces();
				String paperSize = last_page_size != null && !last_page_size.isEmpty() ? last_page_size : surface.getPaper_size();
				boolean duplex = surface.isTwo_sided();
				boolean grayScale = !surface.isColor();
				// For sizes that come in both orientations, selectPagesize chooses the cheaper
				// price line before the size string is converted.
				boolean isLeft = selectPagesize(new PriceLine(paperSize, duplex, grayScale), device.deviceCommon1.costsGetResult);
				String convertedPaperSize =
						Util.EpsonHelloConstants.getPaperSizeString(paperSize, isLeft);
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
						" -- num_surfaces = " + pages
								+ "(" + pagesOrg + ")"
								+ " paper size = " + convertedPaperSize
								+ "(" + paperSize + ")"
								+ " color = " + !grayScale);
				CopyDetails job = new CopyDetails(convertedPaperSize, duplex, grayScale, pages);
				jd.appendCopyDetails(job);
			}
		}
		else {
			Util.loggerRemarkError(log, device.deviceCommon1.addressIP, "costsGetResult: null");
		}
		return jd;
	}

	private JobDetails createCopyJobDetailsConvertAreaToSize(jobstate state, ArrayList<SurfaceCountData> surList, String last_page_size, LargeFormatPaperInformationData large_info_data, boolean convertAreaToSizeAlways, boolean jobLog, jobtype jobtype, Device device) {
		// Variant of createCopyJobDetails that can bill large-format copies by area. Here a
		// surface's own size wins, and last_page_size is only the fallback. For job logs (jobLog
		// true) the choice is made once for the whole job. For job state (jobLog false) it is made
		// per surface.
		JobDetails jd = new JobDetails();
		if (device.deviceCommon1.costsGetResult != null) {
			if (surList == null || surList.size() <= 0) {
				//note：arrayの数が０の場合は枚数を０にして計算する
				CopyDetails job = new CopyDetails("", false, false, 0);
				jd.appendCopyDetails(job);
				Util.loggerRemarkError(log, device.deviceCommon1.addressIP, " !!SurfaceCountData *0* ZERO");
				return jd;
			}
			if (surList.size() > 1) {
				Util.loggerRemarkError(log, device.deviceCommon1.addressIP, " !!SurfaceCountData nums = " + surList.size());
			}
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " last_page_size = " + last_page_size);
			if (jobLog == true) {
				// CUSTOMサイズの面があるか
				boolean isOtherSurface = false;
				int surfaceCount = 0;
				// This pass only looks for a surface whose size converts to CUSTOM; no details are
				// added yet.
				for (SurfaceCountData surface : surList) {
					String surfacePaperSize = null;
					if (surface.getPaper_size() != null) {
						surfacePaperSize = surface.getPaper_size();
					}
					String paperSize = null;

					if (surfacePaperSize != null && !surfacePaperSize.isEmpty()) {
						paperSize = surfacePaperSize;
					} else if (last_page_size != null){
						paperSize = last_page_size;
					}
					String convertedPaperSize =
							Util.EpsonHelloConstants.getPaperSizeString(paperSize, true);
					if (convertedPaperSize.equals("CUSTOM") == true) {
						isOtherSurface = true;
					}
				}
				// With a CUSTOM surface, or the "always" mode, plus large-format info, the whole
				// job becomes one simplex line of area-converted pages on the configured size,
				// colour taken from the large-format info. Otherwise there is one line per
				// surface.
				if ((isOtherSurface == true && large_info_data != null)
						|| (isOtherSurface == false && large_info_data != null && convertAreaToSizeAlways)) {
					int convPages =
							calcPagesConvertAreaToSize(device.deviceCommon1.addressIP, large_info_data, device.deviceCommon1.getConvertAreaToSizeForCopyPrintedArea(),
							device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize(), device.deviceCommon1.getConvertAreaToSizeForCopyRound());
					String convertedPaperSize = device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize();
					// The looked-up title is only logged. An unconfigured size makes this lookup
					// throw, which completeJob and checkUsersCredit turn into MISS_PAPER_SIZE.
					String paperSize = ConverPaperAreaInfo.getInstance().paperInfoMap.get(convertedPaperSize).deviceTitle;
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
							" -- large_format_info convPages = " + convPages
									+ " paper size = " + convertedPaperSize);
					boolean duplex = false;
					boolean grayScale = !large_info_data.isColor();
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
							" -- num_surfaces(job_log) = " + convPages
									+ "(" + 1 + ")"
									+ " paper size = " + convertedPaperSize
									+ "(" + paperSize + ")"
									+ " color = " + !grayScale);
					CopyDetails job = new CopyDetails(convertedPaperSize, duplex, grayScale, convPages);
					jd.appendCopyDetails(job);
				} else {
					surfaceCount = 0;
					for (SurfaceCountData surface : surList) {
						int pages = setCheckpages(jobtype, state, surface);
						int pagesOrg = surface.getNum_surfaces();
						String paperSize = null;
						String surfacePaperSize = null;
						if (surface.getPaper_size() != null) {
							surfacePaperSize = surface.getPaper_size();
						}
						Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " surfacePaperSize[" + surfaceCount + "] = " + surfacePaperSize);

						if (surfacePaperSize != null && !surfacePaperSize.isEmpty()) {
							paperSize = surfacePaperSize;
						} else if (last_page_size != null){
							paperSize = last_page_size;
						}
						boolean duplex = surface.isTwo_sided();
						boolean grayScale = !surface.isColor();
						boolean isLeft = selectPagesize(new PriceLine(paperSize, duplex, grayScale), device.deviceCommon1.costsGetResult);
						String convertedPaperSize =
							Util.EpsonHelloConstants.getPaperSizeString(paperSize, isLeft);
						Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
								" -- num_surfaces(job_log) = " + pages
										+ "(" + pagesOrg + ")"
										+ " paper size = " + convertedPaperSize
										+ "(" + paperSize + ")"
										+ " color = " + !grayScale);
						CopyDetails job = new CopyDetails(convertedPaperSize, duplex, grayScale, pages);
						jd.appendCopyDetails(job);
						surfaceCount++;
					}
				}
			} else {
				int surfaceCount = 0;
				for(SurfaceCountData surface : surList) {
					int pages = setCheckpages(jobtype, state, surface);
					int pagesOrg = surface.getNum_surfaces();
					String paperSize = null;
					String surfacePaperSize = null;
					if (surface.getPaper_size() != null) {
						surfacePaperSize = surface.getPaper_size();
					}
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " surfacePaperSize[" + surfaceCount + "] = " + surfacePaperSize);

					if (surfacePaperSize != null && !surfacePaperSize.isEmpty()) {
						paperSize = surfacePaperSize;
					} else if (last_page_size != null){
						paperSize = last_page_size;
					}
					boolean duplex = surface.isTwo_sided();
					boolean grayScale = !surface.isColor();
					boolean isLeft = selectPagesize(new PriceLine(paperSize, duplex, grayScale), device.deviceCommon1.costsGetResult);
					String convertedPaperSize =
						Util.EpsonHelloConstants.getPaperSizeString(paperSize, isLeft);
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
							" -- num_surfaces(job_state) = " + pages
									+ "(" + pagesOrg + ")"
									+ " paper size = " + convertedPaperSize
									+ "(" + paperSize + ")"
									+ " color = " + !grayScale);
					// Per surface in job state: with large-format info, and either the "always"
					// mode or a CUSTOM surface, the surface is re-billed as simplex area-converted
					// pages on the configured size. Otherwise its own page count, size, duplex and
					// colour are kept.
					int convPages = 0;
					if (convertAreaToSizeAlways) {
						if (large_info_data != null) {
							duplex = false;
							grayScale = !large_info_data.isColor();
							convPages =
									calcPagesConvertAreaToSize(device.deviceCommon1.addressIP, large_info_data, device.deviceCommon1.getConvertAreaToSizeForCopyPrintedArea(),
									device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize(), device.deviceCommon1.getConvertAreaToSizeForCopyRound());
							convertedPaperSize = device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize();
							Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
									" -- num_surfaces(job_state) = " + convPages
											+ "(" + 1 + ")"
											+ " paper size = " + convertedPaperSize
											+ "(" + paperSize + ")"
											+ " color = " + !grayScale);
						}
						else {
							convPages = pages;
						}
					} else {
						if (convertedPaperSize.equals("CUSTOM") == true) {
							if (large_info_data != null) {
								duplex = false;
								grayScale = !large_info_data.isColor();
								convPages =
										calcPagesConvertAreaToSize(device.deviceCommon1.addressIP, large_info_data, device.deviceCommon1.getConvertAreaToSizeForCopyPrintedArea(),
										device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize(), device.deviceCommon1.getConvertAreaToSizeForCopyRound());
								convertedPaperSize = device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize();
								Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
										" -- num_surfaces(job_state) = " + convPages
												+ "(" + 1 + ")"
												+ " paper size = " + convertedPaperSize
												+ "(" + paperSize + ")"
												+ " color = " + !grayScale);
							}
							else {
								convPages = pages;
							}
						} else {
							convPages = pages;
						}
					}
					CopyDetails job = null;
					job = new CopyDetails(convertedPaperSize, duplex, grayScale, convPages);
					jd.appendCopyDetails(job);
					surfaceCount++;
				}
			}
		}
		else {
			Util.loggerRemarkError(log, device.deviceCommon1.addressIP, "costsGetResult: null");
		}
		return jd;
	}

	private int calcPagesConvertAreaToSize(String deviceIP, LargeFormatPaperInformationData large_info_data, boolean printedArea, String paperSize, String round) {
		// Converts a large-format job into sheets of the configured size. It takes width × length,
		// from the printed area or the paper depending on printedArea, and divides by that size's
		// unit area. Example: width 300, length 1000 and unit area 40000 give 7.5, which becomes 8
		// with UP, 7 with DOWN, and 8 with OFF or any other value.
		float div = 0;
		int pages = 0;
		float area = 0;
		float width = 0;
		float length = 0;

		// The size is upper-cased for the lookup. An unknown size throws here, and the callers
		// report that as MISS_PAPER_SIZE.
		area = ConverPaperAreaInfo.getInstance().paperInfoMap.get(paperSize.toUpperCase()).area;

		if (printedArea) {
			width = large_info_data.getMax_printed_area_width();
			length = large_info_data.getTotal_printed_area_length();
		} else {
			width = large_info_data.getMax_paper_width();
			length = large_info_data.getTotal_paper_length();
		}
		Util.loggerRemarkInfo(log, deviceIP, " calcPagesConvertAreaToSize  width: " + String.valueOf(width) + "  length: " + String.valueOf(length) + "  unit_area: " + String.valueOf(area));

		div = (width * length) / area;
		switch (round) {
			case "UP":
				pages = (int) Math.ceil(div);
				break;
			case "DOWN":
				pages = (int) Math.floor(div);
				break;
			case "OFF":
			default:
				pages = Math.round(div);
				break;
		}

		// 用紙の幅と長さがあるのに0ページになる場合は1ページとする
		if (large_info_data.getMax_paper_width() != 0 && large_info_data.getTotal_paper_length() != 0) {
			if (pages == 0) {
				pages = 1;
			}
		}

		Util.loggerRemarkInfo(log, deviceIP, " div: " + String.valueOf(div) + "  pages: " + String.valueOf(pages));
		return pages;
	}

	/**
	 * 用紙の向きを選ぶ (true: getPaperSizeStringの第2引数true側)
	 * @param priceLine
	 * @param costsGetResult
	 */
	private boolean selectPagesize(PriceLine priceLine, Map<PriceLine, Double> costsGetResult) {
		// Returns true (the first orientation) unless the size has both orientations and the
		// second is strictly cheaper for the same duplex and colour. For example, 0.10 against
		// 0.08 gives false, and equal prices give true. Both prices must be cached, because the
		// comparison unboxes them; a missing one throws, and the callers report that as
		// MISS_PAPER_SIZE.
		String size = priceLine.getPaperSize().toLowerCase();
		//note：「/」を含む場合は縦・横両方が存在するものと考え、安い方を残す
		if (size.indexOf("/") != -1) {
			String sizeA = Util.EpsonHelloConstants.getPaperSizeString(size, true);
			String sizeB = Util.EpsonHelloConstants.getPaperSizeString(size, false);
			PriceLine priceLineA = new PriceLine(sizeA, priceLine.isDuplex() , priceLine.isGrayScale());
			PriceLine priceLineB = new PriceLine(sizeB, priceLine.isDuplex() , priceLine.isGrayScale());
			Double priceA = costsGetResult.get(priceLineA);
			Double priceB = costsGetResult.get(priceLineB);
			return priceA <= priceB;
		}
		return true;
	}

	private JobDetails createScanJobDetails(jobstate state, ArrayList<SurfaceCountData> surList, jobtype jobtype, Device device) {
		// One scan line per surface, all charged to the device's current username; paper size is
		// only logged. No surfaces gives a single zero-page line, so nothing is charged.
		JobDetails jd = new JobDetails();
		//一応SCANはsurface１枚なのでsizeの判定も必要ないはず
		if (surList != null && surList.size() > 0) {
			if (surList.size() > 1) {
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " !!SurfaceCountData nums = " + surList.size());
			}
			int i = 0;
			for(SurfaceCountData surface : surList) {
				int pages = setCheckpages(jobtype, state, surface);
				String paperSize = surface.getPaper_size();
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " surList[" + ++i + "] -- num_surfaces = " + pages + " paper size = " + paperSize);
				ScanJobDetails job = new ScanJobDetails(device.deviceCommon1.username, pages);
				jd.appendScanDetails(job);
			}
		} else {
			//arrayが無い場合は料金発生させない為に枚数を０にして計算する
			ScanJobDetails job = new ScanJobDetails(device.deviceCommon1.username, 0);
			jd.appendScanDetails(job);
		}
		return jd;
	}

	private JobDetails createFaxJobDetails(jobstate state, ArrayList<SurfaceCountData> surList, jobtype jobtype, Device device) {
		// Same rules as createScanJobDetails, producing fax lines: one per surface, or a single
		// zero-page line when there are no surfaces.
		JobDetails jd = new JobDetails();
		//一応FAXはsurface１枚なのでsizeの判定も必要ないはず
		if (surList != null && surList.size() > 0) {
			if (surList.size() > 1) {
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " !!SurfaceCountData nums = " + surList.size());
			}
			for(SurfaceCountData surface : surList) {
				int pages = setCheckpages(jobtype, state, surface);
				String paperSize = surface.getPaper_size();
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " -- num_surfaces = " + pages + " paper size = " + paperSize);
				FaxJobDetails job = new FaxJobDetails(device.deviceCommon1.username, pages);
				jd.appendFaxDetails(job);
			}
		} else {
			//arrayが無い場合は料金発生させない為に枚数を０にして計算する
			FaxJobDetails job = new FaxJobDetails(device.deviceCommon1.username, 0);
			jd.appendFaxDetails(job);
		}
		return jd;
	}

	private int setCheckpages(jobtype jobType, jobstate state, SurfaceCountData surface) {
		// At PENDING, which is job start or a re-begun transaction, only MEM_PRINT uses its
		// surface count; every other type counts as one page. In every other state the reported
		// surface count is used. For example, a pending COPY with 20 surfaces counts 1 page, and
		// the same job counts 20 once DONE.
		int pages = 0;
		if (state == jobstate.PENDING) {
			//STEP1の動作：jobtypeがMEM_PRINTの場合はarrayを使う、それ以外はarrayを使わない
			if (jobType == jobtype.MEM_PRINT) {
				pages = surface.getNum_surfaces();
			} else {
				pages = 1;
			}
		} else {
			//他の動作の場合は arrayを使う
			pages = surface.getNum_surfaces();
			if (state != jobstate.DONE && state != jobstate.ABORTED) {}
		}
		return pages;
	}

	public ResultCode checkUsersCreditForIntegratedScan(Device device, int nums) {
		// With scan tracking on, it builds a one-surface INTEGRATED_SCAN job of nums pages,
		// refreshes scan costs and checks credit. A cost failure switches the panel to the
		// server-notification alert and returns that code. A credit failure stores the second
		// credit message for a later screen. Tracking off always returns SUCCESS.
		if (device.deviceCommon1.getDeviceFunctionSCANNER() == true) {
			JobStateData jobState = new JobStateData();
			jobState.setJob_type(jobtype.INTEGRATED_SCAN);
			SurfaceCountData surfaceCountData = new SurfaceCountData();
			surfaceCountData.setNum_surfaces(nums);
			jobState.getSurfaces().add(surfaceCountData);
			ResultCode resultCode;
			if (ResultCode.SUCCESS != (resultCode = resetPageCosts(device
					, jobtype.INTEGRATED_SCAN, jobState.getSso_user_id()))) {
				String page_URL = Util.makeChangeScreenURL(getLocalIPAddress(),
						"/epson-ops-papercut/alert_msg_server_notification");
				ChangeScreenPostData changeScreenPostData = new ChangeScreenPostData(changescreenAction.BROWSE, page_URL);
				String resJson = EpsonHelloBasicAPI.changescreen(device.deviceCommon1.addressIP, changeScreenPostData);
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " changescreen!!" + resJson);
				return resultCode;
			}
			if (ResultCode.SUCCESS != (resultCode = checkUsersCredit(device, jobState))) {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("insufficient_credit2");
				return resultCode;
			}
			return ResultCode.SUCCESS;
		}
		return ResultCode.SUCCESS;
	}

	synchronized public boolean checkAbortedReasonQuotaExceeded(Device device, int jobID) {
		// False when the job is not a registered integrated scan on that device.
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(device.deviceCommon1.deviceIDHello);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.getJobID() == jobID) {
					return info.isAbortedReasonQuotaExceeded();
				}
			}
		}
		return false;
	}

	private ResultCode checkUsersCredit(Device device, JobStateData jobState) {
		// Decides whether the user can afford the job as its state describes it. Scans with
		// tracking off pass, and a missing transaction gives ERROR. Details follow completeJob's
		// type and setting rules but read job state (jobLog false, and the plain builder without
		// last page size). getCreditRemaining then combines the transaction credit with copier,
		// scan and fax costs, and hasCreditForMore decides SUCCESS or INSUFFICIENT_CREDIT.
		ResultCode resultCode;
		// 扫描用户跟踪管理关闭时跳过
		if ((jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.SCAN
				|| jobState.getJob_type() == Util.EpsonHelloConstants.jobtype.INTEGRATED_SCAN)
				&& !device.deviceCommon1.getDeviceFunctionSCANNER()) {
			return ResultCode.SUCCESS;
		}
		String username = device.deviceCommon1.username;
		double startingCredit = 0;

		if (device.deviceCommon1.transacionGetResult == null) {
			//ここに来たら異常だと思うのでログに残す
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, "Yet BeginTransaction");
			return ResultCode.ERROR;
		}

		startingCredit = device.deviceCommon1.transacionGetResult.availableCredit;

		// Zero and negative starting credit are only logged here; the decision is left to the
		// credit calculation below.
		if (startingCredit == 0.0) {
			if (jobState.getJob_type() == jobtype.COPY
					|| jobState.getJob_type() == jobtype.MEM_PRINT) {
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " User {} has no available credit! " + username);
			}
		} else if (startingCredit < 0) {
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " Account is unrestricted: no zero stop");
		}

		JobType job_type = null;
		JobDetails jd = null;
		switch (jobState.getJob_type()) {
			case COPY:
			case MEM_PRINT:
				try {
					String convertAreaToSizeForCopy = device.deviceCommon1.getConvertAreaToSizeForCopy();
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " checkUsersCredit::convertAreaToSizeForCopy: " + convertAreaToSizeForCopy);
					if (convertAreaToSizeForCopy.equals("N") == true) {
						if (jobState.getLarge_format_paper_info() != null) {
							jd = createCopyJobDetailsConvertAreaToSize(jobState.getState(), jobState.getSurfaces(), jobState.getLast_page_size(), null, false, false, jobState.getJob_type(), device);
						} else {
							jd = createCopyJobDetails(jobState.getState(), jobState.getSurfaces(), jobState.getJob_type(), device);
						}
					} else {
						if (convertAreaToSizeForCopy.equals("Y") == true) {
							jd = createCopyJobDetailsConvertAreaToSize(jobState.getState(), jobState.getSurfaces(), jobState.getLast_page_size(), jobState.getLarge_format_paper_info(), false, false, jobState.getJob_type(), device);
						} else {
							if (convertAreaToSizeForCopy.equals("A") == true) {
								jd = createCopyJobDetailsConvertAreaToSize(jobState.getState(), jobState.getSurfaces(), jobState.getLast_page_size(), jobState.getLarge_format_paper_info(), true, false, jobState.getJob_type(), device);
							} else {
								jd = createCopyJobDetails(jobState.getState(), jobState.getSurfaces(), jobState.getJob_type(), device);
							}
						}
					}
				} catch (Exception e) {
					Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " checkUsersCredit::createCopyJobDetailsConvertAreaToSize: " + e.toString() + " ConvertAreaToSizeForCopyPaperSize: " + device.deviceCommon1.getConvertAreaToSizeForCopyPaperSize());
					e.printStackTrace();
					return ResultCode.MISS_PAPER_SIZE;
				}
				job_type = JobType.COPY;
				break;

			case INTEGRATED_SCAN:
				jd = createScanJobDetails(jobState.getState(), jobState.getSurfaces(), jobState.getJob_type(), device);
				job_type = JobType.INTEGRATED_SCAN;
				break;
			case SCAN:
				jd = createScanJobDetails(jobState.getState(), jobState.getSurfaces(), jobState.getJob_type(), device);
				job_type = JobType.SCAN;
				break;
			case FAX:
				jd = createFaxJobDetails(jobState.getState(), jobState.getSurfaces(), jobState.getJob_type(), device);
				job_type = JobType.FAX;
				break;
			default:
				return ResultCode.ERROR;
		}

		DeviceTransactionDetails transacionGetResult = device.deviceCommon1.transacionGetResult;
		Map<PriceLine, Double> copierCosts = device.deviceCommon1.costsGetResult;
		ScanCostModel scanCosts = device.deviceCommon1.scanCostGetResult;
		FaxCostModel faxCosts = device.deviceCommon1.faxCostGetResult;
		CreditRemainingResponse cr = DeviceUtils.getCreditRemaining(transacionGetResult, copierCosts, scanCosts, faxCosts, jd);

		// Treated as a colour job when the built details contain any colour copy lines.
		Boolean isColor = jd.getColorCopies().size() > 0;
		if (cr.hasCreditForMore(job_type, isColor)) {
			resultCode = ResultCode.SUCCESS;
		}
		else {
			resultCode = ResultCode.INSUFFICIENT_CREDIT;
		}
		return resultCode;
	}

	private String creatTransactionIdMemorizePrinter(Device device) {
		// Builds the tag sent to the device as job_tag; completeJob later splits a log entry's tag
		// with separateTransactionIdWithInvoice. transacionGetResult must be set.
		String transactionId = device.deviceCommon1.transacionGetResult.transactionId;
		String invoiceOption = device.deviceCommon1.transactionInvoiceOption;
		return device.deviceCommon1.combineTransactionIdWithInvoice(transactionId, invoiceOption);
	}

	public String getLocalIPAddress() {
		return localIPAddress;
	}
	public void setLocalIPAddress(String localIPAddress) {
		this.localIPAddress = localIPAddress;
	}

	/**
	 * Set Device by transactionID key
	 *
	 * @param transactionId
	 * @param device
	 */
	public void putQmDevice(String transactionId, Device device) {
		// Null or empty ids are ignored, so a denied job tagged "jobDeny" is the only kind of deny
		// that could be stored, and buildStartjobPostData removes its entry before replacing the
		// tag. A later put under the same id replaces the device.
		if (transactionId == null || transactionId.length() == 0) {
			return;
		}
		synchronized (qmDeviceMap) {
			qmDeviceMap.put(transactionId, device);
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP,
					" qmDeviceMap put:" + transactionId + ":size = " + qmDeviceMap.size());
		}
	}

	/**
	 * get Device by transactionID key
	 *
	 * @param transactionId
	 * @return
	 */
	public Device getQmDevice(String transactionId) {
		if (transactionId == null || transactionId.length() == 0) {
			return null;
		}
		synchronized (qmDeviceMap) {
			return qmDeviceMap.get(transactionId);
		}
	}

	public void removeQmDevice(String transactionId) {
		// Absent, null or empty ids do nothing.
		if (transactionId == null || transactionId.length() == 0) {
			return;
		}
		synchronized (qmDeviceMap) {
			if (qmDeviceMap.containsKey(transactionId)) {
				Device dev = qmDeviceMap.remove(transactionId);
				if (dev == null) {
					Util.loggerRemarkError(log, null, " remove dev=null size=" + qmDeviceMap.size());
				} else {
					Util.loggerRemarkInfo(log, null, " qmDeviceMap remove =" + transactionId + " size=" + qmDeviceMap.size());
				}
			}
		}
	}
	public void clearQmDevice(String deviceId) {
		// Drops every transaction entry whose device has this id, then removes the last such key
		// from jobStateNumSurfacesMap. The two map locks are taken one after the other, never
		// nested.
		String jobStateNumSurfacesMapKey = null;
		synchronized (qmDeviceMap) {
			for (Iterator<String> it = qmDeviceMap.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				Device dev = qmDeviceMap.get(key);
				if (dev.deviceCommon1.deviceIDHello.equals(deviceId)) {
					it.remove();
					jobStateNumSurfacesMapKey = key;
					Util.loggerRemarkError(log, null, " *** del :" + key);
				}
			}
		}
		synchronized (jobStateNumSurfacesMap) {
			if (jobStateNumSurfacesMapKey != null) {
				jobStateNumSurfacesMap.remove(jobStateNumSurfacesMapKey);
			}
		}
	}

	public void clearQmDevice() {
		synchronized (qmDeviceMap) {
			qmDeviceMap.clear();
		}
	}

	public void putJobStateNumSurfaces(String transactionId, Device device, JobStateData jobState) {
		// Records the summed surfaces of a job under its tag; a non-empty tag and device id are
		// required. If another tag already holds the same device and job id, that entry is removed
		// from both maps. Example: T1 → (dev, job 42) exists and T2 arrives for job 42, so T1 is
		// removed from both maps and T2 is stored.
		if (transactionId == null || transactionId.length() == 0) {
			return;
		}
		String deviceIP = device.deviceCommon1.addressIP;
		String deviceID = device.deviceCommon1.deviceIDHello;
		if (deviceID == null || deviceID.length() == 0) {
			Util.loggerRemarkError(log, deviceIP, " deviceID == NULL!! :"
					+ transactionId + ":" + jobState.getJob_id());
			return;
		}
		int jobid = jobState.getJob_id();

		String qmDeviceMapKey = null;
		synchronized (jobStateNumSurfacesMap) {
			// JOB_IDが同じの古いデータを消す
			for (String key : jobStateNumSurfacesMap.keySet()) {
				JobInfo jobInfo = jobStateNumSurfacesMap.get(key);
				Util.loggerRemarkInfo(log, deviceIP, " putJobStateNumSurfaces :"
						+ jobInfo.getDeviceID() + "," + jobInfo.getJobID());
				if (jobInfo.getDeviceID() == null) {
					Util.loggerRemarkError(log, deviceIP, " @@ NULL !!putJobStateNumSurfaces :"
							+ jobInfo.getJobID());
					continue;
				}
				if (jobInfo.getDeviceID().equals(deviceID) && jobInfo.getJobID() == jobid) {
					// The loop breaks straight after this removal, so iteration does not continue
					// over the changed key set.
					jobStateNumSurfacesMap.remove(key);
					qmDeviceMapKey = key;
					Util.loggerRemarkError(log, deviceIP, " ** del :" + key);
					break;
				}
			}
			JobInfo jobInfo = new JobInfo(deviceID, jobid, getNumsSurfaces(jobState));
			jobStateNumSurfacesMap.put(transactionId, jobInfo);
			Util.loggerRemarkInfo(log, deviceIP, " jobStateNumSurfacesMap :"
					+ transactionId + ":size = " + jobStateNumSurfacesMap.size());
		}
		synchronized (qmDeviceMap) {
			if (qmDeviceMapKey != null) {
				qmDeviceMap.remove(qmDeviceMapKey);
			}
		}
	}

	public int getJobStateNumSurfaces(String transactionId) {
		// Returns 0 for an empty or unknown tag, which cannot be told apart from a recorded job
		// with zero surfaces.
		if (transactionId == null || transactionId.length() == 0) {
			return 0;
		}
		JobInfo jobInfo = null;
		synchronized (jobStateNumSurfacesMap) {
			jobInfo = jobStateNumSurfacesMap.get(transactionId);
		}
		if (jobInfo == null) {
			return 0;
		}
		return jobInfo.getNumSurfaces();
	}

	public void removeJobStateNumSurfaces(String transactionId) {
		if (transactionId == null || transactionId.length() == 0) {
			return;
		}
		synchronized (jobStateNumSurfacesMap) {
			JobInfo jobInfo = jobStateNumSurfacesMap.remove(transactionId);
			if (jobInfo != null) {
				Util.loggerRemarkInfo(log, null, " remove :" + transactionId);
			}
		}
	}

	public void removeJobStateNumSurfaces(JobLogArrayList jobLogArray, Device device) {
		// Drops surface-count entries for logged jobs, applying the same address filter as
		// checkJoblog. The walk follows log order and stops at the first entry whose tag is not in
		// the map, so later entries are kept.
		if (jobLogArray != null) {
			for (JobLogData joblog : jobLogArray) {
				String joblogIP = Util.getHostNameOrIPaddress(joblog.getLogged_in_server());
				String deviceIP = Util.getHostNameOrIPaddress(device.deviceCommon1.loggedInServer);
				String hostName = Util.getLocalHostName();
				if (Util.Constants.checkRequestAddress) {
					if (joblogIP == null) {
						Util.loggerRemarkInfo(log, null, "removeJobStateNumSurfaces skipp 1");
						continue;
					}
					if (!joblogIP.equals(getLocalIPAddress())) {
						if ((hostName == null || (hostName != null && !joblogIP.equals(hostName)))
								&& (deviceIP == null || (deviceIP != null && !joblogIP.equals(deviceIP)))) {
							if (!Util.checkRequestAddress(joblogIP, hostName, log)) {
								Util.loggerRemarkInfo(log, null, "removeJobStateNumSurfaces skipp 2");
								continue;
							}
						}
					}
				}
				synchronized (jobStateNumSurfacesMap) {
					if (!jobStateNumSurfacesMap.containsKey(joblog.getJob_tag())) {
						break;
					}
				}
				removeJobStateNumSurfaces(joblog.getJob_tag());
			}
			Util.loggerRemarkInfo(log, null, " jobStateNumSurfacesMap :"
					+ jobStateNumSurfacesMap.size()
					+ "; qmDeviceMap size=" + qmDeviceMap.size());
		}
	}

	public void clearJobStateNumSurfaces() {
		synchronized (jobStateNumSurfacesMap) {
			jobStateNumSurfacesMap.clear();
		}
	}

	public int getNumsSurfaces(JobStateData jobState) {
		// Sums num_surfaces over all entries; for example, 3 and 5 give 8. A null list, or any
		// other exception, is logged and yields 0.
		int numSurfaces = 0;
		ArrayList<SurfaceCountData> surList = jobState.getSurfaces();
		try {
			for(SurfaceCountData surface : surList) {
				numSurfaces += surface.getNum_surfaces();
			}
			return numSurfaces;
		} catch (Exception e) {
			Util.loggerRemarkError(log, null, " getNumsSurfaces error:" + e);
			return 0;
		}
	}

	synchronized public void putIntegratedScanningJoblist(String deviceID, int jobID, String jobTag) {
		// Appends in start order, so the last element is the newest scan. Duplicate job ids become
		// separate records, and lookups by id return the first.
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList == null) {
			jobList = new ArrayList<integratedScanningJobInfo>();
		}
		else {
			Util.loggerRemarkInfo(log, null, " integratedScanningJobMap:" + deviceID + "::integratedScanningJobInfo :" + jobList.size());
		}
		jobList.add(new integratedScanningJobInfo(jobID, jobTag));
		integratedScanningJobMap.put(deviceID, jobList);
	}

	synchronized public int getIntegratedScanningJobID(String deviceID) {
		// Returns the newest registered scan's id, or 0 when none is registered. More than one
		// pending scan is logged as an error but still answered.
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			if (jobList.size() > 1) {
				Util.loggerRemarkError(log, null, " integratedScanningJobMap:" + deviceID + "::integratedScanningJobInfo :" + jobList.size());
			}
			return jobList.get(jobList.size() - 1).getJobID();
		}
		return 0;
	}

	synchronized public void setIntegratedScanningJobNeedChangeScreen(Device device, int jobID, boolean needChange) {
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					info.setNeedChangeScren(needChange);
					return;
				}
			}
		}
	}

	/**
	 * Unknown jobs default to true, so a scan missing from the list would still switch the screen.
	 */
	synchronized public boolean isIntegratedScanningJobNeedChangeScren(Device device, int jobID) {
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					return info.isNeedChangeScren();
				}
			}
		}
		return true;
	}

	synchronized public void setIntegratedScanningaAortedReasonQuotaExceeded(Device device, int jobID) {
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					info.setAbortedReasonQuotaExceeded(true);
					return;
				}
			}
		}
	}

	synchronized public void setIntegratedScanningaJobSent(String deviceID, int jobID) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					info.setSentToPapercutServer(true);
					return;
				}
			}
		}
	}

	synchronized public boolean isIntegratedScanningaJobSent(String deviceID, int jobID) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					return info.isSentToPapercutServer();
				}
			}
		}
		return false;
	}

	synchronized public boolean isIntegratedScanningJob(Device device, JobStateData jobstate) {
		// Besides answering, it copies the state's cancelable flag into the record; cancelJob and
		// IntegratedScanningJobCancel read that flag later.
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobstate.getJob_id())) {
					info.setCancelable(jobstate.isCancelable());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the log entry attached by getJobtagFromIntegratedScanningJobMap; it is null until
	 * that has run for the job, or when the job is not registered.
	 */
	synchronized public JobLogData getIntegratedScanningJoblog(String deviceID, int jobID, boolean isInitCheck) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					return info.getJobLogData();
				}
			}
		}
		return null;
	}

	synchronized public JobLogData resetIntegratedScanningJob(String deviceID) {
		// Clears the screen-change flag on all of the device's pending scans and always returns
		// null.
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				info.setNeedChangeScren(false);
			}
		}
		return null;
	}

	synchronized public String getIntegratedScanningJobTag(String deviceID, int jobID) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(jobID)) {
					return info.getJobTag();
				}
			}
		}
		return null;
	}

	synchronized public boolean getJobtagFromIntegratedScanningJobMap(Device device, JobLogData joblog) {
		// For a registered scan, it writes the tag saved at start into the log entry so
		// completeJob can find the transaction, and attaches the entry to the record.
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.isIntegratedScanningJob(joblog.getJob_id())) {
					joblog.setJob_tag(info.getJobTag());
					info.setJobLogData(joblog);
					return true;
				}
			}
		}
		return false;
	}

	synchronized public void removeIntegratedScanningJob(String deviceID, int jobID) {
		// Removes the first record with this id and drops the device key once the list is empty.
		// The break right after the removal ends the for-each before the changed list is iterated
		// further.
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (integratedScanningJobInfo info : jobList) {
				if (info.getJobID() == jobID) {
					Util.loggerRemarkInfo(log, null, " remove ScanningJobMap " + deviceID
							+ ":size=" + integratedScanningJobMap.size() + " remove ID:" + jobID);
					jobList.remove(info);
					break;
				}
			}
			if (jobList.isEmpty()){
				integratedScanningJobMap.remove(deviceID);
			}
		}
	}

	synchronized public void removeIntegratedScanningJob(Device device, JobLogArrayList jobLogArray) {
		// Removes at most one record per log entry. The device key is dropped when the list
		// empties and re-put otherwise.
		String remoteDeviceIP = device.deviceCommon1.addressIP;
		String deviceID = device.deviceCommon1.deviceIDHello;
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(deviceID);
		if (jobList != null) {
			for (JobLogData joblog : jobLogArray) {
				for (integratedScanningJobInfo info : jobList) {
					if (info.getJobID() == joblog.getJob_id()) {
						jobList.remove(info);
						break;
					}
				}
			}
			if (jobList.isEmpty()) {
				integratedScanningJobMap.remove(deviceID);
			}
			else {
				integratedScanningJobMap.put(deviceID, jobList);
			}
		}
		Util.loggerRemarkInfo(log, remoteDeviceIP, " integratedScanningJobMap :" + integratedScanningJobMap.size());
	}

	synchronized public void clearIntegratedScanningJob(String deviceID) {
		integratedScanningJobMap.remove(deviceID);
	}
	synchronized public void clearAllIntegratedScanningJob() {
		integratedScanningJobMap.clear();
	}

	/**
	 * get num of sheet from job state.
	 * @param device
	 * @param jobStateArray
	 * @return
	 */
	public int getIntegratedScanningCurNumSheets(Device device, JobStateArrayList jobStateArray) {
		// 集合扫描
		assert jobStateArray.size() == 1 || jobStateArray.size() == 0 : 
			"jobStateArray size=" + jobStateArray.size();
		// Returns the sheet count of the first APPROVED SCAN that is a registered integrated scan,
		// or 0. The check also refreshes that record's cancelable flag. The assert runs only when
		// assertions are enabled.
		for (JobStateData jobState : jobStateArray) {
			if (jobState.getJob_type() == jobtype.SCAN 
					&& jobState.getState() == jobstate.APPROVED
					&& isIntegratedScanningJob(device, jobState)) {
				return jobState.getNum_sheets();
			}
		}
		return 0;
	}
	/**
	 * get num of impressions from job state.
	 * @param device
	 * @param jobStateArray
	 * @return
	 */
	public int getIntegratedScanningCurNumImpressions(Device device, JobStateArrayList jobStateArray) {
		// 集合扫描
		assert jobStateArray.size() == 1 || jobStateArray.size() == 0 : 
			"jobStateArray size=" + jobStateArray.size();
		// Same selection as getIntegratedScanningCurNumSheets, returning the impression count
		// instead.
		for (JobStateData jobState : jobStateArray) {
			if (jobState.getJob_type() == jobtype.SCAN 
					&& jobState.getState() == jobstate.APPROVED
					&& isIntegratedScanningJob(device, jobState)) {
				return jobState.getNum_impressions();
			}
		}
		return 0;
	}
	/**
	 * get jobID from job state.
	 * @param device
	 * @param jobStateArray
	 * @return
	 */
	public int getIntegratedScanningJobID(Device device, JobStateArrayList jobStateArray) {
		// 集合扫描
		assert jobStateArray.size() == 1 || jobStateArray.size() == 0 : 
			"jobStateArray size=" + jobStateArray.size();
		// Same selection again, returning the device job id, or 0 when no registered scan is
		// approved.
		for (JobStateData jobState : jobStateArray) {
			if (jobState.getJob_type() == jobtype.SCAN 
					&& jobState.getState() == jobstate.APPROVED
					&& isIntegratedScanningJob(device, jobState)) {
				return jobState.getJob_id();
			}
		}
		return 0;
	}
	//put completeJobID in completeJobMap and persist the map. 
	public void putCompleteJobID(Device device, int jobID) {
		// Updates the device's highest completed id in memory, then seals the entire map and
		// overwrites the file on every call. Example: stored 41, then puts of 43 and 42 leave 43.
		ObjectOutputStream oos = null;
		
		try {			
            // One job ID per device; only a larger ID replaces the stored one.
            AtomicInteger stored = completeJobMap.get(device.deviceCommon1.deviceIDHello);
            if (stored == null || jobID > stored.intValue()) {
                completeJobMap.put(device.deviceCommon1.deviceIDHello, new AtomicInteger(jobID));
            }
			Util.loggerRemarkInfo(log, null, " completeJobMap3(" 
			     + device.deviceCommon1.deviceIDHello + ")put:" 
					+ jobID + " size=" + completeJobMap.size());
		} catch (Exception e) {
			Util.loggerRemarkError(log, null, " completeJobMap4: " + e.toString() + "," + e.getMessage());
			return;
		}

		// Writing under the map's lock keeps two threads from interleaving in the file or using
		// the shared cipher at once. The in-memory update above happens outside this lock.
		synchronized (completeJobMap) {
		try {
			oos = new ObjectOutputStream(new FileOutputStream(DB_DIR + File.separator + DB_NAME));
            SealedObject so = new SealedObject((Serializable)completeJobMap, cipher);			
			oos.writeObject(so);
		} catch (Exception e) {
			Util.loggerRemarkError(log, null, " completeJobMap5: " + e.toString() + "," + e.getMessage());
		} finally {
			try {
				if(oos != null) oos.close();
			} catch (IOException e) {
				Util.loggerRemarkError(log, null, " completeJobMap6: " + e.toString() + "," + e.getMessage());			
			}
		}
		}
	}

	public int getCompleteJobID(Device device) {
		// Returns -1 when the device has no id or nothing is recorded; completeJobArray then finds
		// no stop point in the log.
		if (device.deviceCommon1.deviceIDHello != null 
				&& completeJobMap.containsKey(device.deviceCommon1.deviceIDHello)) {
			return completeJobMap.get(device.deviceCommon1.deviceIDHello).intValue();
		}
		return -1;
	}

	/**
	 * Cancelable状態の集合扫描ジョブを取消
	 * @param device
	 * @return True:cancel action  False:otherwise 
	 */
	public boolean IntegratedScanningJobCancel(Device device) {
		// Cancels only the first record marked cancelable and returns at once. Returns false when
		// none is cancelable or the device refuses. The device call is made while holding the
		// singleton lock, so the synchronized integrated-scan methods wait for it.
		String deviceIP = device.deviceCommon1.addressIP;
		synchronized (this) {
		ArrayList<integratedScanningJobInfo> jobList = integratedScanningJobMap.get(device.deviceCommon1.deviceIDHello);
		if (jobList != null) {
			Util.loggerRemarkInfo(log, deviceIP, " jobList.size = " + jobList.size());
			for (integratedScanningJobInfo info : jobList) {
				if (info.isCancelable()) {
					CanceljobPostData canceljobPostData = new CanceljobPostData(info.getJobID());
					String res = EpsonHelloBasicAPI.canceljob(deviceIP, canceljobPostData);
					if (new ResponseCheck().errorOccurred(res)) {
						Util.loggerRemarkError(log, deviceIP, " canceljob:" + res);
						return false;
					}
					Util.loggerRemarkInfo(log, deviceIP, " canceljob:success");
					return true;
				}
			}
		}
		}
		return false;
	}
	
	/**
	 * 获取机器内部的JOB状态并输出日志
	 * @param device
	 */
	public void checkJobState(Device device) {
		// Diagnostic only: it logs the id, type and state of each current device job and changes
		// nothing.
		String deviceIP = device.deviceCommon1.addressIP;
		
		JobStateArrayList JobStateList = getJobState(deviceIP);
		Util.loggerRemarkInfo(log, deviceIP, " @@ JobStateList(size = " + JobStateList.size() + " )");

		for(JobStateData stateData:JobStateList) {
			int jobid = stateData.getJob_id();
			jobtype type = stateData.getJob_type();
			jobstate state = stateData.getState();
			Util.loggerRemarkInfo(log, deviceIP, " checkJobState:" 
							+ jobid + "/" + type + "/" + state);
		}
	}

	/**
	 * 开始集合扫描:step2
	 * @param device
	 * @param userParams 集合结合设定
	 * */
	public HelloError startIntegratedScannig(Device device, HashMap<String, Object> userParams) {
		// Starts an integrated scan. It returns ERR_BUSY unless the scanner is IDLE; the check is
		// skipped when the state read fails. It then recreates the per-device FTP folder and
		// builds file, folder and scan parameters from the settings in userParams, adding the
		// device's compression ratio to that settings map.
		String deviceID = device.deviceCommon1.deviceIDHello;
		checkJobState(device);
		List<Object> stateList = checkDevicState(device.deviceCommon1.addressIP, false);
		if (stateList != null && stateList.size() > 0) {
			AuthorizationData authData = (AuthorizationData)Util.getDataObject(AuthorizationData.class.getSimpleName(), stateList);
			DeviceStateData devStateData = (DeviceStateData)Util.getDataObject(DeviceStateData.class.getSimpleName(), stateList);
			if (devStateData.getScanner() != Util.EpsonHelloConstants.deviceState.IDLE) {
				Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " !! NOT IDLE !! " + devStateData.getScanner());
				return HelloError.ERR_BUSY;
			}
		}

		//FTPのフォルダ作成
		UtilFtp.deleteSubFtpDir(deviceID);
		UtilFtp.createSubFtpDir(deviceID);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> settings = (HashMap)Util.autoCast(userParams.get("settings"));
		settings.put("compression-ratio", device.deviceCommon1.compressionRatio);
		DataBuilder builder = new DataBuilder();
		File_parametersData fileData = builder.createFileParametersData(userParams.get("settings"));
		Folder_parametersData folderData = builder.createFolderParametersData(
				scanAPI_parametersDataSet.makeDefaultFolderData(2, deviceID, device.deviceCommon1.scan_to_folder_password_max_size));
		
		Scan_parametersData scanData = builder.createScanParametersData(userParams.get("settings"), device);

		JobStateData jobState = new JobStateData();
		jobState.setJob_type(jobtype.INTEGRATED_SCAN);
		SurfaceCountData surfaceCountData = new SurfaceCountData();
		surfaceCountData.setNum_surfaces(1);
		jobState.getSurfaces().add(surfaceCountData);
		// A one-surface INTEGRATED_SCAN job state is used to begin the transaction and check
		// credit before any page exists. Approval also stores the device under the new tag.
		StartjobPostData jobdata = buildStartjobPostData(device, jobState, true);
		if (jobdata.getAction().equals(jobaction.DENY.toString())) {
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " We do not have enough funds. I will suspend! It is!");
			return HelloError.ERR_DENY;
		}

		// The server is told the scan started before the device is asked to scan; a failure there
		// returns ERR_PAPERCUT_API without contacting the device.
		if (device.integratedScanJobStarted(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username
				, "", device.deviceCommon1.scanActionId, userParams) != ResultCode.SUCCESS) {
			return HelloError.ERR_PAPERCUT_API;
		}
		String resJson = EpsonHelloScanAPI.tofolder(device.deviceCommon1.addressIP, new Object[] { folderData, fileData, scanData });
		ResponseCheck rc = new ResponseCheck();
		if (rc.errorOccurred(resJson)) {
			HelloError he = rc.getErrorData().getError();
			HelloErrorReason her = rc.getErrorData().getReason();
			Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " ******* scan error =  :" + he + "/" + her);
			// ADF-empty and ADF-jam reasons are mapped to their own error values; any other
			// failure returns the device's error code unchanged.
			if (her == HelloErrorReason.ERR_REASON_ADF_OUT) {
				he = HelloError.ERR_ADF_OUT;
				return he;
			}
			if (her == HelloErrorReason.ERR_PAPER_JAM_ADF) {
				he = HelloError.ERR_PAPER_JAM_ADF;
				return he;
			}

			return he;
		}
		// The job is registered only after the device accepts the request. The device's job id is
		// what checkJoblog and cancelJob later match, and the tag comes from the approval built
		// above.
		int jobID = rc.getJob_id();

		Util.loggerRemarkInfo(log, device.deviceCommon1.addressIP, " job id = " + jobID + " transaction ID = " + jobdata.getJob_tag());

		putIntegratedScanningJoblist(deviceID, jobID, jobdata.getJob_tag());

		return Util.EpsonHelloConstants.HelloError.ERR_NOERROR;
	}
}
