/*
 * Runs an embedded Apache FtpServer inside the application, storing uploads under FTP_ROOT_DIR
 * with one subfolder per job. setupFtpServer takes optional overrides for port, root folder and
 * mode, and checks that the port is free. It caches that port in a system property, wipes the root
 * folder and then starts the server with an FtpUserManager on the root's real path. The other
 * methods create, locate and delete job subfolders. validateFtpDir removes subfolders that are not
 * in a given list or are older than 30 minutes. All state lives in static fields shared by every
 * caller.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.ftp.support.FtpUserManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.slf4j.Logger;
import org.springframework.util.Assert;

// FTPサーバー処理。
// アップロードされたファイルは, FTPルートフォルダ/ジョブ名/... に格納.
public class UtilFtp {

	// ジョブ格納サブFolder存在時間ミリ秒数
	private static final int FTP_SUBFOLDER_TIMEOUT = 1000 * 60 * 30;

	/** FTPの保存先の既定値はアプリケーションdata/tmpフォルダ */
	public static String FTP_ROOT_DIR = "data" + File.separator + "tmp";;

	/** システム変数上のサーバーポート番号Key値 */
	public static final String SERVER_PORT_SYSTEM_PROPERTY = "availableServerPort";
	/** FTPバインドポート */
	public static int FTP_PORT = 11262;
	/**
	 * Starts from Util.Constants.FTP_MODE_ACTIVE and is replaced when setupFtpServer gets a
	 * non-null mode_active.
	 */
	public static boolean FTP_MODE_ACTIVE = Util.Constants.FTP_MODE_ACTIVE;

	/** MSG用ログ */
	private static Logger logger = Util.getLogger(UtilFtp.class);

	/** FTP通信の為のサーバー */
	public static FtpServer server;

	/**
	 * FTPサーバーの起動　※ 使用ポート番号をシステムプロパティに設定する処理も含む
	 *
	 * @param port
	 *            FTPバインドポート（nullの場合は既定値）
	 * @param jobfolder
	 *            サーバーが参照するFTPルートフォルダ（nullの場合は既定値）
	 * @param mode_active
	 *            アクティブモードを利用するか否かのフラグ（nullの場合は既定値）
	 */
	public static void setupFtpServer(String port, String jobfolder, Boolean mode_active) {
		try {

			int ftp_port = FTP_PORT;
			if( port!=null ) {
				// A port string that is not a number throws NumberFormatException, which the
				// general catch below logs, and no server is started.
				ftp_port = Integer.parseInt(port);
				FTP_PORT=ftp_port;
			}
			if( jobfolder != null ) {
				FTP_ROOT_DIR = jobfolder;
			}
			if(mode_active != null) {
				FTP_MODE_ACTIVE = mode_active;
			}

			int availableServerSocket;
			// 空いているポート番号をシステム変数に設定する。
			if (System.getProperty(SERVER_PORT_SYSTEM_PROPERTY) == null) {
				availableServerSocket = findAvailableServerSocket(ftp_port);
				System.setProperty(SERVER_PORT_SYSTEM_PROPERTY, Integer.valueOf(availableServerSocket).toString());
			}else {
				availableServerSocket = Integer.valueOf(System.getProperty(SERVER_PORT_SYSTEM_PROPERTY));
			}
			// The root folder is wiped before the port check, so it is cleared even when startup
			// fails.
			deleteAllFtpDir();

			// A free port is searched for starting at ftp_port, so a busy port yields a later one.
			// For example, 11262 in use gives 11263, which differs from 11262 and aborts startup.
			if( availableServerSocket != ftp_port ) {
				throw new IllegalStateException("The specified port number(" + ftp_port + ")can not be used.");
			}

			logger.info("Using open server port..." + availableServerSocket);

			Path ftpRoot = Paths.get(FTP_ROOT_DIR);
			Files.createDirectories(ftpRoot);

			// The user manager gets the root's real path, resolved without following links, after
			// createDirectories has made sure the folder exists.
			FtpUserManager userManager = new FtpUserManager(Paths.get(ftpRoot.toString()).toRealPath(LinkOption.NOFOLLOW_LINKS).toString());

			FtpServerFactory serverFactory = new FtpServerFactory();
			serverFactory.setUserManager(userManager);
			ListenerFactory factory = new ListenerFactory();
			factory.setPort(availableServerSocket);
			serverFactory.addListener("default", factory.createListener());

			server = serverFactory.createServer();
			server.start();


		} catch (FtpException | IOException e) {
			// Failures are only logged. If one happens before createServer, server keeps its
			// earlier value, which is null the first time.
			logger.error(e.toString() + ":ftp server can not be started!!");
		} catch (Exception e) {
			logger.error(e.toString() + ":ftp server can not be started!!");

		}
	}

	/**
	 * FTPサーバーシャットダウン
	 */
	public static void shutDownFtpServer() {
		// FTPサーバーシャットダウン
		server.stop();
		// The server is stopped before the root folder is deleted.
		deleteAllFtpDir();
	}

	/**
	 * FTPルートフォルダを削除
	 */
	public static void deleteAllFtpDir() {
		// Deletes the whole root folder, including every job subfolder, and ignores errors such as
		// a missing folder.
		FileUtils.deleteQuietly(new File(FTP_ROOT_DIR));
	}

	/**
	 * ジョブ用サブフォルダ削除
	 *
	 * @param delSubName
	 *            FTPジョブ名
	 */
	public static void deleteSubFtpDir(String delSubName) {
		File ftpSubDir = new File(FTP_ROOT_DIR + File.separator + delSubName);
		// A failed delete is logged and not thrown. The log says whether the folder is missing or
		// something else went wrong.
		try {
			FileUtils.deleteDirectory(ftpSubDir);
			logger.info("deleteSubFtpDir :" + delSubName);
		} catch (IOException e) {
			if (ftpSubDir.exists() == false) {
				logger.warn("ftp-subFolder was not found !!");
			} else {
				Util.getLogger("UtilFtp").error(e.toString());
			}
		}
	}

	/**
	 * FTPルートフォルダから、管理対象外または期限切れのサブフォルダを削除する
	 *
	 * @param correctSubName
	 */
	public static void validateFtpDir(List<String> correctSubName) {
		// listFiles returns null when the root is missing or is not a folder, in which case
		// nothing is checked.
		File[] files = (new File(FTP_ROOT_DIR)).listFiles();
		if (files != null) {
			// A folder is deleted if its name is not in the list or it was last changed more than
			// 1,800,000 ms ago. For example, a listed folder changed 31 minutes ago gives
			// 1,860,000 > 1,800,000 and is deleted.
			long cutTime = (new Date()).getTime();
			for (File file : files) {
				if (file.isDirectory()) {
					if ((!correctSubName.contains(file.getName()))
							|| ((cutTime - file.lastModified()) > FTP_SUBFOLDER_TIMEOUT)) {
						UtilFtp.deleteSubFtpDir(file.getName());
					}
				}
			}
		}
	}

	/**
	 * ジョブ開始時ファイル保存先FTPディレクトリ作成処理
	 */
	public static void createSubFtpDir(String subName) {
		File ftpSubDir = new File(FTP_ROOT_DIR + File.separator + subName);
		// mkdirs also creates a missing root folder, and its result is ignored.
		ftpSubDir.mkdirs();
	}

	/**
	 * ジョブ用サブフォルダのパス取得処理
	 *
	 * @return ジョブ用サブフォルダのパス
	 */
	public static String getSubFtpDir(String subName) {
		return FTP_ROOT_DIR + File.separator + subName;
	}

	/**
	 * FTPサーバーが作成されたか否か
	 *
	 * @return true=作成された false=作成されていない
	 */
	public static boolean IsFtpServerAvailable() {
		boolean rtn;
		if (server != null) {
			rtn = true;
		} else {
			rtn = false;
		}
		return rtn;
	}

	/**
	 * Find an available {@link ServerSocket#getLocalPort() port number},
	 * starting at {@code seed}.
	 *
	 * @param seed
	 *            the first port number to try
	 * @return the available port number
	 */
	public static int findAvailableServerSocket(int seed) {
		// Returns the first port at or after seed that can be bound; if none is free, the
		// exception below propagates.
		List<Integer> openPorts = findAvailableServerSockets(seed, 1);
		return openPorts.get(0);
	}

	/**
	 * Find available {@linkplain ServerSocket#getLocalPort()
	 * port numbers} among the 200 port numbers starting at {@code seed}.
	 *
	 * @param seed
	 *            the first port number to try
	 * @param numberOfRequestedPorts
	 *            the number of available port numbers to return
	 * @return the available port numbers
	 */
	public static List<Integer> findAvailableServerSockets(int seed, int numberOfRequestedPorts) {
		Assert.isTrue(seed >= 0, "'seed' must not be negative");
		Assert.isTrue(numberOfRequestedPorts > 0, "'numberOfRequestedPorts' must not be negative");

		List<Integer> openPorts = new ArrayList<Integer>(numberOfRequestedPorts);
		// A nonzero seed tries seed through seed+199, for example 11262 through 11461. A seed of 0
		// never advances i, so each attempt asks the OS for any free port, and the port the OS
		// chose is recorded.
		for (int i = seed; i < (seed + 200); i = ((i == 0) ? i : i + 1)) {
			try {
				ServerSocket sock =
						// 0をトリガーに機能させるなら
						ServerSocketFactory.getDefault().createServerSocket(i, 1,
						// localhostでバインド
								InetAddress.getByName("localhost"));

				// The probe socket binds to localhost with a backlog of 1 and is closed at once;
				// any bind error moves on to the next port.
				sock.close();
				openPorts.add( (i == 0) ? sock.getLocalPort() : i );
				if (openPorts.size() == numberOfRequestedPorts) {
					return openPorts;
				}

			} catch (Exception e) {
				// ignore, try another port
			}
		}
		// Reached when the range holds fewer free ports than were requested.
		throw new IllegalStateException(
				String.format("Cannot find a free server socket (%s requested)", numberOfRequestedPorts));
	}

}
