package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
    private Logger logger;

    /**
     * A held job list paired with the result code of the call that fetched it.
     */
    class ResultRestfulHeldPrintJobs {
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs;
        Util.ResultCode resultCode;
    }

    /**
     * A cost result paired with the result code of the call that produced it.
     */
    class ResultRestfulHeldPrintJobsCost {
        ServerConnectionTypes.HeldPrintJobsCost heldPrintJobsCost;
        Util.ResultCode resultCode;
    }

    /**
     * A held job together with its position in the full list, so that a row on any page refers
     * back to the same job.
     */
    public static class HeldPrintJobWithIndex {
        public int index;
        public ServerConnectionTypes.HeldPrintJob heldPrintJob;
    }


    /* ************************************************************************************************************* */
    /* CONTROLLER                                                                                                    */
    /* ************************************************************************************************************* */
    private Util.ResultCode menuFunction(String requestIP, String requestURL, Boolean refresh_job, Device device) {
        Util.ResultCode resultCode = null;

        // Check if list of held print jobs shall be refreshed
        if (refresh_job) {
            // NO_JOB is tolerated so that the Integrated Scan actions below are still fetched with
            // no held jobs.
            resultCode = heldJob(requestIP, requestURL, true, device);
            if (resultCode != Util.ResultCode.SUCCESS && resultCode != Util.ResultCode.NO_JOB)
                return resultCode;
        }

        // Returns information about Integrated Scan for a specific device and a specific user
        resultCode = device.getIntegratedScanActions(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, "");
        if (resultCode == Util.ResultCode.SUCCESS) {
            // check to see if the ID in PaperCut MF device details page is a RELEASE ALL device
            if (device.deviceCommon1.getReleaseAllOnLogin()) {
                // We have selected in PaperCut the "Release all jobs on login" action -> ReleaseAll On Login!
                device.deviceCommon1.heldPrintJobs = new ArrayList<>();
                // With release-all-on-login the job list is emptied and NO_JOB is returned, so no
                // job list is shown.
                return Util.ResultCode.NO_JOB;
            }
            if (Util.Constants.changePrintJobSettings) {
                // Fetch the held print jobs when no jobs with settings are loaded yet
                boolean retrieve_jobs = false;

                // Jobs are fetched again when there are none or the first one has no settings.
                // Only the first job is checked.
                if (device.deviceCommon1.heldPrintJobs == null) {
                    retrieve_jobs = true;
                }
                else if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                    retrieve_jobs = true;
                }
                else if (device.deviceCommon1.heldPrintJobs.get(0).settings == null) {
                    retrieve_jobs = true;
                }
                if (retrieve_jobs) {
                    ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = getRestfulHeldPrintJobs(requestIP, requestURL, device, 0, 0);
                    if (resultRestfulHeldPrintJobs.resultCode != Util.ResultCode.SUCCESS)
                        return resultRestfulHeldPrintJobs.resultCode;
                    device.deviceCommon1.heldPrintJobs = resultRestfulHeldPrintJobs.heldPrintJobs;
                }
                // Reached with a list from an earlier call or from the fetch above. An empty list
                // means there is nothing to release.
                if (device.deviceCommon1.heldPrintJobs.size() == 0)
                    return Util.ResultCode.NO_JOB;
                device.deviceCommon1.numberOfJobs = device.deviceCommon1.heldPrintJobs.size();

                // Now get the number of pages
                device.deviceCommon1.numberOfPages = 0;
                // Total pages over all held jobs. Jobs of 3 and 5 pages give 8.
                for (Integer i = 0; i < device.deviceCommon1.numberOfJobs; i++) {
                    device.deviceCommon1.numberOfPages += device.deviceCommon1.heldPrintJobs.get(i).pages;
                }
                return Util.ResultCode.SUCCESS;
            }
            else {
                // Classic mode not ChPS
                resultCode = device.getUserReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
                // In this mode the page count and job count are not computed here.
                if (resultCode == Util.ResultCode.SUCCESS) {
                    // New flow for the new Type 100 platform
                    if (device.deviceCommon1.heldPrintJobs.size() == 0)
                        resultCode = Util.ResultCode.NO_JOB;
                    return resultCode;
                }
                else //  return-error value
                    return resultCode;
            }
        }
        else {
            // Integrated Scan action is not SUCCESS: return-error value
            return resultCode;
        }
    }


    /**
     * requestIP must not be null. Loopback and emulated devices are only removed from the device
     * manager, while other devices are logged out through the Hello server and stay registered.
     * Always returns LOGOUT.
     */
    public Util.ResultCode logout(String requestIP, String requestURL, Device device, DeviceManager deviceManager) {
        // Local or emulated device: just remove it from the device manager
        if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
            if (device != null) {
                deviceManager.removeDevice(device);
            }
        }
        else {
            // The Hello response is only logged and does not change the result.
            AuthorizePostData authPostData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGOUT, device);
            // Log out through the Hello server
            String resJson = EpsonHelloBasicAPI.authorize(requestIP, authPostData);
            Util.loggerRemarkInfo(logger, requestIP, "logout!!" + resJson);
        }

        return Util.ResultCode.LOGOUT;
    }


    /**
     * Always returns SUCCESS, and nothing is cancelled for loopback or emulated devices.
     */
    private Util.ResultCode cancel(HttpServletRequest request, String requestIP, String requestURL, Device device) {
        if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
            // Local or emulated device: nothing to cancel
        }
        else {
            Util.loggerRemarkInfo(logger, requestIP, "cancel!!");

            PrinterNotification pnf = PrinterNotification.getInstance();
            pnf.cancelJob(device);
        }
        return Util.ResultCode.SUCCESS;
    }


    private Util.ResultCode heldJobOrder(HttpServletRequest request, String requestIP, String requestURL, Device device, ModelMap modelMap)
    {
        // Only leads to the held job order page
        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    /**
     * Fills the model for a 1-based page of the held job list.
     */
    private Util.ResultCode heldJobOrderPage(Device device, ModelMap modelMap, Integer page) {

        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;

        // Pages are 1-based and endNo is inclusive. With 5 per page, page 2 covers indices 5..9,
        // clamped to 6 when there are 7 jobs. A page past the end gives startNo > endNo and an
        // empty list.
        Integer startNo = pageListNumber  * (page - 1);
        Integer endNo = (pageListNumber * page) - 1;

        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size() - 1;

        ArrayList<HeldPrintJobWithIndex> heldPrintJobsWithIndexPage = new ArrayList<HeldPrintJobWithIndex>();
        for (Integer i = startNo; i <= endNo; i++) {
            HeldPrintJobWithIndex heldJobWithIndex = new HeldPrintJobWithIndex();
            heldJobWithIndex.index = i;
            heldJobWithIndex.heldPrintJob = heldPrintJobs.get(i);
            heldPrintJobsWithIndexPage.add(heldJobWithIndex);
        }
        modelMap.addAttribute("heldPrintJobs", heldPrintJobsWithIndexPage);

        // ChPS specific
        if (Util.Constants.changePrintJobSettings) {
            Util.ResultCode resultCode = null;

            // Labels and the per-job lists are built for every held job, not only the shown page.
            // If a job lacks settings, the error result is returned and the page is not shown.
            if (Util.ResultCode.SUCCESS != (resultCode = setModelMapForHeldJobOrderPage(heldPrintJobs, device, modelMap)))
                return resultCode;

            // Here the range covers the whole list, 0 to size, rather than the current page.
            modelMap.addAttribute("heldPrintJobsPageStartNo", 0);
            modelMap.addAttribute("heldPrintJobsPageEndNo", heldPrintJobs.size());
        }

        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    private Util.ResultCode heldJobOrderPageType100(String requestIP, String requestURL, Device device, ModelMap modelMap, Integer page, String upDown) {
        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // Number of pages, rounded up, with at least one. With 5 jobs per page: 10 jobs give 2, 11
        // give 3, and 0 jobs give (-1)/5 = 0 (Java truncates toward zero) + 1 = 1.
        Integer maxPage = (heldPrintJobs.size() - 1) / pageListNumber + 1;

        // Switch the pages (if needed) from the arrow
        if (upDown.equals("up")) {
            if (device.deviceCommon1.heldJobPageNumber > 1)
                device.deviceCommon1.heldJobPageNumber--;
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else if (upDown.equals("down")) {
            if (device.deviceCommon1.heldJobPageNumber < maxPage)
                device.deviceCommon1.heldJobPageNumber++;
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else if (upDown.equals("cost")) {
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else {
            // The page is given directly
            device.deviceCommon1.heldJobPageNumber = page;
        }
        // For example "2/3" on the second of three pages.
        device.deviceCommon1.heldJobStringPage = String.valueOf(page) + "/" + String.valueOf(maxPage);

        // Enable disable arrows (and enable the switchPage bar only if needed)
        device.deviceCommon1.heldJobSwitchUpArrow = false;
        device.deviceCommon1.heldJobSwitchDownArrow = false;
        if (page < maxPage) {
            device.deviceCommon1.heldJobSwitchDownArrow = true;
            device.deviceCommon1.heldJobSwitchPage = true;
        }
        if (page > 1) {
            device.deviceCommon1.heldJobSwitchUpArrow = true;
            device.deviceCommon1.heldJobSwitchPage = true;
        }
        if (maxPage == 1) {
            device.deviceCommon1.heldJobSwitchDownArrow = false;
            device.deviceCommon1.heldJobSwitchUpArrow = false;
            device.deviceCommon1.heldJobSwitchPage = false;
        }

        // Now create the list of print jobs with index only for the page we are on
        ArrayList<HeldPrintJobWithIndex> heldPrintJobsWithIndexPage = new ArrayList<HeldPrintJobWithIndex>();
        Integer startNo = null;
        Integer endNo = null;
        startNo = pageListNumber * (page - 1);
        endNo = (pageListNumber * page) - 1;

        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size() - 1;

        for (Integer i = startNo; i <= endNo; i++) {
            HeldPrintJobWithIndex heldJobWithIndex = new HeldPrintJobWithIndex();
            heldJobWithIndex.index = i;
            heldJobWithIndex.heldPrintJob = heldPrintJobs.get(i);
            heldPrintJobsWithIndexPage.add(heldJobWithIndex);
        }

        modelMap.addAttribute("heldPrintJobs", heldPrintJobsWithIndexPage);
        // Kept on the device so that later requests can refer to the rows of this page.
        device.deviceCommon1.heldPrintJobWithIndexPage = heldPrintJobsWithIndexPage;

        // ChPS specific
        if (Util.Constants.changePrintJobSettings) {
            // Inclusive bounds of the shown page within the full list.
            modelMap.addAttribute("heldPrintJobsPageStartNo", startNo);
            modelMap.addAttribute("heldPrintJobsPageEndNo", endNo);

            Util.ResultCode resultCode = null;

            if (Util.ResultCode.SUCCESS != (resultCode = setModelMapForHeldJobOrderPage(heldPrintJobs, device, modelMap)))
                return resultCode;

            // Compute the cost of the selected jobs with the settings forced by the user:
            // grayscale and/or duplex are forced on, copies and account stay unchanged (null)
            if (device.deviceCommon1.heldJobSelectGrayscaleState != null && device.deviceCommon1.heldJobSelectDuplexState != null) {
                if (device.deviceCommon1.heldJobSelectGrayscaleState.equalsIgnoreCase("true") || device.deviceCommon1.heldJobSelectDuplexState.equalsIgnoreCase("true")) {
                    ArrayList<String> jobIds = new ArrayList<>();
                    // The selection is taken from the whole list, so jobs selected on other pages
                    // count too.
                    for (ServerConnectionTypes.HeldPrintJob heldPrint : heldPrintJobs) {
                        if (heldPrint.selected_job)
                            jobIds.add(heldPrint.printJobId);
                    }
                    ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = null;
                    ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostForceMonoDuplex = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
                    // A null setting means the job's own value is kept. Only grayscale and duplex
                    // can be forced on.
                    settingsRequestCostForceMonoDuplex.copies = null;
                    settingsRequestCostForceMonoDuplex.account = null;
                    if (device.deviceCommon1.heldJobSelectGrayscaleState.equalsIgnoreCase("true")) {
                        settingsRequestCostForceMonoDuplex.grayscale = true;
                    } else {
                        settingsRequestCostForceMonoDuplex.grayscale = null;
                    }
                    if (device.deviceCommon1.heldJobSelectDuplexState.equalsIgnoreCase("true")) {
                        settingsRequestCostForceMonoDuplex.duplex = true;
                    } else {
                        settingsRequestCostForceMonoDuplex.duplex = null;
                    }

                    // With nothing selected the server is not called, and a zero cost and saving
                    // are shown instead.
                    if (jobIds.size() > 0) {
                        resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostForceMonoDuplex, device);
                    } else {
                        // No job selected: show 0.00 as both forced cost and save
                        resultRestfulHeldPrintJobsCost = new ResultRestfulHeldPrintJobsCost();
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost = new ServerConnectionTypes.HeldPrintJobsCost();
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost = 0.0;
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save = 0.0;
                        resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.SUCCESS;
                    }

                    if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
                        return resultRestfulHeldPrintJobsCost.resultCode;
                    }

                    device.deviceCommon1.heldPrintJobsCostResult = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
                    device.deviceCommon1.heldPrintJobsCostResult = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;
                    modelMap.addAttribute("heldPrintJobsForceCost", resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost);
                    modelMap.addAttribute("heldPrintJobsForceSave", resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save);
                }
            }
        }

        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    private Util.ResultCode setModelMapForHeldJobOrderPage(List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs, Device device, ModelMap modelMap) {
        // I need to translate here
        modelMap.addAttribute("selectAll", device.messageSource.getMessage("select_all"));
        modelMap.addAttribute("job_job", device.messageSource.getMessage("job_job"));
        modelMap.addAttribute("job_jobs", device.messageSource.getMessage("job_jobs"));
        modelMap.addAttribute("job_page", device.messageSource.getMessage("job_page"));
        modelMap.addAttribute("job_pages", device.messageSource.getMessage("job_pages"));
        modelMap.addAttribute("saved", device.messageSource.getMessage("saved"));

        ArrayList<Integer> heldPrintJobsPage = new ArrayList<>();
        ArrayList<Double> heldPrintJobsCost = new ArrayList<>();
        ArrayList<Double> heldPrintJobsSave = new ArrayList<>();
        ArrayList<Boolean> heldPrintJobsSelected = new ArrayList<>();
        for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
            heldPrintJobsPage.add(heldPrintJob.pages);
            heldPrintJobsCost.add((double) heldPrintJob.cost);
            heldPrintJobsSave.add((double) heldPrintJob.save);
            heldPrintJobsSelected.add(heldPrintJob.selected_job);
            String account_string = "";

            // Build the translated job description
            if (heldPrintJob.settings != null) { // It shouldn't be null never, if it is a problem, we do not know to translate, show and report the error
                // A personal account adds no account text. For other accounts the "account needed"
                // prefix appears only when accountId is null.
                if (heldPrintJob.settings.account != null && heldPrintJob.settings.account.isPersonal) {
                    if (heldPrintJob.accountId == null || heldPrintJob.accountId.equals("")) {
                        account_string = "";
                    }
                } else {
                    if (heldPrintJob.accountId == null)
                        account_string = device.messageSource.getMessage("job_account_needed") + ", ";
                    else
                        account_string = "";
                }

                String copy_unit = "";
                // A copy count of 0 or 1 uses the singular unit.
                if (heldPrintJob.settings.copies <= 1)
                    copy_unit = " " + device.messageSource.getMessage("job_copy");
                else
                    copy_unit = " " + device.messageSource.getMessage("job_copies");
                copy_unit += ", "; // now add comma and space

                String duplex_string = "";
                if (heldPrintJob.settings.duplex == false) {
                    duplex_string = device.messageSource.getMessage("1-sided");
                } else {
                    duplex_string = device.messageSource.getMessage("2-sided");
                }
                duplex_string += ", "; // now add comma and space

                String grayscale_string = "";
                if (heldPrintJob.settings.grayscale == true) {
                    grayscale_string = device.messageSource.getMessage("Grayscale");
                } else {
                    grayscale_string = device.messageSource.getMessage("Color");
                }
                grayscale_string += ", "; // now add comma and space

                // Each part ends with ", " except the paper size. For 2 copies, duplex and
                // grayscale the result is "2" + " <job_copies>, " + "<2-sided>, " + "<Grayscale>,
                // " + paperSize, each <> being the translated message.
                heldPrintJob.description = account_string +
                        String.valueOf(heldPrintJob.settings.copies) + copy_unit +
                        duplex_string + grayscale_string +
                        heldPrintJob.settings.paperSize;
            } else {
                // Missing settings: report the error
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, "setModelMapForHeldJobOrderPage:settings: null");
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return Util.ResultCode.ALERT_BACK2;
            }
        }
        // The four lists run parallel to heldPrintJobs, with element i describing job i.
        modelMap.addAttribute("heldPrintJobsPage", heldPrintJobsPage);
        modelMap.addAttribute("heldPrintJobsCost", heldPrintJobsCost);
        modelMap.addAttribute("heldPrintJobsSave", heldPrintJobsSave);
        modelMap.addAttribute("heldPrintJobsSelected", heldPrintJobsSelected);

        // And set the currency parameters
        modelMap.addAttribute("heldPrintJobSymbolSideEnable", device.deviceCommon1.getCurrencySymbolSideEnable());
        modelMap.addAttribute("heldPrintJobSymbolLeftSide", device.deviceCommon1.getCurrencySymbolLeftSide());
        modelMap.addAttribute("heldPrintJobCurrencySymbol", device.deviceCommon1.getCurrencySymbol());

        return Util.ResultCode.SUCCESS;
    }


    private String heldJobUpdateSelectionPageType100(Device device, String selectedJobsIndices) {
        // First get the page we are on from the device
        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // This page count is size / pageListNumber + 1. With 5 per page, 9 jobs give 2 and 10 jobs
        // give 3. It is used only to pull a stored page number back into range.
        Integer maxPage = heldPrintJobs.size() / pageListNumber + 1;

        // Keep the page number within range
        if (device.deviceCommon1.heldJobPageNumber > maxPage) {
            // Set the good page
           device.deviceCommon1.heldJobPageNumber = maxPage;
         }
         Integer page = device.deviceCommon1.heldJobPageNumber;

        // Get the list of indices that are checked
        List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        ArrayList<Integer> printJobIndices = new ArrayList<Integer>();
        if (!printJobIndicesString.get(0).equals("")) {
            // Convert from String to Integer
            for (String string : printJobIndicesString) {
                printJobIndices.add(Integer.valueOf(string));
            }
        }

        Integer startNo = null;
        Integer endNo = null;
        // Range of the current page
        startNo = pageListNumber  * (page - 1);
        endNo = (pageListNumber * page) - 1;
        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size()-1;

        // Clear all selections first
        for (int index = 0;  index < heldPrintJobs.size(); index++) {
            heldPrintJobs.get(index).selected_job = false;
        }

        // Then select the jobs whose indices were given
        for (Integer index : printJobIndices) {
            // Indices are positions in the whole held job list, not in the current page. A
            // non-numeric entry throws NumberFormatException above, and an index past the end
            // throws IndexOutOfBoundsException here.
            heldPrintJobs.get(index).selected_job = true;
        }

        // Update the list modified where needed
        device.deviceCommon1.heldPrintJobs = heldPrintJobs;
        // Rebuilds the selection as absolute indices, each followed by a comma. Jobs 0 and 2
        // selected give "0,2,", and no selection gives "".
        int i = 0;
        String selectedAllJobsIndices = "";
        for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
            if (heldPrintJob.selected_job) {
                selectedAllJobsIndices += String.valueOf(i);
                selectedAllJobsIndices += ",";
            }
            i++;
        }
        return selectedAllJobsIndices;
    }


    /**
     * Same parsing and replacement as the paged version, with no page handling and no return
     * value.
     */
    private void heldJobSetSelection(Device device, String selectedJobsIndices) {
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // Get the list of indices that are checked
        List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        ArrayList<Integer> printJobIndices = new ArrayList<Integer>();
        if (!printJobIndicesString.get(0).equals("")) {
            // Convert from String to Integer
            for (String string : printJobIndicesString) {
                printJobIndices.add(Integer.valueOf(string));
            }
        }

        // Clear all selections first
        for (int index = 0;  index < heldPrintJobs.size(); index++) {
            heldPrintJobs.get(index).selected_job = false;
        }

        // Then select the jobs whose indices were given
        for (Integer index : printJobIndices) {
            heldPrintJobs.get(index).selected_job = true;
        }
        // Update the list modified where needed
        device.deviceCommon1.heldPrintJobs = heldPrintJobs;
    }


    /**
     * Tolerates a null job list, unlike the selection methods above.
     */
    private void heldJobClearSelectionPageType100(Device device) {
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        if (heldPrintJobs != null) {
            for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
                heldPrintJob.selected_job = false;
            }
        }
    }


    /**
     * Stores the chosen index on the device for the document page.
     */
    private Util.ResultCode heldJobDoc(HttpServletRequest request, String requestIP, String requestURL, Device device, Integer index) {
        device.deviceCommon1.heldJobIndex = index;

        // Now redirect
        return Util.ResultCode.HELD_JOB_DOC;
    }
}
