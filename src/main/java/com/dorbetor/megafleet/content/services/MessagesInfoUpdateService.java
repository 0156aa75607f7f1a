/*
 * Keeps a chat's locally stored messages in step with the server. Each start intent carries a
 * launch mode and a chat id and is handed to a single-thread executor, so commands run one at a
 * time in arrival order. Each run creates its own MFHttpLocalRequestsManager, registers it in
 * requestManagers_, and starts one request. When the response arrives, the listener drops that
 * manager, writes the parsed messages through MessagesTableHelper, calls sendAction with a
 * completion action, and starts MessageFileProcessingService once per file to download or upload.
 * onDestroy stops the executor before releasing whatever managers remain, and any connection or
 * HTTP error releases them all.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetMessagesHistoryMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetNewMessagesRequest;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;

public class MessagesInfoUpdateService extends MegaFleetService {
	/**
	 * These extra keys are shared by the create...Intent factories and onStartCommand; if the two
	 * sides disagree, onStartCommand finds no mode and does nothing.
	 */
	private static final String LAUNCH_MODE_KEY = "launch_mode_key";
	private static final String CHAT_ID_ON_SERVER_KEY = "chat_id_on_server_key";
	private static final String IS_FIRST_RUN_KEY = "is_first_run_key";

    /**
     * Passed to sendAction once a new-messages response has been handled, whether or not it held
     * any messages.
     */
    public static final String NEW_MESSAGES_LOADING_COMPLETED_ACTION = MegaFleetApplication.getAppPackageName() +
            ".NEW_MESSAGES_LOADING_COMPLETED_ACTION";

    /**
     * Passed to sendAction only when a history load was started with isFirstRun set.
     */
    public static final String MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION = MegaFleetApplication.getAppPackageName() +
            ".MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION";

	/**
	 * Managers whose requests are still pending; onDestroy and both error paths release every one
	 * of them.
	 */
	private List<MFHttpLocalRequestsManager> requestManagers_;
	/**
	 * Created in onCreate and shut down in onDestroy; its single thread serializes the work of all
	 * start commands.
	 */
	private ExecutorService intentProcessingSingleThreadExecutor_;
	
	/**
	 * Modes travel as a Serializable extra. Only the first two have a factory and a case in
	 * onStartCommand; any other mode reaches the default branch and throws.
	 */
	private enum MessagesInfoUpdateServiceLaunchMode {
		LoadMessagesHistory,
		LoadNewMessages,
		UpdateMessagesHistory
	}
	
	/**
	 * isFirstRun decides whether the history load also reports completion and uploads the local
	 * messages that MessagesTableHelper selects by the server's start date.
	 */
	public static Intent createLoadMessagesHistoryIntent(Context context, String chatIdOnServer, boolean isFirstRun) {
		Intent intent = new Intent(context, MessagesInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY, MessagesInfoUpdateServiceLaunchMode.LoadMessagesHistory);
		intent.putExtra(CHAT_ID_ON_SERVER_KEY, chatIdOnServer);
		intent.putExtra(IS_FIRST_RUN_KEY, isFirstRun);
		return intent;
	}
	
	public static Intent createLoadNewMessagesIntent(Context context, String chatIdOnServer) {
		Intent intent = new Intent(context, MessagesInfoUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY, MessagesInfoUpdateServiceLaunchMode.LoadNewMessages);
		intent.putExtra(CHAT_ID_ON_SERVER_KEY, chatIdOnServer);
		return intent;
	}
	
	public void onCreate() {
		super.onCreate();
		intentProcessingSingleThreadExecutor_ = Executors.newSingleThreadExecutor();
		// Managers are added on the executor thread and removed by listeners on the main thread.
		requestManagers_ = new CopyOnWriteArrayList<MFHttpLocalRequestsManager>();
	}
	
	/**
	 * Only hands the intent to the executor and returns at once, so reading extras and starting
	 * the request happen off the calling thread. An intent without extras or a mode, or with an
	 * empty chat id, is dropped without any request.
	 */
	public int onStartCommand(final Intent intent, int flags, int startId) {
		intentProcessingSingleThreadExecutor_.submit(new Runnable() {
			@Override
			public void run() {
				Bundle extras = intent.getExtras();
				
				if (extras != null) {
					MessagesInfoUpdateServiceLaunchMode mode = (MessagesInfoUpdateServiceLaunchMode) extras.getSerializable(LAUNCH_MODE_KEY);
					if (mode != null) {
						switch (mode) {
							case LoadMessagesHistory: {
								String chatIdOnServer = extras.getString(CHAT_ID_ON_SERVER_KEY);
								boolean isFirstRun = extras.getBoolean(IS_FIRST_RUN_KEY);
								if (!TextUtils.isEmpty(chatIdOnServer)) {
									loadMessagesHistory(chatIdOnServer, isFirstRun);
								}
							} break;
							
							case LoadNewMessages: {
								String chatIdOnServer = extras.getString(CHAT_ID_ON_SERVER_KEY);
								if (!TextUtils.isEmpty(chatIdOnServer)) {
									loadNewMessages(chatIdOnServer);
								}
							} break;
							
							default: {
								throw new IllegalArgumentException("Unsupported action: " + mode.name());
							}
						}
					}
				}
			}});
		
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed until a new start command arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {		
		// shutdownNow interrupts a running command, and the loop then blocks in 50 ms waits,
		// swallowing interrupts, until the executor has terminated, so no command can add a
		// manager after the release below.
		intentProcessingSingleThreadExecutor_.shutdownNow();
		while (!intentProcessingSingleThreadExecutor_.isTerminated()) {
			try {
				intentProcessingSingleThreadExecutor_.awaitTermination(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {} // Ignoring
		}
		releaseRequestMenegers();
		super.onDestroy();
	}
	
	/**
	 * Iterating a CopyOnWriteArrayList walks a snapshot, so listeners removing entries at the same
	 * time cause no ConcurrentModificationException; clear then drops whatever is left.
	 */
	private void releaseRequestMenegers() {
		for (MFHttpLocalRequestsManager requestManager : requestManagers_) {
			requestManager.releaseObservers();
		}
		requestManagers_.clear();
	}
	
	/**
	 * Requests the full history of one chat on the PeriodicRequests queue and reconciles the local
	 * table with it when the response arrives.
	 */
	private void loadMessagesHistory(final String chatIdOnServer, final boolean isFirstRun) {
		final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
		
		requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
				// Only the history response is handled, and its manager is released at once
				// because it serves this single request.
				if (requestClassName.equals(GetMessagesHistoryMFHttpRequest.class.getName())) {
					requestManager.releaseObservers();
					requestManagers_.remove(requestManager);
					
					try {
                        List<Message> messageList = new GetMessagesHistoryMFHttpRequest.MessagesHistoryParser().parse(requestResult);
						Long startDate = new GetMessagesHistoryMFHttpRequest.MessagesHistoryStartDateParser().parse(requestResult);

                        // Both the list and the start date are needed, since the date bounds which
                        // local messages count as removed or as waiting for upload. If either is
                        // missing nothing is written, but a first run still reports completion.
                        if (messageList.size() != 0 && startDate != null) {
                            MessagesTableHelper.insertOrUpdateMessagesInfo(MessagesInfoUpdateService.this,
                                                                           messageList,
                                                                           chatIdOnServer);

                            // Computed after the upsert; the ids go to DeleteMessagesTask so file
                            // and row deletion run on an AsyncTask thread rather than in this
                            // callback.
                            String[] messageIdsForRemoving = MessagesTableHelper.getMessagesIdsForRemoving(MessagesInfoUpdateService.this,
                                                                                                         messageList,
                                                                                                         chatIdOnServer,
                                                                                                         startDate);

                            if (messageIdsForRemoving.length > 0) {
                                new DeleteMessagesTask().execute(messageIdsForRemoving);
                            }


                            // Completion is signalled before any download or upload starts, so
                            // receivers must not expect message files to exist yet.
                            if (isFirstRun) {
                                sendAction(MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION);
                            }

                            // Example: three messages, one of which already has a local file,
                            // yield two download intents.
                            List<Message> messagesForDownload = getMessagesForDownloading(messageList);
                            downloadMessages(messagesForDownload);

                            if (isFirstRun) {
                                List<Message> messagesForUpload = MessagesTableHelper.getMessagesForUploading(MessagesInfoUpdateService.this, chatIdOnServer, startDate);
                                uploadMessages(messagesForUpload);
                            }
                        } else if (isFirstRun) {
                            sendAction(MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION);
                        }
					} catch (ConnectException e) {
						// A failure releases every pending manager, not only this one, and then
						// reports the error through the inherited sender.
						releaseRequestMenegers();
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						releaseRequestMenegers();
						sendHttpResponseExceptionError();
					}
				}
			}
		});
		
		// The manager is added before startRequest, so the listener's removal always comes after.
		requestManagers_.add(requestManager);
		GetMessagesHistoryMFHttpRequest getMessagesHistoryMFHttpRequest = new GetMessagesHistoryMFHttpRequest(getMegafleetAccessToken(), chatIdOnServer);
		requestManager.startRequest(getMessagesHistoryMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.PeriodicRequests);
	}
	
	/**
	 * Fetches only new messages on the ShortRequests queue. Unlike the history load, it inserts
	 * without removing anything and downloads every returned message without checking for an
	 * existing file.
	 */
	private void loadNewMessages(final String chatIdOnServer) {
		final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
		
		requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
				if (requestClassName.equals(GetNewMessagesRequest.class.getName())) {
					requestManager.releaseObservers();
					requestManagers_.remove(requestManager);
					
					try {
						List<Message> messageList = new GetNewMessagesRequest.MessagesParser().parse(requestResult);

                        if (messageList.size() == 0) {
                            sendAction(NEW_MESSAGES_LOADING_COMPLETED_ACTION);
                        } else {
                            MessagesTableHelper.insertMessagesInfo(MessagesInfoUpdateService.this,
                                                                   messageList,
                                                                   chatIdOnServer);

                            // Sent after the insert so receivers can read the new rows, and before
                            // the downloads are queued.
                            sendAction(NEW_MESSAGES_LOADING_COMPLETED_ACTION);
                            downloadMessages(messageList);
                        }
					} catch (ConnectException e) {
						releaseRequestMenegers();
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						releaseRequestMenegers();
						sendHttpResponseExceptionError();
					}
				}
			}
		});
		
		requestManagers_.add(requestManager);
		GetNewMessagesRequest getNewMessagesRequest = new GetNewMessagesRequest(getMegafleetAccessToken(), chatIdOnServer);
		requestManager.startRequest(getNewMessagesRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

	/**
	 * Keeps the messages whose file MessagesTableHelper does not find locally, in input order; an
	 * empty input gives an empty list.
	 */
	private List<Message> getMessagesForDownloading(List<Message> messageList) {
		List<Message> messagesForDownloading = new ArrayList<Message>();

		for (Message message : messageList) {
			String messageId = message.getMessageId();
			if (!MessagesTableHelper.fileExists(this, messageId)) {
				messagesForDownloading.add(message);
			}
		}

		return messagesForDownloading;
	}

	/**
	 * Starts MessageFileProcessingService once per message with its server id, file URL and new
	 * flag; the transfer itself happens in that service.
	 */
	private void downloadMessages(List<Message> messageList) {
		for (Message message : messageList) {
			String messageUrl = message.getFileUrl(); 
			String messageIdOnServer =  message.getMessageId();
			boolean isMessageNew = message.isNew();
			
			Intent serviceStartIntent = MessageFileProcessingService.createDownloadMessageIntent(this, messageIdOnServer, messageUrl, isMessageNew);
			startService(serviceStartIntent);
		}
	}

    /**
     * Each message goes to MessageFileProcessingService with its local id and chat id for upload.
     */
    private void uploadMessages(List<Message> messageList) {
        for (Message message : messageList) {
            String messageLocalId =  message.getMessageId();
            String messageChatId = message.getChatId();

            Intent serviceStartIntent = MessageFileProcessingService.createUploadMessageIntent(this, messageLocalId, messageChatId);
            startService(serviceStartIntent);
        }
    }
	
	/**
	 * Receives the ids of messages gone from the server. A row is deleted only when its file
	 * exists and getMessageFile returns it, and only after the file delete; ids with no local file
	 * keep their rows.
	 */
	private class DeleteMessagesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            for (String messageIdForDeleting : params) {
                if (MessagesTableHelper.fileExists(MessagesInfoUpdateService.this, messageIdForDeleting)) {
                    File messageFile = MessagesTableHelper.getMessageFile(MessagesInfoUpdateService.this, messageIdForDeleting);
                    if (messageFile != null) {
                        messageFile.delete();

                        MessagesTableHelper.deleteMessage(MessagesInfoUpdateService.this, messageIdForDeleting);
                    }
                }
            }
            return null;
        }
    }

}
