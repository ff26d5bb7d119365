/*
 * Builds the body of a getdevice request: the section names to fetch and an extra_fields flag. The
 * section names are either passed in directly or taken from the changed_section array of an
 * earlier JSON response.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.BasicJsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Hello'POSTgetdeviceのリクエストに使用
 */
public class GetdevicePostData {

    public List<String> section;

    public Boolean extra_fields;


    /**
     * デフォルトコンストラクタ
     *
     */
    public GetdevicePostData(){

    }

    /**
     * sequential_number付きコンストラクタ(sequential_numberは保持しない)
     *
     * @param section section
     * @param extra_fields extra_fields
     */
    public GetdevicePostData(List<String> section, int sequential_number, Boolean extra_fields){
        this.section = section;
        this.extra_fields = extra_fields;
    }

    /**
     * コンストラクタ
     * @param section section
     * @param extra_fields extra_fields
     */
    public GetdevicePostData(List<String> section, Boolean extra_fields){
        this.section = section;
        this.extra_fields = extra_fields;
    }


    /**
     * jsonのchanged_sectionからsectionを作るコンストラクタ
     */
    public GetdevicePostData(String resJson, int sequential_number, Boolean extra_fields){

        /** json取得 */
        javax.json.JsonArray res = BasicJsonBuilder.getJsonArray(resJson, "changed_section");

        // listにchanged_sectionの内容を全て入れ込む
        List<String> lsS = new ArrayList<>();

        String str = "";

        // Each element's JSON text goes through Util.matchStrRegex with a pattern for a
        // double-quoted run, then any double quotes left in the result are removed. Entries
        // therefore keep array order and contain no double quotes.
        for(javax.json.JsonValue val: res) {
            str = Util.matchStrRegex("\\\"(.+)\\\"", val.toString());
            str = str.replaceAll("\"", "");
            lsS.add(str);
        }

        // An empty changed_section array leaves section as an empty list, not null.
        this.section = lsS;
        this.extra_fields = extra_fields;
    }


    public List<String> getSection() {
        return section;
    }
}
