/*
 * Keeps one process-wide registry of devices, shared by every instance of this class, where a
 * device is found by its IP address. newDevice and newDeviceWithoutBasicConfig swap any entry with
 * the request's IP for a fresh Device. They do this while holding the list's lock, so no other
 * creation can interleave with the search, remove and add. The second method also carries the old
 * entry's Hello token, PaperCut settings and cost results over to the new Device.
 * getDeviceInstance only reuses an existing entry, while monitorAllDevices and getDevicesName walk
 * the list and cast each entry to Device.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

public class AbstractDeviceManager{
	/*----------------------------------------------------------------------------------------------------------*/
	/* クラス変数定義                                                                                           */
	/*----------------------------------------------------------------------------------------------------------*/
	private static List<DeviceInterface> devices =		// デバイス管理配列
			Collections.synchronizedList(new CopyOnWriteArrayList<DeviceInterface>());
	
	/**
	 * addDevice
	 * 　この機能はデバイスを登録します。
	 * @param iDevice 		DeviceInterface
	 * 　　　　　　 　　　  登録するデバイスのインスタンス
	 */
	public void addDevice(DeviceInterface iDevice){
		// Nothing checks for duplicates here; the creation methods remove the old entry for an IP
		// before adding.
		devices.add(iDevice);
	}

	/**
	 * removeDevice
	 * 　この機能は登録されているデバイスを削除します。
	 * @param iDevice		DeviceInterface
	 * 　　　　　　 　　 　　削除するデバイスのインスタンス
	 */
	public void removeDevice(DeviceInterface iDevice){
		// indexOf matches by equals, and -1 means the device is absent, which is only logged.
		int index = devices.indexOf(iDevice);	// 登録されているデバイスから検索したインデックス
		
		if (index == -1) {
			Util.getLogger(this).error("There are no devices to delete.");
			return;
		}

		try {
			// remove(Object) drops the first equal element only.
			devices.remove(iDevice);		//  登録されているデバイスを削除します。
		} catch (Exception e) {
			// Frame 0 of a new Throwable is this method itself, giving a class#method(line) prefix
			// for the log.
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			Util.getLogger(this).error(stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")" + e.toString());
		}
	}
	/**
	 * Because the list is static, this empties the registry for all instances.
	 */
	public void removeAllDevices(){
		devices.clear();
	}

	/**
	 * searchRegisteredDeviceByIP
	 * 　この機能は登録されているIPから存在したデバイスを検索します。
	 * @param addressIP		String
	 * 					　　IPアドレス
	 * @return 	Device  	登録されているデバイスが見つかった場合：デバイスインスタンス
	 * 　　　　　　　　　    非登録の場合：null
	 */
	public Device searchRegisteredDeviceByIP(String addressIP){
		Device result = null;					// インタフェース検出結果
		
		// Linear scan in insertion order that returns the first match; a null argument matches
		// nothing, since equals(null) is false.
		for (DeviceInterface iDevice : devices) {
			Device device = null;		// 登録されているデバイスのインスタンス
			device = (Device) iDevice;
			if (device.deviceCommon1.addressIP.equals(addressIP)) {
				result = device;
				break;							// 見つかったらループを抜けます。
			}
		}

		return result;						// 登録されているデバイスの存在確認によって、登録されているデバイスのインスタンスを返します。
	}
	
	/**
	 * newDevice
	 * 　常に新デバイス情報を作成します。
	 * @param request		HttpServletRequest
	 * 					　　HttpServletRequest
	 * @param requestIP		String
	 * 					　　リクエストのIPアドレス
	 * @return 	Device
	 * 　　　　　　　　　    登録の Device インスタンス
	 */
	public Device newDevice(HttpServletRequest request,String requestIP){
		Device device = null;			// 登録されているデバイスのインスタンス
		
		// Locks the same wrapper object that synchronizedList uses internally, so the nested add
		// and remove calls re-enter it. Search, remove and add then run as one step against other
		// creators.
		synchronized (devices) {
		device = searchRegisteredDeviceByIP(requestIP);			// IPから登録されているデバイスを検索します。
		if (device != null) {
			removeDevice(device);									// 登録されているデバイスを削除します。
		}

		// A new instance is made even when one existed; callers still holding the old Device keep
		// an object no longer in the registry.
		device = new Device();									// 動的にDeviceのインスタンスを生成します。
		addDevice(device);										// デバイスを登録します。

		device.servletRequest = request;						// 起動パラメータで受け取った リクエストパラメータ をデバイス情報にセットします。
		device.deviceCommon1.addressIP = requestIP;				// IPアドレスをデバイス情報にセット
		}
		
		// Card-swipe login and logout always start disabled on a newly created device.
		device.deviceCommon1.cardSwipeLoginEnable = false;
		device.deviceCommon1.cardSwipeLogoutEnable = false;

		// Stamps the access time on the new device.
		device.updateDeviceAccessTime();						// デバイスのアクセス実行時間が更新されます。

		return device;											// Deviceのインスタンスを返す
	}



	/**
	 * newDeviceWithoutBasicConfig
	 * 　常に新デバイス情報を作成します。
	 * @param request		HttpServletRequest
	 * 					　　HttpServletRequest
	 * @param requestIP		String
	 * 					　　リクエストのIPアドレス
	 * @return 	Device
	 * 　　　　　　　　　    登録の Device インスタンス
	 */
	public Device newDeviceWithoutBasicConfig(HttpServletRequest request,String requestIP){
		Device device = null;			// 登録されているデバイスのインスタンス
		// Backup holders for the old device's values; null means nothing to restore, so fields
		// that were null on the old device keep Device's defaults.
		String 					deviceAccessTokenHello				= null;
		Boolean 				deviceIsHelloKerberos					= null;
		
		String 					deviceIDPaperCut				    = null;	// PaperCut デバイスID
		Map<String, Object> 	deviceOtherConfigPaperCut	    	= null;	// PaperCut のその他のデバイス設定
		Map<String, Object> 	deviceLastOtherConfigPaperCut   	= null;	// PaperCut 最後の　その他のデバイス設定
		Map<ServerConnectionTypes.PriceLine, Double> costsGetResult = null;
		ServerConnectionTypes.ScanCostModel scanCostGetResult = null;
		ServerConnectionTypes.FaxCostModel faxCostGetResult = null;
		
		synchronized (devices) {
		device = searchRegisteredDeviceByIP(requestIP);			// IPから登録されているデバイスを検索します。
		if (device != null) {
			// 基本情報のバックアップ
			if ( device.deviceCommon1.helloAccessToken		   != null 		)	deviceAccessTokenHello				= device.deviceCommon1.helloAccessToken;
			if ( device.deviceCommon1.isHelloKerberos	   != null 		)	deviceIsHelloKerberos					= device.deviceCommon1.isHelloKerberos;

			if ( device.deviceCommon1.deviceIDPaperCut		   != null 		)	deviceIDPaperCut			= device.deviceCommon1.deviceIDPaperCut;
			// Deep copies keep the backups from sharing mutable maps with the removed device.
			if ( device.deviceCommon1.deviceOtherConfigPaperCut    != null 		)	deviceOtherConfigPaperCut   = (Map) Util.deepCopy(device.deviceCommon1.deviceOtherConfigPaperCut);
			if ( device.deviceCommon1.deviceLastOtherConfigPaperCut != null 	)	deviceLastOtherConfigPaperCut = (Map) Util.deepCopy(device.deviceCommon1.deviceLastOtherConfigPaperCut);

			if ( device.deviceCommon1.costsGetResult != null 	)	costsGetResult = (Map) Util.deepCopy(device.deviceCommon1.costsGetResult);
			// The copy constructors do the same for the scan and fax cost models.
			if ( device.deviceCommon1.scanCostGetResult != null 	)	scanCostGetResult = new ServerConnectionTypes.ScanCostModel(device.deviceCommon1.scanCostGetResult);
			if ( device.deviceCommon1.faxCostGetResult != null 	)	faxCostGetResult = new ServerConnectionTypes.FaxCostModel(device.deviceCommon1.faxCostGetResult);
			
			// Removed only after every value has been backed up.
			removeDevice(device);									// 登録されているデバイスを削除します。
		}

		device = new Device();									// 動的にDeviceのインスタンスを生成します。
		addDevice(device);										// デバイスを登録します。

		device.servletRequest = request;						// 起動パラメータで受け取った リクエストパラメータ をデバイス情報にセットします。
		device.deviceCommon1.addressIP = requestIP;				// IPアドレスをデバイス情報にセット
		}
		
		// As in newDevice, the flags are reset first; the backed-up values are then written onto
		// the new device.
		device.deviceCommon1.cardSwipeLoginEnable = false;
		device.deviceCommon1.cardSwipeLogoutEnable = false;

		// 基本情報のリストア
		if ( deviceAccessTokenHello != null )	device.deviceCommon1.helloAccessToken = deviceAccessTokenHello;
		if ( deviceIsHelloKerberos != null )	device.deviceCommon1.isHelloKerberos = deviceIsHelloKerberos;

		if ( deviceIDPaperCut != null )	device.deviceCommon1.deviceIDPaperCut = deviceIDPaperCut;
		// Copied again, so the new device owns maps not shared with the backup locals.
		if ( deviceOtherConfigPaperCut != null )	device.deviceCommon1.deviceOtherConfigPaperCut = (Map) Util.deepCopy(deviceOtherConfigPaperCut);
		if ( deviceLastOtherConfigPaperCut != null )	device.deviceCommon1.deviceLastOtherConfigPaperCut = (Map) Util.deepCopy(deviceLastOtherConfigPaperCut);

		if ( costsGetResult != null )	device.deviceCommon1.costsGetResult = (Map) Util.deepCopy(costsGetResult);
		if ( scanCostGetResult != null )	device.deviceCommon1.scanCostGetResult = new ServerConnectionTypes.ScanCostModel(scanCostGetResult);
		if ( faxCostGetResult != null )	device.deviceCommon1.faxCostGetResult = new ServerConnectionTypes.FaxCostModel(faxCostGetResult);
		
		device.updateDeviceAccessTime();						// デバイスのアクセス実行時間が更新されます。

		return device;											// Deviceのインスタンスを返す
	}




	/**
	 * getDeviceInstance
	 * 　この機能はデバイス削除の有無を確認しません。
	 * @param request		HttpServletRequest
	 * 					　　HttpServletRequest
	 * @param requestIP		String
	 * 					　　リクエストのIPアドレス
	 * @return 	Device
	 * 　　　　　　　　　    登録の Device インスタンス
	 */
	public Device getDeviceInstance(HttpServletRequest request,String requestIP){
		Device device = null;			// 登録されているデバイスのインスタンス
		 
		// No lock and no creation: this returns null for an unknown IP and only refreshes the
		// request and access time of an existing entry.
		device = searchRegisteredDeviceByIP(requestIP);			// IPから登録されているデバイスを検索します。
		if (device != null) {
			device.servletRequest = request;						// 起動パラメータで受け取った リクエストパラメータ をデバイス情報にセットします。

			device.updateDeviceAccessTime();						// デバイスのアクセス実行時間が更新されます。
		}

		return device;											// Deviceのインスタンスを返す
	}


	
	/**
	 * monitorAllDevices
	 * この機能は登録されているデバイスの状態を監視します。
	 * @return 	いずれかのdeviceが失敗を返した場合は「失敗」。
	 * 　　　　　　　全てのデバイス監視処理が成功した場合は「成功」。
	*/
	public Util.ResultCode monitorAllDevices() {
		Util.ResultCode result = null;

		try {
			for (DeviceInterface iDevice : devices) {
				Device device = null;					// 登録されているデバイスのインスタンス
				device = (Device) iDevice;

				/* デバイスに対して監視処理を実行します。 */
				if ( (result = device.monitorDevice()) == Util.ResultCode.SUCCESS ){
						continue;
				}
				else{
					return result;
				}
			}
		} catch (Exception e) {
			// An exception is logged as a warning and then falls through to SUCCESS.
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			Util.getLogger(this).warn(stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")" + e.toString());
		}

		// Also reached with an empty registry.
		return Util.ResultCode.SUCCESS;
	}


	/**
	 * getDevicesName
	 * この機能は登録されているデバイスのネームを取得します。
	 * @return 	デバイスのネームリスト
	*/
	public List<String> getDevicesName() {
		List<String> nameList = new ArrayList<String>();

		try {
			for (DeviceInterface iDevice : devices) {
				Device device = null;					// 登録されているデバイスのインスタンス
				device = (Device) iDevice;
				// deviceIDHello may be null here, and nulls are stripped below.
				nameList.add(device.deviceCommon1.deviceIDHello);
			}
		} catch (Exception e) {
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			Util.getLogger(this).warn(stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")" + e.toString());
		} finally {
			// Runs even after an exception, so a partial list comes back without nulls.
			nameList.removeAll(Collections.singleton(null));
		}

		return nameList;
	}
}
