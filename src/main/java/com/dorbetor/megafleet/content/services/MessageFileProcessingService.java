/*
 * Downloads, uploads and deletes voice message files for chats, each started by an intent built
 * with one of the static factory methods. onStartCommand queues every intent on a single-thread
 * executor, which reads the launch mode and extras and calls downloadMessage, uploadMessage or
 * deleteMessages. Each of these creates an MFHttpLocalRequestsManager, sets a listener, adds it to
 * the shared requestManagers_ list and starts one request on a named queue. On completion a
 * listener removes its own manager from the list; on a connection or HTTP error it releases every
 * tracked manager and reports the error. onDestroy stops the executor and waits for it before
 * releasing whatever managers remain.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ConfirmMessageMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.CreateMessageRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DeleteMessageRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DownloadVoiceMessageMFHttpRequest;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;

public class MessageFileProcessingService extends MegaFleetService {
	
	/**
	 * Stored in the intent as a Serializable extra and read back in onStartCommand to choose which
	 * of the three operations runs.
	 */
	private enum MessageFileProcessingLaunchMode {
        DownloadMessageFile,
        UploadMessageFile,
        DeleteMessageFiles
    }
	
	private static final String TAG = "MegaFleet - " + MessageFileProcessingService.class.getName();
    
    /**
     * Sent through sendAction once a download finishes, and for a new message only after its
     * confirm request also succeeds.
     */
    public static final String MESSAGE_DOWNLOAD_COMPLETED_ACTION =
    		MegaFleetApplication.getAppPackageName() + ".MESSAGE_DOWNLOAD_COMPLETED_ACTION";
    
    /**
     * Extra keys shared by the factory methods and onStartCommand, so a key must match in both
     * places or the extra reads back as null.
     */
    private static final String MESSAGE_URL_KEY = "message_url_key";
    private static final String MESSAGE_ID_ON_SERVER_KEY = "message_id_on_server_key";
    private static final String MESSAGE_IS_NEW_KEY = "message_is_new_key";
    private static final String MESSAGE_CURRENT_ID_KEY = "message_current_id_key";
    private static final String CHAT_ID_KEY = "chat_id_key";
    private static final String MESSAGES_IDS_KEY = "messages_ids_key";
    private static final String LAUNCH_MODE_KEY = "launch_mode_key";
    
    /**
     * One thread, so queued intents are handled one at a time in arrival order.
     */
    private ExecutorService intentProcessingSingleThreadExecutor_;
    
    /**
     * Holds every manager whose request is still in flight, so releaseRequestMenegers can detach
     * all their observers at once.
     */
    private List<MFHttpLocalRequestsManager> requestManagers_;
    
    /**
     * isNew decides whether a confirm request follows a successful download.
     */
    public static Intent createDownloadMessageIntent(Context context, String messageIdOnServer, String messageFileUrl,
    		boolean isNew) {
    	Intent intent = new Intent(context, MessageFileProcessingService.class);
    	intent.putExtra(LAUNCH_MODE_KEY, MessageFileProcessingLaunchMode.DownloadMessageFile);
    	intent.putExtra(MESSAGE_ID_ON_SERVER_KEY, messageIdOnServer);
    	intent.putExtra(MESSAGE_URL_KEY, messageFileUrl);
    	intent.putExtra(MESSAGE_IS_NEW_KEY, isNew);
    	return intent;
    }
    
    /**
     * messageCurrentId is the local id that names the file and database row until the server
     * assigns its own id.
     */
    public static Intent createUploadMessageIntent(Context context, String messageCurrentId, String chatId) {
    	Intent intent = new Intent(context, MessageFileProcessingService.class);
    	intent.putExtra(LAUNCH_MODE_KEY, MessageFileProcessingLaunchMode.UploadMessageFile);
    	intent.putExtra(MESSAGE_CURRENT_ID_KEY, messageCurrentId);
    	intent.putExtra(CHAT_ID_KEY, chatId);
    	return intent;
    }
    
    public static Intent createDeleteMessagesIntent(Context context, List<String> messagesIds) {
    	Intent intent = new Intent(context, MessageFileProcessingService.class);
    	intent.putExtra(LAUNCH_MODE_KEY, MessageFileProcessingLaunchMode.DeleteMessageFiles);
    	// The list is cast to ArrayList, so callers must pass an ArrayList.
    	intent.putStringArrayListExtra(MESSAGES_IDS_KEY, (ArrayList<String>) messagesIds);
    	return intent;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	intentProcessingSingleThreadExecutor_ = Executors.newSingleThreadExecutor();
    	// Managers are added on the executor thread and removed by listeners on the main thread.
    	requestManagers_ = new CopyOnWriteArrayList<MFHttpLocalRequestsManager>();
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	
    	// The work runs off the calling thread, so onStartCommand returns at once.
    	intentProcessingSingleThreadExecutor_.submit(new Runnable() {
			@Override
			public void run() {
				
				Bundle extras = intent.getExtras();
				
				// An intent with no extras, no launch mode or an empty required value is dropped
				// without any error sent.
				if (extras != null) {
					
					MessageFileProcessingLaunchMode launchMode = (MessageFileProcessingLaunchMode) extras.getSerializable(LAUNCH_MODE_KEY);
					
					if (launchMode != null) {
						
						switch (launchMode) {
						
						case DownloadMessageFile: {

							String messageUrl = extras.getString(MESSAGE_URL_KEY);
							String messageId = extras.getString(MESSAGE_ID_ON_SERVER_KEY);
							boolean isNew = extras.getBoolean(MESSAGE_IS_NEW_KEY);
							
							// TextUtils.isEmpty treats null and "" alike, so a missing extra is
							// skipped the same as an empty one.
							if (!TextUtils.isEmpty(messageUrl) && !TextUtils.isEmpty(messageId)) {
								downloadMessage(messageUrl, messageId, isNew);
							}
							
							break;
						}
						case UploadMessageFile: {
							
							String messageCurrentId = extras.getString(MESSAGE_CURRENT_ID_KEY);
							String chatId = extras.getString(CHAT_ID_KEY);
							
							if (!TextUtils.isEmpty(messageCurrentId) && !TextUtils.isEmpty(chatId)) {
								uploadMessage(messageCurrentId, chatId);
							}
							
							break;
						}
						case DeleteMessageFiles: {
							List<String> messagesIds =
									extras.getStringArrayList(MESSAGES_IDS_KEY);
							// A null or empty list starts no server request.
							if (messagesIds !=null && messagesIds.size() != 0) {
								deleteMessages(messagesIds);
							}
							break;
						}
						default:
							throw new IllegalArgumentException("Unsupported action: " + launchMode.name());
						
						}
					}
				}
			}
		});
    	
    	// START_NOT_STICKY: after the process is killed the service is not restarted to redeliver
    	// intents.
    	return START_NOT_STICKY;
    }
    
    @Override
	public void onDestroy() {
    	// shutdownNow interrupts the running task and drops queued intents; the loop polls every
    	// 50 ms, ignoring interrupts, so managers are released only after no task can still add
    	// one.
    	intentProcessingSingleThreadExecutor_.shutdownNow();
    	while (!intentProcessingSingleThreadExecutor_.isTerminated()) {
    		 try {
		    	intentProcessingSingleThreadExecutor_
		    			.awaitTermination(50, TimeUnit.MILLISECONDS);
    		 } catch (InterruptedException ex) {}
    	}
    	releaseRequestMenegers();
    	super.onDestroy();
	}
    
    /**
     * Synchronized like downloadMessage and uploadMessage; detaching observers stops further
     * listener callbacks, then the list is emptied.
     */
    private synchronized void releaseRequestMenegers() {
    	for (MFHttpLocalRequestsManager requestManager : requestManagers_) {
    		requestManager.releaseObservers();
    	}
    	requestManagers_.clear();
    }
    
    private synchronized void downloadMessage(final String messageUrl, final String messageId, final boolean isNew) {
    	
    	// Storage is checked before any request; a failure here releases every tracked manager,
    	// not only ones for this message.
    	if (!MessagesTableHelper.isExternalStorageWritable()) {
    		releaseRequestMenegers();
    		sendExternalStorageNotAvailableError();
    		return;
    	}
    	
    	final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
    	requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			// The confirm manager is tracked in requestManagers_ too, so releaseRequestMenegers
			// reaches it.
			private MFHttpLocalRequestsManager confirmMessageRequestManager_;
			// Runs only for new messages after a successful download; a second manager sends the
			// access token and server id on the ShortRequests queue.
			private void sendConfirmMessage() {
				confirmMessageRequestManager_ = new MFHttpLocalRequestsManager(MessageFileProcessingService.this);
				confirmMessageRequestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
					@Override
					public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
						// Both managers leave the list before the outcome is read, so neither
						// stays tracked whichever way the confirm ends; outcomes not listed send
						// nothing.
						if (requestClassName.equals(ConfirmMessageMFHttpRequest.class.getName())) {
							requestManager.releaseObservers();
							requestManagers_.remove(requestManager);
							requestManagers_.remove(confirmMessageRequestManager_);
							switch (result.getOutcome()) {
							case Success:
								sendAction(MESSAGE_DOWNLOAD_COMPLETED_ACTION);
								break;
							case ConnectException:
								releaseRequestMenegers();
								sendConnectExceptionError();
								break;
							case HttpResponseException:
								releaseRequestMenegers();
								sendHttpResponseExceptionError();
								break;
                            default:
                                break;
							}
						}
					}
				});
				requestManagers_.add(confirmMessageRequestManager_);
				ConfirmMessageMFHttpRequest confirmMessageRequest = new ConfirmMessageMFHttpRequest(
						getMegafleetAccessToken(), messageId);
				confirmMessageRequestManager_.startRequest(confirmMessageRequest,
						MFHttpUtils.HttpRequestsQueueType.ShortRequests);
			}
    		@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
				// Callbacks are told apart by request class name, so results for any other request
				// class are ignored.
				if (requestClassName.equals(DownloadVoiceMessageMFHttpRequest.class.getName())) {
					switch (result.getOutcome()) {
					case Success: {
						
						// Example: isNew true gives download, then confirm, then the completed
						// action on confirm success; isNew false sends the completed action right
						// after the download.
						if (isNew) {
							sendConfirmMessage();
						} else {
							requestManager.releaseObservers();
							requestManagers_.remove(requestManager);
							sendAction(MESSAGE_DOWNLOAD_COMPLETED_ACTION);
						}
						
						break;
					}
					case ConnectException:
						releaseRequestMenegers();
						sendConnectExceptionError();
						break;
					case HttpResponseException:
						releaseRequestMenegers();
						sendHttpResponseExceptionError();
						break;
					// Only the download path reports low disk space.
					case NotEnoughFreeDiskSpaceException:
						releaseRequestMenegers();
						sendNotEnoughFreeDiskSpaceError();
						break;
                    default:
                        break;
					}
				}
			}
		});
    	
    	// The file is named by the server id, the same naming the upload path uses after its
    	// rename and the delete path looks up.
    	File newFile = MessagesTableHelper.getMessageFile(this, messageId);
    	DownloadVoiceMessageMFHttpRequest downloadVoiceMessageMFHttpRequest =
    			new DownloadVoiceMessageMFHttpRequest(messageUrl, newFile);
    	
    	// The manager is added to the list before startRequest, so a result that arrives at once
    	// removes it only after it is added.
    	requestManagers_.add(requestManager);
    	requestManager.startRequest(downloadVoiceMessageMFHttpRequest,
    			MFHttpUtils.HttpRequestsQueueType.Download);
    }
    
    /**
     * The database row is written before any network call, so it exists even if the upload later
     * fails.
     */
    private synchronized void uploadMessage(final String messageCurrentId, final String chatId) {
    	
    	if (!MessagesTableHelper.isExternalStorageWritable()) {
    		releaseRequestMenegers();
    		sendExternalStorageNotAvailableError();
    		return;
    	}
    	
    	// save message in db
    	Message newMessage = new Message(messageCurrentId, chatId,
				AuthorizedUserManager.getInstance(this).getId(), System
						.currentTimeMillis(), null, false, false);
    	
    	List<Message> newMessages = new ArrayList<Message>();
    	newMessages.add(newMessage);
    	
    	MessagesTableHelper.insertMessagesInfo(this, newMessages, chatId);
    	
    	final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
    	final File messageFile = MessagesTableHelper.getMessageFile(this, messageCurrentId);
    	requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
				// The outcome is not switched on here; the parser throws ConnectException or
				// HttpResponseException for failures, which the catch blocks turn into error
				// reports.
				if (requestClassName.equals(CreateMessageRequest.class.getName())) {
					try {
						// The manager is removed before parsing, so it leaves the list whether or
						// not parsing succeeds.
						requestManager.releaseObservers();
						requestManagers_.remove(requestManager);
						Message sentMessage = new CreateMessageRequest.SentMessageParser().parse(result);
						String serverMessageId = sentMessage.getMessageId();
						String messageUrl = sentMessage.getFileUrl();
						long creationTime = sentMessage.getCreationTime();
						// Example: the file saved under messageCurrentId is renamed to the server
						// id's name, then the row keyed by messageCurrentId gets the server id,
						// creation time and file URL.
						File oldFile = messageFile;
						File newFile = MessagesTableHelper.getMessageFile(MessageFileProcessingService.this, serverMessageId);
						oldFile.renameTo(newFile);
						MessagesTableHelper.updateMessageInfoById(MessageFileProcessingService.this, messageCurrentId, chatId,
								serverMessageId, creationTime, messageUrl);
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
    	
    	// Both the manager and the request are created only after the local row is saved.
    	CreateMessageRequest createMessageRequest = new CreateMessageRequest(getMegafleetAccessToken(), chatId, messageFile);
    	requestManagers_.add(requestManager);
    	requestManager.startRequest(createMessageRequest, MFHttpUtils.HttpRequestsQueueType.Upload);
    }
    
    /**
     * Files and rows are deleted locally only after the server confirms the delete, so a failed
     * request leaves them in place.
     */
    private void deleteMessages(final List<String> messagesIds) {
    	final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
    	requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
				if (requestClassName.equals(DeleteMessageRequest.class.getName())) {
					switch (result.getOutcome()) {
					case Success: {
						requestManager.releaseObservers();
						requestManagers_.remove(requestManager);
						// Only ids whose file exists locally have the file and the database row
						// removed; an id with no file keeps its row.
						for (String messageId : messagesIds) {
							if (MessagesTableHelper.fileExists(MessageFileProcessingService.this, messageId)) {
								File file = MessagesTableHelper.getMessageFile(MessageFileProcessingService.this, messageId);
								if (file != null) {
									file.delete();
									MessagesTableHelper.deleteMessage(MessageFileProcessingService.this, messageId);
								}
							}
						}
						break;
					}
					case ConnectException:
						releaseRequestMenegers();
						sendConnectExceptionError();
						break;
					case HttpResponseException:
						releaseRequestMenegers();
						sendHttpResponseExceptionError();
						break;
                    default:
                        break;
					}
				}
			}
		});
    	// A single request carries every id in the list.
    	DeleteMessageRequest deleteMessagesRequest = new DeleteMessageRequest(getMegafleetAccessToken(), messagesIds);
    	requestManagers_.add(requestManager);
    	requestManager.startRequest(deleteMessagesRequest,
    			MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

}
