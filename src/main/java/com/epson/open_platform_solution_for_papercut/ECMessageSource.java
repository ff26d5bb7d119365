/*
 * Looks up UI text in the "messages" resource bundles for a locale and a device type. The device
 * type becomes a key prefix, and the bare key is returned when no text is found. Both constructors
 * apply the same bundle settings; the no-argument one leaves locale and device type to the
 * setters.
 */
package com.epson.open_platform_solution_for_papercut;

import java.util.Locale;
import java.util.MissingResourceException;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ResourceBundleMessageSource;

public class ECMessageSource {
    private ResourceBundleMessageSource bundleMessageSource = new ResourceBundleMessageSource();
    private Locale locale;
    private String deviceType;

    public ECMessageSource(){
        bundleMessageSource.setBasenames("messages");
        bundleMessageSource.setDefaultEncoding("UTF-8");
        // Bundles are re-checked at most once a second, so edited property files take effect
        // without a restart.
        bundleMessageSource.setCacheSeconds(1);
        // A locale without its own bundle falls back to the base messages file, not the JVM's
        // locale.
        bundleMessageSource.setFallbackToSystemLocale(false);
    }

    public ECMessageSource(Locale locale,String deviceType){
        bundleMessageSource.setBasenames("messages");
        bundleMessageSource.setDefaultEncoding("UTF-8");
        bundleMessageSource.setCacheSeconds(1);
        bundleMessageSource.setFallbackToSystemLocale(false);

        this.locale = locale;
        this.deviceType = deviceType;
    }

    public void setLocale(Locale locale){
        this. locale = locale;
    }

    public void setDeviceType(String deviceType){
        this.deviceType = deviceType;
    }

    public String getMessage(String message){
        String res;
        String prefix = "";
        // Only "type0_" keeps its own prefix. Any other non-empty value maps to "type1_", so
        // device type "type2_" with key "title" looks up "type1_title".
        if(deviceType == null || deviceType.equals("")){
            prefix = "";
        }else if(deviceType.equals("type0_")){
            prefix = deviceType;
        }else{
            prefix = "type1_";
        }

        try {
            res = bundleMessageSource.getMessage(prefix + message, null, locale);
        } catch(NoSuchMessageException | MissingResourceException e) {
            // The unprefixed key is returned as the text; a null or empty key yields
            // "StringEmpty".
            if (message != null && !message.isEmpty()) {
                res = message;
            } else {
                res = "StringEmpty";
            }
        } catch (Exception e){
            e.printStackTrace();
            if(message != null && !message.isEmpty()){
                res = message;
            }else {
                res = "StringEmpty";
            }
        }

        return res;
    }
}
