/*
 * Reads a device's configuration through the Hello API, adjusts its open-platform server
 * connection and access-control users for PaperCut, and writes them back. initialSettings drives
 * the flow. First, isNeedSetUp calls getconfig, which tries with the access token and then retries
 * without it on a token error. It caches the Kerberos flag, panel language, server settings and
 * user list in fields, and records the logged-in server, launch-button and interruption-job values
 * on the Device. Then setOpenPlatformSettings lets setDefData rewrite the cached settings and
 * sends them with the user list in one configure call. The error field carries the latest failure
 * between these steps, and the password from setPassword is sent on every device request, so it
 * must be set before initialSettings runs.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloError;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.accessControlSet;
import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseConfigData;
import com.epson.open_platform_solution_for_papercut.hello.ResponseCheck;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlUserSettingData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.NetworkSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData.ServerConnectionData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.SystemSettingsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * 初期設定私内容作成&設定クラス
 *
 * 概要： 本クラスは指定のDEVの初期設定値を作成、設定をします
 */
public class InitialSettingProcessSetup
{
    /**
     * Compared with the host of each notification URL to recognise entries that point at this
     * server.
     */
    private String sysIP;
    /**
     * Target device address, used for every API call and as the log prefix.
     */
    private String devIP;
    /**
     * Administrator password sent with every getconfig and configure request; null until
     * setPassword is called.
     */
    private String password;
    /**
     * Starts as the validated constructor token and is replaced by the device's own token, or a
     * generated one, while settings are read and prepared.
     */
    private String accesstoken;
    private String language;
    private boolean Kerberos;
    /**
     * Read in isNeedSetUp, edited in place by setDefData, then wrapped and sent by
     * setOpenPlatformSettings, so these must run in that order.
     */
    private OpenPlatformSettingsData helloSetting;
    /**
     * User list taken from the device; isNeedSetUp patches entries in place and
     * setOpenPlatformSettings sends the result.
     */
    private ArrayList<AccessControlUserSettingData> arrayUser;
    /**
     * Null means no failure since the last reset at the start of initialSettings.
     */
    private ErrorResponseData error;
    private Logger log = null;
	/**
	 * デバイスに設定するAdministratorパスワード
	 * @param password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * getterメソッド
　　 	 * @return Errorの取得
	 */
	public HelloError getError()
	{
		// A null error is reported as ERR_NOERROR, so callers never receive null.
		if (error == null) return HelloError.ERR_NOERROR;

		return this.error.getError();
	}

	/**
	 * Package-private; the check counts characters only, so a 256-character token throws
	 * IllegalArgumentException while a 1-character token passes. The logger is created only after
	 * the check succeeds.
	 */
	InitialSettingProcessSetup(final String devIP, final String sysIP, final String accessToken)
    {
		this.devIP = devIP;
		this.sysIP = sysIP;
		if( accessToken==null || accessToken.length()<1 || accessToken.length()>255 )
		{
			throw new IllegalArgumentException("accessToken: It must not be NULL, then it is must be ASCII characters(1-255 characters)");
		}
		accesstoken = accessToken;

		log = Util.getLogger(this);
    }

  /**
   * HELLO機能初期設定有無の判定、および、設定の実行を行う
   *
   * 概要：デバイスにHELLO機能初期設定が必要な場合は、設定を行う
   * @return ret  true:成功/ false:失敗
   */
	public boolean initialSettings(Device device)
    {
		// Clears any error left by an earlier run so getError reflects only this run.
		error = null;
        // 設定要否の判定
        if(!isNeedSetUp(device))
        {
        	// isNeedSetUp can return false for either a failed read or no needed change, and the
        	// error field tells the two apart.
        	if(getError() == HelloError.ERR_NOERROR)
        	{
        		Util.loggerRemarkInfo(log, devIP, " The default setting is unnecessary.");
        		return true; // 設定し直し(再設定)は不要
        	}
        	else
        	{
                Util.loggerRemarkError(log, devIP, " Error Occurred!");
				// エラー
				return false;
        	}
        }
        // 想定したアプリの場合とデバイスの設定値が異なっていた場合は、フラグに従ってデバイスに変更を加える
        boolean ret = setOpenPlatformSettings(device);
        if(ret)
        {
            Util.loggerRemarkInfo(log, devIP, " Success to change the default settings");
        }
        else
        {
            Util.loggerRemarkError(log, devIP, " Setting failed");
        }
        // The result depends only on the configure response; a failure leaves its error readable
        // through getError.
        return ret;	// 設定完了
    }

  /**
   *
   * HELLO機能初期設定が必要か判定する
   *
   * 概要：
   *     デバイスのgetコンフィグ情報からHELLO機能初期設定が必要か（HELLO機能初期設定の再設定が必要か）を判定する
   * @return false:エラーが発生、または設定の必要なし/true:設定が必要
   */
    private boolean isNeedSetUp(Device device)
    {
    	// When getconfig yields null, this returns false with error already set; otherwise it
    	// fills the cached fields, records values on the device and patches arrayUser before
    	// returning.
    	List<Object> parsedData;

    	// 暗号化しない
    	parsedData = getconfig(true);

		if( parsedData==null )
		{
			// エラーが発生した
			return false;
		}

		// KerberosフラグをGetしておく
		NetworkSettingsData networkSettingsData = (NetworkSettingsData)Util.getDataObject(NetworkSettingsData.class.getSimpleName(), parsedData);
		// Cached here for isKerberos and getPanelLanguage, which return defaults until this point
		// is reached.
		Kerberos = networkSettingsData.isKerberos();

		// 言語をgetしておく
		SystemSettingsData sysSettingsdata = (SystemSettingsData)Util.getDataObject("SystemSettingsData", parsedData);
		this.language = sysSettingsdata.getSystemSettings().getControlPanel().getLanguage();

		// HELLO設定を取り出す
		this.helloSetting = (OpenPlatformSettingsData)Util.getDataObject(OpenPlatformSettingsData.class.getSimpleName(), parsedData);

		//localurl
		ArrayList<ServerConnectionData.ServerSettingsData> array = this.helloSetting.getServerConnection().getServerSettings();

		boolean reSetOpenPlatformSettings=true;

        // Entries with a null or empty notification URL are skipped. An entry counts as this
        // server's when its URL host equals sysIP or the local host name, when checkRequestAddress
        // accepts it, or when isEpsonOPSPapercut recognises the URL.
        for(ServerSettingsData setting:array)
        {
            String IP = null;
            IP = setting.getNotificationURL();

            if(IP==null||IP.length()==0)
            {
            	continue;
            }

			String setIP = Util.getHostNameOrIPaddress(IP);
			String hostName = Util.getLocalHostName();

			Util.loggerRemarkInfo(log, this.sysIP, "isNeedSetUp SFP sysIP:" + this.sysIP + " / setIP:" + setIP + " / hostName:" + hostName);

			Boolean matchInitialURLHostVSLocalHost = (setIP!=null && ((this.sysIP.equals(setIP) || hostName.equals(setIP)) ));
			if( matchInitialURLHostVSLocalHost==false )
				matchInitialURLHostVSLocalHost = Util.checkRequestAddress(setIP, hostName, log);
			
        	// On a match, the URL is stored on the device as the logged-in server, and a non-empty
        	// token from that entry replaces the constructor token.
        	if( matchInitialURLHostVSLocalHost || Util.isEpsonOPSPapercut(IP) )
        	{
        		// Papercut の NotificationURL を発見
        		device.deviceCommon1.loggedInServer = IP;

            	String accessToken = setting.getAccessToken();
        		// An empty token ends the scan early; setDefData later fills one in for the
        		// matching entry.
        		if(accessToken==null||accessToken.equals(""))
        		{
        			reSetOpenPlatformSettings=true;
        			break;
        		}
        		this.accesstoken = accessToken;

            	String notifyURL = setting.getNotificationURL();
        		if(notifyURL == null || notifyURL.equals(""))
        		{
        			reSetOpenPlatformSettings=true;
        			break;
        		}
        	}
        }
		// 認証ユーザー設定情報を取り出す
		AccessControlSettingsData accessControlSetting =
				(AccessControlSettingsData)Util.getDataObject(AccessControlSettingsData.class.getSimpleName(), parsedData);
		arrayUser = accessControlSetting.getAccessControlSettings().getAccessControlUserSetting();


		//アプリ起動ボタン表示の設定値保持
		ServerConnectionData serverConnectionData= helloSetting.getServerConnection();
		// The device's value is copied before setDefData nulls it: 1 becomes true, 0 becomes
		// false, and any other number becomes null. A null setting leaves the Device field
		// untouched.
		if(serverConnectionData.getAppsLaunchButton()!=null)
		{
			if(serverConnectionData.getAppsLaunchButton().intValue()==1)
			{
				//表示
				device.deviceCommon1.helloApplicationLaunchButton = true;
			}
			else if(serverConnectionData.getAppsLaunchButton().intValue()==0)
			{
				//非表示
				device.deviceCommon1.helloApplicationLaunchButton = false;
			}
			else
			{
				//サーバー設定依存
				device.deviceCommon1.helloApplicationLaunchButton = null;
			}
		}
		// Same mapping as the launch button: 1 becomes true, 0 false, other numbers null, and an
		// absent value changes nothing.
		if(serverConnectionData.getInterruptionJob()!=null)
		{
			if(serverConnectionData.getInterruptionJob().intValue()==1)
			{
				//表示
				device.deviceCommon1.helloInterruptionJob = true;
			}
			else if(serverConnectionData.getInterruptionJob().intValue()==0)
			{
				//非表示
				device.deviceCommon1.helloInterruptionJob = false;
			}
			else
			{
				//サーバー設定依存
				device.deviceCommon1.helloInterruptionJob = null;
			}
		}
		String user,password;
		//papercutアプリの存在確認
		boolean addUser=true;
		// Only the first entry named "PaperCut" with a non-null password is considered; one with a
		// null password counts as absent. If its password already equals printerUserPassword,
		// nothing is added; otherwise that slot is replaced with the expected password and
		// FUNC_CONTROL_FLAG.
		for(AccessControlUserSettingData setteing: arrayUser)
		{
			user = setteing.getUserName();
			password = setteing.getPassword();
			if(user!=null && password!=null && user.equals("PaperCut"))
			{
				if(password.equals(Util.Constants.printerUserPassword))
				{
					if(reSetOpenPlatformSettings)
					{
						addUser=false;
					}
					else
					{
						return false;
					}
				}
				else
				{
					//正しいIDで存在するがIPが異なるためパスワード情報を変更する(デバイスに登録済みのuserIDだとパスワードが変更できない)
					arrayUser.set(arrayUser.indexOf(setteing), new AccessControlUserSettingData("PaperCut",Util.Constants.printerUserPassword,Util.InitialParam.FUNC_CONTROL_FLAG));
					addUser=false;
				}
				break;
			}
		}
		// With no PaperCut entry found, the first entry whose user name is null or empty is turned
		// into the PaperCut user. If every entry has a name, no user is added, and the list size
		// never changes because set replaces in place.
		if(addUser)
		{
			for(int i = 0; i < arrayUser.size(); i++)
			{
				AccessControlUserSettingData setteing = arrayUser.get(i);
				user = setteing.getUserName();
				if(user==null||user.length()==0)
				{
					//既存ユーザーにuseridが存在しないので、papercut用idに変換
					arrayUser.set(i, new AccessControlUserSettingData("PaperCut",Util.Constants.printerUserPassword,Util.InitialParam.FUNC_CONTROL_FLAG));
					break;
				}
			}
		}
		return true;
   }

  /**
   *
   * getconfig実行
   * @param extra_fields 暗号化フラグ（暗号化/暗号化しない）
   * @return parsedData 取得したgetconfig情報
   */
    private List<Object> getconfig(Boolean extra_fields)
    {
    	// データ解析
    	ParseConfigData parser = new ParseConfigData();
    	// Post データ作成
    	GetdevicePostData postData = new GetdevicePostData(Arrays.asList(HelloKey.GETCONFIG.toString()), extra_fields);

		// The first attempt sends the token, password and post data. Only an ERR_TOKEN failure
		// leads to a second attempt that uses the password alone, without post data, so
		// extra_fields affects just the first request.
		String resJson;
		List<Object> parsedData;
		
    	// まずは、アクセストークン使用でチャレンジ
    	resJson = EpsonHelloBasicAPI.getconfig(devIP, accesstoken, password, postData);

		Util.loggerRemarkDebug(log, devIP, "getconfigWithAccessToken: " + resJson);

    	parsedData = parser.parseData(resJson);

		//	エラーチェック
    	if(parser.errorOccurred())
    	{
    		error = parser.getErrorData();
    		Util.loggerRemarkError(log, devIP, "getconfig1st:" + error.getError() + ":" + error.getReason());
    		if( error.getError() == HelloError.ERR_TOKEN ) 
    		{
    			// トークンエラーは想定内だったので
    			// 次に、アクセストークン不使用でチャレンジ
            	error = null;
    			// error was cleared just before this call, so a successful retry leaves no error
    			// behind.
    			resJson = EpsonHelloBasicAPI.getconfig(devIP, password);

    			Util.loggerRemarkDebug(log, devIP, "getconfigWOutAccessToken: " + resJson);

            	parsedData = parser.parseData(resJson);
        		if(parser.errorOccurred())
        		{
        			error = parser.getErrorData();
            		Util.loggerRemarkError(log, devIP, "getconfig2nd:" + error.getError() + ":" + error.getReason());
        			// The retry failed too, so error keeps the second parse error and callers see
        			// null.
        			return null;	// アクセストークンも違って、Password もNGだと、どうしようもない
        		}
        		Util.loggerRemarkInfo(log, devIP, "getconfig2nd Success");
    		}
    		else
    		{
    			// Any failure other than a token error is final, and error keeps the parsed error.
    			return null;
    		}

    	}
    	else Util.loggerRemarkInfo(log, devIP, "getconfig1st Success");
		
		return parsedData;
    }

  /**
   *
   * HELLO機能初期設定の設定及び設定処理を行う
   * @param device 設定対象のデバイス
   * @return true:成功/ false:失敗
   */
    private boolean setOpenPlatformSettings(Device device)
    {
    	// setDefData must run before opData wraps helloSetting, because it edits that same object.
    	String resJson;
    	ResponseCheck chk;

    	// データ準備
		setDefData(device);

		// OpenPlatformInitial.json
		OpenPlatformData opData = new OpenPlatformData();
		opData.setOpenPlatformSettings(helloSetting);

		// AccessControlInitial.json
		AccessControlSettingsData acsData =
				new DataBuilder().createAccessControlSettingsData(accessControlSet.INIT, arrayUser);


		// データ設定
		resJson = EpsonHelloBasicAPI.configure
				(devIP, password, new Object[] {acsData, opData});

    	// 結果チェック
    	chk = new ResponseCheck();
    	// Access control and open-platform data go out in one configure call authenticated by
    	// password only; a failed response stores its error and returns false.
    	if(chk.errorOccurred(resJson))
    	{
			error = chk.getErrorData();
            Util.loggerRemarkError(log, devIP, " error: " +error.getError()+ "/" + error.getReason());
    		return false;
    	}
    	return true;
	}


	/**
	 * For entries that pass the same matching test as isNeedSetUp, an empty token is filled in. It
	 * uses the device's stored token when that is non-empty, otherwise a newly generated one, and
	 * the result also becomes accesstoken.
	 */
	private void setDefData(Device device)
	{
		//アクセストークンの設定
		ArrayList<ServerConnectionData.ServerSettingsData> array = helloSetting.getServerConnection().getServerSettings();
        boolean forceDefault = true;

        for(ServerSettingsData setting:array)
        {
            String IP = null;
            IP = setting.getNotificationURL();

            if(IP==null||IP.length()==0)
        	{
            	continue;
        	}

	    	String getIP = Util.getHostNameOrIPaddress(IP);
	    	String hostName = Util.getLocalHostName();

        	Boolean matchInitialURLHostVSLocalHost = (getIP!=null && ((this.sysIP.equals(getIP) || hostName.equals(getIP))));
        	if( matchInitialURLHostVSLocalHost==false )
				matchInitialURLHostVSLocalHost = Util.checkRequestAddress(getIP, hostName, log);

        	if( matchInitialURLHostVSLocalHost || Util.isEpsonOPSPapercut(IP) )
        	{
            	String accessToken=setting.getAccessToken();
        		if(accessToken==null||accessToken.equals(""))
        		{
        			//同じアクセストークンを登録済みか確認する
        			if(device.deviceCommon1.getAccessToken().equals(""))
        			{
        				setting.setAccessToken(Util.generationAccessToken());// アクセストークンの設定
        			}
        			else
        			{
        				setting.setAccessToken(device.deviceCommon1.getAccessToken());// 既存設定のアクセストークンの設定
        			}
        			this.accesstoken = setting.getAccessToken();
        		}

        		//通知用URLを変更しておく
        		StringBuffer notifyURL = null;
        		notifyURL = new StringBuffer(setting.getNotificationURL());
        		//アプリ名を変更(papercutの通知用)
        		notifyURL.delete(notifyURL.lastIndexOf("/")+1, notifyURL.length());
        		notifyURL.append("epson-ops-papercut-notification-sfp");
        		setting.setNotificationURL(notifyURL.toString());
        		setting.setNotificationTimeout(10);
        	}
        }
        // forceDefault is set true above, so these four server-connection values are written on
        // every run.
        if(forceDefault)
        {
            // 無条件で初期設定する
    		helloSetting.getServerConnection().setEnableQuotaManagement(1);// ユーザポリシー設定：有効化
    		helloSetting.getServerConnection().
    								setVerifyCertForBrowser(0);// 証明書チェック：無効化
    		helloSetting.getServerConnection().
    								setRedundantConnections(0);// 冗長化設定：無効化
    		helloSetting.getServerConnection().
    								setLogLimitOperation(0);// ログ保存条件：無効化
        }

        //アプリ起動ボタンの表示設定は上書きしない
		helloSetting.getServerConnection().setAppsLaunchButton(null);
		helloSetting.getServerConnection().setInterruptionJob(null);

		// 認証ユーザー設定 / 操作パネルの認証画面表示設定
		if(device.deviceCommon1.getAuthMaskIDNumber())
		{
            // Masked entry is driven only by the device's stored flag: 1 masks the code and 0
            // shows it.
            helloSetting.getNativeScreenAuth().setMaskedIDNumber(1);          //authentication code input to *
		}
		else
		{
            helloSetting.getNativeScreenAuth().setMaskedIDNumber(0);          //authentication code input to Visible
		}
		// Branches are tested in order and the first match wins, so auto-login is checked only
		// when username plus ID is not set, and it overrides username plus card. For example,
		// username and card on with ID and auto-login off gives user ID auth 1 and ID number auth
		// 0. Card alone gives 0 and 0, and if no mode flag matches, both keep the device's values.
		if(device.deviceCommon1.getAuthModeUsername() &&
				device.deviceCommon1.getAuthModeCard() && device.deviceCommon1.getAuthModeID())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(1);			// - User ID Authentication:Use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);			// - Authentication code Authentication:Use
		}
		else if(device.deviceCommon1.getAuthModeUsername() &&
				device.deviceCommon1.getAuthModeID())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(1);			// - User ID Authentication:Use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);			// - Authentication code Authentication:Use
		}
		else if(device.deviceCommon1.getAuthModeAutoLogin())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);			// - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(0);			// - Authentication code Authentication:Not use
		}
		else if(device.deviceCommon1.getAuthModeUsername() &&
				device.deviceCommon1.getAuthModeCard())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(1);			// - User ID Authentication:Use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(0);			// - Authentication code Authentication:Not use
		}
		else if(device.deviceCommon1.getAuthModeUsername())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(1);			// - User ID Authentication:Use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(0);			// - Authentication code Authentication:Not use
		}
		else if(device.deviceCommon1.getAuthModeID() &&
				device.deviceCommon1.getAuthModeCard() &&
				device.deviceCommon1.getAuthIDRequiresPin())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);			// - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);			// - Authentication code Authentication:Use
		}
        else if(device.deviceCommon1.getAuthModeID() &&
        		device.deviceCommon1.getAuthModeCard())
        {
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);            // - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);          // - Authentication code Authentication:Use
        }
		else if(device.deviceCommon1.getAuthModeID() &&
				device.deviceCommon1.getAuthIDRequiresPin())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);	        // - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);	        // - Authentication code Authentication:Use
		}
		else if(device.deviceCommon1.getAuthModeID())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);	        // - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(1);	        // - Authentication code Authentication:Use
		}
		else if(device.deviceCommon1.getAuthModeCard())
		{
            helloSetting.getNativeScreenAuth().setUserIDAuth(0);			// - User ID Authentication:Not use
            helloSetting.getNativeScreenAuth().setIDNumberAuth(0);			// - Authentication code Authentication:Not use
		}

	}

	/**
	 * Holds the constructor token until isNeedSetUp or setDefData replaces it with the device's
	 * token or a generated one.
	 */
	public String getAccessToken(){
		return this.accesstoken;
	}

	public String getPanelLanguage()
	{
		// Null until a configuration read has succeeded.
		return this.language;
	}

	public boolean isKerberos()
	{
		// False until a configuration read has succeeded.
		return this.Kerberos;
	}
}
