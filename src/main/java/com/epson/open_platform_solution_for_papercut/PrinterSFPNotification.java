/*
 * Builds the request body for a Hello authresult call and sends it to the device at remoteIP, then
 * logs the JSON reply. sendAuthResult picks one of four body types from the action and the
 * identifiers it is given. When the action is null, or the identifier an action needs is null or
 * empty, it sends a built-in AUTH_FAILED message instead. Callers use the single instance returned
 * by getInstance.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthresultCardIDPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthresultDomainListPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthresultIDNumberPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthresultMessageIDPostData;

import java.util.ArrayList;

import org.slf4j.Logger;

public class PrinterSFPNotification {

	private Logger logger = Util.getLogger(this);

	/**
	 * Created eagerly when the class loads; the constructor is package-private, so other classes
	 * in this package could still create more instances.
	 */
	private static PrinterSFPNotification instance = new PrinterSFPNotification();
	public static PrinterSFPNotification getInstance() {
		return instance;
	}

	PrinterSFPNotification() {
	}

	
	/**
	 * Hello API認証結果送信
	 * @param action
	 * @param message_id
	 * @param card_id
	 * @param id_number
	 * @param remoteIP
	 */
	public void sendAuthResult(
			  HelloKey action
			, HelloKey message_id
			, String card_id
			, String id_number
			, String remoteIP
			) {

    	String resJson = null;
    	Object bodydata = null;

    	// A null action sends the failure message. An action value with no case in the switch
    	// leaves bodydata null, and that null is what is passed to authresult.
    	if (action != null) {
	    	switch (action) {
	    	case SHOW_BUILTIN_MESSAGE:
		    	// A missing message_id falls back to AUTH_FAILED, so a SHOW_BUILTIN_MESSAGE body
		    	// always carries a message id.
		    	if( message_id != null ) {
			    	bodydata = new AuthresultMessageIDPostData();
			    	((AuthresultMessageIDPostData)bodydata).setAction(action.toString());
			    	((AuthresultMessageIDPostData)bodydata).setMessage_id(message_id.toString());
		    	} else {
			    	bodydata = new AuthresultMessageIDPostData();
			    	((AuthresultMessageIDPostData)bodydata).setAction(HelloKey.SHOW_BUILTIN_MESSAGE.toString());
			    	((AuthresultMessageIDPostData)bodydata).setMessage_id(HelloKey.AUTH_FAILED.toString());
		    	}
	    		break;
	    	case PIN_FOR_AUTH:
	    	case PIN_FOR_REGISTRATION:
		    	// A card id takes precedence over an ID number. For example, card_id "123" with
		    	// id_number "9" sends only the card id, and the ID number is used only when the
		    	// card id is null or empty.
		    	if ( card_id != null && !card_id.isEmpty() ) {
			    	bodydata = new AuthresultCardIDPostData();
			    	((AuthresultCardIDPostData)bodydata).setAction(action.toString());
			    	((AuthresultCardIDPostData)bodydata).setCard_id(card_id);
		    	} else if( id_number != null && !id_number.isEmpty() ) {
			    	bodydata = new AuthresultIDNumberPostData();
			    	((AuthresultIDNumberPostData)bodydata).setAction(action.toString());
			    	((AuthresultIDNumberPostData)bodydata).setId_number(id_number);
		    	} else {
			    	bodydata = new AuthresultMessageIDPostData();
			    	((AuthresultMessageIDPostData)bodydata).setAction(HelloKey.SHOW_BUILTIN_MESSAGE.toString());
			    	((AuthresultMessageIDPostData)bodydata).setMessage_id(HelloKey.AUTH_FAILED.toString());
		    	}
	    		break;
	    	// Unlike the PIN cases, registration accepts only a card id; an id_number on its own
	    	// leads to the AUTH_FAILED message.
	    	case AUTH_FOR_REGISTRATION:
		    	if ( card_id != null && !card_id.isEmpty() ) {
			    	bodydata = new AuthresultCardIDPostData();
			    	((AuthresultCardIDPostData)bodydata).setAction(action.toString());
			    	((AuthresultCardIDPostData)bodydata).setCard_id(card_id);
		    	} else {
			    	bodydata = new AuthresultMessageIDPostData();
			    	((AuthresultMessageIDPostData)bodydata).setAction(HelloKey.SHOW_BUILTIN_MESSAGE.toString());
			    	((AuthresultMessageIDPostData)bodydata).setMessage_id(HelloKey.AUTH_FAILED.toString());
		    	}
	    		break;
	    	case SET_DOMAIN_LIST:
		    	// The domain list is always sent empty, and the action is taken from the constant
		    	// rather than from the argument.
		    	bodydata = new AuthresultDomainListPostData();
		    	((AuthresultDomainListPostData)bodydata).setAction(HelloKey.SET_DOMAIN_LIST.toString());
		    	((AuthresultDomainListPostData)bodydata).setDomain_list(new ArrayList<String>());
		    	break;
	    	}
    	} else {
	    	bodydata = new AuthresultMessageIDPostData();
	    	((AuthresultMessageIDPostData)bodydata).setAction(HelloKey.SHOW_BUILTIN_MESSAGE.toString());
	    	((AuthresultMessageIDPostData)bodydata).setMessage_id(HelloKey.AUTH_FAILED.toString());
    	}

    	// The reply is only logged; nothing is returned to the caller.
    	resJson = EpsonHelloBasicAPI.authresult(remoteIP, bodydata);
    	Util.loggerRemarkInfo(logger, remoteIP, "  authresult: "+resJson);
	}
}
