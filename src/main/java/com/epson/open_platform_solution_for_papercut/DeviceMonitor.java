/*
 * Checks all devices in the background on a Timer thread, first after 15 seconds and then 20
 * seconds after each previous run. Each run has DeviceManager monitor the devices, rebuilds the
 * PaperCut connection on ERROR or when the last setup failed, then validates the FTP directories
 * for the device names.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.Util.ResultCode;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

/**
 * 定期的にデバイスの監視を行うクラス
 */
public class DeviceMonitor {
	
	//ロガー
	Logger logger = Util.getLogger( this );
	

	/**
	 * コンストラクタ。
	 * 監視タイマを開始する
	 */
	public DeviceMonitor() {
		logger.info( "In DeviceManager ctor" );

		// A daemon thread, so this timer does not keep the JVM running.
		Timer timer = new Timer( getClass().getSimpleName(), true );
		timer.schedule( new DeviceMonitorTask(), 15000, 20000);
	}

	/**
	 * 監視タスク
	 */
	private class DeviceMonitorTask extends TimerTask {
		@Override
		public void run() {
			
			logger.info( "    DevMonitor     " + Util.memoryInfo() );	


			// デバイス毎の監視
			DeviceManager deviceManager = DeviceManager.getInstance();
			
			ResultCode ret = deviceManager.monitorAllDevices();

			
			if( ret == ResultCode.ERROR ) {
				deviceManager.resetAllWithoutRemoveDevices();
				
			}else if (!deviceManager.isSuccess()) {
				// papercutとの交信ができない場合はリセット
				deviceManager.resetAllWithoutRemoveDevices();
			}
			
			
			// FTPディレクトリの確認
			UtilFtp.validateFtpDir( deviceManager.getDevicesName() );


		}
	}

}
