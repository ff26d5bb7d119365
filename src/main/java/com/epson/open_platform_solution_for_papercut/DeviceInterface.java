package com.epson.open_platform_solution_for_papercut;

/**
 * デバイスを抽象化して扱うためのインタフェース。
 */
public interface DeviceInterface {

}
