/*
 * Holds the list of setting pairs that cannot be used together, for a scan next-action response,
 * each pair as an InvalidPare.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * hello/scan/nextactionのレスポンスに使用
 */
public class Invalid_combinationsData {

    private java.util.ArrayList<InvalidPare> invalid_combinations;

    public Invalid_combinationsData() {
        // Starts empty so pairs can be added through getInvalid_combinations().
        this.invalid_combinations = new ArrayList<>();
    }

    public ArrayList<InvalidPare> getInvalid_combinations() {
        return invalid_combinations;
    }

    public void setInvalid_combinations(ArrayList<InvalidPare> invalid_combinations) {
        this.invalid_combinations = invalid_combinations;
    }


    /**
     * 組み合わせ不可ペア
     */
    public class InvalidPare {

        /**
         * Both keys are plain Object, so any value type is stored unchecked. InvalidPare is an
         * inner class and needs an enclosing instance to create.
         */
        Object Key1;

        Object key2;

        public Object getKey1() {
            return Key1;
        }

        public void setKey1(Object key1) {
            this.Key1 = key1;
        }

        public Object getKey2() {
            return key2;
        }

        public void setKey2(Object key2) {
            this.key2 = key2;
        }
    }
}
