package com.epson.open_platform_solution_for_papercut.papercut_client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief Various types used in communication between the WebClient and the devices (ServerConnectionBase)
 */
public class ServerConnectionTypes
{
    /**
     * Log output from this class appears under the ServerConnection logger category.
     */
    private static Logger logger = LoggerFactory.getLogger(ServerConnection.class);

    /**
     * @brief Function supported by a device
     */
    public enum DeviceFunction
    {
        /**
         * @brief Copier
         */
        COPIER,
        /**
         * @brief Scanner
         */
        SCANNER,
        /**
         * @brief Fax
         */
        FAX,
        /**
         * @brief Release station
         */
        RELEASE_STATION,
        /**
         * @brief Value loader
         */
        VALUE_LOADER;

        /**
         * @brief Get supported functions with which App consists
         * @return Supported functions with which App consists
         */
        public static List<DeviceFunction> basicList() {
            // A new mutable list is built on each call, so callers may change it without affecting
            // others. It holds only COPIER.
            List<DeviceFunction> list = new ArrayList<>();
            list.add(COPIER);
            return list;
        }
    }

    /**
     * @brief Result when register by Function
     */
    public static class RegisterResult
    {
        private String _deviceId;
        private ErrorCode _errorCode;
        private String _errorMessage;

        /**
         * @brief Error code
         */
        public enum ErrorCode
        {
            /**
             * @brief Duplicate name
             */
            DUPLICATE_NAME,

            /**
             * @brief Invalid type
             */
            INVALID_TYPE,

            /**
             * @brief Not licensed
             */
            NOT_LICENSED,
            /**
             * @brief Can't connect to server
             */
            SERVER_UNAVAILABLE,
            /**
             * @brief Other
             */
            OTHER
        }

        /**
         * @brief Result when register by Function
         * @param[in] deviceId                  Device ID
         * @param[in] errorCode                 Error code
         * @param [in] errorMessage             Error message
         */
        public RegisterResult(String deviceId,
                              String errorCode,
                              String errorMessage) {
            // A non-blank device ID means success. In that case the error code is ignored and the
            // message is set to "".
            _deviceId = deviceId;
            if (StringUtils.isNotBlank(deviceId)) {
                _errorCode = null;
                _errorMessage = "";
            } else {
                try {
                    // Enum.valueOf matches the exact, case-sensitive constant name. A null code or
                    // an unknown name throws, and the exception is caught below.
                    _errorCode = Enum.valueOf(ErrorCode.class, errorCode);
                } catch (Exception e) {
                    logger.error("Unknown error code: {} - setting to OTHER", errorCode);
                    // Unrecognised codes fall back to OTHER, so a failed registration always has a
                    // non-null error code.
                    _errorCode = ErrorCode.OTHER;
                }
                _errorMessage = errorMessage;
            }
        }

        /**
         * @brief Get device ID
         * @return Device ID
         */
        public String getDeviceId() {
            return _deviceId;
        }

        /**
         * @brief Is registration Error?
         * @retval true  Error
         * @retval false Not Error
         */
        public boolean isError() {
            // Error status depends only on the device ID, never on the error code.
            return StringUtils.isBlank(_deviceId);
        }

        /**
         * @brief Get Error code
         * @return  Error code
         */
        public ErrorCode getErrorCode() {
            return _errorCode;
        }

        /**
         * @brief Get Error message
         * @return Error message
         */
        public String getErrorMessage() {
            return _errorMessage;
        }
    }

    /**
     * @brief User information
     */
    public static class UserDetails
    {
        /**
         * @brief User name
         */
        public String userName;
        /**
         * @brief Full name
         */
        public String fullName;
        /**
         * @brief Email address
         */
        public String emailAddress;
        /**
         * @brief Balance
         */
        public double balance;
        /**
         * @brief Account restricted (data type in JSON: bool ? 1 : 0)
         */
        public boolean restricted;
        /**
         * @brief Can charge personal (data type in JSON: int)
         */
        public boolean canChargePersonal;
        /**
         * @brief Can charge shared with code (data type in JSON: int)
         */
        public boolean canChargeSharedWithCode;
        /**
         * @brief Can charge shared from list (data type in JSON: int)
         */
        public boolean canChargeSharedFromList;
        /**
         * @brief ID of shared account to charge copier jobs to automatically (data type in JSON: object)
         */
        public String autoChargeToSharedWithId;
        /**
         * @brief Default shared account ID (data type in JSON: object)
         */
        public SharedAccount defaultSharedAccount;
        /**
         * @brief Has advanced account options (data type in JSON: int)
         */
        public boolean hasAdvancedAccountOptions;
        /**
         * @brief Cost multiplier (data type in JSON: double ? x : 1.0)
         */
        public double costMultiplier;
        /**
         * @brief Can color copy (data type in JSON: bool)
         */
        public boolean canColorCopy;
        /**
         * @brief Held print job count (data type in JSON: int)
         */
        public int heldPrintJobCount;
        /**
         * @brief Has scan actions (data type in JSON: int)
         */
        public boolean hasScanActions;

        /**
         * @brief Has copy account select choices?
         * @return true if has copy account select choices; otherwise, false
         */
        public boolean hasCopyAccountSelectChoices() {
            // certain shared accounts are automatically charged and no select
            // dialog is necessary
            if (StringUtils.isNotBlank(autoChargeToSharedWithId)) {
                // With an automatic shared-account charge, no account choice is offered, whatever
                // the other flags say.
                return false;
            }
            // Choices exist only if at least one shared-account charging method is allowed.
            // canChargePersonal alone does not count.
            if (!canChargeSharedFromList && !canChargeSharedWithCode) {
                return false;
            }

            return true;
        }

        /**
         * @brief Convert to string
         * @return String object representing this object
         */
        @Override
        public String toString() {
            ToStringBuilder tsb = new ToStringBuilder("UserDetails")
                    .append("username", userName)
                    .append("fullName", fullName)
                    .append("balance", balance)
                    .append("restricted", restricted)
                    .append("canChargePersonal", canChargePersonal)
                    .append("canChargeSharedWithCode", canChargeSharedWithCode)
                    .append("canChargeSharedFromList", canChargeSharedFromList)
                    .append("hasAdvancedAccountOptions", hasAdvancedAccountOptions)
                    .append("costMultiplier", costMultiplier)
                    .append("canColorCopy", canColorCopy)
                    .append("heldPrintJobCount", heldPrintJobCount)
                    .append("hasScanActions", hasScanActions);
            // Optional fields are printed only when set, to keep the log line short.
            if (autoChargeToSharedWithId != null) {
                tsb.append("autoChargeToSharedWithId", autoChargeToSharedWithId);
            }
            if (defaultSharedAccount != null) {
                tsb.append("defaultSharedAccount", defaultSharedAccount);
            }

            return tsb.toString();
        }
    }

    /**
     * @brief Job information
     */
    public static class JobDetails
    {
        private final Map<PriceLine, CopyDetails> _copyDetails = new HashMap<>();
        private final Map<String, ScanJobDetails> _scanDetails = new HashMap<>();
        private final Map<String, FaxJobDetails> _faxDetails = new HashMap<>();

        /**
         * @brief Job information
         */
        public JobDetails() {
        }

        /**
         * @brief Job information
         * @param[in] src Information of job to copy
         */
        public JobDetails(final JobDetails src) {
            // Entries are shared with the source, but their fields are final. Appends replace
            // entries instead of mutating them, so later changes to one JobDetails do not reach
            // the other.
            _copyDetails.putAll(src._copyDetails);
            _scanDetails.putAll(src._scanDetails);
            _faxDetails.putAll(src._faxDetails);
        }

        /**
         * @brief Increase the copy details by specified information
         * @param[in] details Copy information
         */
        public synchronized void appendCopyDetails(final CopyDetails details) {
            // Look up by the PriceLine from getPriceLine, not by the CopyDetails itself.
            // CopyDetails.equals and hashCode include the page count, so using it as the key would
            // split one price line into many entries.
            final PriceLine key = details.getPriceLine();
            final CopyDetails val = _copyDetails.get(key);
            // Entries with equal paper size, duplex and grayscale merge into one. For example,
            // A4/duplex/gray with 3 pages, then 2 more, gives a single entry of 5. The stored
            // value is always a new instance, never the caller's object.
            _copyDetails.put(key, val == null ? new CopyDetails(details) : val.addCount(details._pages));
        }

        /**
         * @brief Decrease the copy details by specified information
         * @param[in] details Copy information
         */
        public synchronized void subtractCopyDetails(final CopyDetails details) {
            final PriceLine key = details.getPriceLine();
            final CopyDetails val = _copyDetails.get(key);
            if (val != null) {
                // A negative count through addCount subtracts the pages. Subtracting from a price
                // line that is not present is ignored.
                final CopyDetails newVal = val.addCount(-details._pages);
                // An entry that reaches zero or below is removed, so subtraction never leaves a
                // zero or negative count behind. For example, 5 minus 5 removes the key; 5 minus 7
                // also removes it.
                if (newVal._pages > 0) {
                    _copyDetails.put(key, newVal);
                } else {
                    _copyDetails.remove(key);
                }
            }
        }

        /**
         * @brief Get copy details
         * @return Copy details
         */
        public synchronized Collection<CopyDetails> getCopies() {
            // The returned collection is backed by the map, so it reflects later appends,
            // subtractions and clear.
            return _copyDetails.values();
        }

        /**
         * @brief Get color copy details
         * @return Color copy details
         */
        public synchronized Collection<CopyDetails> getColorCopies() {
            // Unlike getCopies, this returns a separate list built at call time.
            List<CopyDetails> result = new ArrayList<>();

            for (CopyDetails details : _copyDetails.values()) {
                if (!details._grayScale) {
                    result.add(details);
                }
            }

            return result;
        }

        /**
         * @brief Get scan details
         * @return Scan details
         */
        public synchronized Collection<ScanJobDetails> getScans() {
            return _scanDetails.values();
        }

        /**
         * @brief Get fax details
         * @return Fax details
         */
        public synchronized Collection<FaxJobDetails> getFaxes() {
            return _faxDetails.values();
        }

        /**
         * @brief Increase the scan details by specified information
         * @param[in] details Scan details
         */
        public synchronized void appendScanDetails(final ScanJobDetails details) {
            // The destination is used as given, with no trimming. Destinations differing only by
            // spaces or case stay separate, and a null destination is a valid key.
            final String key = details._destination;
            final ScanJobDetails val = _scanDetails.get(key);
            if (val == null) {
                _scanDetails.put(key, new ScanJobDetails(details));
            } else {
                _scanDetails.put(key, val.addCount(details._pages));
            }
        }

        /**
         * @brief Increase the fax details by specified information
         * @param[in] details Fax details
         */
        public synchronized void appendFaxDetails(final FaxJobDetails details) {
            // Keyed by destination exactly as given, like the scan details.
            final String key = details._destination;
            final FaxJobDetails val = _faxDetails.get(key);
            if (val == null) {
                _faxDetails.put(key, new FaxJobDetails(details));
            } else {
                _faxDetails.put(key, val.addCount(details._pages));
            }
        }

        /**
         * @brief Clear the job details
         */
        public synchronized void clear() {
            _copyDetails.clear();
            _scanDetails.clear();
            _faxDetails.clear();
        }

        /**
         * @brief Get total pages
         * @return Total pages
         */
        public synchronized int getTotalPages() {
            // The total spans all job kinds. For example, 5 copy pages, 2 scan pages and 1 fax
            // page give 8. The getters re-enter the same lock.
            int pages = 0;
            for (CopyDetails copyDetails : getCopies()) {
                pages += copyDetails.getPages();
            }
            for (ScanJobDetails scanDetails : getScans()) {
                pages += scanDetails.getPages();
            }
            for (FaxJobDetails faxJobDetails : getFaxes()) {
                pages += faxJobDetails.getPages();
            }

            return pages;
        }

        /**
         * @brief Convert to string
         * @return string representing this object
         */
        @Override
        public String toString() {
            // Copies are listed without their keys, because each CopyDetails already prints its
            // price line.
            return new ToStringBuilder("JobDetails")
                    .append("copies", _copyDetails.values())
                    .append("scans", _scanDetails)
                    .append("faxes", _faxDetails)
                    .toString();
        }

        /**
         * @brief Convert to 1D array
         * @return 1D array
         */
        public synchronized Object[] toVector() {

            // One element per map entry. Copies come first, then scans, then faxes. Each element
            // is a job vector whose first item is the job type name.
            final Object[] array = new Object[_copyDetails.size() + _scanDetails.size() + _faxDetails.size()];

            int ix = 0;
            for (VectorializableJob d : _copyDetails.values()) {
                array[ix++] = d.toJobVector();
            }
            for (VectorializableJob d : _scanDetails.values()) {
                array[ix++] = d.toJobVector();
            }
            for (VectorializableJob d : _faxDetails.values()) {
                array[ix++] = d.toJobVector();
            }

            return array;
        }
    }

    /**
     * @brief Basic information of job details
     */
    public static class PriceLine implements Serializable
    {
        private static final long serialVersionUID = 1L;
        protected final String _paperSize;
        protected final boolean _duplex;
        protected final boolean _grayScale;

        /**
         * @brief Basic information of job details
         * @param[in] paperSize Paper size
         * @param[in] duplex Duplex
         * @param[in] grayScale Gray scale
         */
        public PriceLine(final String paperSize, final boolean duplex, final boolean grayScale) {
            // The paper size is normalised so that null becomes "" and " a4 " matches "A4". This
            // keeps the PriceLine keys in JobDetails from splitting on case or spacing.
            _paperSize = StringUtils.upperCase(StringUtils.trimToEmpty(paperSize));
            _duplex = duplex;
            _grayScale = grayScale;
        }

        /**
         * @brief Get paper size
         * @return Paper size
         */
        public String getPaperSize() {
            return _paperSize;
        }

        /**
         * @brief Get charge duplex
         * @retval true  Duplex
         * @retval false Non-duplex
         */
        public boolean isDuplex() {
            return _duplex;
        }

        /**
         * @brief Get charge gray scale
         * @retval true  Gray scale
         * @retval false No Gray scale
         */
        public boolean isGrayScale() {
            return _grayScale;
        }

        /**
         * @brief Are objects equal
         * @param[in] obj Object
         * @retval true  Objects are equal
         * @retval false Objects are not equal
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof PriceLine)) {
                return false;
            }
            final PriceLine rhs = (PriceLine)obj;
            // The same three fields are used in hashCode. Both must change together, because
            // PriceLine is a HashMap key in JobDetails.
            return new EqualsBuilder().
                    append(_paperSize, rhs._paperSize).
                    append(_duplex, rhs._duplex).
                    append(_grayScale, rhs._grayScale).
                    isEquals();
        }

        /**
         * @brief Get hash code
         * @return Hash code
         */
        @Override
        public int hashCode() {
            // HashCodeBuilder requires odd, non-zero numbers. Changing them changes hash values
            // only, not equality.
            return new HashCodeBuilder(5623, 5099).
                    append(_paperSize).
                    append(_duplex).
                    append(_grayScale).
                    toHashCode();
        }

        /**
         * @brief Convert to array
         * @return Array
         */
        public Object[] toVector() {
            // Order is paper size, duplex, grayscale.
            final Object[] v = new Object[3];
            v[0] = StringUtils.trimToEmpty(_paperSize);    // make sure that it cannot be null
            v[1] = _duplex ? Boolean.TRUE : Boolean.FALSE;
            v[2] = _grayScale ? Boolean.TRUE : Boolean.FALSE;
            return v;
        }

        /**
         * @brief Get String representing the object
         * @return String representing the object
         */
        @Override
        public String toString() {
            return new ToStringBuilder("PriceLine")
                    .append("paperSize", _paperSize)
                    .append("duplex", _duplex)
                    .append("grayScale", _grayScale)
                    .toString();
        }
    }

    /**
     * @brief Job type
     */
    public static final class JobType
    {
        /**
         * @brief Copy
         */
        public static final JobType COPY = new JobType("COPY");
        /**
         * @brief Scan
         */
        public static final JobType SCAN = new JobType("SCAN");
        /**
         * @brief Integrated scan
         */
        public static final JobType INTEGRATED_SCAN = new JobType("INTEGRATED_SCAN");
        /**
         * @brief Fax
         */
        public static final JobType FAX = new JobType("FAX");

        /**
         * @brief Job type name
         */
        private String _name;

        /**
         * @brief Job type
         * @param[in] name Job type name
         */
        private JobType(String name) {
            // The constructor is private, so only the four constants exist. Their names become the
            // first element of job vectors.
            _name = name;
        }

        /**
         * @brief Get job type name
         * @return Job type name
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * @brief Scan cost model
     */
    public static class ScanCostModel
    {
        /**
         * @brief Cost per page
         */
        final double _costPerPage;
        /**
         * @brief Volume page limit
         */
        final int _volumePageLimit;
        /**
         * @brief Volume cost per page
         */
        final double _volumeCostPerPage;

        /**
         * @brief Scan cost model
         * @param[in] costPerPage Cost per page
         * @param[in] volumePageLimit Volume page limit
         * @param[in] volumeCostPerPage Volume cost per page
         */
        public ScanCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
            _costPerPage = costPerPage;
            _volumePageLimit = volumePageLimit;
            _volumeCostPerPage = volumeCostPerPage;
        }

        /**
         * @brief Scan cost model
         * @param[in] scanCostModel Scan cost model
         */
        public ScanCostModel(ScanCostModel scanCostModel) {
            _costPerPage = scanCostModel._costPerPage;
            _volumePageLimit = scanCostModel._volumePageLimit;
            _volumeCostPerPage = scanCostModel._volumeCostPerPage;
        }

        /**
         * @brief Calculate the cost of scanning using base tiered pricing model
         * @param[in] scanJob Scan details
         * @return Cost of scanning
         */
        double calculateCost(ScanJobDetails scanJob) {
            return calculateCost(scanJob.getPages());
        }

        /**
         * @brief Calculate the cost of scanning using base tiered pricing model
         * @param[in] totalPages Total pages
         * @return Cost of scanning
         */
        public double calculateCost(final int totalPages) {
            // Tiered pricing applies. A negative limit disables the volume tier, and pages up to
            // the limit cost costPerPage each. For example, with cost 0.10, limit 10, volume cost
            // 0.05 and 15 pages: 10 × 0.10 + 5 × 0.05 = 1.25. Exactly 10 pages cost 1.00.
            if (_volumePageLimit < 0 || totalPages <= _volumePageLimit) {
                return totalPages * _costPerPage;
            } else {
                // Only pages beyond the limit get the volume price. With a limit of 0, every page
                // does.
                return _volumePageLimit * _costPerPage + (totalPages - _volumePageLimit) * _volumeCostPerPage;
            }
        }
    }

    /**
     * @brief Fax cost model
     */
    public static class FaxCostModel extends ScanCostModel
    {
        /**
         * @brief Fax cost model
         * @param[in] costPerPage Cost per page
         * @param[in] volumePageLimit Volume page limit
         * @param[in] volumeCostPerPage Volume cost per page
         */
        public FaxCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
            super(costPerPage, volumePageLimit, volumeCostPerPage);
        }

        /**
         * @brief Fax cost model
         * @param[in] faxCostModel Fax cost model
         */
        public FaxCostModel(FaxCostModel faxCostModel) {
            super(faxCostModel);
        }

        /**
         * @brief Calculate the cost of faxing using base tiered pricing model
         * @param[in] faxJob Fax details
         * @return Cost of faxing
         */
        double calculateCost(FaxJobDetails faxJob) {
            // Faxes use the same tiered formula as scans.
            return calculateCost(faxJob.getPages());
        }
    }

    /**
     * @brief Copy details
     */
    public static class CopyDetails extends PriceLine implements VectorializableJob
    {
        private static final long serialVersionUID = 1L;
        private final int _pages;

        /**
         * @brief Copy details
         * @param paperSize Paper size
         * @param duplex Duplex
         * @param grayScale Gray scale
         * @param pages Pages
         */
        public CopyDetails(final String paperSize, final boolean duplex, final boolean grayScale, final int pages) {
            super(paperSize, duplex, grayScale);
            _pages = pages;
        }

        /**
         * @brief Copy details
         * @param src Copy details to copy
         */
        public CopyDetails(final CopyDetails src) {
            // Paper size is normalised again. This has no effect, since the source value is
            // already trimmed and upper-case.
            this(src._paperSize, src._duplex, src._grayScale, src._pages);
        }

        /**
         * @brief Increase the copy count
         * @param[in] pages Pages
         * @return Copy details
         */
        public CopyDetails addCount(int pages) {
            // Returns a new instance and leaves this one unchanged. A negative argument is used to
            // subtract. The int sum wraps on overflow.
            return new CopyDetails(_paperSize, _duplex, _grayScale, _pages + pages);
        }

        /**
         * @brief Get charge elements for copy dialog (paper size, duplex, gray scale)
         * @return Charge elements for copy dialog (paper size, duplex, gray scale)
         */
        public PriceLine getPriceLine() {
            // Returns a key without the page count, so any page count for the same paper, duplex
            // and grayscale maps to one entry.
            return new PriceLine(_paperSize, _duplex, _grayScale);
        }

        /**
         * @brief Convert to one-dimensional array
         * @return One-dimensional array
         */
        @Override
        public Object[] toVector() {
            // Order is paper size, duplex, grayscale, pages. This is the PriceLine vector plus the
            // page count.
            final Object[] v = new Object[4];
            v[0] = StringUtils.trimToEmpty(_paperSize);    // make sure that it cannot be null
            v[1] = _duplex ? Boolean.TRUE : Boolean.FALSE;
            v[2] = _grayScale ? Boolean.TRUE : Boolean.FALSE;
            v[3] = new Integer(_pages);
            return v;
        }

        /**
         * @brief Convert to one-dimensional array
         * @return One-dimensional array
         */
        public Object[] toJobVector() {
            // Order is "COPY", paper size, duplex, grayscale, pages.
            final Object[] v = new Object[5];
            v[0] = JobType.COPY.toString();
            v[1] = StringUtils.trimToEmpty(_paperSize);    // make sure that it cannot be null
            v[2] = _duplex ? Boolean.TRUE : Boolean.FALSE;
            v[3] = _grayScale ? Boolean.TRUE : Boolean.FALSE;
            v[4] = new Integer(_pages);
            return v;
        }

        /**
         * @brief Get pages
         * @return Pages
         */
        public int getPages() {
            return _pages;
        }

        /**
         * @brief Are CopyDetails equal
         * @param[in] obj Target of comparison
         * @retval true CopyDetails are equal
         * @retval false CopyDetails are not equal
         */
        @Override
        public boolean equals(final Object obj) {
            // Unlike PriceLine, equality here includes the page count.
            if (!(obj instanceof CopyDetails)) {
                return false;
            }
            final CopyDetails rhs = (CopyDetails)obj;
            return new EqualsBuilder().
                    append(_paperSize, rhs._paperSize).
                    append(_duplex, rhs._duplex).
                    append(_grayScale, rhs._grayScale).
                    append(_pages, rhs._pages).
                    isEquals();
        }

        /**
         * @brief Get hash code
         * @return Hash code
         */
        @Override
        public int hashCode() {
            // The page count is included to stay consistent with equals above.
            return new HashCodeBuilder(7417, 1697).
                    append(_paperSize).
                    append(_duplex).
                    append(_grayScale).
                    append(_pages).
                    toHashCode();
        }

        /**
         * @brief Convert to string
         * @return String representing this object
         */
        @Override
        public String toString() {
            return new ToStringBuilder("CopyDetails")
                    .append("paperSize", _paperSize)
                    .append("duplex", _duplex)
                    .append("grayScale", _grayScale)
                    .append("pages", _pages)
                    .toString();
        }
    }

    /**
     * @brief Scan details
     */
    public static class ScanJobDetails implements VectorializableJob, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String _destination;
        private final int _pages;

        /**
         * @brief Scan details
         * @param[in] destination Destination
         * @param[in] pages Pages
         */
        public ScanJobDetails(final String destination, final int pages) {
            _destination = destination;
            _pages = pages;
        }

        /**
         * @brief Scan details
         * @param[in] src Scan details to copy
         */
        public ScanJobDetails(final ScanJobDetails src) {
            this(src._destination, src._pages);
        }

        /**
         * @brief Convert to one-dimensional array
         * @return One-dimensional array
         */
        public Object[] toJobVector() {
            // Order is "SCAN", destination (null becomes ""), pages.
            final Object[] v = new Object[3];
            v[0] = JobType.SCAN.toString();
            v[1] = StringUtils.trimToEmpty(_destination);    // make sure that it cannot be null
            v[2] = new Integer(_pages);
            return v;
        }

        /**
         * @brief Increase the count of scan details
         * @param[in] pages Increase pages
         * @return Scan details
         */
        public ScanJobDetails addCount(int pages) {
            // Keeps the destination and returns a new instance. A negative argument lowers the
            // count.
            return new ScanJobDetails(_destination, _pages + pages);
        }

        /**
         * @brief Get pages
         * @return Pages
         */
        public int getPages() {
            return _pages;
        }

        /**
         * @brief Convert to string
         * @return String representing this object
         */
        @Override
        public String toString() {
            return new ToStringBuilder("ScanJobDetails")
                    .append("destination", _destination)
                    .append("pages", _pages)
                    .toString();
        }
    }

    /**
     * @brief Fax details
     */
    public static class FaxJobDetails implements VectorializableJob, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String _destination;
        private final int _pages;

        /**
         * @brief Fax details
         * @param[in] destination Destination
         * @param[in] pages Pages
         */
        public FaxJobDetails(final String destination, final int pages) {
            _destination = destination;
            _pages = pages;
        }

        /**
         * @brief Fax details
         * @param[in] src Fax details to copy
         */
        public FaxJobDetails(final FaxJobDetails src) {
            this(src._destination, src._pages);
        }

        /**
         * @brief Convert to one-dimensional array
         * @return One-dimensional array
         */
        public Object[] toJobVector() {
            // Order is "FAX", destination (null becomes ""), pages.
            final Object[] v = new Object[3];
            v[0] = JobType.FAX.toString();
            v[1] = StringUtils.trimToEmpty(_destination);    // make sure that it cannot be null
            v[2] = new Integer(_pages);
            return v;
        }

        /**
         * @brief Increase the count of fax details
         * @param[in] pages Increase pages
         * @return Fax details
         */
        public FaxJobDetails addCount(int pages) {
            // Keeps the destination and returns a new instance. A negative argument lowers the
            // count.
            return new FaxJobDetails(_destination, _pages + pages);
        }

        /**
         * @brief Get pages
         * @return Pages
         */
        public int getPages() {
            return _pages;
        }

        /**
         * @brief Convert to string
         * @return String representing this object
         */
        @Override
        public String toString() {
            return new ToStringBuilder("FaxJobDetails")
                    .append("destination", _destination)
                    .append("pages", _pages)
                    .toString();
        }
    }

    /**
     * @brief Device transaction details
     */
    public static class DeviceTransactionDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * @brief Status
         */
        public String status;
        /**
         * @brief Status message
         */
        public String statusMessage;
        /**
         * @brief Transaction ID
         */
        public String transactionId;
        /**
         * @brief Balance
         */
        public double balance;
        /**
         * @brief Available credit
         */
        public double availableCredit;

        /**
         * @brief User name
         */
        public String userName;
        /**
         * @brief Shared account ID
         */
        public String sharedAccountId;

        /**
         * @brief Is transaction success?
         * @retval true Success
         * @retval false Failure
         */
        public boolean isSuccess() {
            // Success depends only on a non-blank transaction ID. status and statusMessage are not
            // consulted.
            return StringUtils.isNotBlank(transactionId);
        }

        /**
         * @brief To string
         * @return String representing this object
         */
        @Override
        public String toString() {
            return new ToStringBuilder("CopierTransactionDetails")
                    .append("status", status)
                    .append("statusMessage", statusMessage)
                    .append("transactionId", transactionId)
                    .append("balance", balance)
                    .append("availableCredit", availableCredit)
                    .append("userName", userName)
                    .append("sharedAccountId", sharedAccountId)
                    .toString();
        }
    }

    /**
     * @brief Shared account information
     */
    public static class SharedAccount
    {
        /**
         * @brief Shared account ID
         */
        public String sharedAccountId;
        /**
         * @brief Parent name
         */
        public String parentName;
        /**
         * @brief Sub name
         */
        public String subName;
        /**
         * @brief Is enabled?
         */
        public boolean enabled;
        /**
         * @brief Parent code
         */
        public String parentCode;
        /**
         * @brief Sub code
         */
        public String subCode;
        /**
         * @brief Sub account count
         */
        public int subAccountCount;
        /**
         * @brief Invoice option
         */
        public String invoiceOption;
        /**
         * @brief Comment option
         */
        public String commentOption;

        /**
         * @brief Create the shared account information by InfoLevel1
         * @param[in] v InfoLevel1
         * @return Shared account information
         */
        public static SharedAccount createFromVectorInfoLevel1(Object[] v) {
            // A null or empty vector gives null. Any other vector must hold at least nine elements
            // in this fixed order with these exact types. Fewer elements throw
            // ArrayIndexOutOfBoundsException, another type throws ClassCastException, and a null
            // at index 3 or 6 throws NullPointerException on unboxing.
            if (v == null || v.length == 0) {
                return null;
            }

            final SharedAccount acc = new SharedAccount();
            acc.sharedAccountId = (String)v[0];
            acc.parentName = (String)v[1];
            acc.subName = (String)v[2];
            acc.enabled = (Boolean)v[3];
            acc.parentCode = (String)v[4];
            acc.subCode = (String)v[5];
            // Unboxed to an int, so a null here throws NullPointerException.
            acc.subAccountCount = (Integer)v[6];
            acc.invoiceOption = (String)v[7];
            acc.commentOption = (String)v[8];
            return acc;
        }

        /**
         * @brief Get hash code
         * @return Hash code
         */
        @Override
        public int hashCode() {
            // Identity is the shared account ID alone, matching equals below. sharedAccountId must
            // be non-null before hashing or comparing, or both throw NullPointerException.
            return sharedAccountId.hashCode();
        }

        /**
         * @brief Is the objects equals?
         * @param[in] obj Target of comparison
         * @retval true Objects are equal
         * @retval false Objects are not equal
         */
        @Override
        public boolean equals(final Object obj) {
            return (obj instanceof SharedAccount) ? sharedAccountId.equals(((SharedAccount)obj).sharedAccountId) : false;
        }

        /**
         * @brief Get the full account name
         * @return Full account name
         */
        public String getFullAccountName() {
            // Without a sub name, this is just the parent name. Otherwise it is "parent/sub", for
            // example "Dept/Lab".
            return StringUtils.isBlank(subName) ? parentName : parentName + "/" + subName;
        }

        /**
         * @brief Get the full account name with disabled indicator
         * @return Full account name with disabled indicator
         */
        public String getFullAccountNameWithDisabledIndicator() {
            // Disabled accounts get a "Disabled: " prefix before the full name.
            return enabled ? getFullAccountName() : "Disabled: " + getFullAccountName();
        }

        /**
         * @brief Get the object to String
         * @return Object to String
         */
        @Override
        public String toString() {
            ToStringBuilder tsb = new ToStringBuilder("SharedAccount")
                    .append("sharedAccountId", sharedAccountId)
                    .append("parentName", parentName)
                    .append("subName", subName)
                    .append("enabled", enabled);
            // Optional fields are printed only when they carry a value. A sub-account count of
            // zero or below is left out.
            if (StringUtils.isNotBlank(parentCode)) {
                tsb.append("parentCode", parentCode);
            }
            if (StringUtils.isNotBlank(subCode)) {
                tsb.append("subCode", subCode);
            }
            if (subAccountCount > 0) {
                tsb.append("subAccountCount", subAccountCount);
            }
            if (StringUtils.isNotBlank(invoiceOption)) {
                tsb.append("invoiceOption", invoiceOption);
            }
            if (StringUtils.isNotBlank(commentOption)) {
                tsb.append("commentOption", commentOption);
            }
            return tsb.toString();
        }
    }

    /**
     * @brief Settings
     */
    public static class Settings
    {
        /**
         * @brief Is grayscale? (data type in JSON: bool)
         */
        public Boolean grayscale;
        /**
         * @brief Is duplex? (data type in JSON: bool)
         */
        public Boolean duplex;
        /**
         * @brief Copies (data type in JSON: int)
         */
        public int copies;
        /**
         * @brief Paper selection (datatype in JSON: string)
         */
        public String paperSize;
        /**
         * @brief Account (data type in JSON: object)
         */
        public Account account;

        public Settings() {

        }

        /**
         * @brief Settings
         * @param[in] settings Settings to copy
         */
        public Settings(Settings settings) {
            // A null source leaves every field at its default.
            if (settings != null) {
                grayscale = settings.grayscale;
                duplex = settings.duplex;
                copies = settings.copies;
                paperSize = settings.paperSize;
                // Account(null) yields an empty Account, so a copied Settings always has a
                // non-null account, even when the source's was null.
                account = new Account(settings.account);
            }
        }
    }

    /**
     * @brief Account
     */
    public static class Account
    {
        /**
         * @brief Is personal? (data type in JSON: bool)
         */
        public boolean isPersonal;
        /**
         * @brief Shared account (data type in JSON: object)
         */
        public SharedAccount1 sharedAccount;

        public Account() {

        }

        public Account(Account account) {
            if (account != null) {
                isPersonal = account.isPersonal;
                // As in Settings, sharedAccount is always non-null after copying a non-null
                // Account.
                sharedAccount = new SharedAccount1(account.sharedAccount);
            }
        }
    }

    /**
     * @brief Shared account
     */
    public static class SharedAccount1
    {
        /**
         * @brief Account ID
         */
        public String accountId;
        /**
         * @brief Comment
         */
        public String comment;
        /**
         * @brief Is invoiced?
         */
        public boolean invoiced;

        public SharedAccount1() {

        }

        public SharedAccount1(SharedAccount1 sharedAccount1) {
            if (sharedAccount1 != null) {
                accountId = sharedAccount1.accountId;
                comment = sharedAccount1.comment;
                invoiced = sharedAccount1.invoiced;
            }
        }
    }

    /**
     * @brief Which settings are editable
     */
    public static class SettingsEditable
    {
        /**
         * @brief Grayscale editable
         */
        public boolean grayscale;
        /**
         * @brief Duplex editable
         */
        public boolean duplex;
        /**
         * @brief Copies editable
         */
        public boolean copies;
        /**
         * @brief Account editable
         */
        public boolean account;
    }

    /**
     * @brief Information to send held print job
     */
    public static class HeldPrintJobSettingsRequest
    {
        /**
         * @brief Is grayscale? (data type in JSON: bool)
         */
        public Boolean grayscale;
        /**
         * @brief Is duplex? (data type in JSON: bool)
         */
        public Boolean duplex;
        /**
         * @brief Copies (data type in JSON: int)
         */
        public Integer copies;
        /**
         * @brief Paper selection (datatype in JSON: string)
         */
        public String paperSize;
        /**
         * @brief AccountOverride (data type in JSON: object)
         */
        public AccountOverride accountOverride;

        public HeldPrintJobSettingsRequest() {

        }

        public HeldPrintJobSettingsRequest(HeldPrintJobSettingsRequest heldPrintJobSettingsRequest) {
            if (heldPrintJobSettingsRequest != null) {
                grayscale = heldPrintJobSettingsRequest.grayscale;
                duplex = heldPrintJobSettingsRequest.duplex;
                copies = heldPrintJobSettingsRequest.copies;
                paperSize = heldPrintJobSettingsRequest.paperSize;
                // The AccountOverride reference is shared, not deep-copied. Changes through one
                // request are seen by the copy.
                accountOverride = heldPrintJobSettingsRequest.accountOverride;
            }
        }
    }

    /**
     * @brief Information to send held print job cost
     */
    public static class HeldPrintJobSettingsRequestCost
    {
        /**
         * @brief Is grayscale? (data type in JSON: bool)
         */
        public Boolean grayscale;
        /**
         * @brief Is duplex? (data type in JSON: bool)
         */
        public Boolean duplex;
        /**
         * @brief Copies (data type in JSON: int)
         */
        public Integer copies;
        /**
         * @brief Paper selection (datatype in JSON: string)
         */
        public String paperSize;
        /**
         * @brief Account (data type in JSON: object)
         */
        public AccountRequest account;

        public HeldPrintJobSettingsRequestCost() {
        }

        public HeldPrintJobSettingsRequestCost(HeldPrintJobSettingsRequest heldPrintJobSettingsRequest) {
            if (heldPrintJobSettingsRequest != null) {
                grayscale = heldPrintJobSettingsRequest.grayscale;
                duplex = heldPrintJobSettingsRequest.duplex;
                copies = heldPrintJobSettingsRequest.copies;
                paperSize = heldPrintJobSettingsRequest.paperSize;
                if (heldPrintJobSettingsRequest.accountOverride != null) {
                    // The AccountRequest is shared with the source's override, not copied. Without
                    // an override, account stays null.
                    account = heldPrintJobSettingsRequest.accountOverride.account;
                }
            }
        }
    }

    public static class AccountRequest
    {
        /**
         * @brief Account ID
         */
        public int accountId;
        /**
         * @brief Comment
         */
        public String comment;
        /**
         * @brief Is invoiced?
         */
        public boolean invoiced;

        public AccountRequest() {
        }

        public AccountRequest(AccountRequest accountRequest) {
            if (accountRequest != null) {
                accountId = accountRequest.accountId;
                comment = accountRequest.comment;
                invoiced = accountRequest.invoiced;
            }
        }

        /**
         * Fills this request from an Account and returns this for chaining. It returns null,
         * leaving the fields unchanged, when the account, its shared account or the account ID is
         * missing.
         */
        public AccountRequest SetAccount(Account account) {
            if (account != null) {
                if (account.isPersonal) {
                    // An account ID of 0 marks the personal account. The comment and invoice flag
                    // are still read from sharedAccount, so it must be non-null here even for
                    // personal accounts.
                    if (account.sharedAccount == null) {
                        return null;
                    }
                    accountId = 0;
                    comment = account.sharedAccount.comment;
                    invoiced = account.sharedAccount.invoiced;
                } else {
                    if (account.sharedAccount != null) {
                        if (account.sharedAccount.accountId != null) {
                            // The ID string must be a decimal integer in int range, or
                            // Integer.valueOf throws NumberFormatException.
                            accountId = Integer.valueOf(account.sharedAccount.accountId);
                            comment = account.sharedAccount.comment;
                            invoiced = account.sharedAccount.invoiced;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
            return this;
        }

    }

    /**
     * @brief AccountOverride
     */
    public static class AccountOverride
    {
        /**
         * @brief Account (data type in JSON: object)
         */
        public AccountRequest account;

        public AccountOverride() {
        }

        public AccountOverride(AccountOverride accountOverride) {
            if (accountOverride != null) {
                account = accountOverride.account;
            }
        }
    }

    /**
     * @brief Held print job
     */
    public static class HeldPrintJob
    {
        /**
         * @brief Print job ID
         */
        public String printJobId;
        /**
         * @brief Document name
         */
        public String documentName;
        /**
         * @brief Description
         */
        public String description;
        /**
         * @brief Formatted cost
         */
        public String formattedCost;
        /**
         * @brief Client machine
         */
        public String clientMachine;
        /**
         * @brief Pages
         */
        public int pages;
        /**
         * @brief Original doc pages
         */
        public int originalDocPages;
        /**
         * @brief Printed by user
         */
        public String printedByUser;
        /**
         * @brief Printer name
         */
        public String printerName;
        /**
         * @brief Time
         */
        public Date time;
        /**
         * @brief Time formatted
         */
        public String timeFormatted;
        /**
         * @brief Cost
         */
        public double cost;
        /**
         * @brief Save
         */
        public double save;
        /**
         * @brief Settings (data type in JSON: object)
         */
        public Settings settings;
        /**
         * @brief Settings editable (data type in JSON: object)
         */
        public SettingsEditable settingsEditable;
        /**
         * @brief Original cost
         */
        public double originalCost;
        /**
         * @brief Original settings (data type in JSON: object)
         */
        public Settings originalSettings;

        public boolean selected_job;
        public String accountId;
        public String accountName;
        public String balance;
        public double costColor1Sided;
        public double costGray1Sided;
        public double costColor2Sided;
        public double costGray2Sided;
        public double saveColor1Sided;
        public double saveGray1Sided;
        public double saveColor2Sided;
        public double saveGray2Sided;
        public boolean serverUpdated;

        /**
         * @brief Create the held print job information by InfoLevel1
         * @param[in] v InfoLevel1
         * @return Held print job information
         */
        public static HeldPrintJob createFromVectorInfoLevel1(Object[] v) {
            // A null or empty vector gives null. Otherwise nine elements are required in this
            // order. A null at index 2 or 7 throws NullPointerException on unboxing, and fewer
            // elements throw ArrayIndexOutOfBoundsException.
            if (v == null || v.length == 0) {
                return null;
            }

            final HeldPrintJob job = new HeldPrintJob();
            job.printJobId = (String)v[0];
            job.documentName = (String)v[1];
            job.pages = (Integer)v[2];
            job.formattedCost = (String)v[3];
            job.clientMachine = (String)v[4];
            job.printedByUser = (String)v[5];
            job.printerName = (String)v[6];
            job.cost = (Double)v[7];
            job.time = (Date)v[8];
            return job;
        }

        /**
         * @brief Get the object to String
         * @return Object to String
         */
        @Override
        public String toString() {
            // Only the identifying fields and cost are printed.
            final ToStringBuilder tsb = new ToStringBuilder("HeldPrintJob")
                    .append("printJobId", printJobId)
                    .append("documentName", documentName)
                    .append("pages", pages)
                    .append("formattedCost", formattedCost);
            return tsb.toString();
        }
    }

    /**
     * @brief Held print jobs cost
     */
    public static class HeldPrintJobsCost
    {
        /**
         * @brief Cost
         */
        public double cost;
        /**
         * @brief Save
         */
        public double save;
    }

    /**
     * @brief Held print jobs account balance
     */
    public static class HeldPrintJobsAccountBalance
    {
        /**
         * @brief Name
         */
        public String name;
        /**
         * @brief Credit and balance
         */
        public CreditAndBalance creditAndBalance;
    }

    /**
     * @brief Credit and balance
     */
    public static class CreditAndBalance
    {
        /**
         * @brief Balance
         */
        public double balance;
        /**
         * @brief Credit
         */
        public double credit;
        /**
         * @brief Is restricted
         */
        public boolean isRestricted;
    }

    /**
     * Each implementation returns a vector whose first element is its JobType name.
     * JobDetails.toVector relies on this.
     */
    interface VectorializableJob
    {
        Object[] toJobVector();
    }
}
