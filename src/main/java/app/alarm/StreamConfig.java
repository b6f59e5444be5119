/*
 * Holds process-wide static settings for reaching and playing a stream: play URL, cookie names and
 * patterns, request URL, header lists, domain and patterns. load overwrites every field from a
 * ClientStreamInfoTemp, and reset returns the fields to their defaults. Code that reads these
 * fields sees the values from whichever of the two calls ran last.
 */
package app.alarm;

import java.util.ArrayList;

import tw.com.privaza.macauradio.controller.ClientStreamInfoTemp;

public class StreamConfig {
    /**
     * This placeholder default is also what reset restores.
     */
    public static String playUrl = "http://www.stream-home.example";
    public static String responseCookieName;
    public static String responseCookiePattern;
    public static String requestCookieName;
    public static String requestUrl;
    public static ArrayList<String> requestHeaderKeys, requestHeaderValues;
    public static String domainName = "none.domain";
    public static String requestPattern, requestIsClient = "S1";
    public static String findKeyword;
    public static ArrayList<String> replacePattern;
    /**
     * Restores defaults: playUrl and domainName get placeholder values, requestIsClient returns to
     * "S1", and every other field becomes null.
     */
    public static void reset() {
        playUrl = null;
        responseCookieName = null;
        responseCookiePattern = null;
        requestCookieName = null;
        requestUrl = null;
        requestHeaderKeys = null;
        requestHeaderValues = null;
        requestPattern = null;
        requestIsClient = null;
        domainName = "none.domain";
        requestIsClient = "S1";
        playUrl = "http://www.stream-home.example";
        findKeyword = null;
        replacePattern = null;
    }
    public static void load(ClientStreamInfoTemp streamInfo) {
        // Every field is copied whether or not it is null, so a missing value in streamInfo clears
        // the current one.
        playUrl = streamInfo.currentPlayMMS;
        responseCookieName = streamInfo.responseHeaderCookieName;
        responseCookiePattern = streamInfo.responseHederCookiePattern;
        requestCookieName = streamInfo.requestHeaderCookieName;
        requestUrl = streamInfo.requestUrl;
        // The header lists are stored by reference, so later changes to streamInfo's lists show up
        // here.
        requestHeaderKeys = streamInfo.requestHeaderKey;
        requestHeaderValues = streamInfo.requestHeaderValue;
        domainName = streamInfo.domainName;
        requestPattern = streamInfo.requestPattern;
        requestIsClient = streamInfo.requestIsClient;
        findKeyword = streamInfo.findKeyword;
        replacePattern = streamInfo.replacePattern;
    }
}
