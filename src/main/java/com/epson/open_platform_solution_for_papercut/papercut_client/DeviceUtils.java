/*
 * Prices PaperCut device activity and decides whether a user's remaining credit lets more work
 * proceed. getCreditRemaining takes the server's transaction details, the copy, scan and fax cost
 * tables and the job so far, uses calculateJobCost to total the job, and freezes the result in an
 * immutable CreditRemainingResponse. The device then asks that response whether more copying,
 * scanning or faxing is allowed, through the per-type checks or the hasCreditForMore dispatcher.
 * Separate helpers expand paper sizes into every price line to be priced and pick default small
 * and large sizes from a locale string.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.CopyDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.DeviceTransactionDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.FaxCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.FaxJobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobType;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.PriceLine;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.ScanCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.ScanJobDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * This class performs various calculations related to interpreting PaperCut transactions
 * and pricing job activity
 */
public class DeviceUtils {

  private static Logger logger = Util.getLogger(DeviceUtils.class);

  /**
   * Paper size names; the locale helpers below return A4, A3, LETTER or TABLOID.
   */
  public static final String PAPERSIZE_A4 = "A4";
  public static final String PAPERSIZE_A3 = "A3";
  public static final String PAPERSIZE_LETTER = "LETTER";
  public static final String PAPERSIZE_TABLOID = "TABLOID";
  public static final String PAPERSIZE_LEGAL = "LEGAL";
  public static final String PAPERSIZE_LEDGER = "LEDGER";

  /**
   * Builds the credit snapshot for a transaction. Any cost table may be null, which skips that
   * category in the job total and sets its per-page minimum to 0, which the response's checks
   * treat as free.
   */
  @SuppressWarnings("nls")
  public static CreditRemainingResponse getCreditRemaining(DeviceTransactionDetails txnDetails,
      Map<PriceLine, Double> copyCosts, ScanCostModel scanCosts, FaxCostModel faxCosts, JobDetails job) {

    // A failed transaction skips all pricing and yields a response on which every hasCreditFor
    // check returns false.
    if (!txnDetails.isSuccess()) {
      return CreditRemainingResponse.createInvalidTransResponse();
    }

    double jobCost = 0;
    int pages = 0;
    // A null job means nothing has been consumed yet, so cost and pages stay 0 and credit
    // remaining equals the available credit.
    if (job != null) {
      jobCost = calculateJobCost(copyCosts, scanCosts, faxCosts, job);
      pages = job.getTotalPages();
    }

    double minCopyPageCost = copyCosts == null ? 0 : getMinimumPageCopyCost(copyCosts);
    // With no colour price line this stays Double.MAX_VALUE, so a colour-only copy check then
    // fails unless credit is unlimited.
    double minColorCopyPageCost = copyCosts == null ? 0 : getMinimumColorPageCopyCost(copyCosts);

    // The minimum for scan and fax is what each cost model charges for a single page.
    double minScanPageCost = scanCosts == null ? 0 : scanCosts.calculateCost(1);
    double minFaxPageCost = faxCosts == null ? 0 : faxCosts.calculateCost(1);

    // Balance is the server balance less this job's running cost; it may go negative and is not
    // clamped.
    double balance = txnDetails.balance - jobCost;
    double creditRemaining;

    // The available credit bounds how much this transaction may consume; any cost beyond it is an overrun.
    boolean costOverrun;
    // A negative available credit means unlimited; the -1 stored here makes every hasCreditFor
    // check allow.
    if (txnDetails.availableCredit < 0) {
      // Unlimited credit
      creditRemaining = -1;
      costOverrun = false;
    } else {
      // The 0.0001 tolerance absorbs floating-point rounding. Example: available 1.00 and job cost
      // 1.00005 gives no overrun, while job cost 1.20 gives an overrun and credit remaining
      // clamped to 0.
      costOverrun = (txnDetails.availableCredit + 0.0001) - jobCost < 0;
      creditRemaining = Math.max(0.0, txnDetails.availableCredit - jobCost);
    }

    return new CreditRemainingResponse(true, balance, creditRemaining, jobCost, pages, minCopyPageCost,
        minColorCopyPageCost, minScanPageCost, minFaxPageCost, costOverrun);
  }

  /**
   * Cheapest per-page copy rate over all price lines, colour or gray-scale; an empty map returns
   * Double.MAX_VALUE.
   */
  private static double getMinimumPageCopyCost(Map<PriceLine, Double> priceLineCosts) {
    double minPageCost = Double.MAX_VALUE;
    for (Double cost : priceLineCosts.values()) {
      minPageCost = Math.min(minPageCost, cost.doubleValue());
    }

    return minPageCost;
  }

  /**
   * Same as the overall minimum but only over colour price lines, so gray-scale rates never lower
   * it.
   */
  @SuppressWarnings("nls")
  private static double getMinimumColorPageCopyCost(Map<PriceLine, Double> priceLineCosts) {
    double minPageCost = Double.MAX_VALUE;
    for (Entry<PriceLine, Double> entry : priceLineCosts.entrySet()) {
      if (!entry.getKey().isGrayScale()) {
        minPageCost = Math.min(minPageCost, entry.getValue().doubleValue());
      }
    }

    return minPageCost;
  }

  /**
   * Sums copy cost as each copy's price-line rate times its pages, then adds each scan and fax as
   * priced by its cost model. A null table skips that category, and the job must be non-null
   * whenever any table is given.
   */
  @SuppressWarnings("nls")
  public static double calculateJobCost(Map<PriceLine, Double> copyCosts, ScanCostModel scanCosts, FaxCostModel faxCosts,
      JobDetails job) {

    double cost = 0;
    if (copyCosts != null) {
      for (CopyDetails copyDetails : job.getCopies()) {
        PriceLine pl = copyDetails.getPriceLine();
        Double plCost = copyCosts.get(pl);
        // A price line missing from the table is charged at the cheapest known rate. Example:
        // rates 0.10 and 0.25, and 3 pages on an unknown line, add 0.30.
        if (plCost == null) {
          double minPageCost = getMinimumPageCopyCost(copyCosts);
          logger.warn("Unknown cost for: " + pl + " using minimum cost: " + minPageCost);
          cost += minPageCost * copyDetails.getPages();
        } else {
          cost += plCost * copyDetails.getPages();
        }
      }
    }

    if (scanCosts != null) {
      for (ScanJobDetails scanDetails : job.getScans()) {
        cost += scanCosts.calculateCost(scanDetails);
      }
    }

    if (faxCosts != null) {
      for (FaxJobDetails faxDetails : job.getFaxes()) {
        cost += faxCosts.calculateCost(faxDetails);
      }
    }

    // The guard avoids building the job's string form when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Job cost: " + cost + " Job: " + job);
    }

    return cost;
  }

  /**
   * Returns one simplex colour line per paper size first, then appends the duplex colour, simplex
   * gray-scale and duplex gray-scale groups in that order. simplexOnly drops both duplex groups
   * and grayScaleOnly drops both gray-scale groups, so sizes A4 and LETTER with both flags false
   * give 8 lines.
   */
  public static List<PriceLine> buildPriceLineCombinations(List<String> paperSizes, boolean grayScaleOnly,
      boolean simplexOnly) {

    List<PriceLine> result = new ArrayList<>();
    // New lines go to a separate list because the loops below iterate result, and adding to it
    // while iterating would throw ConcurrentModificationException.
    List<PriceLine> extraResult = new ArrayList<>();

    // Build base list (simplex, color) with provided paper sizes
    for (String paperSize : paperSizes) {
      result.add(new PriceLine(paperSize, false, false));
    }

    // Build duplex, color
    if (!simplexOnly) {
      // Base entries are all simplex colour, so each duplex copy here keeps colour.
      for (PriceLine pl : result) {
        extraResult.add(new PriceLine(pl.getPaperSize(), true, pl.isGrayScale()));
      }
    }

    // Build simplex, gray-scale
    if (!grayScaleOnly) {
      for (PriceLine pl : result) {
        extraResult.add(new PriceLine(pl.getPaperSize(), pl.isDuplex(), true));
      }
    }

    // Build duplex, gray-scale
    if (!simplexOnly && !grayScaleOnly) {
      for (PriceLine pl : result) {
        extraResult.add(new PriceLine(pl.getPaperSize(), true, true));
      }
    }

    // Appending only after all loops finish keeps every group built from base entries alone.
    result.addAll(extraResult);

    return result;
  }

  /**
   * A4 for locales treated as ISO, otherwise LETTER.
   */
  public static String getDefaultSmallPaperSize(String localeStr) {
    if (isLocaleUsingISOPaperSizes(localeStr)) {
      return PAPERSIZE_A4;
    }

    // Letter for US, Canada
    return PAPERSIZE_LETTER;
  }

  /**
   * A3 for locales treated as ISO, otherwise TABLOID.
   */
  public static String getDefaultLargePaperSize(String localeStr) {
    if (isLocaleUsingISOPaperSizes(localeStr)) {
      return PAPERSIZE_A3;
    }

    // Tabloid for US, Canada
    return PAPERSIZE_TABLOID;
  }

  /**
   * Matches the country suffix case-insensitively after trimming. "en_US" and "fr_CA" give false,
   * "en_GB" gives true, and null or an empty string gives true.
   */
  public static boolean isLocaleUsingISOPaperSizes(String localeStr) {
    localeStr = StringUtils.trimToEmpty(localeStr).toLowerCase();
    boolean isISO = !(localeStr.endsWith("_us") || localeStr.endsWith("_ca")); //$NON-NLS-1$ //$NON-NLS-2$
    return isISO;
  }

  /**
   * Immutable result of getCreditRemaining. A creditRemaining of -1 means unlimited, and each
   * check tests validity first, then unlimited credit, then whether that kind of work is free.
   */
  public static class CreditRemainingResponse {
    final boolean _validTransaction;
    final double _balance;
    final double _creditRemaining;
    final double _jobCost;
    final int _totalPages;
    final double _minCopyPageCost;
    final double _minColorCopyPageCost;
    final double _minScanPageCost;
    final double _minFaxPageCost;
    final boolean _costOverrun;

    private CreditRemainingResponse(boolean validTransaction, double balance, double creditRemaining, double jobCost,
        int totalPages, double minCopyPageCost, double minColorCopyPageCost, double minScanPageCost,
        double minFaxPageCost, boolean costOverrun) {

      _validTransaction = validTransaction;
      _balance = balance;
      _creditRemaining = creditRemaining;
      _jobCost = jobCost;
      _totalPages = totalPages;
      _minCopyPageCost = minCopyPageCost;
      _minColorCopyPageCost = minColorCopyPageCost;
      _minScanPageCost = minScanPageCost;
      _minFaxPageCost = minFaxPageCost;
      _costOverrun = costOverrun;
    }

    /**
     * All zeros with the invalid flag, so the checks return false before reading any cost.
     */
    private static CreditRemainingResponse createInvalidTransResponse() {
      return new CreditRemainingResponse(false, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * @deprecated use {@link #hasValidTransaction()}
     */
    @Deprecated
    public boolean hasValidCopierTransaction() {
      return _validTransaction;
    }

    public boolean hasValidTransaction() {
      return _validTransaction;
    }

    public double getBalance() {
      return _balance;
    }

    public boolean hasCreditForMoreCopying() {
      return hasCreditForMoreCopying(false);
    }

    /**
     * colorOnly selects the colour-only minimum instead of the overall one. Example: credit
     * remaining 0.25 and minimum 0.30 gives 0.2501 < 0.30, which denies.
     */
    @SuppressWarnings("nls")
    public boolean hasCreditForMoreCopying(boolean colorOnly) {
      logger = Util.getLogger(this);
      if (!_validTransaction) {
        return false;
      }

      if (_creditRemaining < 0) {
        // Unlimited credit available
        return true;
      }

      double minCopyPageCost = colorOnly ? _minColorCopyPageCost : _minCopyPageCost;

      logger.info("Copy: (colorOnly=" + colorOnly + " _creditRemaining = " + _creditRemaining + " minCopyPageCost = "
          + minCopyPageCost);

      if (minCopyPageCost <= 0) {
        logger.info("Copying (colorOnly=" + colorOnly + ") is free, allow.");
        return true;
      }

      if (_creditRemaining + 0.0001 < minCopyPageCost) {
        logger.info("No enough credit to continue copying. Credit remaining: " + _creditRemaining + " Job Cost: "
            + _jobCost + " Min copy page cost (colorOnly=" + colorOnly + "): " + minCopyPageCost);
        return false;
      }

      return true;
    }

    @SuppressWarnings("nls")
    public boolean hasCreditForMoreScanning() {
      if (!_validTransaction) {
        logger.debug("Scan: No valid transaction, disallow");
        return false;
      }

      if (_creditRemaining < 0) {
        // Unlimited credit available
        logger.debug("Scan: Unlimited balance, allow");
        return true;
      }

      if (_minScanPageCost <= 0) {
        logger.debug("Scanning is free, allow.");
        return true;
      }

      // Scanning needs only credit above 0.0001, not a full minimum page. Credit 0.01 allows even
      // with a 0.05 minimum scan cost, and 0.00005 denies.
      if (_creditRemaining < 0.0001) {
        if (logger.isDebugEnabled()) {
          logger.debug("No enough credit to continue scanning. Credit remaining: " + _creditRemaining + " Job Cost: "
              + _jobCost + " Min scan page cost: " + _minScanPageCost);
        }
        return false;
      }

      return true;
    }

    /**
     * Applies the same validity, unlimited, free and 0.0001 credit rules as
     * hasCreditForMoreScanning.
     */
    public boolean hasCreditForMoreIntegratedScanning() {
      if (!_validTransaction) {
        logger.debug("Scan: No valid transaction, disallow");
        return false;
      }

      if (_creditRemaining < 0) {
        // Unlimited credit available
        logger.debug("Scan: Unlimited balance, allow");
        return true;
      }

      if (_minScanPageCost <= 0) {
        logger.debug("Scanning is free, allow.");
        return true;
      }

      if (_creditRemaining < 0.0001) {
        if (logger.isDebugEnabled()) {
          logger.debug("No enough credit to continue scanning. Credit remaining: " + _creditRemaining + " Job Cost: "
              + _jobCost + " Min scan page cost: " + _minScanPageCost);
        }
        return false;
      }

      return true;
    }

    @SuppressWarnings("nls")
    public boolean hasCreditForMoreFaxing() {
      if (!_validTransaction) {
        logger.debug("Fax: No valid transaction, disallow");
        return false;
      }

      if (_creditRemaining < 0) {
        // Unlimited credit available
        logger.debug("Fax: Unlimited balance, allow");
        return true;
      }

      if (_minFaxPageCost <= 0) {
        logger.debug("Faxing is free, allow.");
        return true;
      }

      // Faxing needs credit covering one minimum fax page, within the 0.0001 tolerance.
      if (_creditRemaining + 0.0001 < _minFaxPageCost) {
        if (logger.isDebugEnabled()) {
          logger.debug("No enough credit to continue faxing. Credit remaining: " + _creditRemaining + " Job Cost: "
              + _jobCost + " Min fax page cost: " + _minFaxPageCost);
        }
        return false;
      }

      return true;
    }

    /**
     * isColor is read only for COPY, where unboxing a null would throw NullPointerException. Any
     * type not listed here returns false.
     */
    public boolean hasCreditForMore(JobType jobType, Boolean isColor) {

      if (JobType.COPY == jobType) {
        return hasCreditForMoreCopying(isColor.booleanValue());
      }
      if (JobType.SCAN == jobType) {
        return hasCreditForMoreScanning();
      }
      if (JobType.INTEGRATED_SCAN == jobType) {
        return hasCreditForMoreIntegratedScanning();
      }
      if (JobType.FAX == jobType) {
        return hasCreditForMoreFaxing();
      }

      return false;
    }

    public boolean isCostOverrun() {
      return _costOverrun;
    }

    /**
     * Returns -1 for unlimited credit, otherwise a value of 0 or more.
     */
    public double getCreditRemaining() {
      return _creditRemaining;
    }

    public double getJobCost() {
      return _jobCost;
    }

    /**
     * @deprecated use {@link #getTotalPages()}
     */
    @Deprecated
    public int getPagesCopied() {
      return _totalPages;
    }

    public int getTotalPages() {
      return _totalPages;
    }

    public double getMinCopyPageCost() {
      return _minCopyPageCost;
    }

    @Override
    public String toString() {
      return new ToStringBuilder("CreditRemaining")
          .append("valid-txn", _validTransaction)
          .append("credit-remaining", _creditRemaining)
          .append("balance", _balance)
          .append("job-cost", _jobCost)
          .append("total-pages", _totalPages)
          .append("min-copy-page-cost", _minCopyPageCost)
          .append("min-scan-page-cost", _minScanPageCost)
          .append("min-fax-page-cost", _minFaxPageCost)
          .append("cost-overrun", _costOverrun)
          .toString();
    }
  }
}
