/*
 * Turns JSON text from the server's held-job responses into the ServerConnectionTypes objects used
 * elsewhere. Each parse method binds the text with Gson to a mirror class in this package, then
 * copies it field by field into new target objects, keeping null where a nested section is absent.
 * For every job billed to a shared account, parseHeldJob also begins a device transaction and
 * looks the account up through Device, then reads the results those calls leave on
 * device.deviceCommon1. A failed lookup throws, so the caller gets either the full list or an
 * exception.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client.json;

import com.epson.open_platform_solution_for_papercut.Device;
import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.Account;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.CreditAndBalance;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.HeldPrintJob;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.HeldPrintJobsAccountBalance;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.HeldPrintJobsCost;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.Settings;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.SettingsEditable;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.SharedAccount1;
import com.epson.open_platform_solution_for_papercut.papercut_client.json.HeldPrintJobsJson.HeldPrintJobJson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class RestfulConnection {
	
	private Logger logger = Util.getLogger(this);
	
	//Parses the held jobs JSON
	public List<HeldPrintJob> parseHeldJob(String jsonStr, Device device) throws Exception{
		// A fresh Gson per call; any key absent from the JSON leaves its field at the Java
		// default.
		Gson gson = new Gson();
		HeldPrintJobsJson heldPrintJobsJson = gson.fromJson(jsonStr, HeldPrintJobsJson.class);
		
		List<HeldPrintJob> heldPrintJobs = new ArrayList<>();
		// Jobs are converted in the server's order; an exception on any job discards the jobs
		// already built.
		for(HeldPrintJobJson j: heldPrintJobsJson.jobs) {
			HeldPrintJob job = new HeldPrintJob();
			// Every parsed job starts unselected and marked as serverUpdated.
			job.selected_job = false;
			job.serverUpdated = true;
			job.clientMachine = j.clientMachine;
			job.cost = j.cost;
			job.description = j.description;
			job.documentName = j.documentName;
			job.formattedCost = j.formattedCost;
			job.pages = j.numPages;
			job.time = new Date(j.time);
			// The display string uses the JVM default time zone, so a time of 0 shows as 1970/1/1
			// 00:00 only where that zone is UTC.
			job.timeFormatted = new DateTime(j.time).toString("yyyy/M/d HH:mm");
			job.printedByUser = j.printedByUser;
			job.printerName = j.printerName;
			job.printJobId = j.jobId;
			job.originalCost = j.originalCost;
			// Placeholder name from the message source; it is replaced only for a personal account
			// or a shared account that has an id.
			job.accountName = device.messageSource.getMessage("select_an_account");
			if(j.settings == null) {
				job.settings = null;
				// Without settings there is no copy count, so the document is taken as one page.
				job.originalDocPages = 1;
			}
			else {
				job.settings = new Settings();
				job.settings.copies = j.settings.copies;
				// Pages per copy use integer division: 10 pages at 2 copies gives 5, 7 pages at 2
				// copies gives 3, and copies of 0 throws ArithmeticException.
				job.originalDocPages = job.pages / job.settings.copies;
				job.settings.duplex = j.settings.duplex;
				job.settings.grayscale = j.settings.grayscale;
				job.settings.paperSize = j.settings.paperSize;
				if(j.settings.account == null) {
					job.settings.account = null;
				}else {
					job.settings.account = new Account();
					job.settings.account.isPersonal = j.settings.account.isPersonal;
					// A personal account still gets a SharedAccount1, with an empty id and comment
					// and invoiced set to true, so sharedAccount is never null on this branch.
					if(j.settings.account.isPersonal) {
						job.settings.account.sharedAccount = new SharedAccount1();
						job.settings.account.sharedAccount.accountId = "";
						job.settings.account.sharedAccount.comment = "";
						job.settings.account.sharedAccount.invoiced = true;
					}
					else {
						if(j.settings.account.sharedAccount == null) {
							job.settings.account.sharedAccount = null;
						}else {
							job.settings.account.sharedAccount = new SharedAccount1();
							job.settings.account.sharedAccount.accountId = j.settings.account.sharedAccount.accountId;
							job.settings.account.sharedAccount.comment = j.settings.account.sharedAccount.comment;
							job.settings.account.sharedAccount.invoiced = j.settings.account.sharedAccount.invoiced;
						}
					}
					//Account name
					if(job.settings.account.isPersonal) {
						// Personal accounts need no server lookup: the id is empty and the name is
						// the personal-account message.
						job.accountId = "";
						job.accountName = device.messageSource.getMessage("my_personal_account");
					}else {
						// Only a shared account with a known id is looked up; otherwise
						// accountName keeps the select_an_account placeholder.
						if(job.settings.account.sharedAccount != null && job.settings.account.sharedAccount.accountId != null) {
							// Each device call stores its result on device.deviceCommon1. The
							// balance is therefore read only after beginDeviceTransaction
							// succeeds, and the id and name only after getSharedAccountById
							// succeeds; any other result code aborts the whole parse.
							if(Util.ResultCode.SUCCESS != device.beginDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, job.settings.account.sharedAccount.accountId)) {
								throw new Exception("Fail in parseHeldJob:beginDeviceTransaction()");
							}
							// The flag is true when available credit is zero or more: 0 gives true
							// and -5 gives false.
							job.balance = device.deviceCommon1.getFormattedBalance(device.deviceCommon1.transacionGetResult.balance, device.deviceCommon1.transacionGetResult.availableCredit >= 0);
							if(Util.ResultCode.SUCCESS != device.getSharedAccountById(device.deviceCommon1.username, job.settings.account.sharedAccount.accountId)) {
								throw new Exception("Fail in parseHeldJob:getSharedAccountById()");
							}
							job.accountId = device.deviceCommon1.sharedAccountGetResult.sharedAccountId;
							job.accountName = device.deviceCommon1.sharedAccountGetResult.getFullAccountName();
						}
						// This is null only if the message source or getFullAccountName returned
						// null.
						if(job.accountName == null) {
							throw new Exception("There is no user's shared account matched job's account.");
						}
					}
				}
				// settingsEditable is copied only inside the settings branch, so a job without
				// settings gets none even if the JSON has one.
				if(j.settingsEditable == null) {
					job.settingsEditable = null;
				}
				else {
					job.settingsEditable = new SettingsEditable();
					job.settingsEditable.account = j.settingsEditable.account;
					job.settingsEditable.copies = j.settingsEditable.copies;
					job.settingsEditable.duplex = j.settingsEditable.duplex;
					job.settingsEditable.grayscale = j.settingsEditable.grayscale;
				}
			}
			if(j.originalSettings == null) {
				if(j.settings == null) {
					job.originalSettings = null;
				}else {
					// Built from the parsed current settings through the Settings(Settings)
					// constructor. When both settings sections are absent, both fields stay null.
					job.originalSettings = new Settings(job.settings);
				}
			}else {
				// Mirrors the settings conversion above, including the personal-account
				// placeholder, but makes no device calls and sets no name or balance.
				job.originalSettings = new Settings();
				job.originalSettings.copies = j.originalSettings.copies;
				job.originalSettings.duplex = j.originalSettings.duplex;
				job.originalSettings.grayscale = j.originalSettings.grayscale;
				job.originalSettings.paperSize = j.originalSettings.paperSize;
				if(j.originalSettings.account == null) {
					job.originalSettings.account = null;
				}else {
					job.originalSettings.account = new Account();
					job.originalSettings.account.isPersonal = j.originalSettings.account.isPersonal;
					if(j.originalSettings.account.isPersonal) {
						job.originalSettings.account.sharedAccount = new SharedAccount1();
						job.originalSettings.account.sharedAccount.accountId = "";
						job.originalSettings.account.sharedAccount.comment = "";
						job.originalSettings.account.sharedAccount.invoiced = true;
					}else {
						if(j.originalSettings.account.sharedAccount == null) {
							job.originalSettings.account.sharedAccount = null;
						}else {
							job.originalSettings.account.sharedAccount = new SharedAccount1();
							job.originalSettings.account.sharedAccount.accountId = j.originalSettings.account.sharedAccount.accountId;
							job.originalSettings.account.sharedAccount.comment = j.originalSettings.account.sharedAccount.comment;
							job.originalSettings.account.sharedAccount.invoiced = j.originalSettings.account.sharedAccount.invoiced;
						}
					}
				}
			}
			heldPrintJobs.add(job);
		}
		return heldPrintJobs;

	}

	//Parses the held jobs cost JSON
	public HeldPrintJobsCost parseHeldJobsCost(String jsonStr) throws Exception {
		Gson gson = new Gson();
		HeldPrintJobsCostJson heldPrintJobsCostJson = gson.fromJson(jsonStr, HeldPrintJobsCostJson.class);
		HeldPrintJobsCost heldPrintJobsCost = new HeldPrintJobsCost();
		heldPrintJobsCost.cost = heldPrintJobsCostJson.cost;
		// The JSON key savings maps to the save field.
		heldPrintJobsCost.save = heldPrintJobsCostJson.savings;
		return heldPrintJobsCost;
	}

	//Parses the held job account balance JSON
	public HeldPrintJobsAccountBalance parseHeldJobAccountBalance(String jsonStr, Device device) throws Exception {
		Gson gson = new Gson();
		HeldPrintJobsAccountBalanceJson heldPrintJobsAccountBalanceJson = gson.fromJson(jsonStr, HeldPrintJobsAccountBalanceJson.class);
		HeldPrintJobsAccountBalance heldPrintJobsAccountBalance = new HeldPrintJobsAccountBalance();
		heldPrintJobsAccountBalance.name = heldPrintJobsAccountBalanceJson.name;
		// An absent creditAndBalance stays null in the result rather than being filled with zeros.
		if(heldPrintJobsAccountBalanceJson.creditAndBalance == null) {
			heldPrintJobsAccountBalance.creditAndBalance = null;
		}else {
			heldPrintJobsAccountBalance.creditAndBalance = new CreditAndBalance();
			heldPrintJobsAccountBalance.creditAndBalance.balance = heldPrintJobsAccountBalanceJson.creditAndBalance.balance;
			heldPrintJobsAccountBalance.creditAndBalance.credit = heldPrintJobsAccountBalanceJson.creditAndBalance.credit;
			heldPrintJobsAccountBalance.creditAndBalance.isRestricted = heldPrintJobsAccountBalanceJson.creditAndBalance.isRestricted;
		}
		return heldPrintJobsAccountBalance;	
	}
}
