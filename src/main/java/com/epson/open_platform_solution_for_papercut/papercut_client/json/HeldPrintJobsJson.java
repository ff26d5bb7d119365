/*
 * Gson target for the held-jobs list. Each entry in the jobs array carries job details, the
 * current and original print settings, and flags for which settings may be edited.
 * RestfulConnection.parseHeldJob copies each entry into a ServerConnectionTypes.HeldPrintJob, so
 * the SerializedName keys must match the server's JSON exactly.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client.json;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HeldPrintJobsJson {

	/**
	 * Stays null when the response has no jobs key; parseHeldJob loops over it directly, so that
	 * key is required.
	 */
	@SerializedName("jobs")
	@Expose
	public List<HeldPrintJobJson> jobs = null;

	public class HeldPrintJobJson {
		@SerializedName("jobId")
		@Expose
		public String jobId;
		@SerializedName("documentName")
		@Expose
		public String documentName;
		@SerializedName("description")
		@Expose
		public String description;
		@SerializedName("formattedCost")
		@Expose
		public String formattedCost;
		@SerializedName("clientMachine")
		@Expose
		public String clientMachine;
		@SerializedName("numPages")
		@Expose
		public int numPages;
		@SerializedName("printedByUser")
		@Expose
		public String printedByUser;
		@SerializedName("printerName")
		@Expose
		public String printerName;
		/**
		 * parseHeldJob reads this as milliseconds since the epoch, for both the Date and the
		 * formatted display time.
		 */
		@SerializedName("time")
		@Expose
		public long time;
		@SerializedName("cost")
		@Expose
		public double cost;
		@SerializedName("settings")
		@Expose
		public Settings settings;
		@SerializedName("originalCost")
		@Expose
		public double originalCost;
		/**
		 * When this is absent, parseHeldJob builds the original settings from the current
		 * settings.
		 */
		@SerializedName("originalSettings")
		@Expose
		public Settings originalSettings;
		@SerializedName("settingsEditable")
		@Expose
		public SettingsEditable settingsEditable;

		public class SharedAccount {
			@SerializedName("accountId")
			@Expose
			public String accountId;
			@SerializedName("comment")
			@Expose
			public String comment;
			@SerializedName("invoiced")
			@Expose
			public boolean invoiced;

		}

		public class Settings {
			@SerializedName("grayscale")
			@Expose
			public boolean grayscale;
			@SerializedName("duplex")
			@Expose
			public boolean duplex;
			@SerializedName("copies")
			@Expose
			public int copies;
			@SerializedName("paperSize")
			@Expose
			public String paperSize;
			@SerializedName("account")
			@Expose
			public Account account;

		}

		public class Account {
			@SerializedName("isPersonal")
			@Expose
			public boolean isPersonal;
			/**
			 * Deserialized straight into ServerConnectionTypes.SharedAccount1, whose fields
			 * parseHeldJob then copies one by one.
			 */
			@SerializedName("sharedAccount")
			@Expose
			public ServerConnectionTypes.SharedAccount1 sharedAccount;
		}

		/**
		 * Uses the same keys as Settings, but each boolean says whether that setting may be
		 * changed rather than holding its value.
		 */
		public class SettingsEditable {
			@SerializedName("grayscale")
			@Expose
			public boolean grayscale;
			@SerializedName("duplex")
			@Expose
			public boolean duplex;
			@SerializedName("copies")
			@Expose
			public boolean copies;
			@SerializedName("account")
			@Expose
			public boolean account;
		}

	}

}
