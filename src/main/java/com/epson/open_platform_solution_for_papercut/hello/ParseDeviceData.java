/*
 * Builds typed device data objects from the events of a streaming JSON parser. As the base parser
 * reports keys and values, this subclass decides which data object each key opens and where each
 * value is stored. keyNameWork calls checkDataSection, which does one of two things: it appends a
 * new top-level object to the shared array list, or it attaches a nested object to the current job
 * entry and records that object's class name in curKey.className. The value callbacks then call
 * setDataSection, which finds the current object through getDataObject and hands the value to a
 * per-type setter chosen by that object's simple class name. Every setter writes into the last
 * entry of array, or into the last element of a list holder, so an object must be opened before
 * its values arrive.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.authorizeState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobstate;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobtype;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.native_screen_auth;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceCapabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.IDCardStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.LargeFormatPaperInformationData;
import com.epson.open_platform_solution_for_papercut.hello.data.NativeScreenAuthenticationData;
import com.epson.open_platform_solution_for_papercut.hello.data.PrintInformationData;
import com.epson.open_platform_solution_for_papercut.hello.data.PrintingInformationData;
import com.epson.open_platform_solution_for_papercut.hello.data.QueryOperationData;
import com.epson.open_platform_solution_for_papercut.hello.data.ScanInformationData;
import com.epson.open_platform_solution_for_papercut.hello.data.SurfaceCountData;

import java.util.ArrayList;

import javax.json.stream.JsonParser.Event;

import org.slf4j.Logger;

/**
 * Receives callbacks from AbstractJsonParse and keeps its results in the inherited array list, one
 * object or list holder per opened top-level section, in the order the sections were opened.
 */
public class ParseDeviceData extends AbstractJsonParse {
    private Logger log = Util.getLogger(this);

    /**
     * Gives the base class the key first; only when it returns false does checkDataSection try to
     * open a data section, so the result is true when either of them returns true.
     */
    @Override
    boolean keyNameWork() {
        if (super.keyNameWork())
            return true;

        return this.checkDataSection();
    }

    /**
     * Strings go through the base handler first and are then stored by setDataSection in the
     * current data object.
     */
    @Override
    void valueStringWork(String value) {
        super.valueStringWork(value);
        this.setDataSection(value);
    }

    /**
     * The int is autoboxed to Integer, which is why the setters below cast numeric values with
     * (Integer); unlike valueStringWork, the base method is not called here.
     */
    @Override
    void valueNumber(int value) {
        this.setDataSection(value);
    }

    /**
     * The boolean arrives boxed as Boolean, matching the (Boolean) casts in setters such as
     * setCancelable and setTwo_sided.
     */
    @Override
    void valueBoolan(boolean value) {
        this.setDataSection(value);
    }

    /**
     * Decides from the name on top of curInfo whether the current JSON entry opens a data section.
     * For plain object sections, a non-array entry appends a new holder to array and returns true,
     * while an array entry under such a name returns false and creates nothing. Nested job
     * sections (print, scan, large format, surfaces) are attached to the current job entry instead
     * of array.
     */
    @Override
    boolean checkDataSection() {
        curObj cur = curInfo.peek();
        HelloKey hKey = HelloKey.getEnum(cur.name);
        switch (hKey) {
        case DEVICE_CAPABILITIES:
            if(!cur.array) {
                array.add(new DeviceCapabilitiesData());
                return true;
            }
            return false;
        case DEVICE_STATE:
            if(!cur.array) {
                array.add(new DeviceStateData());
                return true;
            }
            return false;
        case AUTHORIZATION:
            if(!cur.array) {
                array.add(new AuthorizationData());
                return true;
            }
            return false;
        // Job log arrives in two steps: the array entry appends an empty JobLogArrayList, and each
        // object element afterwards appends a new JobLogData to it. The array step must therefore
        // come before its elements, because the element step casts the last item of array to the
        // holder type.
        case JOB_LOG:
            if(cur.array) {
                array.add(new JobLogArrayList());
            } else {
                ((JobLogArrayList) array.get(array.size()-1)).add(new JobLogData());
                // curKey.className marks which object the coming values belong to; the nested
                // section helpers below replace it with their own class name.
                curKey.className = JobLogData.class.getSimpleName();
            }
            return true;
        // Same two-step scheme as job log, with a JobStateArrayList holding JobStateData entries.
        case JOB_STATE:
            if(cur.array) {
                array.add(new JobStateArrayList());
            } else {
                ((JobStateArrayList) array.get(array.size()-1)).add(new JobStateData());
                curKey.className = JobStateData.class.getSimpleName();
            }
            return true;
        case IDCARD_STATE:
            if(!cur.array) {
                array.add(new IDCardStateData());
                return true;
            }
            return false;
        case PRINTING_INFO:
            if(!cur.array) {
                array.add(new PrintingInformationData());
                return true;
            }
            return false;
        // Print, large format, scan and surfaces sections are accepted only inside a job log or
        // job state entry (surfaces also inside printing information); each helper attaches the
        // new object to the entry returned by getDataObject.
        case PRINT_INFO:
            if(!cur.array) {
                return setPrintInformationData();
            }
            return false;
        case LARGE_FORMAT_PAPER_INFO:
            if(!cur.array) {
                return setLargeFormatPaperInformationData();
            }
            return false;
        case SCAN_INFO:
            if(!cur.array) {
                return setScanInformationData();
            }
            return false;
        case SURFACES:
            if(!cur.array) {
                return setSurFacesData();
            }
            return false;
        case QUERY_OPERATION:
            if(!cur.array) {
                array.add(new QueryOperationData());
                return true;
            }
            return false;
        case NATIVE_SCREEN_AUTH:
            if(!cur.array) {
                array.add(new NativeScreenAuthenticationData());
                return true;
            }
            return false;
        // The array entry gives the last item of array, which must be a
        // NativeScreenAuthenticationData, a new empty domain list; a non-array entry adds the
        // entry's own name as a domain and returns false.
        case DOMAIN_LIST:
            if(cur.array) {
                ((NativeScreenAuthenticationData) array.get(array.size()-1)).setDomain_list(new ArrayList<String>());
                return true;
            } else {
                ((NativeScreenAuthenticationData) array.get(array.size()-1)).addDomain(cur.name);
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * Attaches a fresh ScanInformationData to the current job entry and sets curKey.className so
     * later values reach it through setScanInformationData(T, ScanInformationData). Only
     * JobLogData and JobStateData carry scan info; any other current object fails the assertion
     * when assertions are enabled and otherwise returns false, so checkDataSection reports the key
     * as not handled.
     */
    private boolean setScanInformationData() {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "JobLogData":
            ((JobLogData) dataClass).setScan_info(new ScanInformationData());
            curKey.className = ScanInformationData.class.getSimpleName();
            break;
        case "JobStateData":
            ((JobStateData) dataClass).setScan_info(new ScanInformationData());
            curKey.className = ScanInformationData.class.getSimpleName();
            break;
        default:
            assert false;
            return false;
        }
        return true;
    }

    /**
     * Same pattern as the scan helper, for PrintInformationData: sets a new object on the current
     * job entry and points curKey.className at it.
     */
    private boolean setPrintInformationData() {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "JobLogData":
            ((JobLogData) dataClass).setPrint_info(new PrintInformationData());
            curKey.className = PrintInformationData.class.getSimpleName();
            break;
        case "JobStateData":
            ((JobStateData) dataClass).setPrint_info(new PrintInformationData());
            curKey.className = PrintInformationData.class.getSimpleName();
            break;
        default:
            assert false;
            return false;
        }
        return true;
    }

    /**
     * Same pattern for LargeFormatPaperInformationData. This no-argument overload differs from the
     * two-argument setLargeFormatPaperInformationData below, which writes values into the object
     * created here.
     */
    private boolean setLargeFormatPaperInformationData() {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "JobLogData":
            ((JobLogData) dataClass).setLarge_format_paper_info(new LargeFormatPaperInformationData());
            curKey.className = LargeFormatPaperInformationData.class.getSimpleName();
            break;
        case "JobStateData":
            ((JobStateData) dataClass).setLarge_format_paper_info(new LargeFormatPaperInformationData());
            curKey.className = LargeFormatPaperInformationData.class.getSimpleName();
            break;
        default:
            assert false;
            return false;
        }
        return true;
    }

    /**
     * Unlike the single nested sections, surfaces is a list: each opened surfaces object appends
     * another SurfaceCountData, and the value setters always write into the last one. For example,
     * a job with two surface entries ends with two SurfaceCountData items, the first filled before
     * the second was appended.
     */
    private boolean setSurFacesData() {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "JobLogData":
            ((JobLogData) dataClass).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        case "JobStateData":
            ((JobStateData) dataClass).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        // PrintingInformationData is itself a top-level section, so the last item of array is the
        // same object getDataObject returned here.
        case "PrintingInformationData":
            ((PrintingInformationData) array.get(array.size()-1)).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        default:
            assert false;
            return false;
        }
        return true;
    }

    /**
     * Routes one scalar value to the current data object by comparing its simple class name
     * against fixed strings, so renaming a data class without updating these cases sends its
     * values to the default branch, where they are dropped. array must hold at least one object,
     * since getDataObject reads its last item.
     */
    @Override
    <T> void setDataSection(T dataValue) {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "DeviceCapabilitiesData":
            setDeviceCapabilitiesData((DeviceCapabilitiesData) dataClass, dataValue);
            break;
        case "DeviceStateData":
            assert curKey.type.equals(Event.VALUE_STRING);
            setDeviceStateData((DeviceStateData) dataClass, (String) dataValue);
            break;
        case "AuthorizationData":
            setAuthorizationData((AuthorizationData) dataClass, dataValue);
            break;
        case "JobLogData":
            setJobLogData((JobLogData) dataClass, dataValue);
            break;
        case "JobStateData":
            setJobStateData((JobStateData) dataClass, dataValue);
            break;
        case "IDCardStateData":
            setIDCardStateData((IDCardStateData) dataClass, dataValue);
            break;
        case "PrintingInformationData":
            setPrintingInformationData((PrintingInformationData) dataClass, dataValue);
            break;
        // Query operation and native screen auth values are cast to String here, so these sections
        // expect string values only.
        case "QueryOperationData" :
            setQueryOperationData((QueryOperationData) dataClass, (String) dataValue);
            break;
        case "NativeScreenAuthenticationData" :
            setNativeScreenAuthenticationData((NativeScreenAuthenticationData) dataClass, (String) dataValue);
            break;
        default:
            break;
        }
    }

    // For job log / job state lists, the current object is the last entry of the list
    @Override
    protected Object getDataObject() {
        // Example: with array = [DeviceStateData, JobLogArrayList[a, b]] the last item is a
        // holder, so element b is returned; with array = [DeviceStateData] that object is returned
        // as is. An empty holder fails the assertion when assertions are enabled.
        int lastPos = array.size()-1;
        Object dataClass = array.get(lastPos);
        String className = dataClass.getClass().getSimpleName();
        if(className.equals(JobStateArrayList.class.getSimpleName()) ||
                className.equals(JobLogArrayList.class.getSimpleName())) {
            lastPos = ((ArrayList<?>) dataClass).size()-1;
            assert lastPos >= 0;
            dataClass = ((ArrayList<?>) dataClass).get(lastPos);
        }
        return dataClass;
    }

    /**
     * Values at level 3 belong to a nested section of the job log entry, chosen by the class name
     * that checkDataSection's helpers stored in curKey.className; a null name drops the value. At
     * other levels the values are fields of the entry itself, matched by the HelloKey of the
     * current key.
     */
    private <T> void setJobLogData(JobLogData jobLogData, T dataValue) {
        if(curKey.level == 3) {
            if(curKey.className == null) {
                return;
            }
            if(curKey.className.equals(SurfaceCountData.class.getSimpleName())) {
                // The surfaces list is filled one SurfaceCountData at a time, so the value goes to
                // the item most recently appended by setSurFacesData.
                int lastPos = jobLogData.getSurfaces().size()-1;
                SurfaceCountData dataClass = (SurfaceCountData) jobLogData.getSurfaces().get(lastPos);
                setSurFaceCountData(dataValue, dataClass);
            } else if(curKey.className.equals(PrintInformationData.class.getSimpleName())) {
                PrintInformationData dataClass = jobLogData.getPrint_info();
                setPrintInformationData(dataValue, dataClass);
            } else if(curKey.className.equals(LargeFormatPaperInformationData.class.getSimpleName())) {
                LargeFormatPaperInformationData dataClass = jobLogData.getLarge_format_paper_info();
                setLargeFormatPaperInformationData(dataValue, dataClass);
            } else if(curKey.className.equals(ScanInformationData.class.getSimpleName())) {
                ScanInformationData dataClass = jobLogData.getScan_info();
                setScanInformationData(dataValue, dataClass);
            }
        } else {
            // Numeric fields use (Integer) because valueNumber boxes ints; STATE is converted
            // through jobstate.getEnum, while JOB_TYPE is kept as the raw string here, unlike in
            // setJobStateData.
            HelloKey hKey = HelloKey.getEnum(curKey.key);
            switch (hKey) {
            case SEQUENTIAL_NUMBER:
                jobLogData.setSequential_number((Integer) dataValue);
                break;
            case JOB_ID:
                jobLogData.setJob_id((Integer) dataValue);
                break;
            case USER_ID:
                jobLogData.setUser_id((String) dataValue);
                break;
            case SSO_USER_ID:
                jobLogData.setSso_user_id((String) dataValue);
                break;
            case LOGGED_IN_SERVER:
                jobLogData.setLogged_in_server((String) dataValue);
                break;
            case START_TIME:
                jobLogData.setStart_time((String) dataValue);
                break;
            case STATE:
                jobLogData.setState(jobstate.getEnum((String) dataValue));
                break;
            case ABORTED_REASON:
                jobLogData.setAborted_reason((String) dataValue);
                break;
            case JOB_TYPE:
                jobLogData.setJob_type((String) dataValue);
                break;
            case NUM_SHEETS:
                jobLogData.setNum_sheets((Integer) dataValue);
                break;
            case NUM_IMPRESSIONS:
                jobLogData.setNum_impressions((Integer) dataValue);
                break;
            case LAST_PAGE_SIZE:
                jobLogData.setLast_page_size((String) dataValue);
                break;
            case JOB_TAG:
                jobLogData.setJob_tag((String) dataValue);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Mirrors setJobLogData for job state entries. The differences are in the top-level keys:
     * there is no SEQUENTIAL_NUMBER, START_TIME or ABORTED_REASON, there is an extra boolean
     * CANCELABLE, and JOB_TYPE is converted with jobtype.getEnum.
     */
    private <T> void setJobStateData(JobStateData jobStateData, T dataValue) {
        if(curKey.level == 3) {
            if(curKey.className == null) return;
            if(curKey.className.equals(SurfaceCountData.class.getSimpleName())) {
                int lastPos = jobStateData.getSurfaces().size()-1;
                SurfaceCountData dataClass = (SurfaceCountData) jobStateData.getSurfaces().get(lastPos);
                setSurFaceCountData(dataValue, dataClass);
            } else if(curKey.className.equals(PrintInformationData.class.getSimpleName())) {
                PrintInformationData dataClass = jobStateData.getPrint_info();
                setPrintInformationData(dataValue, dataClass);
            } else if(curKey.className.equals(LargeFormatPaperInformationData.class.getSimpleName())) {
                LargeFormatPaperInformationData dataClass = jobStateData.getLarge_format_paper_info();
                setLargeFormatPaperInformationData(dataValue, dataClass);
            } else if(curKey.className.equals(ScanInformationData.class.getSimpleName())) {
                ScanInformationData dataClass = jobStateData.getScan_info();
                setScanInformationData(dataValue, dataClass);
            }
        } else {
            HelloKey hKey = HelloKey.getEnum(curKey.key);
            switch (hKey) {
            case JOB_ID:
                jobStateData.setJob_id((Integer) dataValue);
                break;
            case USER_ID:
                jobStateData.setUser_id((String) dataValue);
                break;
            case SSO_USER_ID:
                jobStateData.setSso_user_id((String) dataValue);
                break;
            case LOGGED_IN_SERVER:
                jobStateData.setLogged_in_server((String) dataValue);
                break;
            case STATE:
                jobStateData.setState(jobstate.getEnum((String) dataValue));
                break;
            case JOB_TYPE:
                jobStateData.setJob_type(jobtype.getEnum((String) dataValue));
                break;
            case NUM_SHEETS:
                jobStateData.setNum_sheets((Integer) dataValue);
                break;
            case NUM_IMPRESSIONS:
                jobStateData.setNum_impressions((Integer) dataValue);
                break;
            case LAST_PAGE_SIZE:
                jobStateData.setLast_page_size((String) dataValue);
                break;
            case JOB_TAG:
                jobStateData.setJob_tag((String) dataValue);
                break;
            case CANCELABLE:
                jobStateData.setCancelable((Boolean) dataValue);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Fills scan info fields by HelloKey; keys other than the four destinations listed are
     * ignored, and each of the four expects a string value.
     */
    private <T> void setScanInformationData(T dataValue, ScanInformationData dataClass) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case DESTINATION:
            dataClass.setDestination((String) dataValue);
            break;
        case FAX_TO:
            dataClass.setFax_to((String) dataValue);
            break;
        case EMAIL_TO:
            dataClass.setEmail_to((String) dataValue);
            break;
        case FOLDER_TO:
            dataClass.setFolder_to((String) dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * Only the document name and the document user name are taken from print info; anything else
     * under it is ignored.
     */
    private <T> void setPrintInformationData(T dataValue, PrintInformationData dataClass) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case DOCUMENT_NAME:
            dataClass.setDocument_name((String) dataValue);
            break;
        case DOCUMENT_USERNAME:
            dataClass.setDocument_username((String) dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * COLOR is read as a boolean and the width and length fields as integers, matching the boxed
     * types passed by valueBoolan and valueNumber.
     */
    private <T> void setLargeFormatPaperInformationData(T dataValue, LargeFormatPaperInformationData dataClass) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case COLOR:
            dataClass.setColor((Boolean) dataValue);
            break;
        case MAX_PAPER_WIDTH:
            dataClass.setMax_paper_width((Integer) dataValue);
            break;
        case TOTAL_PAPER_LENGTH:
            dataClass.setTotal_paper_length((Integer) dataValue);
            break;
        case MAX_PRINTED_AREA_WIDTH:
            dataClass.setMax_printed_area_width((Integer) dataValue);
            break;
        case TOTAL_PRINTED_AREA_LENGTH:
            dataClass.setTotal_printed_area_length((Integer) dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * Printing information stores no scalar fields of its own: every value goes to the last
     * SurfaceCountData in its surfaces list. A surfaces object must therefore have been opened
     * first, since with an empty list the index would be -1.
     */
    private <T> void setPrintingInformationData(PrintingInformationData printingInformationData, T dataValue) {
        int lastPos = printingInformationData.getSurfaces().size()-1;
        SurfaceCountData dataClass = (SurfaceCountData) printingInformationData.getSurfaces().get(lastPos);
        setSurFaceCountData(dataValue, dataClass);
    }

    /**
     * Shared by job log, job state and printing information surfaces; COLOR and TWO_SIDED expect
     * booleans, PAPER_SIZE a string and NUM_SURFACES an integer.
     */
    private <T> void setSurFaceCountData(T dataValue, SurfaceCountData dataClass) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case COLOR:
            dataClass.setColor((Boolean) dataValue);
            break;
        case PAPER_SIZE:
            dataClass.setPaper_size((String) dataValue);
            break;
        case TWO_SIDED:
            dataClass.setTwo_sided((Boolean) dataValue);
            break;
        case NUM_SURFACES:
            dataClass.setNum_surfaces((Integer) dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * TOUCH_COUNT is taken as an integer and CARD_VALUE as a string; other keys under the ID card
     * state are ignored.
     */
    private <T> void setIDCardStateData(IDCardStateData idCardStateData, T dataValue) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case TOUCH_COUNT:
            idCardStateData.setTouch_count((Integer) dataValue);
            break;
        case CARD_VALUE:
            idCardStateData.setCard_value((String) dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * STATE is converted with authorizeState.getEnum; LOGGED_IN_SERVER is the one string field
     * here without a type assertion.
     */
    private <T> void setAuthorizationData(AuthorizationData authorizationData, T dataValue) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case USER_ID:
            assert curKey.type.equals(Event.VALUE_STRING);
            authorizationData.setUser_id((String) dataValue);
            break;
        case SSO_USER_ID:
            assert curKey.type.equals(Event.VALUE_STRING);
            authorizationData.setSso_user_id((String) dataValue);
            break;
        case LOGGED_IN_SERVER:
            authorizationData.setLogged_in_server((String) dataValue);
            break;
        case STATE:
            assert curKey.type.equals(Event.VALUE_STRING);
            authorizationData.setState(authorizeState.getEnum((String) dataValue));
            break;
        // Each string element of the available functions array is appended in arrival order, so
        // the list grows by one per element.
        case AVAILABLE_FUNCTIONS:
            assert curKey.arrayLevel > 0;
            authorizationData.getAvailable_functions().add((String) dataValue);
            break;
         default:
            break;
        }
    }

    /**
     * Printer, scanner, screen and system are converted with deviceState.getEnum; the selected
     * server is kept as the raw string.
     */
    private void setDeviceStateData(DeviceStateData stateData, String dataValue) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case PRINTER:
            stateData.setPrinter(deviceState.getEnum(dataValue));
            break;
        case SCANNER:
            stateData.setScanner(deviceState.getEnum(dataValue));
            break;
        case SCREEN:
            stateData.setScreen(deviceState.getEnum(dataValue));
            break;
        case SELECTED_SERVER:
            stateData.setSelected_server(dataValue);
            break;
        case SYSTEM:
            stateData.setSystem(deviceState.getEnum(dataValue));
            break;
        default:
            break;
        }
    }


    /**
     * The assertions record the expected JSON type of each key and run only when assertions are
     * enabled; without them, a value of another type meets the cast directly, which throws
     * ClassCastException for a mismatch.
     */
    private <T> void setDeviceCapabilitiesData(DeviceCapabilitiesData capabilitiesData, T dataValue) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){

        case DEVICE_ID:
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.setDevice_id((String) dataValue);
            break;
        case CONFIG_TAG:
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.setConfig_tag((String) dataValue);
            break;
        case PLATFORM_VERSION:
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.setPlatform_version((String) dataValue);
            break;
        case FIRMWARE_VERSION:
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.setFirmware_version((String) dataValue);
            break;
        case SETTING_LANGUAGE:
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.setSetting_language((String) dataValue);
            break;
        case SCREEN_HORIZONTAL_PIXEL:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.setScreen_horizontal_pixel((Integer) dataValue);
            break;
        case SCREEN_VERTICAL_PIXEL:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.setScreen_vertical_pixel((Integer) dataValue);
            break;
        case SCREEN_HORIZONTAL_MICRONS:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.setScreen_horizontal_microns((Integer) dataValue);
            break;
        case SCREEN_VERTICAL_MICRONS:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.setScreen_vertical_microns((Integer) dataValue);
            break;
        // Supporting functions arrive as array elements, one call per element, and each is
        // appended to the list from getSupporting_functions.
        case SUPPORTING_FUNCTIONS:
            assert curKey.arrayLevel > 0;
            assert curKey.type.equals(Event.VALUE_STRING);
            capabilitiesData.getSupporting_functions().add((String) dataValue);
            break;
        // Both scan password limits are written through the object returned by
        // getScan_password_max_size rather than replacing it.
        case SCAN_PASSWORD_MAX_SIZE_SCAN_TO_FOLDER:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.getScan_password_max_size().setScan_to_folder((Integer)dataValue);
            break;
        case SCAN_PASSWORD_MAX_SIZE_SCAN_TO_EMAIL:
            assert curKey.type.equals(Event.VALUE_NUMBER);
            capabilitiesData.getScan_password_max_size().setScan_to_email((Integer)dataValue);
            break;
        default:
            break;
        }
    }

    /**
     * Only SCAN_QUERY is read, converted with scanquery.getEnum; setDataSection has already cast
     * the value to String before calling.
     */
    private <T> void setQueryOperationData(QueryOperationData queryOperationData, String dataValue) {
        HelloKey hKey = HelloKey.getEnum(curKey.key);
        switch(hKey){
        case SCAN_QUERY:
            assert curKey.type.equals(Event.VALUE_STRING);
            queryOperationData.setScan_query(scanquery.getEnum((String)dataValue));
            break;
        default:
            break;
        }
    }

    /**
     * Appends a new SurfaceCountData to the current job entry, or to the last
     * PrintingInformationData, and points curKey.className at it, with the same cases and results
     * as setSurFacesData.
     */
    private boolean setDomainList() {
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();
        switch(className) {
        case "JobLogData":
            ((JobLogData) dataClass).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        case "JobStateData":
            ((JobStateData) dataClass).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        case "PrintingInformationData":
            ((PrintingInformationData) array.get(array.size()-1)).getSurfaces().add(new SurfaceCountData());
            curKey.className = SurfaceCountData.class.getSimpleName();
            break;
        default:
            assert false;
            return false;
        }
        return true;
    }

    /**
     * Unlike the other setters, this one looks up the key with native_screen_auth.getEnum instead
     * of HelloKey.getEnum, and converts the STATE value with the same enum, so both the key names
     * and the state values come from native_screen_auth. Every listed field expects a string.
     */
    private <T> void setNativeScreenAuthenticationData(NativeScreenAuthenticationData nativeScreenAuthenticationData, T dataValue) {
        native_screen_auth hKey = native_screen_auth.getEnum(curKey.key);
        switch(hKey){
        case STATE:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setState(native_screen_auth.getEnum((String) dataValue));
            break;
        case USER_ID:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setUser_id((String) dataValue);
            break;
        case PASSWORD:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setPassword((String) dataValue);
            break;
        case DOMAIN:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setDomain((String) dataValue);
            break;
        case ID_NUMBER:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setId_number((String) dataValue);
            break;
        case PIN:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setPin((String) dataValue);
            break;
        case CARD_ID:
            assert curKey.type.equals(Event.VALUE_STRING);
            nativeScreenAuthenticationData.setCard_id((String) dataValue);
            break;
        default:
            break;
        }
    }

}
