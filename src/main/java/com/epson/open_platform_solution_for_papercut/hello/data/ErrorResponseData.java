/*
 * Holds the error cause and its reason as two separate enum values for an error response. Neither
 * is checked against the other, and both stay null until their setters are called.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

/**
 * Hello全般でエラーがあった際のレスポンス
 */
public class ErrorResponseData {

    /**
     *エラー原因
     */
    private Util.EpsonHelloConstants.HelloError error;

    /**
     * reason値
     */
    private Util.EpsonHelloConstants.HelloErrorReason reason;

    public Util.EpsonHelloConstants.HelloError getError() {
        return error;
    }

    public void setError(Util.EpsonHelloConstants.HelloError error) {
        this.error = error;
    }

    public Util.EpsonHelloConstants.HelloErrorReason getReason() {
        return reason;
    }

    public void setReason(Util.EpsonHelloConstants.HelloErrorReason reason) {
        this.reason = reason;
    }
}
