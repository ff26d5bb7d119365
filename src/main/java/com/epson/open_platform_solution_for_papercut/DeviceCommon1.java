/*
 * Holds the session state for one device as plain fields: login, user, held jobs, shared accounts,
 * costs, paging flags, integrated scan and Hello API settings. Its getters read three sources: the
 * global config map, the device config map and the per-device-type map deviceOtherConfigPaperCut.
 * Keys in the last map are chosen by Util.Constants.paperCutDeviceType and fall back to a default.
 * The constructor creates only deviceOtherConfigPaperCut and helloAllowFunctions, so the other
 * maps and userDetailsPaperCut must be assigned before their getters run.
 * combineTransactionIdWithInvoice packs an invoice option into a trailing character, and
 * separateTransactionIdWithInvoice unpacks it into two fields.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The class has no locking. Fields with no initializer here or in the constructor start as null,
 * false or zero, and getters that dereference them throw NullPointerException until they are
 * assigned.
 */
public class DeviceCommon1 {

	/**
	 * This is the Device passed to the constructor, and getFormattedBalance uses its messageSource
	 * for the unrestricted text. setCompressionRatio takes its own Device parameter, which hides
	 * this field inside that method.
	 */
	private Device device;
	
	//以下是公共定义
	PrinterPanelThread processingThread;
	/**
	 * processingThread and processingCount are package-private, unlike most of the state below.
	 */
	Integer processingCount;
	
    // IP address
    public String addressIP;

    // Panel Device ID
    public String deviceIDPaperCut;

    //Printer Panel Server
    public String loggedInServer;
    
	/**
	 * This field holds an error code of the RegisterResult type from ServerConnectionTypes, kept
	 * next to a free-text message.
	 */
	public ServerConnectionTypes.RegisterResult.ErrorCode errorCodePaperCut;
    public String errorMessagePaperCut;
    public String deviceMessage;

    // user name
    public String username;
    
    // user id
    public String id_number;
    
    //user pin
    public String pin;
    
    // user confirm pin
    public String confirm_pin;
 
    // user card_number 
    public String card_number;
    
    // print result status(success or failure)
    public String resultStatus;
    
    // warning message display on print result screen
    public String displayMessage;
        
    //alert next url
    public String alertJumpUrl;
    
    // username display in menu screen
    public String displayUsername;
    
    // number of released jobs by PaperCut
    public Integer releasedJobs;
    
    /**
     * Held job state: the full list, a list of PrinterPanelController.HeldPrintJobWithIndex
     * entries, a settings request and the selected index.
     */
    public List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs;
    public List<PrinterPanelController.HeldPrintJobWithIndex> heldPrintJobWithIndexPage;
    public ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest;
    public Integer heldJobIndex;

    // number of jobs
    // temporary data for processing of held job list selection
    public Integer numberOfJobs;

    // number of index
    // temporary data for processing of held job list selection
    public Integer numberOfPages;

    // job show in held job detail
    public String heldJobStringPage;

    // paging
    // temporary data for processing of held job list selection
    public boolean heldJobSwitchUpArrow;
    /**
     * The paging booleans default to false until the held job list code sets them.
     */
    public boolean heldJobSwitchPage;
    public boolean heldJobSwitchDownArrow;
    public Integer heldJobPageNumber;

    // select all button state
    public String heldJobSelectAllState;

    // grayscale button state
    // temporary data for processing of held job list selection
    public String heldJobSelectGrayscaleState;

    // duplex button state
    // temporary data for processing of held job list selection
    public String heldJobSelectDuplexState;

    // reset held job detail
    public boolean heldJobDetailSwitchResetToOriginal;
    
  	// A list of shared accounts
    public List<ServerConnectionTypes.SharedAccount> usersSharedAccounts;
    // search the shared account with code
    public List<ServerConnectionTypes.SharedAccount> sharedAccountsSearchResult;
    /**
     * This holds a single-account result, beside the list results above.
     */
    public ServerConnectionTypes.SharedAccount sharedAccountGetResult;

    // current shared account information
    // shared account user name
    public String transactionSharedAccountUserName;
    // shared account id
    public String transactionSharedAccountId;
    // transaction invoice option;
    public String transactionInvoiceOption;
    // shared account name
    public String transactionSharedAccountName;
    
    /**
     * costsGetResult maps each price line to an amount. The double fields below default to 0.0
     * until a result is stored, so a zero cannot be told apart from "not fetched".
     */
    public Map<ServerConnectionTypes.PriceLine, Double> costsGetResult;
    public double costGetResult;
    /**
     * The field name is spelled transacionGetResult and must be used as spelled.
     */
    public ServerConnectionTypes.DeviceTransactionDetails transacionGetResult;
    public ServerConnectionTypes.FaxCostModel faxCostGetResult;
    public ServerConnectionTypes.ScanCostModel scanCostGetResult;
    public double heldPrintJobsCostResult;
    public double heldPrintJobsSaveResult;
    
    // transactionId for complete deviceTransaction
    public String transactionIdForCompleteDeviceTransaction;
    // rebills invoice flag for complete deviceTransaction
    public Boolean invoiceFlagForCompleteDeviceTransaction;

	// Device List
    public List<String> registeredDevicesPaperCut;
    /**
     * This list sits next to registeredDevicesPaperCut, and the two are kept as separate fields.
     */
    public List<String> localRegisteredDevicesPaperCut;
	
    //processingThread
	public Integer threadProcessingTimes; 
	/**
	 * These counters are Integer, so they stay null until set, and unboxing them earlier throws.
	 */
	public Integer threadProcessingWithStringTimes; 
	/**
	 * The status time is kept as a String, and nothing in this class parses it.
	 */
	public String lastUpdateDeviceStatusTime;

	//以上是公共定义
	
	  /** PaperCut */

    // printer device id for hello api
    public String deviceIDHello;

    // authentication state
    public Util.EpsonHelloConstants.authorizeState helloAuthorizeState;

    //access token for Hello API authentication
    public String helloAccessToken;

    // credential or userpass
    public Boolean isHelloKerberos;

    // language
    public String helloLanguage;

    // screen size
    public Integer helloScreenHorizontalPixel = 0;
    /**
     * helloScreenHorizontalPixel starts at 0, but this one has no initializer. It stays null, and
     * unboxing it before assignment throws NullPointerException.
     */
    public Integer helloScreenVerticalPixel;

    // protocol version for Hello API
    public String helloProtocolVersion;

    // launch all APPs or only this APP
    public Boolean helloApplicationLaunchButton;

    // job interruption
    public Boolean helloInterruptionJob;

    // scan to folder password max size and font
	public int scan_to_folder_password_max_size;
	/**
	 * This font string is stored next to the scan-to-folder password maximum size.
	 */
	public String fontString;

	// support function list(from Hello API description)
	public List<String> helloSupportingFunctions;

	// Allow Function List
    public ArrayList<String> helloAllowFunctions;
    
	// credential and logout
    public boolean cardSwipeLoginEnable;
    /**
     * The two swipe flags are primitive and start false.
     */
    public boolean cardSwipeLogoutEnable;

	// external device config
	public List<String> deviceOtherConfigList;
    /**
     * Read by getPaperCutVersion, getCurrencySymbol and getFormattedBalance. Values are cast to
     * String, Boolean or Integer, so a value of another type throws ClassCastException.
     */
    public Map<String, Object> allGlobalConfigPaperCut;
    /**
     * Read by the device-function, auth-mode and "system." flag getters. Most of them treat an
     * absent key as false.
     */
    public Map<String, Object> allDeviceConfigPaperCut;
	/**
	 * This is the only config map created at construction, so the per-device-type getters work
	 * before any config is loaded and return their defaults. Keys start with
	 * "ext-device.generic_user_add." or "ext-device.epson." depending on the device type.
	 */
	public Map<String, Object> deviceOtherConfigPaperCut = new HashMap<>();
	/**
	 * This map is a separate reference from deviceOtherConfigPaperCut and starts as null.
	 */
	public Map<String, Object> deviceLastOtherConfigPaperCut;

	/**
	 * Unlike the maps above, the device config is also kept as a single String.
	 */
	public String deviceConfigPaperCut;

	// user details
	public ServerConnectionTypes.UserDetails userDetailsPaperCut;

    // account list 
	ArrayList<AccountElement> accountElementList;
    // account list for selecting accounts
	ArrayList<AccountElement> accountSearchElementList;
    // account name list for displaying list
	public ArrayList<String> accountIdList;
    /**
     * accountElementList and accountSearchElementList are package-private, while the id and name
     * lists are public.
     */
    public ArrayList<String> accountNameList;
	
    // searchString for search display screen
    public String searchDisplayText;
    // PINCode for pin code display screen
    public String pinCodeDisplayText;
    
    // get account from epson list
    public String selectAccountStringPage;
    /**
     * The account-selection paging uses two flag sets: one for the full list and one for search
     * results.
     */
    public Integer selectAccountPageNumber;
    public boolean selectAccountSwitchUpArrow;
	public boolean selectAccountSwitchPage;
	public boolean selectAccountSwitchDownArrow;
	public boolean selectAccountSearchSwitchUpArrow;
	public boolean selectAccountSearchSwitchPage;
	public boolean selectAccountSearchSwitchDownArrow;

    // select account after menu
    public boolean selectAccountFromListEnable;
    public boolean selectAccountSearchAccountsEnable;
    /**
     * These three booleans start false, so each way of choosing an account stays off until it is
     * set.
     */
    public boolean selectAccountPinCodeEnable;

    //Selected Mode
    public Util.ProvidedFunction selectedFunction;
    
    //Scan Methods
    public boolean isScanAction;

    // integrated scan
    public Map<String,Object> integratedScanActions;
    /**
     * The integrated scan actions and their details are untyped maps. Their values must be cast by
     * whoever reads them.
     */
    public Map<String,Object> integratedScanActionDetails;
    public String integratedScanActionLabel;
    public String integratedScanActionDetailsScanActionId;
    /**
     * scanActionsIdArray and the three item lists below are separate ArrayLists, and nothing here
     * keeps their lengths in step.
     */
    public ArrayList<String> scanActionsIdArray;
    public ArrayList<String> scanActionsItemImageFileName;
    public ArrayList<String> scanActionsItemTitle;
    public ArrayList<Boolean> scanActionsItemSwitch;
    public String scanActionId;
    public String scanJobId;
	/**
	 * The CRC32 form of the scan job id is stored as a String beside scanJobId.
	 */
	public String scanJobIdCRC32;
	
	public String scanActionsStringPage;
	public boolean scanActionsSwitchLeftArrow;
	public boolean scanActionsSwitchPage;
	public boolean scanActionsSwitchRightArrow;
	public Integer scanActionsPageNumber;
	/**
	 * The scan actions page number and the scan-more page number are separate Integer counters,
	 * null until set.
	 */
	public Integer scanMorePageNumber;

	/**
	 * This flag starts false and sits with the started response and status of an integrated scan
	 * job.
	 */
	public boolean integratedScanJobCompletedHandled;
	public HashMap<String, Object> integratedScanJobStartedResponse;
	/**
	 * integratedScanJobStartedResponse is a concrete HashMap, and this status is a String, both
	 * null until assigned.
	 */
	public String integratedScanJobStatus;
    
    //Scan to MORE1 for flatbed
	public boolean scanByFlatbedThroughScanMore ;

	// Button Send for Scan to folder/email for PrepressSelection Screen
	public boolean sendScanByButton;
	// Button New Document for Scan to folder/email for PrepressSelection Screen
	public boolean scanNewDocument;

	//timeout message
	public String messageTimeoutNextUrl;
	/**
	 * The next URL and the message for a timeout are stored together.
	 */
	public String messageTimeoutDisplayMessage;
    
  //compression Ratio
	public  String compressionRatio;
	
	//ProcessingWithStringMessage(general setting)
	public String processingWithStringTitle;
	/**
	 * The title and body text for the processing-with-string screen are held as two fields.
	 */
	public String processingWithStringString;

	//show scan cancel button
	public boolean scanCancelEnable;

	//prompt-more-page(external device setting) for epson
	public boolean promptMorePage;

	//scan-capa-extra-values-adf
	public boolean scan_capa_extra_values_adf;



	//set user locale (only run at the first time)
	public boolean setUserLocaleHandled; 
	

	/*
	 * Construction
	 */
	
	DeviceCommon1( Device device){
		
		// Only device and helloAllowFunctions are set unconditionally here. Everything else keeps
		// its declared initializer or default.
		this.device = device;
		this.helloAllowFunctions = new ArrayList<String>();
		
		// For any device type other than these two, deviceOtherConfigList stays null. In both
		// branches the field points at the shared static list itself, so changing it through this
		// field changes the constant for every instance.
		if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
			this.deviceOtherConfigList = Util.Constants.deviceOtherConfigListGenericUserAdd;
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			this.deviceOtherConfigList = Util.Constants.deviceOtherConfigListEpson;
		}

	}
	
	/**
	 * This is a plain property, declared after the constructor and reached only through its getter
	 * and setter.
	 */
	private String printerName;
	

	/*
    Getters and Setters
    */
	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}


	/*
    Others
    */
    public String getPaperCutVersion(){
        // Returns null when "app-server-version" is absent and throws when allGlobalConfigPaperCut
        // has not been assigned.
        return (String) allGlobalConfigPaperCut.get("app-server-version");
    }
    
    /**
     * Returns the localized "unrestricted" text when restricted is false. Otherwise it formats
     * with the global currency settings, which must be present since they are cast and used
     * directly, and the device-type side settings, where an absent one keeps its default.
     */
    public String getFormattedBalance( double balance, Boolean restricted ){

        // restricted is a Boolean and is unboxed here, so a null value throws NullPointerException
        // before any formatting.
        if( restricted ){

            String currencySymbol        		 = (String) allGlobalConfigPaperCut.get("currency-symbol");
            Boolean currencySymbolPositionStart  = (Boolean) allGlobalConfigPaperCut.get("currency-symbol-position-start");
            String decimalSymbol         		 = (String) allGlobalConfigPaperCut.get("decimal-symbol");
            // balanceDecimals is unboxed at setMinimumFractionDigits, so a missing
            // "balance-decimals" key throws there.
            Integer balanceDecimals = (Integer) allGlobalConfigPaperCut.get("balance-decimals");
            
        	// The default constants remain in effect for unknown device types and for keys missing
        	// from deviceOtherConfigPaperCut.
        	String currencySymbolSideEnable = Util.Constants.defaultCurrencySymbolSideEnable;
        	String currencySymbolSide = Util.Constants.defaultCurrencySymbolSide;

            if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            	currencySymbolSideEnable = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.generic_user_add.currency-symbol-side-enable", currencySymbolSideEnable);
            	currencySymbolSide = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.generic_user_add.currency-symbol-side", currencySymbolSide);
    		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
    			currencySymbolSideEnable = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.epson.currency-symbol-side-enable", currencySymbolSideEnable);
    			currencySymbolSide = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.epson.currency-symbol-side", currencySymbolSide);
    		}
            
            
            // leftHand only turns false when the side setting is enabled and equals "RIGHT".
            Boolean leftHand = true;
            

            // getCurrencyInstance follows the default locale, and the cast to DecimalFormat
            // further down assumes the returned instance is one.
            NumberFormat df = NumberFormat.getCurrencyInstance();
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            
            
            // With the side setting enabled and a side that is neither LEFT nor RIGHT, the symbol
            // is blanked. For example, side "CENTER" turns "$1,234.50" into "1,234.50" with no
            // symbol.
            if( currencySymbolSideEnable.equalsIgnoreCase("Y") ){
            	if( currencySymbolSide.equalsIgnoreCase("LEFT") ){
            		leftHand = true;
            	}else if( currencySymbolSide.equalsIgnoreCase("RIGHT") ){
            		leftHand = false;
            	}else{
            		currencySymbol = "";
            	}
            }
            

            // The server's currency symbol and decimal character replace the locale's own, while
            // the grouping separator is always a comma.
            dfs.setCurrencySymbol( currencySymbol );
            dfs.setGroupingSeparator( ',' );
            // Only the first character of decimalSymbol is used, so "." and ".x" give the same
            // result; an empty string throws ArrayIndexOutOfBoundsException.
            dfs.setMonetaryDecimalSeparator( decimalSymbol.toCharArray()[0] );
            // Only the minimum is changed. With a two-decimal currency and balanceDecimals 0, a
            // balance of 12.5 prints as 12.5 and 12 prints as 12, while balanceDecimals 3 raises
            // the maximum too and gives 12.500.
            df.setMinimumFractionDigits( balanceDecimals );
            ( ( DecimalFormat ) df ).setDecimalFormatSymbols( dfs );

            // At this point the symbol sits wherever the locale's currency pattern puts it. The
            // steps below may move it to the end.
            String figure = df.format(Double.valueOf(balance));

            // When the device-side setting is enabled it alone decides placement. Otherwise the
            // server flag currency-symbol-position-start decides.
            if( currencySymbolSideEnable.equalsIgnoreCase("Y") ){
            	if( leftHand == false ){
                    // The symbol is taken out where it stands and appended, so "-$1,234.50"
                    // becomes "-1,234.50$". An empty symbol leaves the figure unchanged.
                    Integer index = figure.indexOf(currencySymbol);
                    figure = figure.substring( 0, index ) + figure.substring( index + currencySymbol.length());
                    figure = figure + currencySymbol;
            	}
            }else{
                // A false server flag moves the symbol to the end in the same way as the RIGHT
                // case. A null flag throws NullPointerException when unboxed.
                if( currencySymbolPositionStart == false ){
                    Integer index = figure.indexOf(currencySymbol);
                    figure = figure.substring( 0, index ) + figure.substring( index + currencySymbol.length());
                    figure = figure + currencySymbol;
                }
            }
            
            // turn a parenthesized negative amount into one with a leading minus sign
            String workFigure = figure;
            // Boolean.valueOf yields true only for "true" in any case, so an absent property
            // leaves parenthesized negatives unchanged.
            if( Boolean.valueOf(Util.getProperty(Util.ymlSettings.FORCE_MINUS_EXPRESSION)) ){
            	// Everything up to and including the first "(" is dropped, then everything from
            	// the next ")" on. For "($1,234.50)" this leaves "$1,234.50".
            	int index = workFigure.indexOf("(");
            	if( index != -1 ){
                	workFigure = workFigure.substring(index+1);
                	index = workFigure.indexOf(")");
                	if( index != -1 ){
                    	workFigure = workFigure.substring(0, index);
                	}
                	// 9999 marks "no digit found". The loop keeps the smallest index at which any
                	// digit 0 to 9 appears.
                	int start = 9999;
                	for( int i = 0; i <= 9; i++ ){
                    	index = workFigure.indexOf(String.valueOf(i));
                    	if( index != -1 ){
                    		if( index < start ){
                    			start = index;
                    		}
                    	}
                	}
                	// The minus goes before the first digit, so "$1,234.50" becomes "$-1,234.50".
                	// If no digit is found, figure keeps its parentheses.
                	if( start !=  9999){
                    	StringBuilder sb = new StringBuilder();
                    	sb.append(workFigure);
                    	sb.insert(start, "-");
                    	workFigure = new String(sb);
                    	figure = workFigure;
                	}
            	}
            }


            return( figure );
        }else{
            // The unrestricted branch never touches the config maps, so it works before any
            // currency settings are loaded.
            return( device.messageSource.getMessage("unrestricted") );
        }

    }

    /**
     * Returns the raw server symbol, not one blanked by the device-side settings.
     */
    public String getCurrencySymbol(){
        return (String) allGlobalConfigPaperCut.get("currency-symbol");
    }

    /**
     * Only "Y", in any case, gives true. Device types other than the two known ones, and an
     * absent key, use Util.Constants.defaultCurrencySymbolSideEnable.
     */
    public Boolean getCurrencySymbolSideEnable(){
    	String currencySymbolSideEnable = Util.Constants.defaultCurrencySymbolSideEnable;
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
        	currencySymbolSideEnable = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.generic_user_add.currency-symbol-side-enable", currencySymbolSideEnable);
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			currencySymbolSideEnable = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.epson.currency-symbol-side-enable", currencySymbolSideEnable);
		}
        if( currencySymbolSideEnable.equalsIgnoreCase("Y") ){
            return( true );
        }else{
        	return( false );
        }
    }

    /**
     * Only "RIGHT" gives false. Any other value, including an empty or unknown one, gives true,
     * and the enable flag is not checked here.
     */
    public Boolean getCurrencySymbolLeftSide(){
    	Boolean leftHand = true;
    	String currencySymbolSide = Util.Constants.defaultCurrencySymbolSide;
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
        	currencySymbolSide = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.generic_user_add.currency-symbol-side", currencySymbolSide);
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			currencySymbolSide = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.epson.currency-symbol-side", currencySymbolSide);
		}
        if( currencySymbolSide.equalsIgnoreCase("LEFT") ){
            leftHand = true;
        }else if( currencySymbolSide.equalsIgnoreCase("RIGHT") ){
            leftHand = false;
        }
        return( leftHand );
    }

    /**
     * This is a plain substring test on "system.device-function", so "COPIER" anywhere in the
     * value counts. A missing key gives false.
     */
    public boolean getDeviceFunctionCOPIER(){
    	String deviceFunction = (String) allDeviceConfigPaperCut.get("system.device-function");
    	if( deviceFunction == null ){
    		return( false );
    	}
        int index = deviceFunction.indexOf("COPIER");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

	/**
	 * Same substring test as the copier check, looking for "SCANNER".
	 */
	public boolean getDeviceFunctionSCANNER(){
    	String deviceFunction = (String) allDeviceConfigPaperCut.get("system.device-function");
    	if( deviceFunction == null ){
    		return( false );
    	}
        int index = deviceFunction.indexOf("SCANNER");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
	}

    /**
     * Any occurrence of "FAX" in the device-function value, including inside a longer name, gives
     * true.
     */
    public boolean getDeviceFunctionFAX(){
    	String deviceFunction = (String) allDeviceConfigPaperCut.get("system.device-function");
    	if( deviceFunction == null ){
    		return( false );
    	}
        int index = deviceFunction.indexOf("FAX");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * Same substring test on "system.device-function", looking for "RELEASE_STATION".
     */
    public boolean getDeviceFunctionRELEASE_STATION(){
    	String deviceFunction = (String) allDeviceConfigPaperCut.get("system.device-function");
    	if( deviceFunction == null ){
    		return( false );
    	}
        int index = deviceFunction.indexOf("RELEASE_STATION");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * Same substring test, looking for "VALUE_LOADER".
     */
    public boolean getDeviceFunctionVALUE_LOADER(){
    	String deviceFunction = (String) allDeviceConfigPaperCut.get("system.device-function");
    	if( deviceFunction == null ){
    		return( false );
    	}
        int index = deviceFunction.indexOf("VALUE_LOADER");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * This is a substring test on "system.allowed-auth-modes". A missing key gives false.
     */
    public boolean getAuthModeAutoLogin(){
    	String allowedAuthModes = (String) allDeviceConfigPaperCut.get("system.allowed-auth-modes");
    	if( allowedAuthModes == null ){
    		return( false );
    	}
        int index = allowedAuthModes.indexOf("AUTO_LOGIN");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * This needs the exact text "USERNAME_PASSWORD" somewhere in the allowed-modes list.
     */
    public boolean getAuthModeUsername(){
    	String allowedAuthModes = (String) allDeviceConfigPaperCut.get("system.allowed-auth-modes");
    	if( allowedAuthModes == null ){
    		return( false );
    	}
        int index = allowedAuthModes.indexOf("USERNAME_PASSWORD");
    	if( index != -1 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * CARD counts when it is the first token or follows a comma. Any token beginning with CARD
     * matches too, so "USERNAME_PASSWORD,CARD_PIN" returns true.
     */
    public boolean getAuthModeCard(){
    	String allowedAuthModes = (String) allDeviceConfigPaperCut.get("system.allowed-auth-modes");
    	if( allowedAuthModes == null ){
    		return( false );
    	}
        int index = allowedAuthModes.indexOf(",CARD");
    	if( index != -1 || allowedAuthModes.indexOf("CARD") == 0 ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    public boolean getAuthModeID(){
    	String auth_modes = (String) allDeviceConfigPaperCut.get("system.allowed-auth-modes");

        if( auth_modes == null ){
        	return false;
        }

        // "ID," matches a plain ID mode followed by another mode, wherever it sits in the list.
        // Otherwise only the last ",ID" is checked. "CARD,ID" gives true and "CARD,ID_PIN" gives
        // false. A list holding only "ID" gives true as well.
        int index1 = auth_modes.indexOf("ID,");
		// For "USERNAME_PASSWORD,ID_PIN,ID", index2 is 24 and index3 is 17, so they differ and the
		// method returns true.
		int index2 = auth_modes.lastIndexOf(",ID");
		int index3 = auth_modes.lastIndexOf(",ID_");
        if( index1 != -1 || auth_modes.equals("ID") ){ // as a beginning, or the only mode
			return true;
		}if( index2 == index3 ){  // last ",ID" is an ID_xxx mode or there is none
        	return false;
        }

		// plain ID after a comma exists
		return true;
    }

    /**
     * The comparison is case-sensitive, unlike the currency side flags: only "Y" passes, and "y"
     * or a missing key gives false.
     */
    public boolean getAuthIDRequiresPin(){
    	String requiresPin = (String) allDeviceConfigPaperCut.get("system.auth-id-login-requires-pin");
    	if( requiresPin != null && requiresPin.equals("Y") ){
    		return( true );
    	}else{
    		return( false );
    	}
    }
	
    /**
     * Same exact "Y" test, on "system.swipe-logout-enabled".
     */
    public boolean getSwipeLogoutEnabled(){
    	String swipeLogoutEnabled = (String) allDeviceConfigPaperCut.get("system.swipe-logout-enabled");
    	if( swipeLogoutEnabled != null && swipeLogoutEnabled.equals("Y") ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * Same exact "Y" test, on "system.release-all-on-login".
     */
    public boolean getReleaseAllOnLogin(){
    	String releaseAllOnLogin = (String) allDeviceConfigPaperCut.get("system.release-all-on-login");
    	if( releaseAllOnLogin != null && releaseAllOnLogin.equals("Y") ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * Same exact "Y" test, on "system.integrated-scanning.enabled".
     */
    public boolean getIntegratedScanningEnabled(){
    	String enabled = (String) allDeviceConfigPaperCut.get("system.integrated-scanning.enabled");
    	if( enabled != null && enabled.equals("Y") ){
    		return( true );
    	}else{
    		return( false );
    	}
    }

    /**
     * These keys have no device-type prefix and come from deviceOtherConfigPaperCut, not the
     * device config. Self-registration must be "Y". allow-new-pin then returns true when it is
     * absent, empty or "Y", and false for any other value such as "N".
     */
    public boolean getAuthIDAssociatesPin(){
    	String selfRegistrationRequestPin = (String) deviceOtherConfigPaperCut.get("ext-device.self-registration-request-pin");
    	if( selfRegistrationRequestPin == null ){
    		return( false );
    	}

    	String allowNewPinForIdNum = (String) deviceOtherConfigPaperCut.get("ext-device.allow-new-pin-for-id-num");

    	if( selfRegistrationRequestPin != null && selfRegistrationRequestPin.equals("Y") ){
    		if( allowNewPinForIdNum == null || allowNewPinForIdNum.equals("") || allowNewPinForIdNum.equals("Y") ){
        		return( true );
    		}else{
        		return( false );
    		}
    	}else{
    		return( false );
    	}
    }
	
	/**
	 * The ext-device key takes priority and the system key is read only when it is absent. An
	 * ext-device "N" therefore hides a system "Y".
	 */
	public boolean getAuthMaskIDNumber(){
    	String maskIdNumber = (String) allDeviceConfigPaperCut.get("ext-device.auth-mask-id-number");
    	if( maskIdNumber == null ){
        	maskIdNumber = (String) allDeviceConfigPaperCut.get("system.auth-mask-id-number");
    	}

		if( maskIdNumber != null && maskIdNumber.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
	}
	
	/**
	 * Returns the Boolean as stored, possibly null. getUserFormattedBalance passes the same value
	 * on to getFormattedBalance, which unboxes it.
	 */
	public Boolean getUserRestricted(){
		return userDetailsPaperCut.restricted;
	}
	
	/**
	 * Every user getter below reads straight from userDetailsPaperCut and throws
	 * NullPointerException until that field is assigned.
	 */
	public double getUserBalance(){
		return userDetailsPaperCut.balance;
	}
	
	public String getUserFormattedBalance(){
        return( this.getFormattedBalance( userDetailsPaperCut.balance, userDetailsPaperCut.restricted));
	}

	/**
	 * Exact, case-sensitive "Y" on "system.account-confirmation". Anything else, or a missing key,
	 * is false.
	 */
	public boolean getAccountConfirmation(){
    	String accountConfirmation = (String) allDeviceConfigPaperCut.get("system.account-confirmation");
    	if( accountConfirmation != null && accountConfirmation.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
	}

	/**
	 * These three charge permissions are read straight from userDetailsPaperCut with no fallback.
	 */
	public boolean getUserCanChargePersonal(){
		return userDetailsPaperCut.canChargePersonal;
	}

	public boolean getUserCanChargeSharedWithCode(){
		return userDetailsPaperCut.canChargeSharedWithCode;
	}

	public boolean getUserCanChargeSharedFromList(){
		return userDetailsPaperCut.canChargeSharedFromList;
	}

	public String getUserAutoChargeToSharedWidthId(){
		return userDetailsPaperCut.autoChargeToSharedWithId;
	}

	/**
	 * The default shared account is returned as the object stored in the user details.
	 */
	public ServerConnectionTypes.SharedAccount getUserDefaultSharedAccount(){
		return userDetailsPaperCut.defaultSharedAccount;
	}

	public boolean getUserHasScanActions(){
		return userDetailsPaperCut.hasScanActions;
	}

	/**
	 * For the two known device types the default constant is overwritten by a plain get, so a
	 * missing key gives false. The default only applies to other device types.
	 */
	public boolean getAccountSeparateSerachAccount(){
    	String separateSearchAccount = Util.Constants.defaultSeparateSearchAccount;

        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
        	separateSearchAccount = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.separate-searchaccount");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			separateSearchAccount = (String) deviceOtherConfigPaperCut.get("ext-device.epson.separate-searchaccount");
		}

    	if( separateSearchAccount != null && separateSearchAccount.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
	}

	/**
	 * As with the search-account flag, the default constant survives only for unknown device
	 * types. A missing key for a known type gives false.
	 */
	public boolean getAccountConfirmationBySearchCode(){
    	String confirmationBySearchCode = Util.Constants.defaultAccountConfirmationBySearchCode;

        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
        	confirmationBySearchCode = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.account-confirmation-by-search-code");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			confirmationBySearchCode = (String) deviceOtherConfigPaperCut.get("ext-device.epson.account-confirmation-by-search-code");
		}

    	if( confirmationBySearchCode != null && confirmationBySearchCode.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
	}

    /**
     * Absent, empty and default passwords all collapse to "". For unknown device types the default
     * is kept and compared against itself, so "" is always returned.
     */
    public String getAdminPassword() {
    	String password = Util.Constants.defaultAdminPassword;
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            password = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.admin-password");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			password = (String) deviceOtherConfigPaperCut.get("ext-device.epson.admin-password");
		}

    	if( password != null && !password.equals("") && !password.equals(Util.Constants.defaultAdminPassword)){
	    	return( password );
	    }else{
	    	return( "" );
	    }
    }

    /**
     * A missing key returns null for the two known types, while unknown types get "".
     */
    public String getAccessToken() {
    	if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
    		return( (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.access-token") );
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			return( (String) deviceOtherConfigPaperCut.get("ext-device.epson.access-token") );
		}else{
			return("");
		}
    }

    /**
     * Missing or non-numeric values fall back to 15000 ms. For example, a missing key or "abc"
     * gives 15000 and "20000" gives 20000.
     */
    public Integer getOperationTimeoutMs(){
    	String valueString = "15000";
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            valueString = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.operation-timeout-ms");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			valueString = (String) deviceOtherConfigPaperCut.get("ext-device.epson.operation-timeout-ms");
		}

    	if( valueString == null || !NumberUtils.isNumber(valueString)){
    		valueString = "15000";
    	}
    	
    	return( Integer.parseInt(valueString) );
    }

    /**
     * Same fallback rule as the operation timeout, with 30000 ms as the default.
     */
    public Integer getScanPromptSendTimeoutMs(){
    	String valueString = "30000";
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            valueString = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.scan-prompt-send-timeout-ms");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			valueString = (String) deviceOtherConfigPaperCut.get("ext-device.epson.scan-prompt-send-timeout-ms");
		}

    	if( valueString == null || !NumberUtils.isNumber(valueString)){
    		valueString = "30000";
    	}
    	
    	return( Integer.parseInt(valueString) );
    }

    /**
     * Returns null when the key is absent and "" for unknown device types.
     */
    public String getCompressionRatio(){
    	if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
    		return( (String)deviceOtherConfigPaperCut.get("ext-device.generic_user_add.compression-ratio") );
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			return( (String)deviceOtherConfigPaperCut.get("ext-device.epson.compression-ratio") );
		}else{
			return("");
		}
    }
    
    /**
     * Builds a one-entry map and writes it through the given device, using the id stored in that
     * device's deviceCommon1. This method does not update deviceOtherConfigPaperCut itself. For an
     * unknown device type the key stays null.
     */
    public Util.ResultCode setCompressionRatio( Device device, String deviceIDPapaerCut, String compressionRatio ){

        String key = null;
    	if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            key = "ext-device.generic_user_add.compression-ratio";
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			key = "ext-device.epson.compression-ratio";
		}

        Map<String, Object> deviceSetConfigs = new HashMap<>();
        deviceSetConfigs.put( key, compressionRatio );
        
    	return( device.setDeviceOwnConfig( device.deviceCommon1.deviceIDPaperCut, deviceSetConfigs ) );
    }

    /**
     * A value of 0 is returned when the interval is absent or non-numeric.
     */
    public Integer getConfigRefreshIntervalMin(){
    	String valueString = "0";
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            valueString = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.config-refresh-interval-min");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			valueString = (String) deviceOtherConfigPaperCut.get("ext-device.epson.config-refresh-interval-min");
		}

    	if( valueString == null || !NumberUtils.isNumber(valueString)){
    		valueString = "0";
    	}
    	
    	return( Integer.parseInt(valueString) );
    }

    /**
     * Exact "Y" only. Unknown device types get "", which is false.
     */
    public boolean getConfigureDevice(){
    	String configureDevice = null;
        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            configureDevice = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.configure-device");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			configureDevice = (String) deviceOtherConfigPaperCut.get("ext-device.epson.configure-device");
		}else{
			configureDevice = "";
		}

    	if( configureDevice != null && configureDevice.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
    }

    /**
     * The global switch Util.Constants.convertAreaToSizeForCopy overrides every per-device
     * setting. "Y" and "A" must match case exactly, while "Always" matches in any case and maps to
     * "A". Any other value gives "N".
     */
    public String getConvertAreaToSizeForCopy(){
    	if( ! Util.Constants.convertAreaToSizeForCopy ){
    		return( "N" );
    	}

    	String convertAreaToSize = null;

        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            convertAreaToSize = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.convert_area_to_size_for_copy");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			convertAreaToSize = (String) deviceOtherConfigPaperCut.get("ext-device.epson.convert_area_to_size_for_copy");
		}else{
    		return( "N" );
		}

    	if( convertAreaToSize != null && convertAreaToSize.equals("Y")){
	    	return( "Y" );
	    }else if( convertAreaToSize != null && convertAreaToSize.equals("A") ){
	    	return( "A" );
	    }else if( convertAreaToSize != null && convertAreaToSize.toLowerCase().equals("Always".toLowerCase()) ){
	    	return( "A" );
	    }else{
	    	return( "N" );
	    }

    }

    /**
     * Exact "Y" only, and "" for unknown device types.
     */
    public boolean getConvertAreaToSizeForCopyPrintedArea(){
    	String printedArea = null;

        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
            printedArea = (String) deviceOtherConfigPaperCut.get("ext-device.generic_user_add.convert_area_to_size_for_copy_printed_area");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			printedArea = (String) deviceOtherConfigPaperCut.get("ext-device.epson.convert_area_to_size_for_copy_printed_area");
		}else{
			printedArea = "";
		}

    	if( printedArea != null && printedArea.equals("Y")){
	    	return( true );
	    }else{
	    	return( false );
	    }
    }

    /**
     * Returned as stored, so null when the key is absent and "" for unknown device types.
     */
    public String getConvertAreaToSizeForCopyPaperSize(){
    	if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
    		return( (String)deviceOtherConfigPaperCut.get("ext-device.generic_user_add.convert_area_to_size_for_copy_paper_size") );
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			return( (String)deviceOtherConfigPaperCut.get("ext-device.epson.convert_area_to_size_for_copy_paper_size") );
		}else{
			return("");
		}
    }

    /**
     * getOrDefault gives "" for a missing key, so it falls through to "OFF". "up" or "Down" are
     * normalized to upper case.
     */
    public String getConvertAreaToSizeForCopyRound(){
    	String round = null;

        if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) {
        	round = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.generic_user_add.convert_area_to_size_for_copy_round", "");
		}else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON){
			round = (String) deviceOtherConfigPaperCut.getOrDefault("ext-device.epson.convert_area_to_size_for_copy_round", "");
		}else{
			round = "";
		}

        if( round.equalsIgnoreCase("UP") ){
            return( "UP" );
        }else if( round.equalsIgnoreCase("DOWN") ){
            return( "DOWN" );
        }else{
            return( "OFF" );
        }

    }


    /**
     * These three getters are package-private and read userDetailsPaperCut without a null check.
     */
    double getUserCostMultiplier() {
        return( userDetailsPaperCut.costMultiplier);
    }

    boolean getUserCanColorCopy() {
        return( userDetailsPaperCut.canColorCopy);
    }

    String getUserCullName() {
        return( userDetailsPaperCut.fullName);
    }

    /**
     * A null address becomes "".
     */
    public String getUserEmailAddress(){
    	if( userDetailsPaperCut.emailAddress != null ){
    		return( userDetailsPaperCut.emailAddress );
    	}else{
    		return( "" );
    	}
    }

    /**
     * Returns the text after the last '@'. A value with no '@' gives index -1 + 1 = 0, so the
     * whole string comes back.
     */
    public String getUserEmailDomainAddress(){
    	if( userDetailsPaperCut.emailAddress != null ){
    		return( userDetailsPaperCut.emailAddress.substring(userDetailsPaperCut.emailAddress.lastIndexOf('@')+1));
    	}else{
    		return( "" );
    	}
    }

	/**
	 * Appends one character to the id: "T" for AI or UCI, "F" for NI or UCNI, and "N" for null, ""
	 * or any other option. For example, "12345" with "UCI" gives "12345T". A null transactionId
	 * gives "nullN" through string concatenation.
	 */
	public String combineTransactionIdWithInvoice( String transactionId, String invoiceOption ){

        String string = null;

        if (invoiceOption == null) {
            string = transactionId + "N";
        } else {
            switch (invoiceOption) {
                case "AI":
                case "UCI":
                    string = transactionId + "T";
                    break;
                case "NI":
                case "UCNI":
                    string = transactionId + "F";
                    break;
                case "":
                default:
                    string = transactionId + "N";
                    break;
            }
        }
        return string;
    }


	/**
	 * This reverses combineTransactionIdWithInvoice by cutting off the last character: "12345T"
	 * sets the id to "12345" and the flag to true. "F" and "N" both give false. An empty string
	 * throws StringIndexOutOfBoundsException.
	 */
	public void separateTransactionIdWithInvoice( String transactionIdWithInvoice ){
            
		transactionIdForCompleteDeviceTransaction = transactionIdWithInvoice.substring(0, transactionIdWithInvoice.length()-1);
        String invoiceChar = transactionIdWithInvoice.substring(transactionIdWithInvoice.length()-1);
        if( invoiceChar.equals("T") ){
        	invoiceFlagForCompleteDeviceTransaction = true;
        }else{
        	invoiceFlagForCompleteDeviceTransaction = false;
        }
	}

}
