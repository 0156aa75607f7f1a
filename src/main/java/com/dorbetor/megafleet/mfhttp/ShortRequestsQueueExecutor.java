/*
 * Runs queued requests over a pooled Apache HttpClient. It turns the stored method, uri, headers
 * and string entity into an Apache request, and the reply into an MFHttpResponse with a UTF-8
 * string body. The constructor builds the client once. executeMFHttpRequest publishes the
 * in-flight request in a volatile field so that a cancel arriving on another thread through
 * onActiveRequestCanceled can abort it. An I/O failure becomes AbortedException if the request was
 * aborted and ConnectException otherwise.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ShortRequestsQueueExecutor extends MFHttpRequestsQueueExecutor
{
	/**
	 * The pool holds at most 10 connections, both in total and per route. Times are in
	 * milliseconds: 5 s to obtain a pooled connection or to connect, and 15 s of socket
	 * inactivity.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000;
	private HttpClient mHttpClient;
	private volatile HttpRequestBase activeRequest_;

	public ShortRequestsQueueExecutor(Context context, long queueId) 
	{
		super(context, queueId);
		
		BasicHttpParams httpParams = new BasicHttpParams();	
		ConnManagerParams.setTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS));
		ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
		HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		// Requests go out as HTTP/1.0 with a fixed User-Agent.
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_0);
		HttpProtocolParams.setUserAgent(httpParams, "MegaFleetAndroid");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The pooled connection manager lets concurrent executions share the one client, up to the
		// pool limit.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);		
		mHttpClient = new DefaultHttpClient(cm, httpParams);		
	}

	@Override
	protected void onActiveRequestCanceled()
	{
		// Reads the volatile field once, so the null check and the abort act on the same request
		// even if execute clears the field meanwhile.
		HttpRequestBase request = activeRequest_;
		if(request != null)
			request.abort();
	}
	
	@Override
	protected MFHttpResponse executeMFHttpRequest(long requestId,
			MFHttpBaseRequest.HttpMethod httpMethod, String uri, 
			Map<String, String> headers,
			MFHttpEntity<?> mfHttpEntity) throws AbortedException, ConnectException 
	{
		// create actual request
		HttpRequestBase request = null;
		// Only these four stored methods map to Apache request classes; any other value throws
		// RuntimeException.
		switch (httpMethod) 
		{
			case Get:
				request = new HttpGet();
				break;
			case Post:
				request = new HttpPost();
				break;
			case Put:
				request = new HttpPut();
				break;
			case Delete:
				request = new HttpDelete();
				break;
			default:
				throw new RuntimeException("Unsupported HTTP method!");
		}
		// set uri for created request
		try
		{
			request.setURI(new URI(uri));
		} 
		catch (URISyntaxException e) // should never happen !
		{
			throw new RuntimeException(
					"Wrong formatted URI in http request description", e);
		}
		// set request headers
		for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext();) 
		{
			String headerName = iterator.next();
			request.addHeader(headerName, headers.get(headerName));
		}
		// set request entity if any
		HttpEntity httpEntity = null;
		// A body is attached only for POST and PUT, and only for a string entity encoded as UTF-8;
		// file or other entities, and any body on GET or DELETE, are not sent.
		if ((httpMethod == MFHttpBaseRequest.HttpMethod.Post || httpMethod == MFHttpBaseRequest.HttpMethod.Put) && mfHttpEntity != null) 
		{
			if (mfHttpEntity instanceof MFHttpStringEntity) 
			{
				try 
				{
					httpEntity = new StringEntity(((MFHttpStringEntity) mfHttpEntity).getContent(), "utf-8");
					((HttpEntityEnclosingRequestBase) request).setEntity(httpEntity);
				} 
				catch (UnsupportedEncodingException e) 
				{
					// should never happen
					throw new RuntimeException("UTF-8 for some strange reason unsupported!", e);
				}
			}
		}
		// execute request
		try 
		{
			// Published before the blocking call so that a cancel during it can abort the request;
			// cleared once execute returns.
			activeRequest_ = request;
			HttpResponse httpResponse = mHttpClient.execute(request);
			activeRequest_ = null;
			// get response entity
			MFHttpEntity<?> responseMfHttpEntity = null;
			httpEntity = httpResponse.getEntity();
			if (httpEntity != null) 
			{
				// Buffers and decodes the whole body as UTF-8; a response with no entity leaves
				// the result's entity null.
				String entityStringContent = EntityUtils.toString(new BufferedHttpEntity(httpEntity), "utf-8");
				responseMfHttpEntity = new MFHttpStringEntity(entityStringContent);
			}
			return new MFHttpResponse(
					httpResponse.getStatusLine().getStatusCode(),
					httpResponse.getStatusLine().getReasonPhrase(),
					responseMfHttpEntity);
		} 
		catch (IOException e) 
		{
			// An abort also makes execute throw an IOException, so isAborted decides which
			// exception the queue receives.
			if(request.isAborted())
				throw new AbortedException();
			else
				throw new ConnectException();
		}
	}
}
