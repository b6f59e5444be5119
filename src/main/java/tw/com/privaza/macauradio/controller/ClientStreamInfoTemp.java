/*
 * Mutable, serializable holder for the request settings tied to the stream address currently
 * playing: request URL and pattern, header key and value lists, cookie names and patterns, domain,
 * keyword and replacement patterns. clearAllData resets it so the same object can be reused for
 * the next stream.
 */
package tw.com.privaza.macauradio.controller;

import java.io.Serializable;
import java.util.ArrayList;

public class ClientStreamInfoTemp implements Serializable {
	public static final long serialVersionUID = 331662L;
	
	public String currentPlayMMS;
	public String responseHeaderCookieName;
	public String responseHederCookiePattern;
	public String requestHeaderCookieName;
	public String requestUrl;
	public ArrayList<String> requestHeaderKey;
	public ArrayList<String> requestHeaderValue;
	public String domainName;
	public String requestPattern;
	public String requestIsClient;
	public String findKeyword;
	public ArrayList<String> replacePattern;
	
	/**
	 * Sets every field, lists included, to null instead of emptying the lists, so any other holder
	 * of an old list keeps its contents.
	 */
	public void clearAllData(){
		currentPlayMMS = null;
		responseHeaderCookieName = null;
		responseHederCookiePattern = null;
		requestHeaderCookieName = null;
		requestUrl = null;
		requestHeaderKey = null;
		requestHeaderValue = null;
		domainName = null;
		requestPattern = null;
		 requestIsClient = null;
		 findKeyword = null;
		 replacePattern = null;
	}
	@Override
	public String toString() {
		// Lists are printed through their own toString inside the quotes, and a null field prints
		// as null.
		return "ClientStreamInfoTemp{" +
				"currentPlayMMS='" + currentPlayMMS + '\'' +
				", responseHeaderCookieName='" + responseHeaderCookieName + '\'' +
				", responseHederCookiePattern='" + responseHederCookiePattern + '\'' +
				", requestHeaderCookieName='" + requestHeaderCookieName + '\'' +
				", requestUrl='" + requestUrl + '\'' +
				", requestHeaderKey='" + requestHeaderKey + '\'' +
				", requestHeaderValue='" + requestHeaderValue + '\'' +
				", domainName='" + domainName + '\'' +
				", requestPattern='" + requestPattern + '\'' +
				", requestIsClient='" + requestIsClient + '\'' +
				", findKeyword='" + findKeyword + '\'' +
				", replacePattern='" + replacePattern + '\'' +
				'}';
	}
}
