/*
 * Wraps the file parameters of a scan next-action request. At construction it picks between a base
 * entity (file name, format and compression ratio) and a subclass that also carries PDF passwords
 * and access permissions. The field is typed as the base class, so reading PDF values after
 * getFile_parameters() needs a cast to file_parametersOpt. setFile_parameters can swap in either
 * kind.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * scan/nextactionのプロパティに使用
 */
public class File_parametersData {

    /**
     *         エンティティ下位にはさらにエンティティがネストしておりその参照点となる。<br>
     *         初期化時に種類を指定させる
     */
    file_parameters file_parameters;

    public File_parametersData(boolean option) {
        // Both nested classes are inner, not static, so they are created here with this object as
        // their enclosing instance. True gives the PDF variant, false the base one.
        if(option){
            this.file_parameters = new file_parametersOpt();
        }
        else {
            this.file_parameters = new file_parameters();
        }

    }

    public File_parametersData.file_parameters getFile_parameters() {
        return file_parameters;
    }

    public void setFile_parameters(File_parametersData.file_parameters file_parametersData) {
        this.file_parameters = file_parametersData;
    }

    /**
     * ネストしたエンティティ1
     */
    public class file_parameters {

        /**
         * ファイル命名用パラメータ
         */
        private String file_header_name;

        /**
         * 圧縮形式
         */
        private String format;

        /**
         * 圧縮率
         */
        private String compression_ratio;

        /**
         * Leaves all three strings null; the file_parametersOpt constructor runs this one first.
         */
        public file_parameters() {
        }

        public String getFile_header_name() {
            return file_header_name;
        }

        public void setFile_header_name(String file_header_name) {
            this.file_header_name = file_header_name;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getCompression_ratio() {
            return compression_ratio;
        }

        public void setCompression_ratio(String compression_ratio) {
            this.compression_ratio = compression_ratio;
        }
    }

    /**
     * ネストしたエンティティ2
     * Pdfファイル詳細のエンティティを保持する。
     */
    public class file_parametersOpt extends file_parameters{

        /**
         * PDFファイルのユーザーパスワード
         */
        private String pdf_user_password;

        /**
         * PDFファイルのオーナーパスワード
         */
        private String pdf_owner_password;

        /**
         * PDFファイルのアクセス権
         */
        private ArrayList<String> pdf_user_access_permissions;

        /**
         * 配列型パラメータは初期化が必要
         */
        public file_parametersOpt() {
            // Created here so the setter's clear() and the getter never meet a null list.
            this.pdf_user_access_permissions = new ArrayList<>();
        }

        public String getPdf_user_password() {
            return pdf_user_password;
        }

        public void setPdf_user_password(String pdf_user_password) {
            this.pdf_user_password = pdf_user_password;
        }

        public String getPdf_owner_password() {
            return pdf_owner_password;
        }

        public void setPdf_owner_password(String pdf_owner_password) {
            this.pdf_owner_password = pdf_owner_password;
        }

        public ArrayList<String> getPdf_user_access_permissions() {
            return pdf_user_access_permissions;
        }

        public void setPdf_user_access_permissions(ArrayList<String> pdf_user_access_permissions) {
            // Copies the given elements into this object's own list rather than keeping the
            // caller's list, so later changes to the argument do not show here. Null only empties
            // the list. Order and duplicates are kept, so passing [a, a] stores two entries.
            this.pdf_user_access_permissions.clear();
            if(pdf_user_access_permissions != null) {
                for (String param : pdf_user_access_permissions) {
                    this.pdf_user_access_permissions.add(param);
                }
            }
        }
    }
}
