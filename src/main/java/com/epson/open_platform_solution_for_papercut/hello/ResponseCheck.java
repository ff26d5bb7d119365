/*
 * Scans a response body for an error object and captures any job_id number seen while parsing.
 * errorOccurred resets job_id to -1, runs parseData, and reports an error when Util.getDataObject
 * finds an ErrorResponseData among the results. getJob_id then returns the captured id, or -1 when
 * none arrived.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;

public class ResponseCheck extends AbstractJsonParse {

    /**
     * Stays -1 unless a JOB_ID number arrives during the current errorOccurred call.
     */
    int job_id = -1;

    public int getJob_id() {
        return job_id;
    }


    @Override
    boolean keyNameWork(){


        if(super.keyNameWork() == true){
            return true;
        }

        // Apart from keys the base class accepts, only JOB_ID is accepted; every other key returns
        // false.
        Util.EpsonHelloConstants.HelloKey  hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);

        switch(hKey){
            case JOB_ID:
                return true;

            default:
                return false;
        }
    }

    @Override
    void valueNumber(int value){

        Util.EpsonHelloConstants.HelloKey  hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);

        switch(hKey){
            case JOB_ID:
                job_id = value;
                break;

            default:
                break;
        }
    }

    @Override
    void valueBoolan(boolean value){

    }

    public boolean errorOccurred(String json){
        job_id = -1;
        ErrorResponseData ret = (ErrorResponseData) Util.getDataObject("ErrorResponseData", parseData(json));
        if(ret != null){
            return true;
        }
        return false;
    }

    <T> void setDataSection(T dataValue){

    }

    /**
     * チェック必要なキーか？
     * @return boolean
     */
    boolean checkDataSection(){

        if(super.keyNameWork() == true){
            return true;
        }

        return false;
    }

    @Override
    protected Object getDataObject() {
        return getObject();
    }
}
