/*
 * Wraps the server's HTTP API for an image-sharing client. Static helpers build API, web and image
 * URLs from the configured domain and pull fields out of JSON responses. Instance methods send
 * requests through HttpUtil and FileUpload and return the raw response text. Before sending, a
 * request method clears mException and stores any thrown exception there, so getErrorCode and
 * getErrorMessage describe the latest call on that instance. Login data lives in one static
 * LoginInfo shared by every instance: setLoginInfo and setUserInfo fill it, and getApiErrorCode
 * clears it on a session error.
 */
package com.symerel.snowcap.snowcapserver;

import android.app.Activity;
import android.content.Context;

import com.symerel.snowcap.AppConfig;
import com.symerel.snowcap.Constants;
import com.symerel.snowcap.R;
import com.symerel.snowcap.data.GenreInfo;
import com.symerel.snowcap.data.LoginInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class SnowcapAPI {

	/**
	 * Values compared with the error_code field that getApiErrorCode reads from a response;
	 * ERROR_UNKNOWN is what that method returns when the field cannot be read.
	 */
	public static final int ERROR_SUCCEEDED				= 0;
	public static final int ERROR_FAILED				= -3;

	public static final int ERROR_UNKNOWN               = -999;
	public static final int ERROR_PARAM					= -1;
	public static final int ERROR_SESSION				= -2;
	public static final int ERROR_SERVER_INTERNAL		= -4;

	//upload関連
	public static final int ERROR_UPLOAD_FILE_TYPE		= -910;
	public static final int ERROR_UPLOAD_FILE			= -911;
	public static final int ERROR_UPLOAD_NULL_FILE		= -912;
	public static final int ERROR_DELETE_FILE           = -920;
    public static final int ERROR_FILE_NOT_FOUND           = -921;
    public static final int ERROR_FILE_PERMISSION           = -922;
    public static final int ERROR_REPORT_EXISTS         = -923;
    public static final int ERROR_SESSION_TIMEOUT         = -924;

	public static final int ERROR_LOGIN                 = -900;
    
    /**
     * Local codes returned by getErrorCode, describing an exception thrown on the device rather
     * than a code sent by the server.
     */
    public static final int ERROR_EXCEPTION_UNKNOWN = -9000;
    public static final int ERROR_EXCEPTION_UnknownHostException = -9001;

    public static final String UNKNOWN_USER_NAME      = "Unknown";

    public static final String API_DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /**
     * Values of the thumbnail query parameter in the getimage URLs; getImageUrl sends no thumbnail
     * parameter at all.
     */
    public static final int IMAGE_ANIMATION_GIF           = 0;
    public static final int IMAGE_THUMBNAIL_GIF           = 1;
    public static final int IMAGE_THUMBNAIL_JPEG           = 2;
    public static final int IMAGE_THUMBNAIL_MOVIEICON_JPEG           = 3;

    /**
     * Character limits applied after angle brackets are stripped, in setUserInfo and uploadImage
     * respectively.
     */
    private static final int NICKNAME_MAX_LENGT = 50;
    private static final int TITLE_MAX_LENGT = 100;

    /**
     * Raw list of GenreInfo, filled on the first getGenreInfoList call and kept for the life of
     * the process.
     */
    private static ArrayList mGenreInfoList = null;
    /**
     * The only per-instance state; every other field is static and shared across instances.
     */
    private Exception mException = null;
    private static LoginInfo mLoginInfo = null;

    /**
     * Last list URL built by any instance, read by cancelGetImageList.
     */
    private static String mImageInfoUrl;
    
    private void clearError(){
    	mException = null;
    }

	public static LoginInfo getLoginInfo(){
		return mLoginInfo;
	}
	public static void clearLoginInfo(){
		mLoginInfo = null;
	}
	public static String getSessionKey(){
		return (mLoginInfo != null)? SnowcapAPI.mLoginInfo.mSessionKey : null;
	}
	/**
	 * Reads the log field inside the response's result object, or null when it is absent.
	 */
	public static String getLog(String result){
		return getResponseString(result, "log");
	}
	public static String getUserId(){
		return (mLoginInfo != null)? SnowcapAPI.mLoginInfo.mUserId : null;
	}
	public static String getUsername(){
		return (mLoginInfo != null)? SnowcapAPI.mLoginInfo.mUsername : null;
	}
	// Parses a server date given in UTC
	static public Date convertLocalDate(String dateString){
		Date date = null;
		// A fresh formatter per call, since a shared SimpleDateFormat is not safe to use from
		// several threads without locking.
		SimpleDateFormat format = new SimpleDateFormat(API_DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try{
			date = format.parse(dateString);
		}
		catch(ParseException e){
		}
		// Text that does not match the pattern leaves date null.
		return date;
	}
	// Formats a server UTC date in the local time zone
	static public String convertLocalDateStr(String dateString){
		Date date = convertLocalDate(dateString);
		// The second formatter has no zone set, so it prints in the device default zone; for
		// example 12:00:00 UTC prints as 21:00:00 on a device set to UTC+9.
		return (date != null)? new SimpleDateFormat(API_DATE_PATTERN).format(date) : null;
	}
	static public int getApiErrorCode(String errorString){
		int errorCode = ERROR_UNKNOWN;
			
		try{
			if(errorString != null){
				JSONObject jObject = new JSONObject(errorString);
				errorCode = jObject.getInt("error_code");
                // On ERROR_SESSION the stored login is dropped so later calls see no session key.
                // A null or unparsable string yields ERROR_UNKNOWN.
                if(errorCode == ERROR_SESSION){
                    SnowcapAPI.clearLoginInfo();
                }
			}
		}
		catch(Exception e){
		}

		return errorCode;
	}
	static public String getResult(String string){
		String result = null;
		
		try{
			JSONObject jObject = new JSONObject(string);
			// getString throws when the key is missing, which the catch turns into a null result.
			result = jObject.getString("result");
		}
		catch(Exception e){
		}
		
		return result;
	}
    static public String getResponseString(String response, String key){
    	String result = null;
    	
    	try{
    		// Expects result to be a nested JSON object; bad JSON, a non-object result or a
    		// missing key all give null.
    		result = new JSONObject(response).getJSONObject("result").getString(key);
    	}
    	catch(Exception e){
    	}
    	
    	return result;
    }
    static public String getUsername(String response){
    	String username = null;
    	
    	try{
    		username = getResponseString(response, "user_name");
    		// The server sends the name URL-encoded; a missing user_name makes this step fail, and
    		// null is returned.
    		username = URLDecoder.decode(username, "UTF-8");
    	}
    	catch(Exception e){
    	}

    	return username;
    }
	/**
	 * Covers exceptions from the device only; an error reported in a response body is read with
	 * getApiErrorCode instead.
	 */
	public int getErrorCode(){
        // Returns ERROR_SUCCEEDED when the last call on this instance recorded no exception.
        return (mException != null)? ((mException instanceof UnknownHostException)? ERROR_EXCEPTION_UnknownHostException : ERROR_EXCEPTION_UNKNOWN) : ERROR_SUCCEEDED;
	}
	public String getErrorMessage(Context context){

        // Checks run in order and the first match wins. An abort exception whose full toString
        // equals the constant is returned as that raw text rather than a localized string. Any
        // other exception whose text contains "java.net" maps to OTHER_NETWORK_ERROR.
        return (mException != null)?
                ((mException instanceof UnknownHostException)? context.getString(R.string.NETWORK_ERROR) :
                        (mException instanceof ConnectTimeoutException)? context.getString(R.string.TIMEOUT_ERROR) :
                        (mException instanceof SocketTimeoutException)? context.getString(R.string.TIMEOUT_ERROR) :
                        (mException instanceof HttpHostConnectException)? context.getString(R.string.CONNECTION_ERROR) :
                        (mException instanceof FileUpload.CancelException)? context.getString(R.string.CANCEL) :
                        (0 == mException.toString().compareTo(Constants.HTTPGET_ABORT_EXCEPTION))? Constants.HTTPGET_ABORT_EXCEPTION :
                        (mException.toString().indexOf("java.net") != -1)? context.getString(R.string.OTHER_NETWORK_ERROR) :
                                context.getString(R.string.UNKNOWN_FAILURE)) : null;

	}
	static public String getServerDomainName(){
		String domainName = AppConfig.getAppConfig(AppConfig.SERVER_DOMAIN_NAME);

        // An empty configured value counts as unset, so "" falls through to the default host.
        if(domainName != null && 0 >= domainName.length()){
			domainName = null;
		}

        // Because of this fallback the method never returns null.
        return (domainName != null)? domainName : "cloud.host.example";
	}
    static public String getServerDnsDomainName(){
        String domainName = getServerDomainName();
        if(domainName != null){
            if(domainName.indexOf("cloud.host.example") != -1){
                domainName = "www.site.example";
            }
            else if(domainName.indexOf("cloud-test.host.example") != -1){
                domainName = "www-test.site.example";
            }
        }
        return domainName;
    }
    static public String getServerCloudDomainName(){
        String domainName = getServerDomainName();

        if(domainName != null){
            // Reverse of getServerDnsDomainName: a configured web host is turned back into the
            // matching API host.
            if(domainName.indexOf("www.site.example") != -1){
                domainName = "cloud.host.example";
            }
            else if(domainName.indexOf("www-test.site.example") != -1){
                domainName = "cloud-test.host.example";
            }
        }
        return domainName;
    }
	static public String getServerApiUrl(){
		// API calls default to HTTPS; getServerWebUrl builds plain http URLs instead.
		return getServerApiUrl("https");
	}
	static public String getServerApiUrl(String protocol){
		return protocol + "://" + getServerDomainName() + "/api/";
	}
	static public String getServerWebUrl(){
        String domainName = getServerDomainName();

        if(domainName != null){
            if(domainName.indexOf("cloud.host.example") != -1){
                domainName = "www.site.example";
            }
            else if(domainName.indexOf("cloud-test.host.example") != -1){
                domainName = "www-test.site.example";
            }
        }

		// Uses the same host mapping as getServerDnsDomainName, so image pages point at the web
		// host even when the API host is configured.
		return "http://" + domainName + "/web/";
	}
	static public String getImageUrl(String dataId){
		return getServerApiUrl() + "getimage?data_id=" + dataId;
	}
	static public String getThumbnailGifUrl(String dataId){
		return getServerApiUrl() + "getimage?data_id=" + dataId + "&thumbnail=" + IMAGE_THUMBNAIL_GIF;
	}
	static public String getThumbnailJpegUrl(String dataId){
		return getServerApiUrl() + "getimage?data_id=" + dataId + "&thumbnail=" + IMAGE_THUMBNAIL_JPEG;
	}
	static public String getThumbnailMovieIconJpegUrl(String dataId){
		return getServerApiUrl() + "getimage?data_id=" + dataId + "&thumbnail=" + IMAGE_THUMBNAIL_MOVIEICON_JPEG;
	}
	static public String getMobileUrl(String dataId){
		return getServerWebUrl() + "mimage?data_id=" + dataId;
	}
	static public String getWebUrl(String dataId){
		return getServerWebUrl() + "image?data_id="+dataId;
	}
    private String makeImageListUrl(String sessionKey, boolean onlyMyImage, int limit, String before, int categoryId){
    	// Starts with an empty session_key parameter, which stays empty unless onlyMyImage is set
    	// and a key is given.
    	String apiUrl = getServerApiUrl("https") + "getimagelist?session_key=";      
     
        // Example: key "abc", limit 20, before "a b", category 3 gives
        // ".../getimagelist?session_key=abc&myimage=1&limit=20&before=a+b&category_id=3".
        if(onlyMyImage && sessionKey != null){
			apiUrl = getServerApiUrl("https") + "getimagelist?session_key=";
            apiUrl += sessionKey;        
        	apiUrl += "&myimage=1";        	
        }
        
        // Asking for your own images without a session key builds no URL; null is returned and
        // mImageInfoUrl keeps its previous value.
        if(onlyMyImage && sessionKey == null){
        	apiUrl = null;
        }
        else {        
            if(limit > 0){
            	apiUrl += "&limit=";
            	apiUrl += limit;            	
            }
            if(before != null){
            	try {
            		// If encoding fails, before is appended as given.
            		before = URLEncoder.encode(before,"UTF-8");
            	} 
            	catch (UnsupportedEncodingException e) {
			 	}

                apiUrl += "&before=";
            	apiUrl += before;
            }
            // Category 0 is the "all" genre in getGenreInfoList, so it adds no filter.
            if(categoryId != 0){
            	apiUrl += "&category_id=";
            	apiUrl += categoryId;
            }
            // Stored only after a URL is built, so cancelGetImageList targets the most recent list
            // request from any instance.
            mImageInfoUrl = apiUrl;
        }
        
        return apiUrl;
    }
    public void cancelGetImageList(){
    	HttpUtil.cancelHttpGet(mImageInfoUrl);
    }
	public String getImageList(String sessionKey, boolean onlyMyImage, int limit, String before, int categoryId){
		String result = null;
		
    	String apiUrl = makeImageListUrl(sessionKey, onlyMyImage, limit, before, categoryId);
    	// When no URL could be built, nothing is sent, null is returned and the previous error
    	// state is left as it was.
    	if(apiUrl != null){
			clearError();
			try{
				result = HttpUtil.httpGet(apiUrl, null);
			}
			catch(Exception e){
				mException = e;
			}
    	}
		return result;
	}
    public String uploadImage(Context context, String sessionKey, File dataFile, File thumbnailFile, String title, int categoryId, HttpCallback callback){

        String result = null;

        String apiUrl = getServerApiUrl("https") + "uploadImage";

		// Without a data file no request is made, null is returned and mException is not cleared.
		if(dataFile != null)
		{
			FileUpload fileUpload = new FileUpload(context);

			clearError();
			try{
				ArrayList<FileUpload.RequestData> requestDataList = new ArrayList<FileUpload.RequestData>();
				if(dataFile != null){
					// Both the data file and the thumbnail are labelled image/gif, whatever the
					// file holds.
					requestDataList.add(fileUpload.createRequestData(dataFile, "file", "image/gif"));
				}
                if(thumbnailFile != null){
                    requestDataList.add(fileUpload.createRequestData(thumbnailFile, "thumbnail", "image/gif"));
                }
				if(title != null && title.length() > 0){
                    // Angle brackets are removed before the 100-character cut, so a 105-character
                    // title holding 5 brackets is sent whole.
                    title = title.replaceAll("[<>]", "");
                    if(TITLE_MAX_LENGT < title.length()){
                        title = title.substring(0, TITLE_MAX_LENGT);
                    }
                    requestDataList.add(fileUpload.createRequestData(title, "title", "text/plain"));
				}
				if(sessionKey != null && sessionKey.length() > 0){
					requestDataList.add(fileUpload.createRequestData(sessionKey, "session_key", "text/plain"));
				}
				// Category ids of 0 or below are left out of the form.
				if(categoryId > 0){
					requestDataList.add(fileUpload.createRequestData(String.format("%d", categoryId), "category_id", "text/plain"));
				}
	      
				// The callback is passed through to FileUpload; a cancel surfaces as
				// FileUpload.CancelException, which getErrorMessage maps to the CANCEL string.
				result = fileUpload.httpPost(requestDataList, apiUrl, callback);
				
			}
			catch(Exception e){
				mException = e;
			}
		}
		return result;
    }
    public String reportViolationAgreement(String sessionKey, String data_id){

        String result = null;
        // The session key and data id are appended as given, without URL encoding.
        String apiUrl = getServerApiUrl() + "reportViolationAgreement?session_key=" + sessionKey + "&data_id=" + data_id;

		clearError();
		try{
			result = HttpUtil.httpGet(apiUrl, null);			
		}
        catch(Exception e){
			mException = e;
		}		
		
		return result;		
    }
	public String deleteImage(String sessionKey, String imageId){

        String result = null;

        String apiUrl = getServerApiUrl() + "deleteImage?session_key=" + sessionKey + "&data_id=" + imageId;
        
		clearError();
		try{
			result = HttpUtil.httpGet(apiUrl, null);			
		}
        catch(Exception e){
			mException = e;
		}
		
		return result;
    }    
	/**
	 * Reuses the shared LoginInfo once it exists and overwrites all three fields, so passing null
	 * for any of them clears that field.
	 */
	static public void setLoginInfo(String sessionKey, String userId, String userName){
		if(mLoginInfo == null){
			mLoginInfo = new LoginInfo();
		}

		mLoginInfo.mSessionKey = sessionKey;
		mLoginInfo.mUserId = userId;
        mLoginInfo.mUsername = userName;
	}	  
	/**
	 * Private: only setUserInfo calls it, to store the name the server confirmed.
	 */
	static private void setUsername(String username){
		if(mLoginInfo == null){
			mLoginInfo = new LoginInfo();
		}

        mLoginInfo.mUsername = username;
	}	
    public String getUserInfo(String sessionKey) {

        String result = null;

        String apiUrl = getServerApiUrl() + "getUserInfo?session_key=" + sessionKey;

		clearError();
		try {
			result = HttpUtil.httpGet(apiUrl, null);
		} 
		catch(Exception e){
			mException = e;
		}		
		
		return result;
    }
    public String setUserInfo(String sessionKey, String userName){
    	if(userName != null){
    		
    		// Line breaks and angle brackets are dropped before the 50-character cut; for example
    		// "a<b>\nc" becomes "abc".
    		userName = userName.replaceAll("[\n\r]", "");
            userName = userName.replaceAll("[<>]", "");
    		//50文字に
            if(NICKNAME_MAX_LENGT < userName.length()){
            	userName = userName.substring(0, NICKNAME_MAX_LENGT);
            }
    	}
    	
        String apiUrl = getServerApiUrl() + "setUserInfo?session_key=" + sessionKey + "&user_name=";
               
        try{
        	// A null name is sent empty.
        	apiUrl += (userName != null)? URLEncoder.encode(userName, "UTF-8") : "";
        } 
        catch(UnsupportedEncodingException e){
 	    }       
        
        String result = null;

		clearError();
		try{
			result = HttpUtil.httpGet(apiUrl, null);
			// Parses the name back from the reply; a null or unparsable result gives null, which
			// leaves the stored name untouched.
			String username = getUsername(result);
			
			if(username != null){
				// The shared login name is replaced by the name the server returns. A response
				// without a user_name (a refused name) keeps the current one.
				setUsername(username);
				
			}
			
		} 
		catch(Exception e){
			mException = e;
		}
				
		return result;
    }
    static public ArrayList getGenreInfoList(Activity activity){
    	
    	// Built once from the first caller's resources; later calls return the same list whatever
    	// activity they pass. The ids 0 to 6 are the category ids used by getImageList and
    	// uploadImage.
    	if(mGenreInfoList == null){
    		mGenreInfoList = new ArrayList();
    		mGenreInfoList.add(new GenreInfo(0, activity.getResources().getString(R.string.category_all)));
    		mGenreInfoList.add(new GenreInfo(1, activity.getResources().getString(R.string.category_gag)));
            mGenreInfoList.add(new GenreInfo(2, activity.getResources().getString(R.string.category_nonrise_motion)));
            mGenreInfoList.add(new GenreInfo(3, activity.getResources().getString(R.string.category_mail)));
            mGenreInfoList.add(new GenreInfo(4, activity.getResources().getString(R.string.category_interested)));
            mGenreInfoList.add(new GenreInfo(5, activity.getResources().getString(R.string.category_history)));
            mGenreInfoList.add(new GenreInfo(6, activity.getResources().getString(R.string.category_funny)));
    	}
        
    	return mGenreInfoList;
    }
}
