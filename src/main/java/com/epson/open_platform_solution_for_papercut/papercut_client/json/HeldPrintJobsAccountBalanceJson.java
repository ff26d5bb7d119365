/*
 * Gson target for an account-balance response: the account name plus an optional creditAndBalance
 * object holding balance, credit and a restriction flag. parseHeldJobAccountBalance copies it into
 * the ServerConnectionTypes form.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HeldPrintJobsAccountBalanceJson {
	
	@SerializedName("name")
	@Expose
	public String name;
	@SerializedName("creditAndBalance")
	@Expose
	public CreditAndBalance creditAndBalance;

	public class CreditAndBalance{
		@SerializedName("balance")
		@Expose
		public double balance;
		@SerializedName("credit")
		@Expose
		public double credit;
		@SerializedName("isRestricted")
		@Expose
		public boolean isRestricted;
	}
	
}
