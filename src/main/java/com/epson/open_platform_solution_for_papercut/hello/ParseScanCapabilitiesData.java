/*
 * Fills scan and file capability data holders from the events of a JSON reader inherited from
 * AbstractJsonParse. When the base class does not claim a key, checkDataSection looks at the top
 * entry of curInfo and appends a fresh File_capabilitiesData, Scan_capabilitiesData or
 * Invalid_combinationsData to the shared array list. String values from valueStringWork and
 * numbers from valueNumber then go to setDataSection. It picks the holder returned by
 * getDataObject by its simple class name and hands the value to one of three setters. Those
 * setters read curKey and the curInfo stack to choose the field, so curInfo must reflect the
 * current nesting when each value arrives.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.Color_mode;
import com.epson.open_platform_solution_for_papercut.hello.data.Document_size;
import com.epson.open_platform_solution_for_papercut.hello.data.File_capabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Format;
import com.epson.open_platform_solution_for_papercut.hello.data.Invalid_combinationsData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Two_sided;

import java.util.ArrayList;

public class ParseScanCapabilitiesData extends AbstractJsonParse{

    /**
     * The base class gets the first chance to claim the key, and checkDataSection runs only when
     * it declines. A key the base class accepts therefore never creates a new data holder here.
     */
    @Override
    boolean keyNameWork() {

        if(super.keyNameWork() == true){
            return true;
        }

        return checkDataSection();
    }

    /**
     * The base class handles the string before it is stored here. setDataSection casts values to
     * String or Integer depending on the target field, so a string that arrives where an Integer
     * field is expected throws ClassCastException.
     */
    @Override
    void valueStringWork(String value) {
        super.valueStringWork(value);
        setDataSection(value);
    }

    /**
     * Returns true only when a new holder is appended. The file and scan capability sections must
     * be non-array entries, while the invalid combinations section must be an array. Any other
     * name, or the wrong shape, adds nothing and returns false.
     */
    @Override
    /**
     * セットするクラスを判断する
     */
    boolean checkDataSection() {

        AbstractJsonParse.curObj cur = curInfo.peek();

        Util.EpsonHelloConstants.HelloKey  hKey = Util.EpsonHelloConstants.HelloKey.getEnum(cur.name);

        switch(hKey){
            case FILE_CAPABILITIES:
                if(cur.array == false) {
                    array.add(new File_capabilitiesData());
                    return true;
                }
                break;

            case SCAN_CAPABILITIES:
                if(cur.array == false) {
                    array.add(new Scan_capabilitiesData());
                    return true;
                }
                break;

            case INVALID_COMBINATIONS:
                // This section is accepted only when its entry is marked as an array, and the
                // single Invalid_combinationsData added here then collects every pair from it.
                if(cur.array == true) {
                    array.add(new Invalid_combinationsData());
                    return true;
                }

                break;

            default:
                break;

        }
        return false;
    }


    /**
     * 数字が来た時の処理
     * @param value 値
     */
    void valueNumber(int value){

        // The int is boxed to Integer here. The setters cast it to Integer for resolution,
        // density, contrast and sharpness, and to String for every other field, where it throws
        // ClassCastException.
        setDataSection(value);
    }

    void valueBoolan(boolean value){

    }



    <T> void setDataSection(T dataValue){

        // Dispatch is by simple class name, so a holder of any class not listed below is silently
        // ignored, and renaming a data class would stop it receiving values.
        Object dataClass = getDataObject();
        String className = dataClass.getClass().getSimpleName();

        switch (className){
            case "File_capabilitiesData":
                setFile_capabilitiesData((File_capabilitiesData) dataClass,dataValue);
                break;

            case "Scan_capabilitiesData":
                setScan_capabilitiesData((Scan_capabilitiesData) dataClass,dataValue);
                break;

            case "Invalid_combinationsData":
                setInvalid_combinationsData((Invalid_combinationsData) dataClass,dataValue);
                break;
        }
    }


    /**
     * Stores one options or default value into the matching setting of scan_capabilitiesData. Keys
     * other than OPTIONS and DEFAULT are ignored, as are settings missing from the inner switches.
     */
    private <T> void setScan_capabilitiesData(Scan_capabilitiesData scan_capabilitiesData, T dataValue){

        // The OPTIONS branch reads curInfo.get(size - 2), which is out of range with fewer than
        // two entries. The same guard also skips default values at that depth.
        if(curInfo.size() < 2){
            return;
        }
        Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);

        Util.EpsonHelloConstants.HelloKey hKeyAbove;

        // For an options element, the owning setting is the entry one below the top of curInfo;
        // for any other key, the top entry itself names it. Example: with curKey OPTIONS and the
        // entry below the top mapping to COLOR_MODE, the string is appended to
        // getColor_mode().getOptions().
        if(hKey == Util.EpsonHelloConstants.HelloKey.OPTIONS){
            hKeyAbove = Util.EpsonHelloConstants.HelloKey.getEnum(curInfo.get(curInfo.size()- 2).name);
        }else{
            hKeyAbove = Util.EpsonHelloConstants.HelloKey.getEnum(curInfo.peek().name);
        }
        switch (hKey){
            // Options are appended, so values accumulate in arrival order and duplicates are kept.
            case OPTIONS:
                switch (hKeyAbove){
                    case COLOR_MODE:
                        scan_capabilitiesData.getColor_mode().getOptions().add((String) dataValue);
                        break;

                    // Resolution, density, contrast and sharpness hold Integer values, which come
                    // through valueNumber.
                    case RESOLUTION:
                        scan_capabilitiesData.getResolution().getOptions().add((Integer) dataValue);
                        break;

                    case DENSITY:
                        scan_capabilitiesData.getDensity().getOptions().add((Integer) dataValue);
                        break;

                    case DOCUMENT_TYPE:
                        scan_capabilitiesData.getDocument_type().getOptions().add((String) dataValue);
                        break;

                    case DOCUMENT_SIZE:
                        scan_capabilitiesData.getDocument_size().getOptions().add((String) dataValue);
                        break;

                    case TWO_SIDED:
                        scan_capabilitiesData.getTwo_sided().getOptions().add((String) dataValue);
                        break;

                    case ORIENTATION:
                        scan_capabilitiesData.getOrientation().getOptions().add((String) dataValue);
                        break;

                    case BINDING_DIRECTION:
                        scan_capabilitiesData.getBinding_direction().getOptions().add((String) dataValue);
                        break;

                    case CONTRAST:
                        scan_capabilitiesData.getContrast().getOptions().add((Integer) dataValue);
                        break;

                    case SHARPNESS:
                        scan_capabilitiesData.getSharpness().getOptions().add((Integer) dataValue);
                        break;

                    case ADF_CONTINUOUS_SCAN:
                        scan_capabilitiesData.getAdf_continuous_scan().getOptions().add((String) dataValue);
                        break;
                }
                break;

            // Each default replaces any earlier default for the same setting, so the last one seen
            // wins.
            case DEFAULT:
                switch (hKeyAbove){
                    case COLOR_MODE:
                        scan_capabilitiesData.getColor_mode().setDefault((String) dataValue);
                        break;

                    case RESOLUTION:
                        scan_capabilitiesData.getResolution().setDefault((Integer) dataValue);
                        break;

                    case DENSITY:
                        scan_capabilitiesData.getDensity().setDefault((Integer) dataValue);
                        break;

                    case DOCUMENT_TYPE:
                        scan_capabilitiesData.getDocument_type().setDefault((String) dataValue);
                        break;

                    case DOCUMENT_SIZE:
                        scan_capabilitiesData.getDocument_size().setDefault((String) dataValue);
                        break;

                    case TWO_SIDED:
                        scan_capabilitiesData.getTwo_sided().setDefault((String) dataValue);
                        break;

                    case ORIENTATION:
                        scan_capabilitiesData.getOrientation().setDefault((String) dataValue);
                        break;

                    case BINDING_DIRECTION:
                        scan_capabilitiesData.getBinding_direction().setDefault((String) dataValue);
                        break;

                    case CONTRAST:
                        scan_capabilitiesData.getContrast().setDefault((Integer) dataValue);
                        break;

                    case SHARPNESS:
                        scan_capabilitiesData.getSharpness().setDefault((Integer) dataValue);
                        break;

                    case ADF_CONTINUOUS_SCAN:
                        scan_capabilitiesData.getAdf_continuous_scan().setDefault((String) dataValue);
                        break;
                }
            break;
        }
    }


    /**
     * Builds pairs of settings that may not be combined. A DOCUMENT_SIZE or FORMAT value opens a
     * new pair as key1, and a following COLOR_MODE or TWO_SIDED value completes the latest pair as
     * key2. Example: a DOCUMENT_SIZE value followed by a TWO_SIDED value yields one pair, with
     * Document_size as key1 and Two_sided as key2.
     */
    private <T> void setInvalid_combinationsData(Invalid_combinationsData invalidCombinationsData, T dataValue){

        Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);

        switch(hKey){

            // This needs a pair already opened by a DOCUMENT_SIZE or FORMAT value; with an empty
            // list, get(-1) throws IndexOutOfBoundsException. A second key2 value on the same pair
            // overwrites the first.
            case COLOR_MODE:
                ArrayList<Invalid_combinationsData.InvalidPare> pareList = invalidCombinationsData.getInvalid_combinations();
                Invalid_combinationsData.InvalidPare curPare = pareList.get(pareList.size() - 1);
                // The fresh Color_mode carries only the invalid value; its options list stays
                // empty and its default stays null.
                Color_mode colorMode = new Color_mode();
                colorMode.setInvalid((String) dataValue);
                curPare.setKey2(colorMode);
                break;

            case DOCUMENT_SIZE:
                // InvalidPare is an inner class, so it is created through the owning
                // invalidCombinationsData instance.
                Invalid_combinationsData.InvalidPare pare = invalidCombinationsData.new InvalidPare();
                Document_size document_size = new Document_size();
                document_size.setInvalid((String) dataValue);
                pare.setKey1(document_size);
                invalidCombinationsData.getInvalid_combinations().add(pare);
                break;

            case TWO_SIDED:
                pareList = invalidCombinationsData.getInvalid_combinations();
                curPare = pareList.get(pareList.size() - 1);
                Two_sided two_sided = new Two_sided();
                two_sided.setInvalid((String) dataValue);
                curPare.setKey2(two_sided);
                break;

            case FORMAT:
                pare = invalidCombinationsData.new InvalidPare();
                Format format = new Format();
                format.setInvalid((String) dataValue);
                pare.setKey1(format);
                invalidCombinationsData.getInvalid_combinations().add(pare);
                break;

            default:
            break;
        }

    }

    /**
     * Works like setScan_capabilitiesData for the file section but fills only format and
     * compression_ratio, both as strings, so a number reaching either throws ClassCastException.
     */
    private <T> void setFile_capabilitiesData(File_capabilitiesData fileCapabilitiesData, T dataValue){

        // Same guard as the scan setter, because the OPTIONS branch reads the second entry from
        // the top of curInfo.
        if(curInfo.size() < 2){
            return;
        }

        Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);

        Util.EpsonHelloConstants.HelloKey hKeyAbove;

        if(hKey == Util.EpsonHelloConstants.HelloKey.OPTIONS){
            hKeyAbove = Util.EpsonHelloConstants.HelloKey.getEnum(curInfo.get(curInfo.size()- 2).name);
        }else{
            hKeyAbove = Util.EpsonHelloConstants.HelloKey.getEnum(curInfo.peek().name);
        }
        switch (hKey){
            case OPTIONS:
                switch (hKeyAbove){
                    case FORMAT:
                        fileCapabilitiesData.getFormat().getOptions().add((String) dataValue);
                        break;

                    case COMPRESSION_RATIO:
                        fileCapabilitiesData.getCompression_ratio().getOptions().add((String) dataValue);
                        break;
                }
                break;

            case DEFAULT:
                switch (hKeyAbove){
                    case FORMAT:
                        fileCapabilitiesData.getFormat().setDefault((String) dataValue);
                        break;

                    case COMPRESSION_RATIO:
                        fileCapabilitiesData.getCompression_ratio().setDefault((String) dataValue);
                        break;
                }
                break;
        }
    }

    /**
     * Supplies the holder that setDataSection dispatches on; here it is the base class's getObject
     * result.
     */
    protected Object getDataObject() {
        Object dataClass = getObject();
        return dataClass;
    }
}
