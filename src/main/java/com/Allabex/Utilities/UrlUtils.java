package com.Allabex.Utilities;

import android.content.Context;
import android.net.Uri;

import com.Allabex.R;

import java.net.URI;
import java.net.URISyntaxException;

//=========================================================================
/**
 * Utility class containing methods for working with URLs.
 */
public class UrlUtils {
	//---------------------------------------------------------------------
	/**
	 * Provides URL encoding of the path of a URL (raw or HTTP encoded) if it is needed.
	 *  
	 * @param urlString The url to encode.
	 * 
	 * @return The valid URL encoded string.
	 */
	public static String urlEncodePathIfNeeded(String urlString) {
		return urlEncodePathIfNeeded(Uri.parse(urlString));
	}
	
	//---------------------------------------------------------------------
	/**
	 * Provides URL encoding of the path of a URL if it is needed.
	 *  
	 * @param uri The url.
	 * 
	 * @return The valid URL encoded string.
	 */
	public static String urlEncodePathIfNeeded(Uri uri) {
		Uri.Builder uriBuilder = uri.buildUpon();
		// getPath returns the decoded path, so an existing %20 is decoded and then encoded once,
		// not turned into %2520. Slashes and plus signs are kept, so "/my maps/a.pdf" becomes
		// "/my%20maps/a.pdf".
		final String encodedPath = Uri.encode(uri.getPath(), "/+");
		uriBuilder.encodedPath(encodedPath);
		return uriBuilder.toString();
	}
	
	//---------------------------------------------------------------------
	/**
	 * Provides URL encoding of the query of a URL.
	 *  
	 * @param urlString The url.
	 * 
	 * @return The valid URL encoded string.
	 */
	public static String urlEncodeQuery(String urlString) {
		Uri uri = Uri.parse(urlString);
		Uri.Builder uriBuilder = uri.buildUpon();
		// The separators "=", "&" and "+" are kept, so "a=b c&d=e" becomes "a=b%20c&d=e".
		final String encodedQuery = Uri.encode(uri.getQuery(), "=+&");
		uriBuilder.encodedQuery(encodedQuery);
		return uriBuilder.toString();		
	}	
	
	//---------------------------------------------------------------------
	/**
	 * Enum for return codes of the isValidUrl method.
	 */
	public enum EValidationResult {
		/** The url was invalid according to java's URI class. */
		eInvalidUrl,
		/** The url was valid and of an acceptable scheme. */
		eValidUrl,
		/** The url was not of an acceptable scheme. */
		eUnsupportedUrl
	}
	
	//---------------------------------------------------------------------
	/**
	 * Checks validity of a url according to what is supported by the app.
	 * Supports http, https, ftp and the app's map, pdf map and map store schemes.
	 * 
	 * @param context The context used to get resource info.
	 * @param url The url to test for validity.
	 * 
	 * @return eValidUrl if the url is valid and from an allowed scheme.
	 */
	public static EValidationResult isValidUrl(Context context, String url) {
		EValidationResult validationResult;
		
		try {
			// Adding a scheme first guarantees a colon, so the scheme can be cut at the first
			// colon.
			url = appendHttpSchemeIfNeeded(url);
			
			int colonPosition =  url.indexOf(":");
			String scheme = url.substring(0, colonPosition);
			
			boolean isHttp = scheme.equalsIgnoreCase("http");
			boolean isHttps = scheme.equalsIgnoreCase("https");
			boolean isFtp = scheme.equalsIgnoreCase("ftp");
			// All scheme comparisons ignore case; the app's own schemes come from string
			// resources.
			boolean isAllabex = scheme.equalsIgnoreCase(context.getString(R.string.allabex_map_scheme));
			boolean isPdfAllabex = scheme.equalsIgnoreCase(context.getString(R.string.pdf_map_scheme));
            boolean isMapStore = scheme.equalsIgnoreCase(context.getString(R.string.allabex_mapstore_scheme));


			if (isHttp || isHttps || isFtp || isAllabex || isPdfAllabex || isMapStore) {
				String schemeSpecificPart = url.substring(colonPosition + 1);
				// throws URISyntaxException if the url is malformed
				new URI(scheme, null, schemeSpecificPart, null);
				
				validationResult = EValidationResult.eValidUrl;
			}
			else {
				validationResult = EValidationResult.eUnsupportedUrl;
			}
		} catch (URISyntaxException e) {
			validationResult = EValidationResult.eInvalidUrl;
		}
		return validationResult;
	}

	//---------------------------------------------------------------------
	/**
	 * Prepends the http scheme to the url if it has no scheme.
	 * 
	 * @param url The url to check if an http scheme needs to be prepended.
	 * 
	 * @return The url.
	 */
	public static String appendHttpSchemeIfNeeded(String url) {
		// Only the presence of a colon is checked, so "example.com:8080" is returned unchanged and
		// its scheme is read as "example.com".
		if (-1 == url.indexOf(":")) {
			return "http://" + url;
		}
		else {
			return url;
		}
	}	
}
