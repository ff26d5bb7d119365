/*
 * Builds parameter objects for a scan request (e-mail, folder, file and scan settings), each
 * filled with fixed values. Each method creates one data object and fills its required fields.
 * Optional fields are filled only when the option argument asks, by casting the inner parameters
 * object to its optional subtype. Folder data for FTP takes the local address from
 * PrinterNotification. It takes credentials, port and transfer mode from FtpUserManager and
 * UtilFtp static values.
 */
package com.epson.open_platform_solution_for_papercut.hello.data.set;

import com.epson.open_platform_solution_for_papercut.PrinterNotification;
import com.epson.open_platform_solution_for_papercut.UtilFtp;
import com.epson.open_platform_solution_for_papercut.ftp.support.FtpUserManager;
import com.epson.open_platform_solution_for_papercut.hello.data.Email_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.File_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.Folder_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_parametersData;

import java.util.ArrayList;

public class scanAPI_parametersDataSet {
    /**
     * Destinations, subject and size limit are set on every call; account, domain, password and
     * sender address only when option is true.
     */
    public static Email_parametersData setEmailTestdata(boolean option){
        Email_parametersData emailData = new Email_parametersData(option);
        //必須
        emailData.getEmail_parameters().setDestinations(new ArrayList<String>() {{ add("recipient1@mail.example"); add("recipient2@mail.example"); }});
        emailData.getEmail_parameters().setSubject("meeting memo");
        emailData.getEmail_parameters().setAttachment_size_limit(5000000);
        //option
        if(option) {
            // Relies on Email_parametersData(true) having built an email_parametersOpt; any other
            // subtype makes this cast throw ClassCastException.
            Email_parametersData.email_parametersOpt emailDataOpt = (Email_parametersData.email_parametersOpt) emailData.getEmail_parameters();
            emailDataOpt.setAccount("user1");
            emailDataOpt.setDomain("domain");
            emailDataOpt.setPassword("passeord");
            emailDataOpt.setSender_email_address("sender@mail.example");
        }
        return emailData;
    }

    /**
     * Option 1 yields CIFS settings and option 2 FTP settings; any other value returns the object
     * with no folder fields set. passlength matters only for option 2: 70 selects the ftpUser70
     * credentials, and any other value selects the default pair.
     */
    public static Folder_parametersData makeDefaultFolderData(int option, String destinationSubDir, int passlength) {
        Folder_parametersData folderParamData = new Folder_parametersData(option);
        Folder_parametersData.folder_parameters folderdata = folderParamData.getFolder_parameters();
        if(option==1) {
            folderdata.setProtocol("cifs");
            folderdata.setDestination("//xxx.xxx.xxx.xxx/xxxxxxxxx/xxxxxxxxx/xxxx");
            //option
            ((Folder_parametersData.folder_parametersOptCifs) folderdata).setAccount("xxxxxxxxx");
            ((Folder_parametersData.folder_parametersOptCifs) folderdata).setPassword("xxxxxxxxx");
        } else if(option==2) {
            PrinterNotification pnf = PrinterNotification.getInstance();
            folderdata.setProtocol("ftp");
            folderdata.setDestination("ftp://"+pnf.getLocalIPAddress()+ "/" + destinationSubDir + "/");
            //option
            if(passlength== 70) {
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setAccount(FtpUserManager.ftpUser70);
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setPassword(FtpUserManager.ftpPassword70);
            } else {
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setAccount(FtpUserManager.ftpUser);
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setPassword(FtpUserManager.ftpPassword);
            }

            ((Folder_parametersData.folder_parametersOptFtp) folderdata).setFtp_port(UtilFtp.FTP_PORT);
            // Follows the static UtilFtp.FTP_MODE_ACTIVE flag as read at call time: true gives
            // "active", false gives "passive".
            if(UtilFtp.FTP_MODE_ACTIVE) {
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setFtp_transfer_mode("active");
            } else {
                ((Folder_parametersData.folder_parametersOptFtp) folderdata).setFtp_transfer_mode("passive");
            }
        }
        return folderParamData;
    }

    /**
     * option is a boxed Boolean unboxed by if(option), so null throws NullPointerException. True
     * adds PDF user and owner passwords plus print and modify permissions.
     */
    public static File_parametersData setFileTestData(Boolean option){
        File_parametersData fileParamData = new File_parametersData(option);
        File_parametersData.file_parameters filedata = fileParamData.getFile_parameters();
        filedata.setFile_header_name("epson");
        filedata.setFormat("pdf");
        filedata.setCompression_ratio("middle");
        //option
        if(option) {
            ((File_parametersData.file_parametersOpt) filedata).setPdf_user_password("1234");
            ((File_parametersData.file_parametersOpt) filedata).setPdf_owner_password("OwnerPassword");
            ((File_parametersData.file_parametersOpt) filedata).setPdf_user_access_permissions(new ArrayList<String>() {{ add("print"); add("modify");}});
        }
        return fileParamData;
    }

    /**
     * Takes no option, so every call gives the same settings: color, resolution 300, A4 portrait,
     * two_sided "off".
     */
    public static Scan_parametersData setScanTestData(){
        //scan_parameters
        Scan_parametersData scanParamData = new Scan_parametersData();
        Scan_parametersData.scan_parameters scandata = scanParamData.getScan_parameters();
        scandata.setColor_mode("color");
        scandata.setResolution(300);
        scandata.setDensity(0);
        scandata.setDocument_type("text&image");
        scandata.setDocument_size("iso_a4_210x297mm");
        scandata.setOrientation("portrait");
        scandata.setTwo_sided("off");
        scandata.setBinding_direction("left");
        //option
        scandata.setUser_defined_width(null);
        scandata.setUser_defined_length(null);
        scandata.setTop_offset(null);
        scandata.setContrast(null);
        scandata.setSharpness(null);
        scandata.setAdf_continuous_scan("on");
        return scanParamData;
    }
}
