/*
 * Builds and sends one HTTP GET. Parameters are collected as parallel name and value lists,
 * appendParams turns them into a query string on the base URL, and getData executes the request
 * with the timeouts from HttpApiConst and returns the response entity.
 */
package com.cyvatix.modules.async;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpApiGet {

	//BASIC INFORMATION OF GET REQUEST
	private StringBuffer apiGetUrl = new StringBuffer("");
	/**
	 * Names and values are paired by index, so entry i of each list forms one query parameter.
	 */
	private List<String> apiGetParamsName = new ArrayList<String>();
    private List<String> apiGetParamsValue = new ArrayList<String>();
	
    public HttpApiGet(String apiUrl){
        apiGetUrl.append(apiUrl);
    }
    
    /**
     * The given lists are stored as they are, so later addApiParams calls add to the caller's
     * lists.
     */
    public HttpApiGet(String apiUrl,List<String> apiParamsName,List<String> apiParamsValue){
    	apiGetUrl.append(apiUrl);
    	apiGetParamsName = apiParamsName;
        apiGetParamsValue = apiParamsValue;
    }
    
    //add single parameters to current get request 
    public boolean addApiParams(String apiParamsName,String apiParamsValue) {
        int originalParamsNum = this.apiGetParamsName.size();
        boolean state = false;
        if (this.apiGetParamsName.add(apiParamsName)){
            if (this.apiGetParamsValue.add(apiParamsValue)){
                state = true;
            }
        }else{
            rollBackParams(originalParamsNum-1,this.apiGetParamsName);
        }
        
        return state;
    }
    
    //remove the parameter at the given location
    public boolean rollBackParams(int location,List<String> apiParams) {
        return (apiParams.remove(location)==null);
    }
    
    //append parameters to basic url of current get request
    public void appendParams(){
        // For uid=5 and token=abc added in that order, the URL gains ?uid=5&token=abc. Names and
        // values are inserted exactly as given, and with no parameters nothing is appended.
        int paramsNum = this.apiGetParamsName.size();
        if(paramsNum > 0){
            apiGetUrl.append("?");
            for(int index=0; index < paramsNum; index++){
                if(index == paramsNum - 1){
                    apiGetUrl.append(this.apiGetParamsName.get(index)+"="+this.apiGetParamsValue.get(index));
                }else{
                    apiGetUrl.append(this.apiGetParamsName.get(index)+"="+this.apiGetParamsValue.get(index)+"&");
                }
            }
        }
    }
    
    public HttpEntity getData(){
    	HttpEntity httpEntity = null;
		try {
			// appendParams writes into the same buffer each time, so a second getData on one
			// instance repeats the query string; use one instance per request.
			appendParams();
			HttpClient httpClient = new DefaultHttpClient();
			String serverAddress = apiGetUrl.toString();
			HttpGet get = new HttpGet(serverAddress);
			//init Http connection parameters
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					HttpApiConst.DEFAULT_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					HttpApiConst.DEFAULT_TIME_TO_GET_DATA);
			HttpResponse httpResponse = httpClient.execute(get);
			
			httpEntity = httpResponse.getEntity();
		} catch (Exception exception) {
		}

		// Any failure, from building the request to executing it, is swallowed and yields null, so
		// callers must treat null as a failed call.
		return httpEntity;
    }
    
}
