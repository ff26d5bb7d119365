/*
 * Holds one ID card reading: the card value and how many times the card was touched. touch_count
 * is 0 and card_value null until set, and the class is Serializable for standard Java
 * serialization.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;

/**
 * idcardの詳細を保持するdata
 */
public class IDCardStateData implements Serializable {

    /**
     * ICカードのタッチ回数
     */
    private int touch_count;

    /**
     * ICカードの値
     */
    private String card_value;

    public int getTouch_count() {
        return touch_count;
    }

    public void setTouch_count(int touch_count) {
        this.touch_count = touch_count;
    }

    public String getCard_value() {
        return card_value;
    }

    public void setCard_value(String card_value) {
        this.card_value = card_value;
    }
}
