package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The handlers keep per-device state in device.deviceCommon1 between requests, such as page
 * numbers, search text and the index lists behind the buttons.
 */
@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

	/****************************************************
	 * [関数名] selectAccountOrderPageType100
	 *
	 * [機能] 共有アカウントをページ単位で表示
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　modelMap：画面情報格納クラス
	 * 　　　　　　　isSearch：アカウント検索文字列があるかどうか（true：あり, false：なし）
	 * 　　　　　　　page：表示するページ番号
	 * 　　　　　　　upDown：ページ送りの方向（up：前のページ, down：次のページ, それ以外：pageを表示）
	 * [戻り値] 判定結果
	 * (Util.ResultCode.BLANK_PAGE：表示するアカウントリストが存在しない,
	 * 　Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE：正常に処理が終わった検索文字列あり）
	 * 　Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE：正常に処理が終わった検索文字列なし）
	 ****************************************************/
	private Util.ResultCode selectAccountOrderPageType100(Device device,
					  ModelMap modelMap, Boolean isSearch, Integer page, String upDown){
		Boolean selectAccountSwitchUpArrow = false;
		Boolean selectAccountSwitchDownArrow = false;
		Boolean selectAccountSwitchPage = false;
		ArrayList<AccountElement> accountElementList = null;

		if (isSearch) {
			accountElementList = device.deviceCommon1.accountSearchElementList;
		} else {
			accountElementList = device.deviceCommon1.accountElementList;
		}

		// 表示するアカウントリストが存在するかチェック
		if (accountElementList == null) {
			return Util.ResultCode.BLANK_PAGE;
		}

		// 一画面あたりの表示件数
		Integer pageListNumber = null;
		// The page size depends on isSearch and must not be zero, because maxPage divides by it.
		// With 25 entries and 10 per page, maxPage = (25-1)/10+1 = 3. An empty list gives
		// (0-1)/10+1 = 1, since integer division truncates toward zero, so it shows 1/1 with both
		// columns empty.
		if (isSearch) {
			pageListNumber = Util.Constants.accountsType100SearchPageListNumber;
		} else {
			pageListNumber = Util.Constants.accountsType100PageListNumber;
		}

		// 最大ページ数計算
		Integer maxPage = (accountElementList.size()-1)/pageListNumber + 1;

		// ページ送りの方向に応じて表示するページ番号を決める
		if (upDown.equals("up")) {
			// The up and down directions move the stored page number and ignore the page argument.
			// They clamp it to 1..maxPage, and upDown must not be null.
			if (device.deviceCommon1.selectAccountPageNumber > 1) {
				device.deviceCommon1.selectAccountPageNumber--;
			}
			page = device.deviceCommon1.selectAccountPageNumber;
		} else if (upDown.equals("down")) {
			if (device.deviceCommon1.selectAccountPageNumber < maxPage) {
				device.deviceCommon1.selectAccountPageNumber++;
			}
			page = device.deviceCommon1.selectAccountPageNumber;
		} else {
			// The page argument is used only here and is stored unchecked. A value above maxPage
			// makes startNoLeft reach past the end, which leaves both columns empty.
			device.deviceCommon1.selectAccountPageNumber = page;
		}

		// ページ表示用の文字列を設定
		device.deviceCommon1.selectAccountStringPage = String.valueOf(page) + "/" + String.valueOf(maxPage);

		// 上下の矢印ボタンを表示する
		// 下矢印ボタンを表示する場合
		if (page < maxPage) {
			selectAccountSwitchDownArrow = true;
			selectAccountSwitchPage = true;
		}

		// 上矢印ボタンを表示する場合
		if (page > 1) {
			selectAccountSwitchUpArrow = true;
			selectAccountSwitchPage = true;
		}

		// ページ切り替えボタンを表示しない場合
		if (maxPage == 1) {
			selectAccountSwitchDownArrow = false;
			selectAccountSwitchUpArrow = false;
			selectAccountSwitchPage = false;
		}

		// The search and normal screens keep separate arrow flags, so paging one screen never
		// changes the other.
		if (isSearch) {
			device.deviceCommon1.selectAccountSearchSwitchDownArrow = selectAccountSwitchDownArrow;
			device.deviceCommon1.selectAccountSearchSwitchUpArrow = selectAccountSwitchUpArrow;
			device.deviceCommon1.selectAccountSearchSwitchPage = selectAccountSwitchPage;
		} else {
			device.deviceCommon1.selectAccountSwitchDownArrow = selectAccountSwitchDownArrow;
			device.deviceCommon1.selectAccountSwitchUpArrow = selectAccountSwitchUpArrow;
			device.deviceCommon1.selectAccountSwitchPage = selectAccountSwitchPage;
		}

		// ページ番号からデータを画面に表示するためのデータ一覧に分ける
		Integer startNoLeft = pageListNumber*(page-1);
		// Worked example with 10 per page on page 2: startNoLeft = 10, startNoRight = 15, endNo =
		// 19, so the left column gets 10 to 14 and the right gets 15 to 19. With 17 entries endNo
		// drops to 16 and the right column gets only 15 and 16. For an odd page size such as 9,
		// the left column gets 9/2 = 4 entries and the right gets 5.
		Integer startNoRight = startNoLeft + (pageListNumber/2);
		Integer endNo = pageListNumber*page-1;

		// endが足りない場合の処理
		if (endNo >= accountElementList.size()) {
			endNo = accountElementList.size()-1;
		}

		// 左側のリストに格納する
		ArrayList<AccountElement> accountElementListLeftPage = new ArrayList<AccountElement>();
		Integer i = startNoLeft;
		// The left loop also stops at endNo, so on a short last page the right column can be
		// empty.
		while(i < startNoRight && i <= endNo) {
			accountElementListLeftPage.add(accountElementList.get(i));
			i++;
		}

		// 右側のリストに格納する
		ArrayList<AccountElement> accountElementListRightPage = new ArrayList<AccountElement>();
		i = startNoRight;
		while(i <= endNo) {
			accountElementListRightPage.add(accountElementList.get(i));
			i++;
		}

		// 表示用のリストを設定
		modelMap.addAttribute("accountElementListLeft", accountElementListLeftPage);
		modelMap.addAttribute("accountElementListRight", accountElementListRightPage);

		if (isSearch) {
			return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
		} else {
			return Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE;
		}
	}


	/****************************************************
	 * [関数名] initAccountList
	 *
	 * [機能] アカウントリストの初期化
	 * [パラメータ] device：デバイスクラス
	 * [戻り値] なし
	 ****************************************************/
	private void initAccountList(Device device) {
		// New lists are created so that button indexes start again from 0. Any index from a screen
		// built earlier no longer maps to the same account.
		device.deviceCommon1.accountIdList = new ArrayList<String>();
		device.deviceCommon1.accountNameList = new  ArrayList<String>();
	}

	/****************************************************
	 * [関数名] setAccountList
	 *
	 * [機能] アカウントリストの作成
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　accountElementList：共有アカウントリスト
	 * 　　　　　　　accountTypeOrId：アカウントタイプ（my_personal_account：個人アカウント,
	 * 　　　　　　　pin_code_search：PINコード検索, pin_code：PINコード入力画面, search_accounts：アカウント検索,
	 * 　　　　　　　default_shared_account：初期の共有アカウント, shared_account：共有アカウント）
	 * 　　　　　　　personalAccount：個人アカウントを有効にするかどうか（true：有効, false：無効）
	 * 　　　　　　　sharedAccount：共有アカウント選択の場合、選択されたアカウント
	 * 　　　　　　　defaultSharedAccount：共有アカウント選択の場合、初期アカウント
	 * [戻り値] なし
	 ****************************************************/
	private void setAccountList(Device device, ArrayList<AccountElement> accountElementList, String accountTypeOrId,
			Boolean personalAccount, ServerConnectionTypes.SharedAccount sharedAccount, ServerConnectionTypes.SharedAccount defaultSharedAccount){
		AccountElement accountElement = null;
		if (accountTypeOrId.equals("my_personal_account")) { // 個人アカウント
			accountElement = new AccountElement();
			accountElement.type = "my_personal_account";
			accountElement.name = device.messageSource.getMessage("my_personal_account");
			// An empty id marks the personal account, and select_account_id checks for this.
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			// The id and name lists always grow together, so size()-1 is the index of the entry
			// just added. select_account_id reads both lists at that index.
			accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" +
					  String.valueOf(device.deviceCommon1.accountIdList.size()-1);
			if (personalAccount) {
				accountElement.enable = "enabled";
			} else {
				accountElement.enable = "disabled";
			}
			accountElement.function = false;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("pin_code_search")) { // PINコード検索
			accountElement = new AccountElement();
			accountElement.type = "pin_code_search";
			accountElement.name = device.messageSource.getMessage("pin_code_search");
			// These function buttons do not use an index in their URL. They still add placeholder
			// entries so that later indexes stay aligned across both lists.
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_pin_search/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("pin_code")) { // PINコード入力画面
			accountElement = new AccountElement();
			accountElement.type = "pin_code";
			accountElement.name = device.messageSource.getMessage("pin_code");
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_pin/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("search_accounts")) { // アカウント検索
			accountElement = new AccountElement();
			accountElement.type = "search_accounts";
			accountElement.name = device.messageSource.getMessage("search_accounts");
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_search/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("default_shared_account")) { // 初期の共有アカウント
			// This branch reads sharedAccount, not defaultSharedAccount. It shows the full
			// parentName without shortening and adds nothing when sharedAccount is null.
			if (sharedAccount != null) {
				accountElement = new AccountElement();
				accountElement.type = "default_shared_account";
				accountElement.name = sharedAccount.parentName;
				device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
				device.deviceCommon1.accountNameList.add(accountElement.name);
				accountElement.urlId = "/epson-ops-papercut/select_account_id/button/"+
								String.valueOf(device.deviceCommon1.accountIdList.size()-1);
				if (sharedAccount.enabled) {
					accountElement.enable = "enabled";
				} else {
					accountElement.enable = "disabled";
				}
				accountElement.function = false;
				accountElementList.add(accountElement);
			}
		} else if (accountTypeOrId.equals("shared_account")) { // 共有アカウント
			// When a default account is given, an entry with the same id is skipped so it is not
			// listed twice. sharedAccount must be non-null in both branches. An unknown
			// accountTypeOrId adds nothing.
			if (defaultSharedAccount != null) {
				// 初期の共有アカウントとIDが一致しない場合はリストに含める
				if (!sharedAccount.sharedAccountId.equals(defaultSharedAccount.sharedAccountId)) {
					accountElement = new AccountElement();
					accountElement.type = "shared_account";
					// 親nameが長い場合は短縮して表示する
					accountElement.name = Util.displayAcountName(sharedAccount.parentName, sharedAccount.subName,
							Util.Constants.parentAccountColumnMaxStringLength, Util.Constants.parentAccountColumnDisplayStringLength, true);
					device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
					device.deviceCommon1.accountNameList.add(accountElement.name);
					accountElement.urlId = "/epson-ops-papercut/select_account_id/button/"+String.valueOf(device.deviceCommon1.accountIdList.size()-1);
					if (sharedAccount.enabled) {
						accountElement.enable = "enabled";
					} else {
						accountElement.enable = "disabled";
					}
					accountElement.function = false;
					accountElementList.add(accountElement);
				}
			} else {
				accountElement = new AccountElement();
				accountElement.type = "shared_account";
				// 親nameが長い場合は短縮して表示する
				accountElement.name = Util.displayAcountName(sharedAccount.parentName, sharedAccount.subName,
						Util.Constants.parentAccountColumnMaxStringLength, Util.Constants.parentAccountColumnDisplayStringLength, true);
				device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
				device.deviceCommon1.accountNameList.add(accountElement.name);
				accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" + String.valueOf(device.deviceCommon1.accountIdList.size()-1);
				if (sharedAccount.enabled) {
					accountElement.enable = "enabled";
				} else {
					accountElement.enable = "disabled";
				}
				accountElement.function = false;
				accountElementList.add(accountElement);
			}
		}
	}

	/****************************************************
	 * [関数名] selectAccountSearchOrder
	 *
	 * [機能] アカウント検索で画面表示を行うための画面準備
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　modelMap：画面情報格納クラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE：正常に処理が終わり共有アカウント表示あり,
	 * 　Util.ResultCode.SUCCESS：正常に処理が終わり共有アカウント表示なし)
	 ****************************************************/
	private Util.ResultCode selectAccountSearchOrder(Device device, ModelMap modelMap) {
		// 取得した共有アカウント一覧の表示準備
		if (device.deviceCommon1.sharedAccountsSearchResult != null && device.deviceCommon1.sharedAccountsSearchResult.size() != 0) {
			// 全件数分表示するために、アカウント検索画面のみ作成して表示する
			ArrayList<AccountElement> accountElementList = new ArrayList<AccountElement>();
			// TYPE100以外はアカウント選択画面のリストを入れ替える
			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				// The list is stored before it is filled. The field and the local variable point
				// to the same list, so the entries added below are visible through the field.
				device.deviceCommon1.accountSearchElementList = accountElementList;
			} else {
				device.deviceCommon1.accountElementList = accountElementList;
			}
			// accountの初期化
			initAccountList(device);
			for (ServerConnectionTypes.SharedAccount sharedAccount : device.deviceCommon1.sharedAccountsSearchResult) { // 共有アカウント
				// A null default means no entry is skipped, and personalAccount has no effect for
				// shared accounts.
				setAccountList(device, accountElementList, "shared_account", false, sharedAccount, null);
			}
			return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
		} else {
			// On an empty or null result only the search arrows are cleared. The stored account
			// lists are left as they were.
			device.deviceCommon1.selectAccountSearchSwitchUpArrow = false;
			device.deviceCommon1.selectAccountSearchSwitchDownArrow = false;
			device.deviceCommon1.selectAccountSearchSwitchPage = false;
			return Util.ResultCode.SUCCESS;
		}
	}

	/****************************************************
	 * [関数名] selectAccountSearchInput
	 * [機能] 共有アカウントの文字列入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SELECT_ACCOUNT_SEARCH：検索が終わった、または文字列入力なしで呼ばれた,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　それ以外：アカウント検索時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountSearchInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		Util.ResultCode resultCode = null;
		String search_txt = device.servletRequest.getParameter("search_txt");

		// search_txtがnullの場合、前回の検索文字列があればそれを使う
		// search_txtが""の場合、検索結果をクリアして画面を再表示する
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			if (search_txt == null) {
				if (device.deviceCommon1.searchDisplayText == null || device.deviceCommon1.searchDisplayText.equals("")) {
					// 空文字設定して、画面を再表示
					device.deviceCommon1.searchDisplayText = "";
					device.deviceCommon1.sharedAccountsSearchResult = null;
					return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
				}
				// 前回の検索文字列で検索を行う
				search_txt = device.deviceCommon1.searchDisplayText;
				resultCode = Util.ResultCode.SUCCESS;
			} else if (search_txt.equals("")) {
				// 空文字設定して、画面を再表示
				device.deviceCommon1.searchDisplayText = "";
				device.deviceCommon1.sharedAccountsSearchResult = null;
				return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
			}
		}

		// 入力検証
		// 1.search_txtチェック
		String validateMessage_search_txt = Util.validateStringLength(device,
				"search_txt", search_txt);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_search_txt == null && !search_txt.equals("")) {
			// アカウント検索を行う
			resultCode = device.searchUserSharedAccounts(
					device.deviceCommon1.username, false, search_txt, false);
			if (resultCode == Util.ResultCode.SUCCESS) {
				// The search text is kept only after a successful search and is cleared on
				// failure. After SUCCESS the result list is expected to be non-null.
				device.deviceCommon1.searchDisplayText = search_txt;
				// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
				if (device.deviceCommon1.sharedAccountsSearchResult.size() == 0) {
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
				return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
			} else {
				device.deviceCommon1.searchDisplayText = ""; // 検索結果クリア
				return resultCode;
			}
		} else {
			// An empty search text reaches this point only on devices other than type 100. It
			// shows the no-match message.
			if (validateMessage_search_txt != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_search_txt;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] selectAccountPinSearchInput
	 * [機能] 共有アカウントのPIN入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：コードで共有アカウントが見つかった（確認画面あり）,
	 * 　Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：コードで共有アカウントが見つかった（確認画面なし）,
	 * 　Util.ResultCode.SELECT_ACCOUNT_PIN_SEARCH：文字列検索で共有アカウントが見つかった,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　Util.ResultCode.ERROR：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountPinSearchInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		String search_txt = device.servletRequest.getParameter("search_txt");

		// 入力検証
		// 1.search_txtチェック
		String validateMessage_search_txt = Util.validateStringLength(device,
				"search_txt", search_txt);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_search_txt == null && !search_txt.equals("")) {
			// 共有アカウントをfullCodeで取得する
			Util.ResultCode resultCode1 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode2 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode3 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode4 = Util.ResultCode.SUCCESS;
			// The result is reset to null before each lookup, so a null afterwards means that
			// lookup found nothing.
			device.deviceCommon1.sharedAccountGetResult = null;
			resultCode1 = device.getSharedAccountByFullCode(
					device.deviceCommon1.username, search_txt);
			// The text is stored before the lookups, so it is kept whatever they return.
			device.deviceCommon1.searchDisplayText = search_txt;
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& device.deviceCommon1.sharedAccountGetResult == null) {
				// deptCodeで取得を行う
				device.deviceCommon1.sharedAccountGetResult = null;
				// The lookups run in order: full code, then the code as the second argument, then
				// as the third argument. Each runs only if the previous one succeeded and found
				// nothing. A skipped step keeps its SUCCESS value, so the combined check below
				// still holds.
				resultCode2 = device.getSharedAccountByCode(
						device.deviceCommon1.username, search_txt, "");
				if (resultCode2 == Util.ResultCode.SUCCESS
						&& device.deviceCommon1.sharedAccountGetResult == null) {
					// clientCodeで取得を行う
					device.deviceCommon1.sharedAccountGetResult = null;
					resultCode3 = device.getSharedAccountByCode(
							device.deviceCommon1.username, "", search_txt);
				}
			}
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& resultCode2 == Util.ResultCode.SUCCESS
					&& resultCode3 == Util.ResultCode.SUCCESS) {
				// When every lookup succeeds and none finds an account, control falls through to
				// the text search below.
				if (device.deviceCommon1.sharedAccountGetResult != null) {
					device.deviceCommon1.transactionSharedAccountName = device.deviceCommon1.sharedAccountGetResult.parentName;
					device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
					device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.sharedAccountGetResult.sharedAccountId;
					device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
					// The setting decides whether a confirmation screen is shown before the
					// account is used.
					if (device.deviceCommon1.getAccountConfirmationBySearchCode()) {
						// アカウント選択確認画面へ遷移
						return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					} else {
						// アカウント確認画面を省略
						return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					}
				}
			} else {
				// ERROR from any lookup wins. Any other non-success code becomes ALERT.
				if (resultCode1 == Util.ResultCode.ERROR
						|| resultCode2 == Util.ResultCode.ERROR
						|| resultCode3 == Util.ResultCode.ERROR) {
					return Util.ResultCode.ERROR;
				} else {
					return Util.ResultCode.ALERT;
				}
			}
			// コードで見つからなかった場合は文字列で検索する
			resultCode4 = device.searchUserSharedAccounts(
					device.deviceCommon1.username, false, search_txt, false);
			if (resultCode4 == Util.ResultCode.SUCCESS) {
				if (device.deviceCommon1.sharedAccountsSearchResult.size() == 0) {
					// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
				return Util.ResultCode.SELECT_ACCOUNT_PIN_SEARCH;
			} else {
				return resultCode4;
			}
		} else {
			if (validateMessage_search_txt != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_search_txt;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] selectAccountPinInput
	 * [機能] 共有アカウントのPIN入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：共有アカウントが見つかった（確認画面あり）,
	 * 　Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：共有アカウントが見つかった（確認画面なし）,
	 * 　Util.ResultCode.SUCCESS：文字列入力なしで呼ばれた,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　Util.ResultCode.ERROR：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountPinInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		String pin_code = device.servletRequest.getParameter("pin_code");

		// pin_codeがnullの場合、前回のPINコードがあればそれを使う
		// pin_codeが""の場合、PINコードをクリアして画面を再表示する
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// On type 100 devices a null code reuses the previous code. SUCCESS here means
			// "redisplay the input screen", not "account found".
			if (pin_code == null) {
				if (device.deviceCommon1.pinCodeDisplayText == null || device.deviceCommon1.pinCodeDisplayText.equals("")) {
					// 空文字設定して、画面を再表示
					device.deviceCommon1.pinCodeDisplayText = "";
					return Util.ResultCode.SUCCESS;
				}
				// 前回のPINコードで取得を行う
				pin_code = device.deviceCommon1.pinCodeDisplayText;
			} else if (pin_code.equals("")) {
				// 空文字設定して、画面を再表示
				device.deviceCommon1.pinCodeDisplayText = "";
				return Util.ResultCode.SUCCESS;
			}
		}

		// 入力検証
		// 1.pin_codeチェック
		String validateMessage_pin_code = Util.validateStringLength(device,
				"pin_code", pin_code);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_pin_code == null && !pin_code.equals("")) {
			// 共有アカウントをfullCodeで取得する
			Util.ResultCode resultCode1 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode2 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode3 = Util.ResultCode.SUCCESS;
			device.deviceCommon1.sharedAccountGetResult = null;
			// This uses the same three-step lookup as selectAccountPinSearchInput, but with no
			// text-search fallback.
			resultCode1 = device.getSharedAccountByFullCode(device.deviceCommon1.username, pin_code);
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& device.deviceCommon1.sharedAccountGetResult == null) {
				// deptCodeで取得を行う
				device.deviceCommon1.sharedAccountGetResult = null;
				resultCode2 = device.getSharedAccountByCode(
						device.deviceCommon1.username, pin_code, "");
				if (resultCode2 == Util.ResultCode.SUCCESS
						&& device.deviceCommon1.sharedAccountGetResult == null) {
					// clientCodeで取得を行う
					device.deviceCommon1.sharedAccountGetResult = null;
					resultCode3 = device.getSharedAccountByCode(
							device.deviceCommon1.username, "", pin_code);
				}
			}
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& resultCode2 == Util.ResultCode.SUCCESS
					&& resultCode3 == Util.ResultCode.SUCCESS) {
				if (device.deviceCommon1.sharedAccountGetResult != null) {
					// The code is kept both when an account is found and when none is, but not
					// when a lookup fails.
					device.deviceCommon1.pinCodeDisplayText = pin_code;
					device.deviceCommon1.transactionSharedAccountName = device.deviceCommon1.sharedAccountGetResult.parentName;
					device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
					device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.sharedAccountGetResult.sharedAccountId;
					device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
					if (device.deviceCommon1.getAccountConfirmationBySearchCode()) {
						// アカウント選択確認画面へ遷移
						return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					} else {
						// アカウント確認画面を省略
						return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					}
				} else {
					device.deviceCommon1.pinCodeDisplayText = pin_code;
					// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
			} else {
				if (resultCode1 == Util.ResultCode.ERROR
						|| resultCode2 == Util.ResultCode.ERROR
						|| resultCode3 == Util.ResultCode.ERROR) {
					return Util.ResultCode.ERROR;
				} else {
					return Util.ResultCode.ALERT;
				}
			}
		} else {
			if (validateMessage_pin_code != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_pin_code;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] select_account_id
	 * [機能] 共有アカウント選択画面から呼ばれる
	 * [パラメータ] request：リクエスト
	 * 　　　　　　　requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * 　　　　　　　indexString :リストインデックス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SUCCESS：正常終了,
	 * 　それ以外：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode select_account_id(HttpServletRequest request, String requestIP,
			String requestURL, Device device, String indexString)
	{
		// リストインデックスからアカウントIDと名前を取得する
		String accountId = device.deviceCommon1.accountIdList.get(Integer.valueOf(indexString));
		String accountName = device.deviceCommon1.accountNameList.get(Integer.valueOf(indexString));

		// indexString must be an index into the current accountIdList, as built into urlId by
		// setAccountList. A non-numeric value or one out of range throws. An empty id selects the
		// personal account with no id or invoice option.
		if (accountId.equals("")) {
			device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
			device.deviceCommon1.transactionSharedAccountId = "";
			device.deviceCommon1.transactionInvoiceOption = "";
			device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");
			return Util.ResultCode.SUCCESS;
		} else {
			// 選択された共有アカウントをIDで取得する
			Util.ResultCode resultCode = device.getSharedAccountById(
					device.deviceCommon1.username, accountId);
			// 共有アカウント取得時にエラーがあった場合はその結果を返す
			if (resultCode == Util.ResultCode.SUCCESS) {
				// The account is fetched again by id to obtain invoiceOption. The name comes from
				// the list, so it may be the shortened display name.
				device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
				device.deviceCommon1.transactionSharedAccountId = accountId;
				device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
				device.deviceCommon1.transactionSharedAccountName = accountName;
				return Util.ResultCode.SUCCESS;
			} else {
				// On failure the transaction fields keep their earlier values.
				return resultCode;
			}
		}
	}

}
