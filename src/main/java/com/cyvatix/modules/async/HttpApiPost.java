/*
 * Builds and sends one form-encoded HTTP POST and can sign its parameters. Parameters are gathered
 * through addApiParams as parallel name and value lists. postData turns them into a UTF-8
 * URL-encoded body in insertion order and returns the response entity. generateSignKey hashes the
 * same lists, prefixed by HttpApiConst.ASYNC_SIGN, with MD5 into a hex string.
 */
package com.cyvatix.modules.async;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class HttpApiPost {
	
	//BASIC INFORMATION OF POST REQUEST
	private String apiPostUrl;
	private List<String> apiPostParamsName = new ArrayList<String>();
	private List<String> apiPostParamsValue = new ArrayList<String>();
	   
    public HttpApiPost(String apiUrl) {
        this.apiPostUrl = apiUrl;
    }

    /**
     * The given lists are kept without copying, so parameters added later land in the caller's
     * lists.
     */
    public HttpApiPost(String apiUrl,List<String> apiParamsName,List<String> apiParamsValue) {
        this.apiPostUrl = apiUrl;
        this.apiPostParamsName = apiParamsName;
        this.apiPostParamsValue = apiParamsValue;
    }
    
    //add single parameters to current post request 
    public boolean addApiParams(String apiParamsName,String apiParamsValue) {
        
    	int originalParamsNum = this.apiPostParamsName.size();
        boolean state = false;
        if(this.apiPostParamsName.add(apiParamsName)){
            if(this.apiPostParamsValue.add(apiParamsValue)){
                state = true;
            }
        }else{
            rollBackParams(originalParamsNum-1,this.apiPostParamsName);
        }
        
        return state;
    }
    
    //remove the parameter at the given location
    public boolean rollBackParams(int location,List<String> apiParams) {
        return (apiParams.remove(location)==null);
    }
    
    public HttpEntity postData(){
        
    	HttpEntity httpEntity = null;
		try {
			HttpPost httpPost = new HttpPost(apiPostUrl);
			// Unlike the GET builder, postData leaves the stored parameters unchanged, so the body
			// reflects whatever was added up to this call.
			int paramsNum = this.apiPostParamsName.size();
			List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
			if (paramsNum > 0) {
				for (int i = 0; i < paramsNum; i++) {
					basicNameValuePairs.add(new BasicNameValuePair(
							this.apiPostParamsName.get(i),
							this.apiPostParamsValue.get(i)));
				}
			}
			
			// UrlEncodedFormEntity percent-encodes names and values in UTF-8; for example, a space
			// in a value is sent as a plus sign.
			httpPost.setEntity(new UrlEncodedFormEntity(basicNameValuePairs,
					"UTF-8"));
			
			HttpClient httpClient = new DefaultHttpClient();
			//init Http connection parameters
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					HttpApiConst.DEFAULT_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					HttpApiConst.DEFAULT_TIME_TO_POST_DATA);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
		} catch (Exception exception) {
		}

		// Any exception during building or executing returns null instead of an entity.
		return httpEntity;
	}
    
    //get MD5 value of given string
    public static String getMD5Str(String str) {  
        MessageDigest messageDigest = null;
        try {  
            messageDigest = MessageDigest.getInstance("MD5");  
  
            messageDigest.reset();  
  
            // The string is hashed as UTF-8 bytes, giving a 16-byte digest.
            messageDigest.update(str.getBytes("UTF-8"));  
        }catch(NoSuchAlgorithmException noSuchAlgorithmException){  
        }catch (UnsupportedEncodingException e1) {  
        	e1.printStackTrace();  
        }  
        
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
         
        for (int i = 0; i < byteArray.length; i++) {  
            // Each byte is masked to 0..255 and written as two lowercase hex digits, with single
            // digits padded by a zero: byte 10 gives 0a and byte -1 gives ff, so the result is 32
            // characters.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)  
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));  
            else  
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));  
        }  
  
        return md5StrBuff.toString();  
    }

    
    //根据服务器目前的算法，先将key和所有参数拼接处理，然后再MD5处理，获得的散列值就是目前要提交的secure key
    public String generateSignKey(){
    	//assign the begining part of sign key
    	String signKeyString = HttpApiConst.ASYNC_SIGN;
    	
    	int paramsNum = this.apiPostParamsName.size();
    	//concat all the parameters of current request
		if (paramsNum > 0) {
			for (int i = 0; i < paramsNum; i++) {
				// Names and values are joined with no separator, in insertion order: with uid=5
				// then token=abc, the hashed text is ASYNC_SIGN followed by uid5tokenabc.
				signKeyString += this.apiPostParamsName.get(i) + this.apiPostParamsValue.get(i);
			}
		}
		
		//get MD5 value of thoes string
		signKeyString = getMD5Str(signKeyString);
	
		return signKeyString;
    }
}
