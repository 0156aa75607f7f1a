/*
 * Keeps the local chat tables in step with the server, one request per start of the service.
 * Callers build an Intent with one of the four static factories, which store a launch mode and,
 * for three of them, an id. onStartCommand sends each mode to a method that sets a listener on the
 * single shared request manager and then starts one HTTP request on the short-request queue. When
 * the request completes, the listener parses the result and either writes chats through
 * ChatsTableHelper or deletes messages. It then broadcasts a completion action, or a network-error
 * action, through the MegaFleetService helpers.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.java.models.VoiceChat;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.CreateChatMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetActiveChatsMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetChatMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.LeaveChatMFHttpRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ChatsInfoUpdateService extends MegaFleetService {
	/**
	 * Broadcast after a full resync and after a successful leave. After a leave it carries a
	 * user-facing text as the MESSAGE extra, and after a resync it carries no extra.
	 */
	public static final String RESET_COMPLETED_ACTION = MegaFleetApplication.getAppPackageName() + ".RESET_COMPLETED_ACTION";
	/**
	 * Broadcast with the created chat's getId() value as the MESSAGE extra, and only when the
	 * create result parsed to a chat.
	 */
	public static final String NEW_CHAT_CREATED_ACTION = MegaFleetApplication.getAppPackageName() + ".NEW_CHAT_CREATED_ACTION";
	private static final String LAUNCH_MODE_KEY = "launch_mode_key";
	private static final String CHAT_ID_ON_SERVER = "chat_id_on_server";
	private static final String USER_ID_ON_SERVER = "user_id_on_server";
	/**
	 * One manager serves every launch mode. It is created in onCreate and its observers are
	 * released in onDestroy, and each operation sets its listener again just before starting its
	 * request.
	 */
	private MFHttpLocalRequestsManager requestManager_;

	/**
	 * Asks the service to fetch one chat by its server id and upsert it. onStartCommand drops the
	 * intent if the id is null or empty.
	 */
	public static Intent createUpdateChatInfoIntent(Context context,
			String chatIdOnServer) {
		Intent intent = new Intent(context, ChatsInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				ChatsInfoUpdateServiceLaunchMode.InserOrUpdateChatInfo);
		intent.putExtra(CHAT_ID_ON_SERVER, chatIdOnServer);
		return intent;
	}
	
	/**
	 * Asks the service to fetch every active chat and pass the list to both the upsert and
	 * resetChats.
	 */
	public static Intent createUpdateAllChatsInfoIntent(Context context){
		Intent intent = new Intent(context, ChatsInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				ChatsInfoUpdateServiceLaunchMode.InsertOrUpdateAllChatsInfo);
		return intent;
	}
	
	/**
	 * Asks the service to leave a chat and, on success, delete that chat's local messages.
	 */
	public static Intent createLeaveChatIntent(Context context, String chatIdOnServer){
		Intent intent = new Intent(context, ChatsInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				ChatsInfoUpdateServiceLaunchMode.LeaveChat);
		intent.putExtra(CHAT_ID_ON_SERVER, chatIdOnServer);
		return intent;
	}
	
	/**
	 * The server create request is sent with a member list holding only this user; the returned
	 * chat is upserted and announced.
	 */
	public static Intent createCreateOrUpdateChatIntent(Context context, String userIdOnServer){
		Intent intent = new Intent(context, ChatsInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				ChatsInfoUpdateServiceLaunchMode.CreateOrUpdateChat);		
		intent.putExtra(USER_ID_ON_SERVER, userIdOnServer);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		requestManager_ = new MFHttpLocalRequestsManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without extras fall through and start no request.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The enum is Serializable, so it comes back through getSerializable. A missing key
			// gives null, which is skipped.
			ChatsInfoUpdateServiceLaunchMode launchMode = (ChatsInfoUpdateServiceLaunchMode) extras
					.getSerializable(LAUNCH_MODE_KEY);
			if (launchMode != null) {
				switch (launchMode) {
				case InserOrUpdateChatInfo:
					String chatIdOnServer = extras
							.getString(CHAT_ID_ON_SERVER);
					if (!TextUtils.isEmpty(chatIdOnServer)) {						
						inserOrUpdateChatInfo(chatIdOnServer);
					}
					break;
				case InsertOrUpdateAllChatsInfo:
					// This mode runs resetAllChatsInfo, which both upserts and resets.
					resetAllChatsInfo();
					break;
				case CreateOrUpdateChat:
					String userIdOnServer = extras.getString(USER_ID_ON_SERVER);
					if (!TextUtils.isEmpty(userIdOnServer)) {
						List<String> chatMembers = new ArrayList<String>();
						chatMembers.add(userIdOnServer);
						createOrUpdateChat(chatMembers);
					}
					break;
				case LeaveChat:
					// The local declared in the InserOrUpdateChatInfo case is in scope for the
					// whole switch, so this case assigns it rather than declaring it again.
					chatIdOnServer = extras.getString(CHAT_ID_ON_SERVER);
					if (!TextUtils.isEmpty(chatIdOnServer)){
						leaveChat(chatIdOnServer);
					}
					break;
				// The four cases above cover every current constant. This throw only fires if a
				// constant is added without a case.
				default:
					throw new IllegalArgumentException("Unsupported action: "
							+ launchMode.name());
				}
			}
		}
		// The system does not restart the service after its process is killed, so it is not called
		// again with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Observers are released before the base class tears the service down.
		requestManager_.releaseObservers();

		super.onDestroy();
	}

	private void inserOrUpdateChatInfo(String chatIdOnServer) {
		// The manager reports completions by request class name, so each listener acts only on the
		// class it started.
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName
						.equals(GetChatMFHttpRequest.class.getName())) {
					// The get-chat result is parsed with the create-chat parser, which yields one
					// VoiceChat or null.
					CreateChatMFHttpRequest.VoiceChatParser voiceChatParser = new CreateChatMFHttpRequest.VoiceChatParser();
					try {
						VoiceChat voiceChat = voiceChatParser.parse(result);
						List<VoiceChat> chatsList = new ArrayList<VoiceChat>();
						// A null chat leaves the list empty, and the empty list is still passed to
						// the database helper.
						if (voiceChat != null){
							chatsList.add(voiceChat);
						}
						ChatsTableHelper.insertOrUpdateChatsInfoIntoDataBase(
								ChatsInfoUpdateService.this, chatsList);
					} catch (ConnectException e) {
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						sendHttpResponseExceptionError();
					}
				}
			}
		});

		// The token is read each time a request is built, not cached in the service.
		GetChatMFHttpRequest getChatMFHttpRequest = new GetChatMFHttpRequest(
				MFHttpUtils.getMegafleetToken(this), chatIdOnServer);
		requestManager_.startRequest(getChatMFHttpRequest,
				MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

	private void createOrUpdateChat(List<String> chatMembers) {
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName
						.equals(CreateChatMFHttpRequest.class.getName())) {
					CreateChatMFHttpRequest.VoiceChatParser voiceChatParser = new CreateChatMFHttpRequest.VoiceChatParser();
					try {
						VoiceChat voiceChat = voiceChatParser.parse(result);
						List<VoiceChat> chatsList = new ArrayList<VoiceChat>();
						if (voiceChat != null){
							chatsList.add(voiceChat);
						}
						ChatsTableHelper.insertOrUpdateChatsInfoIntoDataBase(
								ChatsInfoUpdateService.this, chatsList);
						// The upsert runs first, so receivers of NEW_CHAT_CREATED_ACTION find the
						// chat already stored.
						if (voiceChat != null) {
							sendMessage(NEW_CHAT_CREATED_ACTION, voiceChat.getId());
						}
					} catch (ConnectException e) {
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						sendHttpResponseExceptionError();
					}
				}
			}
		});

		CreateChatMFHttpRequest createChatMFHttpRequest = new CreateChatMFHttpRequest(
				MFHttpUtils.getMegafleetToken(this), chatMembers);
		requestManager_.startRequest(createChatMFHttpRequest,
				MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

	private void resetAllChatsInfo() {
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName
						.equals(GetActiveChatsMFHttpRequest.class.getName())) {
					GetActiveChatsMFHttpRequest.VoiceChatListParser voiceChatListParser = new GetActiveChatsMFHttpRequest.VoiceChatListParser();
					try {
						List<VoiceChat> chatList = voiceChatListParser
								.parse(result);
						// The same parsed list goes first to the upsert and then to resetChats.
						// RESET_COMPLETED_ACTION is sent only after both writes have returned.
						ChatsTableHelper.insertOrUpdateChatsInfoIntoDataBase(
								ChatsInfoUpdateService.this, chatList);
						ChatsTableHelper
								.resetChats(ChatsInfoUpdateService.this,
										chatList);
						sendAction(RESET_COMPLETED_ACTION);
					} catch (ConnectException e) {
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						sendHttpResponseExceptionError();
					}
				}
			}
		});

		GetActiveChatsMFHttpRequest getActiveChatsMFHttpRequest = new GetActiveChatsMFHttpRequest(
				MFHttpUtils.getMegafleetToken(this));
		requestManager_.startRequest(getActiveChatsMFHttpRequest,
				MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}
	
	/**
	 * The parameter is final so the anonymous listener can use it when the request completes.
	 */
	private void leaveChat(final String chatIdOnServer){
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener(){

			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName.equals(LeaveChatMFHttpRequest.class.getName())){
					// Leaving returns no chat data, so the listener branches on the result outcome
					// instead of running a parser.
					switch (result.getOutcome()) {
					case Success:
						// Messages are deleted by the server chat id passed into leaveChat.
						MessagesTableHelper.deleteAllMessagesByChatId(ChatsInfoUpdateService.this, chatIdOnServer);
						sendMessage(RESET_COMPLETED_ACTION, ChatsInfoUpdateService.this.getString(R.string.chat_list_chat_was_deleted));
						break;
					case ConnectException:
						sendConnectExceptionError();
						break;
					case HttpResponseException:
						sendHttpResponseExceptionError();
						break;
					// Any other outcome is ignored, and nothing is broadcast.
					default:
						break;
					}
				}
			}
			
		});
		
		LeaveChatMFHttpRequest leaveChatMFHttpRequest = new LeaveChatMFHttpRequest(MFHttpUtils.getMegafleetToken(this), chatIdOnServer);
		requestManager_.startRequest(leaveChatMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);		
	}

	/**
	 * Passed as an Intent extra, which works because Java enums are Serializable.
	 */
	private enum ChatsInfoUpdateServiceLaunchMode {
		CreateOrUpdateChat, InserOrUpdateChatInfo, InsertOrUpdateAllChatsInfo, LeaveChat
	}
}
