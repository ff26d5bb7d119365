package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.Util.ResultCode;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceStateData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.PriceLine;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * デバイスクラス
 * 
 * <p>
 * 各処理はActionType1オブジェクトに委譲される。
 * </p>
 * 
 */
public class Device implements DeviceInterface {

	/** デバイス共通項目 */
	public DeviceCommon1 deviceCommon1 = new DeviceCommon1(this);
	/** 状态变化处理内容对应的对象 */
	public DeviceState1 deviceState_2;
	/** アクション別のデバイス依存処理(enabled/disabled)を行わせるオブジェクト */
	public DeviceTypeInterface deviceType;
	/** デバイスの動作内容対応 */
	private ActionType1 actionType;
	/** i18nメッセージアクセス用 */
	public ECMessageSource messageSource;

	/** HttpServletRequest */
	public HttpServletRequest servletRequest;
	
	/** 最終デバイスアクセス時刻 */
	private long lastDeviceAccessTimeMs;

	/**
	 * Only isGainedNewly and setGainedNewly touch this flag, and nothing in this class sets it, so
	 * it stays false until a caller does.
	 */
	private boolean gainedNewly;
	
	/**
	 * Slf4jインスタンス
	 */
	private Logger log = Util.getLogger( this );
	
	/**
	 * Field initializers run before this body, so DeviceCommon1 receives this while actionType,
	 * deviceState_2 and messageSource are still null.
	 */
	public Device() {
		actionType = new ActionType1();
		deviceState_2 = new DeviceState1();
		messageSource =new ECMessageSource();
		// Starting the access time at construction makes a new Device count as connected for
		// deviceAssumeDisconnectedTimeMs before any real access.
		lastDeviceAccessTimeMs = System.currentTimeMillis();
	}



	/**
	 * 最終デバイスアクセス時刻を記録する
	 */
	public void updateDeviceAccessTime() {
		// Wall-clock milliseconds. deviceAssumeConnected compares against the same clock.
		lastDeviceAccessTimeMs = System.currentTimeMillis();
		Util.loggerRemarkDebug( log, deviceCommon1.addressIP, " updateDeviceAccessTime() TimeMs: " + lastDeviceAccessTimeMs );
	}
	

	/**
	 * 最終デバイスアクセスから一定時間以内であれば、デバイスが接続中であるとみなす。
	 * @return 接続中とみなす場合true
	 */
	public Boolean deviceAssumeConnected() {
		
		Util.loggerRemarkDebug( log, deviceCommon1.addressIP, " deviceAssumeConnected() TimeMs: " + (System.currentTimeMillis() - lastDeviceAccessTimeMs) );
		
		// The bound is inclusive. With a limit of 60000, an access at t still counts as connected
		// at t+60000 and stops counting at t+60001.
		if ( ( System.currentTimeMillis() - lastDeviceAccessTimeMs ) <= Util.Constants.deviceAssumeDisconnectedTimeMs ) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * デバイスの状態をチェックし、PaperCutサーバーにデバイスステータスを通知する。
	 * 
	 * @return Deviceの状態を示すResultCode SUCCESS/ERROR_NON_COMUNICATION等
	 * <p>
	 * 	ERROR_NON_COMUNICATION：デバイスと通信不能</br>  
		SUCCESS：正常</br> 
	 * </p>
	 */
	public ResultCode monitorDevice() {
		// Without a Hello access token or a PaperCut device ID, the device is never queried and
		// the result is ERROR_NON_COMUNICATION.
		PrinterNotification pnf = PrinterNotification.getInstance();
		
		if ( deviceCommon1.helloAccessToken == null || deviceCommon1.deviceIDPaperCut == null) {
			return ResultCode.ERROR_NON_COMUNICATION;
		}

		// A null or empty result means the device gave no state, and the method falls through to
		// ERROR_NON_COMUNICATION.
		List<Object> retList = pnf.checkDevicState( deviceCommon1.addressIP, true );
		if (retList != null && retList.size() > 0) {

			// ユーザログイン状態に応じてデバイスがビジィ状態かどうかを反映する。
			// ステータスメッセージを更新する
			boolean inUse = false;
			boolean inError = false;
			
			String message = "";
			// ログイン状態を取得する
			AuthorizationData authData = (AuthorizationData)Util.getDataObject( AuthorizationData.class.getSimpleName(), retList );
			DeviceStateData devStateData = (DeviceStateData)Util.getDataObject( DeviceStateData.class.getSimpleName(), retList );
			
			// Only the LOGIN state marks the device in use. Any other state, or missing auth data,
			// gives the wait-login message.
			if( authData != null && authData.getState() == Util.EpsonHelloConstants.authorizeState.LOGIN ) {
				inUse = true;
				

				// デバイス画面が内部控制の場合
				if ( devStateData != null && devStateData.getScreen() == Util.EpsonHelloConstants.deviceState.NATIVE ) {
					message = String.format( messageSource.getMessage( "dm_setting" ), authData.getSso_user_id() );
				} else {
					message = String.format( messageSource.getMessage( "dm_user_logged_in" ), authData.getSso_user_id() );
				}
			} else {
				// 画面待ちログイン
				message = messageSource.getMessage( "dm_wait_login" );
			}
			
			DeviceStateData devData = (DeviceStateData)Util.getDataObject( DeviceStateData.class.getSimpleName(), retList );

			// inError is set only when state data exists and reports it cannot process jobs.
			// Missing state data leaves inError false.
			if( devData != null && devData.cannotProcessJobs() ) {
				inError = true;
			}

			// With no user logged in and no access within the threshold, nothing is sent to
			// PaperCut. SUCCESS is still returned, so this case is not reported as a communication
			// failure. A logged-in user always triggers an update.
			if( !inUse && !deviceAssumeConnected() ) {
				Util.loggerRemarkDebug( log, deviceCommon1.addressIP, " monitorDevice() Not updateDeviceStatus() deviceIDPaperCut: " + deviceCommon1.deviceIDPaperCut );
				return ResultCode.SUCCESS;
			}
			
			// The result of the PaperCut status update becomes the monitoring result.
			return updateDeviceStatus( deviceCommon1.deviceIDPaperCut, inUse, inError, message );
		}
		return ResultCode.ERROR_NON_COMUNICATION;
	}

	/**
	 * デバイスの状態を更新する。
	 * @param currentURL 現在のステータスURL
	 * @param resultCode 処理結果
	 */
	public void changeState( String currentURL, ResultCode resultCode ) {

		// The state object receives this Device so it can act on it during the transition.
		deviceState_2.changeState( this, currentURL, resultCode );

	}

	
	/**
	 * デバイスタイプを判定し、言語を設定する。
	 */
	public void defineDeviceTypeAndSetLanguage() {
		// Language setup depends on the detected device type, so both happen in one delegated
		// call.
		actionType.defineDeviceTypeAndSetLanguage( this );
	}
	
	
	// 以下はActionType1に処理を委譲するメソッド群
	
	
	public ResultCode changeServerConnectionConfig( String hostname, int port, int connectionTimeoutMs ) {
		// Hands the new host, port and timeout to ActionType1. This class keeps no copy of them.
		return actionType.changeServerConnectionConfig( this, hostname, port, connectionTimeoutMs );
	}
	
	/**
	 * PaperCutサーバにデバイスを登録する
	 * 
	 * @param uniqueId デバイスの一意名
	 * @param fncBtnNames ファンクション
	 * @return 処理結果
	 */
	public ResultCode registerDevice( String uniqueId, List<String> fncBtnNames ) {
		return actionType.registerDevice( this, uniqueId, fncBtnNames );
	}
	
	/**
	 * Same as registerDevice, but capabilities come as a key/value map instead of button names.
	 */
	public ResultCode registerDeviceWithCapabilities( String uniqueId, Map<String, Object> params ) {
		return actionType.registerDeviceWithCapabilities( this, uniqueId, params );
	}

	
	/**
	 * すべてのグローバル設定項目を取得する
	 * 
	 * @return 処理結果
	 */
	public ResultCode getAllGlobalConfig() {
		return actionType.getAllGlobalConfig( this );
	}

	/**
	 * すべてのデバイス単位の設定を取得する
	 * 
	 * @return 処理結果
	 */
	public ResultCode getAllDeviceConfig( String deviceID ) {
		return actionType.getAllDeviceConfig( this, deviceID );
	}

	/**
	 * デバイス設定を送信する
	 * 
	 * @param deviceID
	 * @param deviceSetConfigs
	 * @return 処理結果
	 */
	public ResultCode setDeviceOwnConfig( String deviceID, Map<String, Object> deviceSetConfigs ) {
		return actionType.setDeviceOwnConfig( this, deviceID, deviceSetConfigs );
	}

	/**
	 * access tokenを送信する
	 * @param deviceID PaperCutのデバイスID
	 * @param token 
	 * @return 処理結果
	 */
	public ResultCode setDeviceAccessToken( String deviceID, String token ) {
		return actionType.setDeviceAccessToken( this, deviceID, token );
	}

	/**
	 * デバイスコンフィグを送信する
	 * @param deviceID PaperCutのデバイスID
	 * @param deviceConfigDataJson 送信するJsonデータ
	 * @return 処理結果
	 */
	public ResultCode setDeviceConfigureDevice( String deviceID, String deviceConfigDataJson ) {
		return actionType.setDeviceConfigureDevice( this, deviceID, deviceConfigDataJson );
	}

	/**
	 * その他のデバイス設定を取得する
	 * 
	 * @return 処理結果
	 */
	public ResultCode getDeviceOtherConfig() {
		return actionType.getDeviceOtherConfig( this );
	}

	/**
	 * カード番号とPinを送信し、セッション情報・ユーザー情報を取得する。
	 * @param deviceID PaperCutのデバイスID
	 * @param card_number カード番号
	 * @param pin Pin
	 * @return 処理結果
	 */
	public ResultCode authorizeCard( String deviceID,  String card_number, String  pin ) {
		return actionType.authorizeCard( this, deviceID, card_number, pin );
	}

	/**
	 * Links card_number to the user identified by username and password.
	 */
	public ResultCode associateCardNoWithUserWithPassword( String deviceID, String username, String password, String card_number ) {
		return actionType.associateCardNoWithUserWithPassword( this,deviceID, username, password, card_number );
	}
	
	/**
	 * username/passwordを送信し、セッション情報・ユーザー情報を取得する。
	 * @param deviceID PaperCutのデバイスID
	 * @param username
	 * @param password
	 * @return 処理結果
	 */
	public ResultCode authorizeUsernamePassword( String deviceID, String username, String password ) {
		return actionType.authorizeUsernamePassword( this, deviceID, username, password );
	}

	/**
	 * id_number/pinを送信し、セッション情報・ユーザー情報を取得する。
	 * @param deviceID PaperCutのデバイスID
	 * @param id_number
	 * @param pin
	 * @return 処理結果
	 */
	public ResultCode authorizeIdNumber( String deviceID, String id_number, String pin ) {
		return actionType.authorizeIdNumber( this, deviceID, id_number, pin );
	}


	/**
	 * auto_loginを送信し、セッション情報・ユーザー情報を取得する。
	 * @param deviceID PaperCutのデバイスID
	 * @return 処理結果
	 */
	public ResultCode authenticateAsAutoLogin( String deviceID) {
		return actionType.authenticateAsAutoLogin( this,deviceID );
	}

	/*
	 * Id Numberと新しいPinをサーバーに送信して、ＰＩＮをリセットする。
	 */
	ResultCode resetUserIDPin( String deviceID, String id_number, String  pin ) {
		// Package-private, so only classes in this package can reset an ID-number PIN.
		return actionType.resetUserIDPin( this, deviceID, id_number, pin );
	}

	/*
	 * カード番号と新しいPinをサーバーに送信して、ＰＩＮをリセットする。
	 */
	ResultCode resetUserCardPin( String deviceID, String card_number, String  pin ) {
		// Package-private like resetUserIDPin.
		return actionType.resetUserCardPin( this, deviceID, card_number, pin );
	}

	/*
	 * usernameをＰaPerCutサーバーに送信して、ユーザー情報を取得する。
	 */
	public ResultCode getUserDetails( String deviceID, String username ) {
		return actionType.getUserDetails( this, deviceID, username );
	}

	/**
	 * Lists the user's held release-station jobs. The result data is kept by ActionType1, not
	 * returned here.
	 */
	public ResultCode getUserReleaseStationJobs( String deviceID, String username ) {
		return actionType.getUserReleaseStationJobs( this, deviceID, username );
	}
	
	/**
	 * Release usernameのリリースステーションのすべての印刷物をリリースする。
	 * @param deviceID PaperCutのデバイスID
	 * @param username ユーザ名
	 * @return 処理結果
	 */
	public ResultCode releaseAllReleaseStationJobs( String deviceID, String username ) {
		return actionType.releaseAllReleaseStationJobs( this, deviceID, username );
	}

	/**
	 * Usernameのジョブのreleaseを依頼する。
	 * @param deviceID PaperCutのデバイスID
	 * @param username ユーザ名
	 * @param printJobId ジョブID
	 * @return 処理結果
	 */
	public ResultCode releaseReleaseStationJob( String deviceID, String username, String printJobId ) {
		return actionType.releaseReleaseStationJob( this, deviceID, username, printJobId );
	}


	/**
	 * Usernameの複数ジョブのreleaseを依頼する。
	 * @param deviceID PaperCutのデバイスID
	 * @param username ユーザ名
	 * @param printJobIds ジョブID
	 * @return 処理結果
	 */
	public ResultCode releaseReleaseStationJobs( String deviceID, String username, List<String> printJobIds ) {
		return actionType.releaseReleaseStationJobs( this, deviceID,  username, printJobIds );
	}

	
	/**
	 * Usernameのジョブのcancelを依頼する。
	 * @param deviceID PaperCutのデバイスID
	 * @param username ユーザ名
	 * @param printJobId ジョブID
	 * @return 処理結果
	 */
	ResultCode cancelReleaseStationJob( String deviceID, String username, String printJobId ){
		// Package-private, so job cancellation is reachable only from this package.
		return actionType.cancelReleaseStationJob( this, deviceID, username, printJobId );
	}
	
	/**
	 * Usernameの複数ジョブのcancelを依頼する。
	 * @param deviceID PaperCutのデバイスID
	 * @param username ユーザ名
	 * @param printJobIds ジョブID
	 * @return 処理結果
	 */
	ResultCode cancelReleaseStationJobs( String deviceID, String username, List<String> printJobIds ){
		return actionType.cancelReleaseStationJobs( this, deviceID, username, printJobIds );
	}

	// アカウントの詳細を取得する。


	/**
	 * ユーザーが利用可能な共有アカウントを取得する
	 * @param username The username to query.
	 * @param parentsOnly If true, only the top-level shared accounts will
	 * be returned (all sub-accounts will be excluded.)
	 * @return 処理結果
	 */
	public ResultCode getUserSharedAccounts( String username, Boolean parentsOnly ) {
		return actionType.getUserSharedAccounts( this, username, parentsOnly );
	}
	
	/**
	 * 共有アカウントをアカウントコードで取得する。
	 * @param username ユーザ名
	 * @param sharedAccountParentCode 親アカウントコード
	 * @param sharedAccountSubCode サブアカウントコード
	 * @return 処理結果
	 */
	public ResultCode getSharedAccountByCode( String username, String sharedAccountParentCode, String sharedAccountSubCode ) {
		return actionType.getSharedAccountByCode( this, username, sharedAccountParentCode, sharedAccountSubCode );
	}

	/**
	 * Gets a shared account using its full account code.
	 * @param username The username.
	 * @param sharedAccountFullCode The full account code to get
	 *   details for.
	 */
	public ResultCode getSharedAccountByFullCode( String username, String sharedAccountFullCode ) {
		return actionType.getSharedAccountByFullCode( this, username, sharedAccountFullCode );
	}


	/**
	 * Gets a shared account using its id.
	 * @param username The username.
	 * @param sharedAccountId アカウントID
	 */
	public ResultCode getSharedAccountById( String username, String sharedAccountId ) {
		return actionType.getSharedAccountById( this, username, sharedAccountId );
	}


	/**
	 * Searches the shared accounts of a username.
	 * @param username The username to query.
	 * @param parentsOnly If true, only the top-level shared accounts will
	 *   be returned (all sub-accounts will be excluded.)
	 * @param accountNameSearch Filter string for account names.
	 * @param startsWith prefix match flag
	 */
	public ResultCode searchUserSharedAccounts( String username, Boolean parentsOnly, String accountNameSearch, Boolean startsWith ) {
		return actionType.searchUserSharedAccounts( this, username, parentsOnly, accountNameSearch,startsWith );
	}

	/**
	 * コピーの代価を計算する。
	 * @param originalUsername オリジナルユーザー名。
	 * @param sharedAccountId 共有アカウントID。
	 * @param priceLines The individual price lines for the job
	 * @return ResultCode処理結果
	 */
	public ResultCode calculateCopierPageCosts( String deviceID, String originalUsername, String sharedAccountId, List<PriceLine> priceLines ) {
		return actionType.calculateCopierPageCosts( this, deviceID, originalUsername, sharedAccountId, priceLines );
	}
	
	
	/**
	 * Calculates the cost of a copy page.
	 * @param originalUsername 使用者名。
	 * @param paperSize 用紙サイズ。
	 * @param grayScale グレースケール。
	 * @param duplex ＤＵＰＬＥＸ。
	 * @return 処理結果
	 */
	public ResultCode calculateCopierPageCost( String deviceID, String originalUsername,  String paperSize, boolean grayScale, boolean duplex ){
		return actionType.calculateCopierPageCost( this, deviceID, originalUsername, paperSize, grayScale, duplex );
	}
	
	/**
	 * コストデータを取得する。Ｆａｘ。
	 * @param originalUsername オリジナルユーザー名。
	 * @param sharedAccountId 共有アカウントID。
	 * @return ResultCode 処理結果
	 */
	public ResultCode getFaxCostModel( String deviceID, String originalUsername, String sharedAccountId ) {
		return actionType.getFaxCostModel( this, deviceID, originalUsername, sharedAccountId );
	}
	
	/**
	 * スキャンのコストデータを取得する。
	 * @param originalUsername オリジナルユーザー名。
	 * @param sharedAccountId 共有アカウントID。
	 * @return ResultCode 処理結果
	 */
	public ResultCode getScanCostModel( String deviceID, String originalUsername, String sharedAccountId ) {
		return actionType.getScanCostModel( this, deviceID, originalUsername, sharedAccountId );
	}

	/**
	 * Retrying variant of getScanCostModel. The retry policy lives in ActionType1.
	 */
	public ResultCode getScanCostModelWithRetry( String deviceID, String originalUsername, String sharedAccountId ) {
		return actionType.getScanCostModelWithRetry( this, deviceID, originalUsername, sharedAccountId );
	}
	
	
	/**
	 * デバイストランザクションを開始する。
	 * @param originalUsername The original username.
	 * @param sharedAccountId アカウントID
	 * @return ResultCode 処理結果
	 */
	public ResultCode beginDeviceTransaction( String deviceID, String originalUsername, String sharedAccountId ) {
		return actionType.beginDeviceTransaction( this, deviceID,  originalUsername, sharedAccountId );
	}


	/**
	 * 開始されたデバイストランザクションを完了する。
	 * @param transactionId 取引ID。
	 * @param costOverride 請求するコスト。
	 * @param jobDetails ジョブの詳細。
	 * @param comment コメント。
	 * @param invoiced 請求書フラグ。
	 * @return ResultCode 処理結果
	 */
	public ResultCode completeDeviceTransaction( String deviceID, String transactionId, double costOverride, JobDetails jobDetails, String comment, Boolean invoiced ) {
		// costOverride is passed through unchanged. Any meaning for zero or negative values is up
		// to ActionType1.
		return actionType.completeDeviceTransaction( this, deviceID, transactionId, costOverride, jobDetails, comment, invoiced );
	}
	

	/**
	 * 完了した取引のコストを変更する。
	 * @param clientCost 更新コスト。
	 * @param comment コメント。
	 */
	public ResultCode encoreDeviceTransaction( String deviceID, double clientCost, String comment ) {
		return actionType.encoreDeviceTransaction( this,  deviceID, clientCost, comment );
	}


	/**
	 * ロケールを設定する。
	 * @param locale ロケールID
	 */
	public ResultCode setUserLocale( String deviceID, String locale ) {
		return actionType.setUserLocale( this, deviceID, locale );
	}


	/**
	 * デバイスのステータス情報を更新する。
	 * @param inUse ログイン状態フラグ
	 * @param inError エラーフラグ
	 * @param statusDescription コメント。
	 */
	public ResultCode updateDeviceStatus( String deviceID, boolean inUse, boolean inError, String statusDescription ) {
		// monitorDevice calls this with the deviceIDPaperCut it has already checked for null.
		return actionType.updateDeviceStatus( this, deviceID, inUse, inError, statusDescription );
	}


	/**
	 * ローカルに登録されたデバイスを取得する。
	 */
	public ResultCode getLocalRegisteredDevices() {
		return actionType.getLocalRegisteredDevices( this );
	}


	/**
	 * 登録されたデバイスを取得する。
	 */
	public ResultCode getRegisteredDevices() {
		return actionType.getRegisteredDevices( this );
	}

	/**
	 * Notifies server that an integrated scan job is about to start on the device.
	 * @param sharedAccountId アカウントID
	 * @param integratedScanAction スキャンアクションID
	 * @param userParams ユーザパラメータ
	 * @return ResultCode 処理結果
	 */
	public ResultCode integratedScanJobStarted( String deviceID, String originalUsername,  String sharedAccountId, String integratedScanAction, Map<String, Object> userParams ) {
		return actionType.integratedScanJobStarted( this, deviceID, originalUsername, sharedAccountId, integratedScanAction, userParams );
	}

	/**
	 * 統合スキャンジョブの完了を通知する。
	 * @param scanJobId スキャンジョブID。
	 * @param reason 理由。
	 * @param reasonMessage 理由メッセージ。
	 */
	public ResultCode integratedScanJobCompleted( String deviceID, String scanJobId, String reason, String reasonMessage ) {
		return actionType.integratedScanJobCompleted( this, deviceID, scanJobId, reason, reasonMessage );
	}

	/**
	 * スキャンファイルをPaperCutサーバーに送信する。
	 */
	public ResultCode sendFilePaperCutServer( String deviceID ) {
		return actionType.sendFilePaperCutServer( this, deviceID );
	}


	/**
	 * 統合スキャンアクションの一覧を取得する。
	 * @param userName ユーザ名
	 * @param sharedAccountId アカウントID
	 */
	public ResultCode getIntegratedScanActions( String deviceID, String userName, String sharedAccountId ) {
		return actionType.getIntegratedScanActions( this, deviceID, userName, sharedAccountId );
	}

	/**
	 * PaPerCutサーバーから統合スキャンアクションの詳細を取得します
	 * @param userName ユーザ名
	 * @param sharedAccountId アカウントID
	 */
	public ResultCode getIntegratedScanActionDetails( String deviceID, String userName, String sharedAccountId, String integratedScanAction ) {
		return actionType.getIntegratedScanActionDetails( this, deviceID, userName, sharedAccountId, integratedScanAction );
	}



	
	/**
	 * Queries one integrated scan job by jobId.
	 */
	public ResultCode getIntegratedScanJobStatus( String deviceID, String jobId ) {
		return actionType.getIntegratedScanJobStatus( this, deviceID, jobId );
	}

	
	/**
	 * The value comes from the current state object, not from this class.
	 */
	public boolean isForwardFlag() {
		return deviceState_2.isForwardFlag();
	}




	public boolean isGainedNewly() {
		return gainedNewly;
	}



	public void setGainedNewly(boolean gainedNewly) {
		this.gainedNewly = gainedNewly;
	}






}
