/*
 * Gson target for a held-jobs cost response; a missing cost or savings key leaves that value at
 * 0.0.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HeldPrintJobsCostJson {

	@SerializedName("cost")
	@Expose
	public double cost;
	@SerializedName("savings")
	@Expose
	public double savings;

}
