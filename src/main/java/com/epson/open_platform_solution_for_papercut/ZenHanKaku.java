package com.epson.open_platform_solution_for_papercut;

/**
 * @file ZenHanKaku.java
 * The Class Of Determining The Zenkaku of The Character String.
 */
public class ZenHanKaku { //Support Alphanumeric Value, Special Symbol, JIS Level 1 and JIS Level 2 Kanji.    
    //Determine If Zenkaku.
    private Boolean isZenkaku(String string){  
        // Called with one character, which counts as zenkaku when it is neither in space..tilde
        // nor halfwidth katakana.
        return string.matches("[^ -~｡-ﾟ]*"); //Neither ASCII printable nor halfwidth katakana
    }
    //Get Digit If Zenkaku:2 Bytes, Hankaku:1 Byte
    public Integer getDigit(String string){  
        // Width example: "Aｱ漢" gives 1 + 1 + 2 = 4.
        Integer number = 0;  
        for(char ch: string.toCharArray()){
            char[] arrayCh = new char[1];
            arrayCh[0] = ch;
            String tempString = new String(arrayCh);
            
            if(isZenkaku(tempString)){
                number+=2;
            }
            else{
                number+=1;
            }
        }  
        return number;  
    }  
    
    /**
     * Returns the first proper prefix whose width reaches length, else the whole string; e.g.
     * "abcd" with 2 gives "ab".
     */
    public String subString(String string,Integer length){
        for(int i=0;i<string.length();i++){
            String catString=string.substring(0,i);
            if(getDigit(catString)>=length){
                return catString;
            }
            else if(catString.equals(string)){ //Handling the end part.
            	return string;
            }
        }
        return string;
    }
}
