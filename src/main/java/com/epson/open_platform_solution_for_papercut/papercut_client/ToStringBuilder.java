/*
 * Builds text of the form Name[field=value,field=value] from chained append calls. Each typed
 * append converts its value with String.valueOf and passes it to the String overload. For example,
 * new ToStringBuilder("Job").append("id", 5).append("ok", true).toString() gives
 * Job[id=5,ok=true].
 */
package com.epson.open_platform_solution_for_papercut.papercut_client;

public class ToStringBuilder {

	private StringBuffer _sb = new StringBuffer();
	private boolean _addedField;
	private boolean _completed;
	
	
	public ToStringBuilder(String objectName) {
		_sb.append(objectName).append('[');
	}
	
	public ToStringBuilder append(String name, String value) {
		// A comma goes before every field except the first, so no separator is left dangling.
		if (_addedField) {
			_sb.append(',');
		}
		_sb.append(name).append('=').append(value);
		_addedField = true;
		return this;
	}

	public ToStringBuilder append(String name, int value) {
		return append(name, String.valueOf(value));
	}

	public ToStringBuilder append(String name, double value) {
		return append(name, String.valueOf(value));
	}

	public ToStringBuilder append(String name, long value) {
		return append(name, String.valueOf(value));
	}

	public ToStringBuilder append(String name, Object value) {
		return append(name, String.valueOf(value));
	}

	public ToStringBuilder append(String name, boolean value) {
		return append(name, String.valueOf(value));
	}

	@Override
	public String toString() {
		// The closing bracket is added only once, so a second toString call returns the same text.
		if (!_completed) {
			_sb.append(']');
			_completed = true;
		}
		return _sb.toString();
	}
}
