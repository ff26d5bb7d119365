/*
 * Static wrappers that each post one request to a basic device API endpoint and return the string
 * that post gives back. Most endpoints add an access token from Util.getAccessToken for the
 * address. The configuration calls add an admin password to the query, and getdevicecapabilities
 * sends neither. getconfig, getdevicedata and getdevicecapabilities take either a section string,
 * turned into a GetdevicePostData, or a ready GetdevicePostData that is posted unchanged.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.CanceljobPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.ChangeScreenPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.IdcardaccessPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.ShowmessagePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.StartjobPostData;

/**
 * @brief Bind function of basicAPI.json
 *
 */
public final class EpsonHelloBasicAPI extends EpsonHelloBase {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private EpsonHelloBasicAPI() {
    }

    public static <E> String configure(String ipAddress, String password, E ... body) {
        String url        = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.configure,null,password);
        //Serialize the first element to JSON
        StringBuilder buf = new StringBuilder();
        // At least one body is required; an empty array throws ArrayIndexOutOfBoundsException at
        // body[0].
        buf.append(toJsonString(body[0]));

        //Merge the JSON of the remaining elements into one object
        for( int i = 1; i < body.length; i++) {
            // Each further object is merged in four steps: drop the buffer's closing brace, add a
            // comma, append the next JSON, then delete that JSON's opening brace, which now sits
            // at the old length. Example: {"a":1} and {"b":2} become {"a":1,{"b":2} and then
            // {"a":1,"b":2}.
            int laspos = buf.length();
            buf.deleteCharAt(laspos-1);
            buf.append(",");
            buf.append(toJsonString(body[i]));
            buf.deleteCharAt(laspos);
        }

        // The key replacement below works on the raw text, so it rewrites every occurrence of the
        // IdnumberAuth string, including any inside values.
        String bodyString = buf.toString();
        // id_number_authがJSONのフィールドを変数名とおなじにする
        bodyString = bodyString.replace(Util.EpsonHelloConstants.HelloKey.IdnumberAuth.toString(),Util.EpsonHelloConstants.HelloKey.ID_NUMBER_AUTH.toString());
        return post(url, bodyString);
    }

    /**
     * Posts an empty JSON object, with only the admin password in the query.
     */
    public static <E> String getconfig(String ipAddress, String password) {
        String url      = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.getconfig,null,password);
        return post(url, "{}");
    }
    /**
     * Same as the call above, but also sends the access token the caller supplies.
     */
    public static <E> String getconfig(String ipAddress, String accessToken,  String password) {
        String url      = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.getconfig,accessToken,password);
        return post(url, "{}");
    }
    public static <E> String getconfig(String ipAddress, String accessToken, String password,  E body) {
        GetdevicePostData bodydata = null;
        // The body type is told apart by its simple class name. A section string that yields no
        // sections returns "" without sending any request. Any other type trips the assertion when
        // assertions are enabled.
        String className = body.getClass().getSimpleName();
        String url      = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.getconfig,accessToken,password);

        if (className.equals("String")) {
            // Build the request body from the section string.
            bodydata = new GetdevicePostData((String)body,0,true);
            if ( bodydata.getSection().size() <= 0) return "";
        }else if (className.equals(GetdevicePostData.class.getSimpleName())) {
            // If you have a PostData class, parse and generate on the caller side.
            return post(url, body);
        }else {
            assert(false);
        }
        return post(url, bodydata);
    }
    public static String idcardaccess(String ipAddress, IdcardaccessPostData body) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.idcardaccess,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }

    public static String checkforupdate(String ipAddress) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.checkforupdate,Util.getAccessToken(ipAddress,false));
        return post(url, "{}");
    }
    public static <E> String getdevicedata(String ipAddress, E body, Boolean fromDeviceMonitor) {
        GetdevicePostData bodydata = null;
        String className = body.getClass().getSimpleName();
        // fromDeviceMonitor is passed to Util.getAccessToken to choose the token that is sent. The
        // body handling matches getconfig.
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.getdevicedata,Util.getAccessToken(ipAddress,fromDeviceMonitor));
        if (className.equals("String")) {
            bodydata = new GetdevicePostData((String)body,0,true);
            if ( bodydata.getSection().size() <= 0) return "";
        }else if (className.equals(GetdevicePostData.class.getSimpleName())) {
            // If you have a PostData class, parse and generate on the caller side.
            return post(url, body);
        }else {
            assert(false);
        }
       return post(url, bodydata);
    }

    public static <E> String getdevicecapabilities(String ipAddress, E body) {
        GetdevicePostData bodydata = null;
        String className = body.getClass().getSimpleName();
        // Built with generateURLbase, so this request carries no access token and no password.
        String url    = generateURLbase(ipAddress,Util.EpsonHelloConstants.BASIC_API.getdevicecapabilities);

        if (className.equals("String")) {
            bodydata = new GetdevicePostData((String)body,0,true);
            if ( bodydata.getSection().size() <= 0) return "";
        }else if ( className.equals(GetdevicePostData.class.getSimpleName()) ) {
            // If you have a PostData class, parse and generate on the caller side.
            return post(url, body);
        }else {
            assert(false);
        }
       return post(url, bodydata);
    }

    public static String changescreen(String ipAddress, ChangeScreenPostData body) {
        String url    = generateURL(ipAddress, Util.EpsonHelloConstants.BASIC_API.changescreen,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }

    public static String authorize(String ipAddress, AuthorizePostData body) {
        String url    = generateURL(ipAddress, Util.EpsonHelloConstants.BASIC_API.authorize,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }

    /**
     * Accepts a body of any type and posts it as given, unlike the typed endpoints around it.
     */
    public static <E> String authresult(String ipAddress, E body) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.authresult,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }


    public static String startjob(String ipAddress, StartjobPostData body) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.startjob,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }

    public static String canceljob(String ipAddress, CanceljobPostData body) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.canceljob,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }

    public static String showmessage(String ipAddress, ShowmessagePostData body) {
        String url    = generateURL(ipAddress,Util.EpsonHelloConstants.BASIC_API.showmessage,Util.getAccessToken(ipAddress,false));
        return post(url, body);
    }
}
