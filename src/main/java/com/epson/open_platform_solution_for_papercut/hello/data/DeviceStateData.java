/*
 * Carries the states of a device's printer, scanner, screen and system plus a selected server
 * string, all filled through setters. Every field starts null. The only logic, cannotProcessJobs,
 * reads just the printer and scanner states to decide whether new jobs should be refused.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

/**
 * Hello'POSTscandevicestateのレスポンスリクエストに使用
 */
public class DeviceStateData {

    /**
     * printerデバイスの状態
     */
    private Util.EpsonHelloConstants.deviceState printer;
    /**
     * スキャナーデバイスの状態
     */
    private Util.EpsonHelloConstants.deviceState scanner;
    /**
     * スクリーンデバイスの状態
     */
    private Util.EpsonHelloConstants.deviceState screen;

    /**
     * A free-form string, unlike the four device-state enum fields; cannotProcessJobs does not
     * read it.
     */
    private java.lang.String selected_server;

    private Util.EpsonHelloConstants.deviceState system;

    public com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState getPrinter() {
        return printer;
    }

    public void setPrinter(com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState printer) {
        this.printer = printer;
    }

    public com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState getScanner() {
        return scanner;
    }

    public void setScanner(com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState scanner) {
        this.scanner = scanner;
    }

    public com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState getScreen() {
        return screen;
    }

    public void setScreen(com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState screen) {
        this.screen = screen;
    }

    public java.lang.String getSelected_server() {
        return selected_server;
    }

    public void setSelected_server(java.lang.String selected_server) {
        this.selected_server = selected_server;
    }

    public com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState getSystem() {
        return system;
    }

    public void setSystem(com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState system) {
        this.system = system;
    }

    /**
     * プリンターとスキャナーデバイスの状態から新しいジョブの処理可否を返す
     * @return 新しいジョブを処理できない場合true
     */
    public boolean cannotProcessJobs() {
        // A STOPPED printer or a STOPPED scanner is enough to refuse jobs, and screen and system
        // are ignored. A null state counts as not stopped, so a new object with nothing set yields
        // false.
        if (printer == com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState.STOPPED || scanner == com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState.STOPPED) {
            return true;
        }
        return false;
    }
}
