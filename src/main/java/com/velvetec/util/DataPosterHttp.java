package com.velvetec.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one POST per call and keeps the status of the last response.
 */
public class DataPosterHttp {
		
	/**
	 * Stays 0 until a response arrives, and is not reset when a later call throws before a status
	 * is read.
	 */
	private int responseCode;	
	private String host;
	private String reasonPhrase;
	
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ACCEPT_TYPE = "Accept";
	private static final String CONTENT = "text/xml;charset=UTF-8";
	
	/**
	 * Simple HTTP client using to send POST requests to the API server. 
	 * @param server hosts name
	 */
	public DataPosterHttp( String server ){
		
		setHost( server );
	}
	
	public DataPosterHttp(){}
	
	/**
	 * This is passed to HttpPost as the full request URI, not just a host name.
	 */
	public void setHost( String host ){
		this.host = host;
	}
	
	/**************************************
	 * Method to receive HTTP response code
	 * @return positive integer number of the code 
	 */
	public int getResponseCode(){
		return responseCode;
		}
	
	/**************************************
	 * Method that returns response message from HTTP request
	 * @return string with response message
	 */
	public String getReasonPhrase(){
		return reasonPhrase;
	}
	
	/**
	 * HTTP POST request implementation
	 * @param reqText String the request text
	 * @return InputStream object containing the data ( server response to the request)
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	
	public InputStream post( String reqText ) throws ClientProtocolException, IOException{
		
		// A null host makes this constructor fail before any request is sent.
		HttpPost request = new HttpPost( host );
		
		request.setHeader(CONTENT_TYPE, CONTENT);
		// The same XML media type is sent as both Content-Type and Accept.
		request.setHeader( ACCEPT_TYPE, CONTENT );
		request.setEntity( new StringEntity( reqText, "UTF-8"));
		
		// A new client is built for every call, so no connection state is kept between posts.
		HttpClient client = new DefaultHttpClient();
		HttpResponse resp = client.execute( request );
		
		responseCode = resp.getStatusLine().getStatusCode();
		reasonPhrase = resp.getStatusLine().getReasonPhrase();
		
		InputStream is = null;
		
		// Any status other than 200, including other 2xx codes, returns null. Callers then read
		// getResponseCode and getReasonPhrase.
		if( responseCode == HttpStatus.SC_OK ) {			
			is = resp.getEntity().getContent();				
		}		
		return is;
	}
	
}
