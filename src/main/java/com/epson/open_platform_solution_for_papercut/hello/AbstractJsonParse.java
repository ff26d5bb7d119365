package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloError;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloErrorReason;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.json.stream.JsonParserFactory;

/**
 * @file AbstractJsonParse.java
 * The Class Of Parsing Data.
 */
public abstract class AbstractJsonParse {
	ArrayList<Object> array = new ArrayList<Object>();
	
	/** Keeping Track Of JSON Structure. */
	protected class currentKey {
		public String key = "";
		public Event type;
		public int level;
		public int arrayLevel;
		public String className;
	};
	currentKey curKey = new currentKey();
	protected class curObj {
		public curObj(String name, boolean array){
			this.name = name;
			this.array = array;
		}
		public String name;
		public boolean array;
	}
	/**
	 * One entry per open object or array: the key it was opened under and whether it is an array.
	 */
	Stack<curObj> curInfo = new Stack<curObj>();
	
	/**
	 * JSON Parsing State Machine, driven by the current key.
	 * @return
	 * true : Data Section Analysis
	 * false : Other Than Data Section Analysis
	 */
	
	boolean keyNameWork() {
		// "error" adds a new ErrorResponseData and routes later strings to it; "reason" only opens
		// a section.
		switch(curKey.key) {
		
		case "error":
			array.add(new ErrorResponseData());
			curKey.className = ErrorResponseData.class.getSimpleName();
			return true;
		case "reason":
			return true;
		default:
			return false;
		}
	}
	
	protected abstract Object getDataObject();
	
	/**
	 * The Later Object
	 * @return Class
	 * 		The Later Object 		
	 */
	protected Object getObject() {
		// Requires at least one parsed object; an empty list throws.
		int lastPos = array.size() - 1;
		Object dataClass = array.get(lastPos);
		return dataClass;
	}
	
	void valueStringWork(
			String value){
		if(curKey.className != null) {

			// Values land on the last ErrorResponseData only until some object closes, since
			// END_OBJECT clears className.
			if(curKey.className.equals(ErrorResponseData.class.getSimpleName())) {
				switch(curKey.key) {
				case "error":
					((ErrorResponseData)array.get(array.size() - 1)).setError(HelloError.getEnum(value));
					break;
				case "reason":
					((ErrorResponseData)array.get(array.size() - 1)).setReason(HelloErrorReason.getEnum(value));	
					break;
				default:
					break;
				}
			} 
		}
		
	}
	abstract void valueNumber(
			int value);
	
	abstract void valueBoolan(
			boolean value);
	
	abstract <T> void setDataSection(
			T data);
	
	abstract boolean checkDataSection();
	
	/**
	 * Counter of open data sections, not a flag; string and number values are handled only while
	 * it is above zero.
	 */
	private int isDataSectionAnalysis;
	
	/**
	 * To Parse Data.
	 * @param srcJson Character String.
	 * @return List Of Parsed Result.
	 */
	public List<Object> parseData(String srcJson) {
		// Resets all state so one instance can parse again; the returned list is the array field
		// itself, so the next call clears it.
		curKey = new currentKey();
		curInfo.clear();
		isDataSectionAnalysis = 0;
		array.clear();

		// Null input yields a single ErrorResponseData with unknown error and reason.
		if(srcJson == null) {
			// No data => ErrorResponseData(error = unknown, reason = unknown) Setting
			ErrorResponseData error = new ErrorResponseData();
			error.setError(HelloError.UNKNOWN);
			error.setReason(HelloErrorReason.getEnum("unknown"));
			array.add(error);
			return array;
		} else {
		
			//----- To Get Parser -----
			//The parser doesn't keep a current state or a perfect cache of the information.
			//Extract Only The Necessary Data.
			JsonParserFactory factory = Json.createParserFactory(null);
			JsonParser parser = factory.createParser(new StringReader(srcJson));
			
			while (parser.hasNext()) { //From The Outermost Parts In Order Of Analysis.
				final Event event = parser.next(); 
				//===== Status Chage In JSON =====
				switch (event) {
				
				case KEY_NAME:
					curKey.key = parser.getString();
					// Only keys of the top-level object open a data section here.
					if(curKey.level == 1) {
						if(keyNameWork()) {
							isDataSectionAnalysis += 1;
						}
					}

					break;
					
				case VALUE_STRING:
					// for Data
					if(isDataSectionAnalysis >= 1) {
						curKey.type = event;
						valueStringWork(parser.getString());
					}
					break;
					
				case VALUE_NUMBER:
					// for Data
					if(isDataSectionAnalysis >= 1) {
						curKey.type = event;
						valueNumber(parser.getInt());
					}
					break;

					// for Data
				case VALUE_FALSE:
					// Booleans reach valueBoolan whatever the counter, so subclasses must filter
					// them themselves.
					valueBoolan(false);
					break;
				case VALUE_TRUE:
					valueBoolan(true);
					break;
					
				case START_OBJECT:
					curKey.level++;
					curInfo.push(new curObj(curKey.key, false));
					// The key is still the one naming this object, so the same names open a
					// section here too.
					if(keyNameWork()) {
						isDataSectionAnalysis += 1;
					}		
					break;
					
				case END_OBJECT:

					// Mainly For Fin Data
					if((curKey.level == 2 ||curKey.level == 3)&& (isDataSectionAnalysis > 0)) {
						isDataSectionAnalysis -= 1;
						// ErrorResponseData : level == 3
						// ScanObj : level == 2, isDataSectionAnalysis == 2, but as there is no array, we need adjust  
						if(curKey.level == 3 || (curInfo.size() >= 2 && curInfo.get(curInfo.size() - 2).array))
						{
							isDataSectionAnalysis = (isDataSectionAnalysis == 0 ?  1 : isDataSectionAnalysis);
						}
					}
					// Level drops only after the check, so the check sees the level of the object
					// being closed.
					curKey.level--;
					curKey.className = null;
					// Restore the key of the enclosing container, so a following object or array
					// is matched against it.
					curObj old = curInfo.pop();
					if(!curInfo.isEmpty())
						curKey.key = curInfo.peek().name;
					break;
					
				case START_ARRAY:
					curKey.arrayLevel++;
					curInfo.push(new curObj(curKey.key, true));
					if(keyNameWork()) {
						isDataSectionAnalysis += 1;
					}
					break;
					
				case END_ARRAY:
					curKey.arrayLevel--;
					// Ends one section for an array placed directly in the top-level object.
					if((curKey.level == 1) && (isDataSectionAnalysis > 0)) {
						isDataSectionAnalysis -= 1;
					}
					old = curInfo.pop();
					if(!curInfo.isEmpty())
						curKey.key = curInfo.peek().name;
					break;
					
				default:
					break;
				}
			}	
			}
		return array;
	}
	
	/**
	 * To Check Whether There Was An Error In Response Data.
	 * @return The Existence Of An Error.
	 */
	public boolean errorOccurred() {
		// Looked up by class simple name among the parsed objects.
		ErrorResponseData ret = (ErrorResponseData)Util.getDataObject("ErrorResponseData", array);
		if(ret != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * To Get Error Data From Response Data.
	 * @return Error Data Of The Type "ErrorResponseData".
	 */
	public ErrorResponseData getErrorData() {
		ErrorResponseData ret = (ErrorResponseData)Util.getDataObject("ErrorResponseData", array);
		if(ret != null) {
			return ret;
		} else {
			return null;
		}
	}
}
