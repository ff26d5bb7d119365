/*
 * Plain holder of one account entry: type, name, URL id, enable text and function flag.
 */
package com.epson.open_platform_solution_for_papercut;

public class AccountElement{
	/* public access authentication infomation */
	public String type;
	public String name;
	public String urlId;
	public String enable;
	public boolean function;

}
