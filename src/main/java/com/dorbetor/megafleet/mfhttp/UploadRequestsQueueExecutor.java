/*
 * Uploads one file per request as a multipart/form-data POST or PUT over HttpURLConnection and
 * returns the status, the message and the first line of the reply. The connection and both streams
 * are fields so that onActiveRequestCanceled can close them from outside the running call, which
 * makes a blocked write or read fail with an IOException. The catch block then closes everything
 * and uses isActiveRequestCanceled to report AbortedException for a cancel, or ConnectException
 * for any other I/O failure.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class UploadRequestsQueueExecutor extends MFHttpRequestsQueueExecutor
{
	/**
	 * The body is laid out as --*****, then CRLF, then a Content-Disposition line naming the field
	 * uploadedfile and the file name. A blank line, the file bytes and a CRLF follow, then the
	 * closing --*****-- with CRLF. The boundary must match the one in the Content-Type header.
	 */
	private static final String TWO_HYPHENS = "--";
	private static final String LINE_END = "\r\n";
	private static final String BOUNDARY = "*****";
	
	private HttpURLConnection connection_;
	private DataOutputStream dataOutputStream_;
	private FileInputStream fileInputStream_;
	
	public UploadRequestsQueueExecutor(Context context, long queueId) 
	{
		super(context, queueId);				
	}

	@Override
	protected MFHttpResponse executeMFHttpRequest(long requestId,
			MFHttpBaseRequest.HttpMethod httpMethod, String uri, 
			Map<String, String> headers,
			MFHttpEntity<?> mfHttpEntity) throws ConnectException, AbortedException 
	{		
		try		
		{			
			URL url = new URL(uri);			
			// open a URL connection
			connection_ = (HttpURLConnection) url.openConnection();			
			// Allow Inputs
			connection_.setDoInput(true);
			// Allow Outputs
			connection_.setDoOutput(true);
			// Don't use a cached copy.
			connection_.setUseCaches(false);
			// configure request method
			if(httpMethod == MFHttpBaseRequest.HttpMethod.Post)
				connection_.setRequestMethod("POST");
			else if(httpMethod == MFHttpBaseRequest.HttpMethod.Put)
				connection_.setRequestMethod("PUT");
			else
				throw new RuntimeException("Unsupported HTTP method!");
			// set request properties
			connection_.setRequestProperty("Connection", "Keep-Alive");
			connection_.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			connection_.setRequestProperty("ENCTYPE", "multipart/form-data");
			// set request headers
			for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext();) 
			{
				// Caller headers are applied after the fixed ones, and setRequestProperty replaces
				// earlier values, so a caller Content-Type would drop the multipart boundary.
				String headerName = iterator.next();
				connection_.setRequestProperty(headerName, headers.get(headerName));
			}
			// only a file entity can be uploaded
			File file = null;
			// Only a non-null MFHttpFileEntity is accepted; anything else throws RuntimeException
			// before the output stream is opened.
			if(mfHttpEntity != null && mfHttpEntity instanceof MFHttpFileEntity)
				file = ((MFHttpFileEntity)mfHttpEntity).getContent();				
			else
				throw new RuntimeException("Unsupported a request entity");				
			dataOutputStream_ = new DataOutputStream(connection_.getOutputStream());							 
			fileInputStream_ = new FileInputStream(file);		
			dataOutputStream_.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
			dataOutputStream_.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" 
					+ file.getName() +"\"" + LINE_END);
			dataOutputStream_.writeBytes(LINE_END);
			// Copies in chunks of at most 8192 bytes, sized by available(). For example, a
			// 20000-byte file goes out as 8192, 8192 and 3616 bytes; then available() is 0, the
			// zero-length read returns 0 and the loop ends.
			final int maxBufferSize = 8192;
			int bytesAvailable = fileInputStream_.available();					
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];	
			// read file and write it into form...
			int bytesRead = fileInputStream_.read(buffer, 0, bufferSize);					
			while (bytesRead > 0)			
			{				 
				dataOutputStream_.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream_.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream_.read(buffer, 0, bufferSize);				 
			}	
			// send multipart form data necesssary after file data...
			dataOutputStream_.writeBytes(LINE_END);
			dataOutputStream_.writeBytes(TWO_HYPHENS + BOUNDARY +	TWO_HYPHENS + LINE_END);
			// flush output buffer
			dataOutputStream_.flush();	
			// wait for server response; an error status's body, if any, comes on the error stream
			InputStream responseStream = connection_.getResponseCode() < 400 ? connection_.getInputStream() : connection_.getErrorStream();
			BufferedReader br = responseStream == null ? null : new BufferedReader(new InputStreamReader(responseStream));
			// Only the first line of the reply body is kept, as a string entity; an empty body or
			// a missing stream leaves the entity null.
			String response = br == null ? null : br.readLine();
			MFHttpEntity<?> mfHttpReponseEntity = null;
			if(response != null)
				mfHttpReponseEntity = new MFHttpStringEntity(response);
			// close streams
			fileInputStream_.close();
			dataOutputStream_.close();							 
			// disconnect				
			connection_.disconnect();
			
			return new MFHttpResponse(connection_.getResponseCode(), connection_.getResponseMessage(), mfHttpReponseEntity);
			
		}
		catch (IOException e) 
		{
			// A failure caused by a cancel closing the streams is reported as AbortedException, any
			// other I/O failure as ConnectException.
			safeCloseStreamsAndConnection();			
			if(isActiveRequestCanceled())
				throw new AbortedException();
			throw new ConnectException();
		}								
	}		

	@Override
	protected void onActiveRequestCanceled() 
	{
		safeCloseStreamsAndConnection();		
	}
	
	/**
	 * Closes whichever resources exist and logs close errors instead of throwing them, so it can
	 * run both from a cancel and from the catch block.
	 */
	private void safeCloseStreamsAndConnection()
	{
		if(fileInputStream_ != null)
		{
			try 
			{ 
				fileInputStream_.close(); 
			}
			catch (IOException e) 
			{ 
				Log.e("MegaFleet - " + DownloadRequestQueueExecutor.class.getName(), e.getMessage());
			}
		}				
		if(dataOutputStream_ != null)
		{				
			try 
			{ 
				dataOutputStream_.close();				
			}
			catch (IOException e) 
			{ 
				Log.e("MegaFleet - " + DownloadRequestQueueExecutor.class.getName(), e.getMessage());				
			}
		}
		closeConnection();
	}

	private void closeConnection()
	{
		if(connection_ != null)
			connection_.disconnect();
	}
}
