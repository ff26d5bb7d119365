/*
 * Stand-in for the print-management server, used to run and test this app on one machine.
 * The data file (stubs/pms-data.json) as read by Gson, plus the little state added at run time.
 */
package stubs.pms;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PmsData {

    Global global;
    int maxDevices;
    /** Config every newly registered device starts with (system.* and ext-device.* keys). */
    Map<String, String> deviceConfig = new HashMap<>();
    /** Price per printed side: paper size -> simplexColor / simplexGray / duplexColor / duplexGray. */
    Map<String, Map<String, Double>> prices = new HashMap<>();
    String defaultPaperSize = "A4";
    CostModel scan;
    CostModel fax;
    List<User> users = new ArrayList<>();
    List<Account> sharedAccounts = new ArrayList<>();
    List<Job> jobs = new ArrayList<>();
    /** Scan setting name -> label and options (value -> label), in order. */
    Map<String, ScanOption> scanOptions = new HashMap<>();
    List<ScanAction> scanActions = new ArrayList<>();

    static class Global {
        @SerializedName("app-server-version") String appServerVersion;
        @SerializedName("currency-symbol") String currencySymbol;
        @SerializedName("currency-symbol-position-start") boolean symbolAtStart;
        @SerializedName("decimal-symbol") String decimalSymbol;
        @SerializedName("balance-decimals") int balanceDecimals;
    }

    static class CostModel {
        double costPerPage;
        int volumePageLimit = -1;
        double volumeCostPerPage;

        double cost(int pages) {
            if (volumePageLimit < 0 || pages <= volumePageLimit) {
                return pages * costPerPage;
            }
            return volumePageLimit * costPerPage + (pages - volumePageLimit) * volumeCostPerPage;
        }
    }

    static class User {
        String userName;
        String fullName;
        String email;
        String password;
        List<String> cards = new ArrayList<>();
        /** Card logins ask for the PIN. */
        boolean cardNeedsPin;
        String idNumber = "";
        /** "" = no PIN set yet. */
        String pin = "";
        boolean enabled = true;
        double balance;
        boolean restricted;
        boolean canChargePersonal = true;
        boolean canChargeSharedFromList;
        boolean canChargeSharedWithCode;
        boolean canColorCopy = true;
        boolean hasAdvancedAccountOptions;
        double costMultiplier = 1.0;
        /** Shared account ids the user may charge; "*" = all. */
        List<String> sharedAccounts = new ArrayList<>();
        String defaultSharedAccountId = "";
        String autoChargeToSharedWithId = "";
    }

    static class Account {
        String id;
        String parentName;
        String subName = "";
        String parentCode;
        String subCode = "";
        /** Another code that finds the account (like a full code). */
        String pin = "";
        boolean enabled = true;
        boolean restricted;
        double balance;
        String invoiceOption = "";
        String commentOption = "";

        String fullName() {
            return subName.isEmpty() ? parentName : parentName + "/" + subName;
        }

        String fullCode() {
            return subCode.isEmpty() ? parentCode : parentCode + "-" + subCode;
        }
    }

    static class Job {
        String jobId;
        String owner;
        String documentName;
        String clientMachine = "";
        String printerName = "";
        /** Local time "yyyy-MM-dd HH:mm". */
        String submitted;
        /** Pages of one copy. */
        int pages;
        int copies = 1;
        boolean grayscale;
        boolean duplex;
        String paperSize = "A4";
        /** "" = personal, digits = shared account id, "NONE" = not chosen yet. */
        String account = "";
        String comment = "";
        boolean invoiced;

        transient String state = "HELD";
        transient Job original;

        Job copy() {
            Job j = new Job();
            j.owner = owner;
            j.grayscale = grayscale;
            j.duplex = duplex;
            j.copies = copies;
            j.paperSize = paperSize;
            j.account = account;
            j.pages = pages;
            j.comment = comment;
            j.invoiced = invoiced;
            return j;
        }
    }

    static class ScanOption {
        String label;
        Map<String, String> options;
    }

    static class ScanAction {
        String id;
        String label;
        /** Contains "FOLDER" or "EMAIL". */
        String type;
        /** User names allowed to use it; "*" = all. */
        List<String> users = new ArrayList<>();
        /** id, label, value ({user} and {email} are filled in), canEdit. */
        List<Map<String, Object>> fields = new ArrayList<>();
        /** Scan setting name -> value selected at first. */
        Map<String, String> settings = new HashMap<>();
        /** Scan settings the user may not change. */
        List<String> locked = new ArrayList<>();
    }
}
