/*
 * Stores HTTP requests as rows in a content provider and hands them to a background service by row
 * id. createRequest writes the method, uri, headers and entity into columns and marks the row
 * Created. enqueueRequest sends the id and a queue type to MFHttpRequestsService, and startRequest
 * does both in that order. The status, extras and response columns of that row are the shared
 * state: status and extras can be read and rewritten by id, and consumeRequestResult reads the
 * stored response and then deletes the row. Also checks for an active network and returns the
 * authorized user's token.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dorbetor.megafleet.AuthorizedUserManager;

import java.util.EnumSet;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFHttpUtils 
{
	/**
	 * Queue a request is placed on. The integer id, not the ordinal, is what getId exposes and
	 * what the lookup matches, so ids 0 to 4 must stay unique.
	 */
	public static enum HttpRequestsQueueType
	{
		Upload(0),
		Download(1),
		ShortRequests(2),
		PeriodicRequests(3),
		PinsRequests(4)
		;
		
		private int id_;
		
		HttpRequestsQueueType(int id) 
		{
			id_ = id;
		}
		
		public int getId()
		{
			return id_;
		}
		
        /**
         * Scans every constant for a matching id; for example, 2 gives ShortRequests. An id with
         * no constant, such as 5, throws IllegalArgumentException rather than returning null.
         */
        public static HttpRequestsQueueType getHttpRequetsQueueTypeById(int id)
        {        	
        	for(HttpRequestsQueueType item : EnumSet.allOf(HttpRequestsQueueType.class))
        		if(item.getId() == id)
        			return item;
                             
            throw new IllegalArgumentException("id: unknown HttpRequetsQueueType id!");
        }		
	}
	
	/**
	 * Deletes every stored request whose persistence_level column equals the
	 * DeleteOnApplicationRecreation id, whatever its status; rows with other levels are kept.
	 */
	public static void deleteRequestsWithLowPersistenceLevelOnApplicationOnCreate(Context context)
	{
		context.getContentResolver().
			delete(MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS, "persistence_level=?", 
					new String[]{String.valueOf(MFHttpBaseRequest.HttpRequestPersistenceLevel.DeleteOnApplicationRecreation.getId())});
	}
	
	public static long startRequest(Context context, MFHttpBaseRequest request, HttpRequestsQueueType queueType)
	{
		// The row must exist first, because the id returned by the insert is what the enqueue
		// intent carries.
		long requestId = createRequest(context, request);		
		enqueueRequest(context, requestId, queueType);
		
		return requestId;
	}
	
	/**
	 * Inserts one request row and returns the trailing numeric id that ContentUris.parseId takes
	 * from the URI returned by insert.
	 */
	public static long createRequest(Context context, MFHttpBaseRequest httpRequest)
	{			
		ContentValues values = new ContentValues();
		values.put("http_method", httpRequest.getHttpMethod().getId());		
		values.put("uri", httpRequest.getUri());		
		// pack headers to json string
		try 
		{
			// Headers become a JSON array of name/value objects; for example, Accept: text/plain
			// is stored as [{"name":"Accept","value":"text/plain"}]. A null map stores an empty
			// array [].
			JSONArray headersJsonArray = new JSONArray();			
			Map<String, String> headers = httpRequest.getHeaders();
			if(headers != null)
			{
				for(String headerName : headers.keySet())
				{
					JSONObject headerJson = new JSONObject();
					headerJson.put("name", headerName);
					headerJson.put("value", headers.get(headerName));
					headersJsonArray.put(headerJson);
				}				
			}
			values.put("headers_json", headersJsonArray.toString());
		}
		catch (JSONException e) 
		{
			// should never happen!
			throw new RuntimeException("Wrong formatted json", e);
		}		
		// process entity
		if(httpRequest instanceof MFHttpEntityEnclosingRequestBase)
		{
			@SuppressWarnings("rawtypes")
			MFHttpEntity httpEntity = ((MFHttpEntityEnclosingRequestBase)httpRequest).getEntity();
			// pack request entity to json string
			try 
			{
				// Only entity-enclosing requests get an entity_json column. A null entity is
				// stored as the Void type with no content, a string entity as its text and a file
				// entity as its absolute path; any other entity type leaves the object empty, with
				// no type key.
				JSONObject entityJson = new JSONObject();
				String content = null;
				if(httpEntity == null)
					entityJson.put("type", MFHttpEntity.HttpEntityType.Void.getId());				
				else if(httpEntity instanceof MFHttpStringEntity)
				{
					entityJson.put("type", MFHttpEntity.HttpEntityType.String.getId());
					content = ((MFHttpStringEntity)httpEntity).getContent();
					entityJson.put("content", content);					
				}
				else if(httpEntity instanceof MFHttpFileEntity)
				{
					entityJson.put("type", MFHttpEntity.HttpEntityType.File.getId());
					content = ((MFHttpFileEntity)httpEntity).getContent().getAbsolutePath();
					entityJson.put("content", content);
				}				
				values.put("entity_json", entityJson.toString());
			}
			catch (JSONException e) 
			{
				// should never happen!
				throw new RuntimeException("Wrong formatted json", e);
			}			
		}
		// Every new row starts in Created status, whatever the request object held.
		values.put("status", MFHttpBaseRequest.HttpRequestStatus.Created.getId());
		values.put("persistence_level", httpRequest.getPersistenceLevel().getId());
		Uri requestContentProviderUri = context.getContentResolver().insert(MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS, values);
		return ContentUris.parseId(requestContentProviderUri);
	}

	/**
	 * Only the row id and queue type travel in the intent, not the request data, so the row must
	 * already exist.
	 */
	public static void enqueueRequest(Context context, long requestId, HttpRequestsQueueType queueType)
	{		
		Intent intent = MFHttpRequestsService.createEnqueRequestIntent(context, requestId, queueType);
		context.startService(intent);
	}
	
	/**
	 * Returns an empty JSONObject when the query finds no row or extras_json is null or empty;
	 * malformed stored JSON throws RuntimeException.
	 */
	public static JSONObject getRequestExtras(Context context, long requestId)
	{
		JSONObject extrasJson = new JSONObject();
		// prepare the projection
		String[] projection = {"extras_json"};
		// perform query
		Cursor cursor = context.getContentResolver().query(
									ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), 
									projection, null, null, null);
		if(cursor.moveToFirst())
		{
			// extract extras json
			String extrasJsonString = cursor.
					getString(cursor.getColumnIndex("extras_json"));
			if(!TextUtils.isEmpty(extrasJsonString))
			{
				try { extrasJson =  new JSONObject(extrasJsonString); }
				catch (JSONException e) 
				{ 
					throw new RuntimeException("Wrong formatted JSON in requests extras!", e); 
				}			
			}
		}
		cursor.close();
		return extrasJson;
	}
	
	/**
	 * Replaces the whole extras_json column, so to add one key, read the current object with
	 * getRequestExtras, change it and write it back.
	 */
	public static void updateRequestExtras(Context context, long requestId, JSONObject extrasJson)
	{
		ContentValues values = new ContentValues();
		values.put("extras_json", extrasJson.toString());
		context.getContentResolver().update(ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), 
										    values, null, null);
	}
	
	/**
	 * Returns null when the query finds no row for this id.
	 */
	public static MFHttpBaseRequest.HttpRequestStatus getRequestStatus(Context context, long requestId)
	{
		MFHttpBaseRequest.HttpRequestStatus status = null;
		// prepare the projection
		String[] projection = {"status"};
		// perform query
		Cursor cursor = 
			context.getContentResolver().query(ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), 
					projection, null, null, null);		
		// try to get status
		if(cursor.moveToFirst())		
		{
			// extract request status
			status = MFHttpBaseRequest.HttpRequestStatus.getHttpRequestStatusById(cursor.
					getInt(cursor.getColumnIndex("status")));
		}
		cursor.close();			
		return status;
	}
	
	/**
	 * Package-private, so only code in this package can move a request between statuses.
	 */
	static void updateRequestStatus(Context context, long requestId, MFHttpBaseRequest.HttpRequestStatus requestStatus)
	{
		ContentValues values = new ContentValues();
		values.put("status", requestStatus.getId());		
		context.getContentResolver().update(ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), 
										    values, null, null);
	}
	
	/**
	 * Builds a result only when response_json is non-empty, parses and has an outcome key.
	 * Otherwise, or when any expected key is missing or malformed, it returns null, because the
	 * JSONException is swallowed.
	 */
	@CheckForNull
	public static MFHttpRequestResult consumeRequestResult(Context context, long requestId)
	{
		MFHttpRequestResult result = null;		
		// prepare the projection
		String[] projection = {"response_json"};
		// perform query
		Cursor cursor = context.getContentResolver().query(
								ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), 
								projection, null, null, null);
		if(cursor.moveToFirst())
		{
			// extract response json
			String responseJsonString = cursor.
					getString(cursor.getColumnIndex("response_json"));
			if(!TextUtils.isEmpty(responseJsonString))
			{
				try
				{
					JSONObject responseJson =  new JSONObject(responseJsonString);
					// extract request status
					if(responseJson.has("outcome"))
					{
						MFHttpRequestResult.Outcome outcome = 
								MFHttpRequestResult.Outcome.
								getOutcomeById(responseJson.getInt("outcome"));
						int statusCode;
						String reasonPhrase;
						MFHttpEntity<?> entity;
						// These two outcomes store no HTTP response fields, so the result gets
						// status code -1 with a null reason phrase and a null entity.
						if(outcome == MFHttpRequestResult.Outcome.ConnectException ||
							outcome == MFHttpRequestResult.Outcome.NotEnoughFreeDiskSpaceException)
						{
							statusCode = -1;
							reasonPhrase = null;
							entity = null;
						}
						else
						{
							// extract status code							
							statusCode = responseJson.getInt("http_status_code");
							// extract reason phrase
							reasonPhrase = responseJson.getString("http_reason_phrase");
							// extract entity
							entity = null;
							MFHttpEntity.HttpEntityType httpEntityType = MFHttpEntity.HttpEntityType.
										getHttpEntityTypeById(responseJson.getInt("response_entity_type"));							
							// Only String response entities are rebuilt; any other entity type
							// gives a null entity.
							if(httpEntityType == MFHttpEntity.HttpEntityType.String)
							{
								String content = responseJson.getString("response_entity_content");
								entity = new MFHttpStringEntity(content);																				
							}																		
						}
						result = new MFHttpRequestResult(outcome, statusCode, reasonPhrase, entity);
					}
				}
				catch (JSONException e) {}				
			}				
		}
		// The delete of the row follows whether or not a result was built, so the stored response
		// is read here only once.
		cursor.close();
		// consume result
		context.getContentResolver().
			delete(ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), null, null);
		
		return result;
	}
	
	/**
	 * Returns true whenever the system reports any active network info, without checking its
	 * connected state; null means there is no active network.
	 */
	public static boolean isNetworkConnected(Context context) 
	{
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		return networkInfo != null;
	}
	
	/**
	 * Delegates to the AuthorizedUserManager singleton for the current user's token.
	 */
	public static String getMegafleetToken(Context context)
	{
		return AuthorizedUserManager.getInstance(context).getSecretToken();
	}
}
