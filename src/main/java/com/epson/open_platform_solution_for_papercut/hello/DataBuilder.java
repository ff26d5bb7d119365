/*
 * Turns device state and the PaperCut scan settings map into the request objects the device API
 * takes: an authorize body, an access-control body, and email, folder, file and scan parameter
 * objects. The email and folder methods copy an existing parameter object into a new one, picking
 * the plain or extended variant from the runtime class of the source's nested parameters. The file
 * and scan methods read a map where each setting is stored as a '<key>.selected' index string plus
 * a '<key>.options' array of maps holding a 'value'. The private helpers at the end resolve those
 * entries and pass them through Util.EpsonHelloConstants.convertScanParam. The class keeps no
 * state besides its logger.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Device;
import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlUserSettingData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostDataOpt;
import com.epson.open_platform_solution_for_papercut.hello.data.Email_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.File_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.Folder_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_parametersData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;

/**
*
* @brief builder
*        AuthorizePostData / ScanParamData / XXXParamData
*
*/
public class DataBuilder
{
    private Logger logger = Util.getLogger(this);

    /**
     *
     * @brief builds the authorize request data
     *
     * @param [In]  action
     * @param [In]  dev
     * @return the authorize request data
     *
     */
    public AuthorizePostData createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction action, Device dev){
        // The extended AuthorizePostDataOpt is used only when the user has PaperCut details with a
        // non-empty email address and the useDeviceSenderOnNative switch is off. That type carries
        // a sender address. In every other case the plain type is created and no sender address is
        // set.
        AuthorizePostData data = null;

        // use the user's email address as sender when it is known
        if (dev.deviceCommon1.userDetailsPaperCut != null
            && dev.deviceCommon1.getUserEmailAddress() != null
            && !dev.deviceCommon1.getUserEmailAddress().equals("")
            && !Util.Constants.useDeviceSenderOnNative ){
            // override the settings from device
            data = new AuthorizePostDataOpt();
            ((AuthorizePostDataOpt)data).setSender_email_address(dev.deviceCommon1.getUserEmailAddress());
            Util.loggerRemarkInfo(logger,dev.deviceCommon1.addressIP,"authorize options: on");
        }else {
            data = new AuthorizePostData();
            Util.loggerRemarkInfo(logger,dev.deviceCommon1.addressIP,"authorize options: off");
        }
        // These fields are common to both variants and are set after the choice above, so they
        // apply to whichever type was created. The user id is the fixed literal shown and the
        // password comes from the configured constant.
        data.setAction(action.toString());
        data.setUser_id("PaperCut");
        data.setPassword(Util.Constants.printerUserPassword);
        data.setAvailable_functions(dev.deviceCommon1.helloAllowFunctions);

        // set parameter for "SSO"
        // user id: the email address if known, otherwise the user name
        if ((dev.deviceCommon1.userDetailsPaperCut != null
                && dev.deviceCommon1.getUserEmailAddress() != null
                && !dev.deviceCommon1.getUserEmailAddress().equals("")) ) {
            data.setSso_user_id(dev.deviceCommon1.getUserEmailAddress());
        }else {
            data.setSso_user_id(dev.deviceCommon1.username);
        }

        // domain is only set when kerberos is used
        String ssoDomain ="";
        // isHelloKerberos is a Boolean, so it is null-checked first. Null counts as false and
        // leaves the domain empty instead of throwing on unboxing.
        if (dev.deviceCommon1.isHelloKerberos != null && dev.deviceCommon1.isHelloKerberos) {
            // Show log.
            Util.loggerRemarkInfo(logger,dev.deviceCommon1.addressIP," Kerberos: true");
            ssoDomain = dev.deviceCommon1.getUserEmailDomainAddress();
        } else {
            // Show log.
            Util.loggerRemarkInfo(logger,dev.deviceCommon1.addressIP," Kerberos: false");
        }

        // The SSO password is always sent empty, and the SSO user name is always the plain
        // username, whichever id was chosen above.
        data.setSso_domain(ssoDomain);
        data.setSso_password("");
        data.setSso_user_name(dev.deviceCommon1.username);
        return data;
    }




    /**
     *
     * @brief builds the access control settings data
     *
     * @param [In]  action
     * @param [In]  arrayUser
     * @return the access control settings data
     *
     */
    public AccessControlSettingsData createAccessControlSettingsData(
            Util.EpsonHelloConstants.accessControlSet action,
            ArrayList<AccessControlUserSettingData> arrayUser) {
        AccessControlSettingsData data  = new AccessControlSettingsData() ;
        // userSettings is the list held inside the new object, so the clear and addAll below fill
        // the returned data directly.
        AccessControlSettingsData.AccessControlSettings setteings = data.getAccessControlSettings();
        // just ref
        ArrayList<AccessControlUserSettingData> userSettings = setteings.getAccessControlUserSetting();

        // Only INIT is handled. It sets the basic access-control value to 3 and replaces the user
        // list with the caller's entries in their order. With assertions enabled, any other action
        // stops at the assert; without them, the data is returned with its defaults.
        if (action == Util.EpsonHelloConstants.accessControlSet.INIT) {
            setteings.setAccessControlBasic(3);
            userSettings.clear();
            userSettings.addAll(arrayUser);
        }else {
            assert(false);
        }
        return data;
    }

    /**
     *
     * @brief copies the email parameters
     *
     * @param [In]  data Email_parametersData
     * @return a new Email_parametersData, or null
     *
     */
    public <T> Email_parametersData createEmailParametersData(T dataObject) {
        Email_parametersData emailParamData = null;
        boolean option = false;
        // A null input returns null before any cast. The variant is chosen by comparing simple
        // class names. A nested parameters object whose runtime class is anything other than
        // email_parameters itself is treated as email_parametersOpt and cast to it.
        if (dataObject == null) {
            return null;
        }
        // if include opt data
        option = !(((Email_parametersData)dataObject).getEmail_parameters().getClass().getSimpleName().equals(Email_parametersData.email_parameters.class.getSimpleName()));

        // get value
        Email_parametersData.email_parameters epara = ((Email_parametersData)dataObject).getEmail_parameters();
        // All values are read from the source before the target is built. When option is true, the
        // casts below rely on the constructor having created the extended nested object. When
        // option is false, the four extended fields stay null and are never written.
        ArrayList<String> destinations          = epara.getDestinations()           ;
        String subject                          = epara.getSubject()                ;
        int attachment_size_limit               = epara.getAttachment_size_limit()  ;

        // get value optional values
        String account                          = (option) ? ((Email_parametersData.email_parametersOpt)epara).getAccount()                     :   null;
        String domain                           = (option) ? ((Email_parametersData.email_parametersOpt)epara).getDomain()                      :   null;
        String password                         = (option) ? ((Email_parametersData.email_parametersOpt)epara).getPassword()                    :   null;
        String sender_email_address             = (option) ? ((Email_parametersData.email_parametersOpt)epara).getSender_email_address()        :   null;

        // create data
        emailParamData = new Email_parametersData(option);

        // set optional
        if (option) {
            ((Email_parametersData.email_parametersOpt)((emailParamData.getEmail_parameters()))).setAccount(account);
            ((Email_parametersData.email_parametersOpt)((emailParamData.getEmail_parameters()))).setDomain(domain);
            ((Email_parametersData.email_parametersOpt)((emailParamData.getEmail_parameters()))).setPassword(password);
            ((Email_parametersData.email_parametersOpt)((emailParamData.getEmail_parameters()))).setSender_email_address(sender_email_address);
        }

        // set data
        emailParamData.getEmail_parameters().setDestinations(destinations);
        // Destinations, subject and size limit go through the base nested type, so they are copied
        // for both variants.
        emailParamData.getEmail_parameters().setSubject(subject);
        emailParamData.getEmail_parameters().setAttachment_size_limit(attachment_size_limit);
        return emailParamData;
    }

    /**
     *
     * @brief copies the folder parameters
     *
     * @param [In]  data Folder_parametersData
     * @return a new Folder_parametersData, or null
     *
     */
    public <T> Folder_parametersData createFolderParametersData(T dataObject) {

        // A null input returns null. The assert compares exact class names, so with assertions
        // enabled a subclass of Folder_parametersData is rejected as well.
        if (dataObject == null ) {
            return null;
        }
        assert(dataObject.getClass().getName().equals(Folder_parametersData.class.getName())) : "!!data mismatch!!";

        int option  = 0;    // 0:no opt, 1:CIFS, 2:FTP
        // select folder_parameters
        Folder_parametersData folderParamData = new Folder_parametersData(option);
        Folder_parametersData.folder_parameters fpara  = ((Folder_parametersData)dataObject).getFolder_parameters();
        // The variant comes from the exact simple class name of the nested parameters. A name that
        // matches none of the three leaves option at 0, so only protocol and destination are
        // copied. Example: a folder_parametersOptFtp source gives option 2.
        String name = fpara.getClass().getSimpleName();
        if ( name.equals(Folder_parametersData.folder_parameters.class.getSimpleName()) ) {
            option = 0;
        }else if ( name.equals(Folder_parametersData.folder_parametersOptCifs.class.getSimpleName()) ) {
            option = 1;
        }else if ( name.equals(Folder_parametersData.folder_parametersOptFtp.class.getSimpleName()) ) {
            option = 2;
        }

        String protocol     = fpara.getProtocol();
        String destination  = fpara.getDestination();
        // initialize optional values
        String account              = null;
        String domain               = null;
        String password             = null;
        int ftp_port                = 0;
        String ftp_transfer_mode    = null;

        if (option > 0) {
            // CIFS and FTP share account and password. Domain exists only for CIFS, and port and
            // transfer mode only for FTP, so the fields a variant lacks keep their defaults of
            // null or 0.
            account             = (option == 1) ? ((Folder_parametersData.folder_parametersOptCifs)fpara).getAccount()  :   ((Folder_parametersData.folder_parametersOptFtp)fpara).getAccount();
            domain              = (option == 1) ? ((Folder_parametersData.folder_parametersOptCifs)fpara).getDomain()   :   null;
            password            = (option == 1) ? ((Folder_parametersData.folder_parametersOptCifs)fpara).getPassword() :   ((Folder_parametersData.folder_parametersOptFtp)fpara).getPassword();
            ftp_port            = (option == 1) ? 0                                                                     :   ((Folder_parametersData.folder_parametersOptFtp)fpara).getFtp_port();
            ftp_transfer_mode   = (option == 1) ? null                                                                  :   ((Folder_parametersData.folder_parametersOptFtp)fpara).getFtp_transfer_mode();
        }
                // create data
        folderParamData = new Folder_parametersData(option);

        // set optional
        if (option == 1) {
            // The target was rebuilt with the detected option, so its nested object is the same
            // variant as the source and this cast matches it.
            Folder_parametersData.folder_parametersOptCifs folderParamCifs =
                    ((Folder_parametersData.folder_parametersOptCifs)((folderParamData.getFolder_parameters())));
            folderParamCifs.setAccount(account);
            folderParamCifs.setDomain(domain);
            folderParamCifs.setPassword(password);
        }else if (option == 2) {
            Folder_parametersData.folder_parametersOptFtp folderParamFtp =
                    ((Folder_parametersData.folder_parametersOptFtp)((folderParamData.getFolder_parameters())));
            folderParamFtp.setAccount(account);
            folderParamFtp.setPassword(password);
            folderParamFtp.setFtp_port(ftp_port);
            folderParamFtp.setFtp_transfer_mode(ftp_transfer_mode);
        }
        // set data
        folderParamData.getFolder_parameters().setProtocol(protocol);
        folderParamData.getFolder_parameters().setDestination(destination);
        return folderParamData;
    }

    /**
     *
     * @brief builds the file parameters from the PaperCut scan settings
     *
     * @param [In]  data HashMap of the PaperCut scan settings
     * @return a new File_parametersData
     *
     */
    public <T> File_parametersData createFileParametersData(T dataObject) {
        // The assert requires exactly HashMap, not a subclass such as LinkedHashMap.
        assert(dataObject.getClass().getName().equals(HashMap.class.getName()))  : "!!data mismatch!!";

        boolean option = false;

        // create data
        File_parametersData fileParamData = new File_parametersData(option);
        File_parametersData.file_parameters filedata = fileParamData.getFile_parameters();
        // Every file gets the fixed header name 'epson'.
        filedata.setFile_header_name("epson");

        // set optional
        if (option) {
            ((File_parametersData.file_parametersOpt)filedata).setPdf_user_password("1234");
            ((File_parametersData.file_parametersOpt)filedata).setPdf_owner_password("OwnerPassword");

        }
        // ---------------------------------------------------
        // get value
        // ---------------------------------------------------

        // HashMapにcastする
        HashMap<String,Object> dataPC = (HashMap<String,Object> )Util.autoCast(dataObject);
        // The format comes from the option the user selected. The compression ratio is read as one
        // plain string stored directly under its key, with no '.selected' or '.options' lookup.
        String filetype = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.FILE_TYPE);
        filedata.setFormat(filetype);
        String compression = getScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.COMPRESSION_RATIO);
        filedata.setCompression_ratio(compression);
        return fileParamData;
    }


    /**
     *
     * @brief builds the scan parameters from the PaperCut scan settings
     *
     * @param [In]  data HashMap of the PaperCut scan settings
     * @param [In]  dev
     * @return a new Scan_parametersData
     *
     */
    public <T> Scan_parametersData createScanParametersData(T dataObject, Device dev) {
        assert(dataObject.getClass().getName().equals(HashMap.class.getName()))  : "!!data mismatch!!";

        Scan_parametersData scanParamData = new Scan_parametersData();
        scanParamData.getScan_parameters().setDensity(0);
        scanParamData.getScan_parameters().setBinding_direction("left");
        scanParamData.getScan_parameters().setUser_defined_width(null);
        scanParamData.getScan_parameters().setUser_defined_length(null);
        scanParamData.getScan_parameters().setTop_offset(null);
        scanParamData.getScan_parameters().setContrast(null);
        scanParamData.getScan_parameters().setSharpness(null);

        // Continuous ADF scanning is set to 'on' only when the device reports the extra ADF
        // capability. Otherwise the field is null rather than an explicit off value.
        if (dev.deviceCommon1.scan_capa_extra_values_adf) {
            scanParamData.getScan_parameters().setAdf_continuous_scan("on");
        }else {
            scanParamData.getScan_parameters().setAdf_continuous_scan(null);
        }
        // ---------------------------------------------------
        // get value
        // ---------------------------------------------------
        String val;
        // HashMapにcastする
        HashMap<String,Object> dataPC = (HashMap<String,Object> )Util.autoCast(dataObject);
        val = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.COLOR_MODE);
        scanParamData.getScan_parameters().setColor_mode(val);

        // The unmapped option value is fetched again, so the document type follows the original
        // PaperCut setting rather than the converted one. Only black-and-white yields 'text'; gray
        // and any other value, such as color, give 'text&image'.
        ArrayList<String> orgValue = getSelectedScanParams(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.COLOR_MODE);         // 元の値

        /*
         * Set text (BW) to text
         * Set text&image (Grayscale) to text&image
         * Set text&image (Color) to text&image
         */
        if ( orgValue.contains(Util.EpsonHelloConstants.scancolorPapeCut.BANDW.toString()) ) {
            scanParamData.getScan_parameters().setDocument_type("text");
        }else if ( orgValue.contains(Util.EpsonHelloConstants.scancolorPapeCut.GRAY.toString()) ){
            scanParamData.getScan_parameters().setDocument_type("text&image");
        }else {
            scanParamData.getScan_parameters().setDocument_type("text&image");
        }

        // The mapped DPI must be a decimal integer string. Anything else, null included, makes
        // Integer.parseInt throw NumberFormatException.
        val = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.DPI);
        scanParamData.getScan_parameters().setResolution(Integer.parseInt(val));

        val = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.PAPER_SIZE);
        scanParamData.getScan_parameters().setDocument_size(val);

        val = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.ORIENTATION);
        scanParamData.getScan_parameters().setOrientation(val);


        val = getSelectedScanParamMapped(dataPC,Util.EpsonHelloConstants.scanparamPapeCut.DUPLEX);
        scanParamData.getScan_parameters().setTwo_sided(val);

        return scanParamData;

    }


    /**
     * Resolves the selected option for the key and passes its value, as a one-element list,
     * through convertScanParam to get the device-side string.
     */
    private String getSelectedScanParamMapped(
            HashMap<String, Object> dataPC , Util.EpsonHelloConstants.scanparamPapeCut key) {

        ArrayList<String> targetValue = getSelectedScanParams(dataPC, key);
        String val = Util.EpsonHelloConstants.convertScanParam(targetValue);
        return val;
    }
    /**
     * Reads the value stored directly under the key's string form, with no option list. A missing
     * key puts a single null element into the list given to convertScanParam.
     */
    private String getScanParamMapped(
            HashMap<String, Object> dataPC , Util.EpsonHelloConstants.scanparamPapeCut key) {

        ArrayList<String> targetValue = new ArrayList<String>(Arrays.asList((String)dataPC.get(key.toString())));
        return Util.EpsonHelloConstants.convertScanParam(targetValue);
    }
    /**
     * The map stores the chosen index as a string under '<key>.selected' and the choices as an
     * Object array under '<key>.options', each element being a map with a 'value' string. Example:
     * '.selected' = "2" returns a list holding only options[2]'s value. A missing, negative or
     * non-numeric index throws NumberFormatException, and an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    private ArrayList<String> getSelectedScanParams(
            HashMap<String,Object> dataPC , Util.EpsonHelloConstants.scanparamPapeCut key)
    {
        int selected = Integer.parseUnsignedInt((String)dataPC.get(key + ".selected"));
        Object [] options = (Object[])dataPC.get(key + ".options");
        HashMap<String, Object> selectedOption = (HashMap<String, Object>)Util.autoCast(options[selected]);
        String values = (String)selectedOption.get("value");
        ArrayList<String> targetValue = new ArrayList<String>(Arrays.asList(values));
        return targetValue;

    }
}
