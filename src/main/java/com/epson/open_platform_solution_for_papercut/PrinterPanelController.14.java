package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.data.ChangeScreenPostData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Panel request handling under /epson-ops-papercut; state for each printer is kept on
 * device.deviceCommon1 between requests.
 */
@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

    /**
     * Cancels the job at heldJobIndex, which must be a valid position in heldPrintJobs. On success
     * the result of heldJob with refresh_job is returned; otherwise the cancel result is returned
     * unchanged.
     */
    private Util.ResultCode heldJobDetailCancelV22(String requestIP, String requestURL, Boolean refresh_job, Device device)
    {
        String printJobId = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex).printJobId;
        Util.ResultCode localResultCode = device.cancelReleaseStationJob(device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username, printJobId);
        if (localResultCode == Util.ResultCode.SUCCESS) {
            return heldJob(requestIP, requestURL, refresh_job, device);
        }
        else {
            return localResultCode;
        }
    }

    /**
     * Clears the scan cost result before handing the panel to the native screen, whose back button
     * returns to this server's local IP. Always returns SUCCESS whatever changescreen does.
     */
    private Util.ResultCode copier(HttpServletRequest request, String requestIP, String requestURL, Device device) {
        ChangeScreenPostData data = new ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction.NATIVE,
                Util.makeChangeScreenURL(PrinterNotification.getInstance().getLocalIPAddress(),"/epson-ops-papercut/back/button"));
        device.deviceCommon1.scanCostGetResult = null;
        EpsonHelloBasicAPI.changescreen(device.deviceCommon1.addressIP, data);
        return Util.ResultCode.SUCCESS;
    }

    private Util.ResultCode heldJobPrintAll(String requestIP, String requestURL, Device device) {
        return device.releaseAllReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
    }

    private Util.ResultCode heldJobPrintSelected(Device device, String requestIP, String requestURL)
    {
        String selectDuplexState = device.deviceCommon1.heldJobSelectDuplexState;
        String selectGrayscaleState = device.deviceCommon1.heldJobSelectGrayscaleState;
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        ArrayList<String> printJobIds = new ArrayList<String>();
        for (ServerConnectionTypes.HeldPrintJob printJob : heldPrintJobs)
        {
            if (printJob.selected_job) {
                printJobIds.add(printJob.printJobId);
            }
        }

        // The request object is kept on deviceCommon1 and created once; every field is assigned
        // below on each call so values from an earlier release do not carry over.
        if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
            device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
        }
        ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
        settingsRequest.copies = null;

        // Only the string "true", in any case, sets the option; anything else sends null. Both
        // state strings must be non-null.
        if (selectGrayscaleState.equalsIgnoreCase("true")) {
            settingsRequest.grayscale = true;
        } else
        {
            settingsRequest.grayscale = null;
        }
        if (selectDuplexState.equalsIgnoreCase("true")) {
            settingsRequest.duplex = true;
        } else
        {
            settingsRequest.duplex = null;
        }
        settingsRequest.accountOverride = null;

        // Settings are applied before release; if that fails, nothing is released and the user is
        // sent back to refresh_job. The plural message counts the whole held list, not only the
        // selected jobs.
        Util.ResultCode resultCode = updateHeldPrintJobs(requestIP, requestURL, settingsRequest, false, device);
        if (resultCode != Util.ResultCode.SUCCESS) {
            int jobCount = heldPrintJobs.size();
            if (jobCount > 1) {
                device.deviceCommon1.displayMessage = String.format(device.messageSource.getMessage("one_some_jobs_were_released_canceled_plural"), jobCount);
            } else {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("one_some_jobs_were_released_canceled");
            }
            device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
            return Util.ResultCode.ALERT_JUMP_URL;
        }

        resultCode = device.releaseReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, printJobIds);
        if (resultCode == Util.ResultCode.SUCCESS) {
            // The release call can succeed yet queue nothing; releasedJobs of 0 is reported as an
            // alert instead of SUCCESS.
            if (device.deviceCommon1.releasedJobs == 0) {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
                device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
                return Util.ResultCode.ALERT_JUMP_URL;
            } else {
                return Util.ResultCode.SUCCESS;
            }
        }
        return resultCode;
    }

    private Util.ResultCode heldJobCancelSelected(String requestIP, String requestURL, String selectedJobsIndices, Device device)
    {
        // An empty selection returns SUCCESS without contacting the server.
        if (selectedJobsIndices.equals("")) {
            return Util.ResultCode.SUCCESS;
        }
        // Commas may have surrounding spaces ("0, 2,3" gives 0, 2 and 3), but the string's own
        // leading or trailing whitespace is kept and makes parseInt throw. Each value is a
        // position in heldPrintJobs and must be in range.
        List<String> printJobIndices = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        List<String> printJobIds = new ArrayList<String>();
        for (String index : printJobIndices) {
            printJobIds.add(device.deviceCommon1.heldPrintJobs.get(Integer.parseInt(index)).printJobId);
        }
        Util.ResultCode resultCode = device.cancelReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, printJobIds);
        return resultCode;
    }

    private Util.ResultCode selectAccount(String requestIP, String requestURL, Device device)
    {
        Util.ResultCode resultCode = null;

        // Transaction fields and the account list are cleared first so any early return leaves no
        // account from an earlier selection.
        device.deviceCommon1.transactionSharedAccountName = null;
        device.deviceCommon1.transactionSharedAccountUserName = null;
        device.deviceCommon1.transactionSharedAccountId = null;
        device.deviceCommon1.transactionInvoiceOption = null;
        device.deviceCommon1.accountElementList = null;

        // Auto-charge applies only when all three charge options are off and an auto-charge id is
        // set and non-empty; the account is then fetched and used without showing a list.
        if (!device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                !device.deviceCommon1.getUserCanChargeSharedFromList() &&
                !device.deviceCommon1.getUserCanChargePersonal() &&
                device.deviceCommon1.getUserAutoChargeToSharedWidthId() != null &&
                !device.deviceCommon1.getUserAutoChargeToSharedWidthId().equals(""))
        {
            String sharedAccountId = device.deviceCommon1.getUserAutoChargeToSharedWidthId();
            resultCode = device.getSharedAccountById(device.deviceCommon1.username, sharedAccountId);
            if (resultCode == Util.ResultCode.SUCCESS)
            {
                device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                device.deviceCommon1.transactionSharedAccountId = sharedAccountId;
                device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;

                if (device.deviceCommon1.getAccountConfirmation()) {
                    return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                } else {
                    return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                }
            }
            else {
                return resultCode;
            }
        }

        ServerConnectionTypes.SharedAccount defaultSharedAccout = device.deviceCommon1.getUserDefaultSharedAccount();

        if (!device.deviceCommon1.getUserCanChargeSharedFromList()) {
            if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode()) {
                resultCode = selectAccountOrderMakeList(device);
                return selectAccountOrderMakeList(device);
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode()) {
                // DeviceType100Type devices show PIN entry through the enable flags and SUCCESS;
                // other devices get ACCOUNT_PIN.
                if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                {
                    device.deviceCommon1.selectAccountFromListEnable = false;
                    device.deviceCommon1.selectAccountSearchAccountsEnable  = false;
                    device.deviceCommon1.selectAccountPinCodeEnable = true;
                    return Util.ResultCode.SUCCESS;
                } else {
                    return Util.ResultCode.ACCOUNT_PIN;
                }
            } else if (device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode()) {

                // Personal account is marked by an empty id and invoice option, with the localized
                // personal account name.
                device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                device.deviceCommon1.transactionSharedAccountId = "";
                device.deviceCommon1.transactionInvoiceOption = "";
                device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");

                return Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT;
            } else {                                                    // both false
                if (defaultSharedAccout != null) {
                    resultCode = device.getSharedAccountById(device.deviceCommon1.username, defaultSharedAccout.sharedAccountId);
                    if (resultCode == Util.ResultCode.SUCCESS) {

                        device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                        device.deviceCommon1.transactionSharedAccountId = defaultSharedAccout.sharedAccountId;
                        device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;

                        if (device.deviceCommon1.getAccountConfirmation()) {
                            return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                        } else {
                            return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                        }
                    } else if (resultCode == Util.ResultCode.ERROR) {
                        return resultCode;
                    } else {
                        return Util.ResultCode.ALERT;
                    }
                } else {
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_selectable_account");
                    return Util.ResultCode.ALERT_NO_BACK;
                }
            }
        } else {                                                         // device.deviceCommon1.getUserCanChargeSharedFromList() == true

            resultCode = device.getUserSharedAccounts(device.deviceCommon1.username, false);
            // ERROR passes through; any other non-SUCCESS result becomes ALERT.
            if (resultCode == Util.ResultCode.ERROR) {
                return resultCode;
            } else if (resultCode == Util.ResultCode.SUCCESS) {
                if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 0) {

                    device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                    device.deviceCommon1.transactionSharedAccountId = "";
                    device.deviceCommon1.transactionInvoiceOption = "";
                    device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");

                    return Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT;
                } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 1) {
                    resultCode = device.getSharedAccountById(device.deviceCommon1.username, device.deviceCommon1.usersSharedAccounts.get(0).sharedAccountId);
                    if (resultCode == Util.ResultCode.SUCCESS) {
                        device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                        device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.usersSharedAccounts.get(0).sharedAccountId;
                        device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
                    } else if (resultCode == Util.ResultCode.ERROR) {
                        return resultCode;
                    } else {
                        return Util.ResultCode.ALERT;
                    }

                    return selectAccountOrderMakeList(device);
                } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 0) {
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_selectable_account");

                    // The alert variant depends on which screen asked: the held-job list screen
                    // can go back, the held-job detail screens use ALERT_BACK2 except on
                    // DeviceType100Type devices, and any other screen gets ALERT_NO_BACK.
                    if (requestURL.equals("/epson-ops-papercut/held_job_select_account")) {
                        return Util.ResultCode.ALERT;
                    } else if ((requestURL.equals("/epson-ops-papercut/held_job_detail_select_account_step/button")) ||
                            (requestURL.equals("/epson-ops-papercut/held_job_detail_select_account/button"))) {
                        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                        {
                            return Util.ResultCode.ALERT_NO_BACK;
                        } else {
                            return Util.ResultCode.ALERT_BACK2;
                        }
                    } else {
                        return Util.ResultCode.ALERT_NO_BACK;
                    }
                } else {
                    return selectAccountOrderMakeList(device);
                }
            } else {
                return Util.ResultCode.ALERT;
            }
        }
     }

    private Util.ResultCode selectAccountOrderMakeList(Device device)
    {
        initAccountList(device);

        ArrayList<AccountElement> accountElementList = new ArrayList<AccountElement>();
        ServerConnectionTypes.SharedAccount defaultSharedAccout = device.deviceCommon1.getUserDefaultSharedAccount();

        // User details are fetched before computing personalAccountEnable, which reads the balance
        // and restricted flag; ALERT and ERROR stop the build, and other non-SUCCESS results
        // continue.
        Util.ResultCode resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
        if ((resultCode == Util.ResultCode.ALERT) || (resultCode == Util.ResultCode.ERROR)) {
            return resultCode;
        }

        Boolean personalAccountEnable;
        // Personal and every other entry are disabled only when the balance is negative and the
        // user is restricted. A balance of -0.50 disables them for a restricted user but not for
        // an unrestricted one.
        if ((device.deviceCommon1.getUserBalance() < 0) && device.deviceCommon1.getUserRestricted()) {
            personalAccountEnable = false;
        } else {
            personalAccountEnable = true;
        }

        // a user who can only charge the personal account gets no list entries
        if ( !device.deviceCommon1.getUserCanChargePersonal() ||
                    device.deviceCommon1.getUserCanChargeSharedWithCode() ||
                    device.deviceCommon1.getUserCanChargeSharedFromList()) {
            // Entry order differs per permission combination and is the order shown on the panel;
            // the default shared account is always added before the user's own shared accounts.
            if (device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null,null);
                setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null,null);
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    !device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null, null);
                setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
            } else if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null, null);
                if (device.deviceCommon1.getAccountSeparateSerachAccount()) {
                    setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
                    setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                } else {
                    setAccountList(device, accountElementList, "pin_code_search", personalAccountEnable, null, null);
                }
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                if (device.deviceCommon1.getAccountSeparateSerachAccount()) {
                    setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
                    setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                } else {
                    setAccountList(device, accountElementList, "pin_code_search", personalAccountEnable, null, null);
                }
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    !device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                {
                    device.deviceCommon1.selectAccountFromListEnable = false;
                    device.deviceCommon1.selectAccountSearchAccountsEnable  = false;
                    device.deviceCommon1.selectAccountPinCodeEnable = true;
                    return Util.ResultCode.SUCCESS;
                } else {
                    return Util.ResultCode.ACCOUNT_PIN;
                }

            } else if (!device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            }
        }


        // On DeviceType100Type devices the list keeps only selectable accounts, and function
        // entries (search, PIN code) only set the enable flags. The loop assumes accountIdList and
        // accountNameList hold one entry per element of accountElementList in the same order; with
        // fewer entries next() throws NoSuchElementException.
        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
        {
            // keep only selectable accounts; function entries just set the enable flags
            ArrayList<AccountElement> removedList = new ArrayList<AccountElement>();
            ArrayList<String> removedAccountIdList = new ArrayList<String>();
            ArrayList<String> removedAccountNameList = new ArrayList<String>();
            Iterator<String> iteratorId = device.deviceCommon1.accountIdList.iterator();
            Iterator<String> iteratorName = device.deviceCommon1.accountNameList.iterator();
            Integer i = 0;
            // Flags are reset before the loop so only function entries in this list can switch
            // search or PIN code on; the account list itself stays enabled.
            device.deviceCommon1.selectAccountFromListEnable = true;
            device.deviceCommon1.selectAccountSearchAccountsEnable = false;
            device.deviceCommon1.selectAccountPinCodeEnable = false;
            for (AccountElement accountElement: accountElementList ) {
                String accountId = iteratorId.next();
                String accountName = iteratorName.next();

                if (accountElement.function)
                {
                    switch(accountElement.type) {
                        case "search_accounts":
                            device.deviceCommon1.selectAccountSearchAccountsEnable = true;
                            break;
                        case "pin_code":
                            device.deviceCommon1.selectAccountPinCodeEnable = true;
                            break;
                        case "pin_code_search":
                            device.deviceCommon1.selectAccountSearchAccountsEnable = true;
                            device.deviceCommon1.selectAccountPinCodeEnable = true;
                            break;
                    }
                } else {
                    // urlId is renumbered over kept entries only, so it indexes the filtered id
                    // and name lists. For example, [pin_code, shared A, shared B] gives A
                    // ".../button/0" and B ".../button/1".
                    accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" + i;
                    removedList.add(accountElement);
                    removedAccountIdList.add(accountId);
                    removedAccountNameList.add(accountName);
                    i++;
                }
            }
            accountElementList = removedList;
            device.deviceCommon1.accountIdList = removedAccountIdList;
            device.deviceCommon1.accountNameList = removedAccountNameList;
        }

        device.deviceCommon1.accountElementList = accountElementList;
        return Util.ResultCode.SUCCESS;
    }

    /**
     * index is 1-based. With a page size of 5, index 2 takes elements 5 through 9, and endNo is
     * clipped to the last element. A page past the end yields an empty list, and an index of 0 or
     * less gives a negative start and throws.
     */
    private Util.ResultCode selectAccountOrderPage(Device device, ModelMap map, Boolean searchText, Integer index)
    {
        ArrayList<AccountElement> accountElementList = device.deviceCommon1.accountElementList;

        ArrayList<AccountElement> accountElementListPage = new ArrayList<AccountElement>();
        Integer startNo = Util.Constants.accountsPageListNumber * (index - 1);
        Integer endNo = Util.Constants.accountsPageListNumber * index - 1;
        if (endNo >= accountElementList.size()) {
            endNo = accountElementList.size() - 1;
        }

        for (Integer i=startNo; i <=endNo; i++) {
            accountElementListPage.add(accountElementList.get(i));
        }

        map.addAttribute("accountElementList", accountElementListPage);

        if (searchText) {
            return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
        } else {
            return Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE;
        }
    }

}
