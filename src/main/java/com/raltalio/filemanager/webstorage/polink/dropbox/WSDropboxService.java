/*
 * Runs Dropbox requests that arrive as intents and answers each one with a broadcast intent.
 * onStartCommand passes every start straight to onHandleIntent under the service's lock.
 * onHandleIntent then starts one new thread per intent instead of using the IntentService queue,
 * so requests run in parallel. Each thread reads the request code and caller details from the
 * extras, makes the call on a fresh DropboxServiceOperation, and turns the outcome into a reply
 * through getResponse. A shared count of running threads, together with the latest start id,
 * decides when the service stops itself.
 */
package com.raltalio.filemanager.webstorage.polink.dropbox;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

public class WSDropboxService extends IntentService {

	private DropboxServiceOperation dropboxOperation;
	/**
	 * Set to the service itself in onCreate; worker threads use it to build each
	 * DropboxServiceOperation.
	 */
	private Context context;
	private ArrayList<String> newKey;
	
	/**
	 * Copies the request code, result, service and login id into extras. setPackage limits
	 * delivery to the package the caller named, and the action is the one the caller asked to
	 * receive.
	 */
	private Intent getResponse(ResponseMessage msg){
		Intent intent = new Intent();

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", msg.request);
		intent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", msg.result);
		intent.putExtra("com.raltalio.filemanager.webstorage.SERVICE", msg.service);
		intent.putExtra("com.raltalio.filemanager.webstorage.LOGINID", msg.loginId);
		intent.setPackage(msg.packageName);
		intent.setAction(msg.action);
		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread. Holding the lock here makes the start id update
		// and the mRunning increment in onHandleIntent atomic with respect to a worker's decrement
		// and stop.
		synchronized (this) {
			mLastStartId = startId;
			onHandleIntent(intent);
		}
		// START_STICKY lets the system restart the service after it is killed, and such a restart
		// can deliver a null intent, which onHandleIntent answers with a failure.
		return START_STICKY;
	}

	public WSDropboxService() {
		super("WSDropboxService");
	}

	/**
	 * Request and result come through the constructor and the other fields are copied from the
	 * incoming intent; any field left unset stays 0 or null.
	 */
	private class ResponseMessage {
		int request;
		String packageName;
		String action;
		int service;
		String loginId;
		int result;

		public ResponseMessage(int request, int result) {
			super();
			this.request = request;
			this.result = result;
		}
	}
	private Thread runningThread = null;
	// Requests whose threads are still at work, and the latest start id; both under this service's lock.
	private int mRunning = 0;
	private int mLastStartId;
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent carries no request or caller, so the failure reply uses request code -1
		// and has no package or action.
		if (intent == null) {
			sendBroadcast(getResponse(new ResponseMessage(-1,
					WSMessage.Response.FAILURE)));
			return;
		}
		runningThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ResponseMessage msg = new ResponseMessage(intent.getIntExtra(
						"com.raltalio.filemanager.webstorage.REQUEST", 0),
						WSMessage.Response.FAILURE);
				msg.packageName = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
				msg.action = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
				msg.service = intent.getIntExtra("com.raltalio.filemanager.webstorage.SERVICE", -1);
				msg.loginId = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");
				newKey = intent.getStringArrayListExtra("com.raltalio.filemanager.webstorage.DROPBOX_KEY");
				// Each request runs on its own operation, so no other request sets or clears its token.
				final DropboxServiceOperation dropboxOperation = new DropboxServiceOperation(context);
				Intent response;
				switch (msg.request) {

				// The reply is built before logout and clearToken, so it carries only the result
				// of cancelAction.
				case WSMessage.Request.CANCEL_ACTION:
					try {
						msg.result = dropboxOperation
								.cancelAction();
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case WSMessage.Request.LOGIN:
					try {
						msg.result = dropboxOperation.login();
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
						// The account id and token are read from the operation before clearToken
						// empties it. This lets the caller send the token back as AUTHTOKEN1,
						// which the other branches read.
						response.putExtra("com.raltalio.filemanager.webstorage.LOGINID", dropboxOperation.getAccountId());
						response.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", dropboxOperation.getAuthToken());
						dropboxOperation.clearToken();
					}
					break;

				case WSMessage.Request.LOGOUT:
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
						msg.result = dropboxOperation.logout();
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
						dropboxOperation.clearToken();
					}
					break;

				case WSMessage.Request.GET_FILE_LIST:
					ArrayList<FileInfoParcel> files = new ArrayList<FileInfoParcel>();
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
						msg.result = dropboxOperation.getFileList(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								files);

						// Send the listing in chunks of 300 entries; the remainder goes in the final response
						while (files.size() >= 300) {
							// Example: 650 entries give two broadcasts of 300 with HASMORE true,
							// then a final reply of 50 with HASMORE false; exactly 600 entries
							// leave an empty final list.
							ArrayList<FileInfoParcel> tmpList = new ArrayList<FileInfoParcel>();
							tmpList.addAll(files.subList(0, 300));
							// Clearing the subList view removes those 300 entries from files
							// itself, which is what lets the loop end.
							files.subList(0, 300).clear();
							response = getResponse(msg);
							response.putExtra("com.raltalio.filemanager.webstorage.HASMORE", true);
							response.putExtra(
									"com.raltalio.filemanager.webstorage.FILE_LIST", tmpList);
							if (response != null) {
								sendBroadcast(response);
							}
						}

					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						// Runs even if the listing or a chunk broadcast throws, so the caller
						// always gets a closing reply with HASMORE false and whatever entries
						// remain.
						response = getResponse(msg);
						response.putExtra("com.raltalio.filemanager.webstorage.HASMORE", false);
						response.putExtra(
								"com.raltalio.filemanager.webstorage.FILE_LIST", files);
						dropboxOperation.clearToken();
					}
					break;

				case WSMessage.Request.CREATE_FOLDER:
					FileInfoParcel folderInfo = new FileInfoParcel();
					try {
						
						dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
						msg.result = dropboxOperation.createFolder(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
								folderInfo);
						
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
						// folderInfo is attached in whatever state createFolder left it, including
						// after a failure.
						response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO",
								folderInfo);
					}
					break;

				case WSMessage.Request.DELETE:
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
						msg.result = dropboxOperation.delete(intent
								.getStringExtra("com.raltalio.filemanager.webstorage.PATH"));
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
					}
					break;

				case WSMessage.Request.DOWNLOAD:
					dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
					try {
						msg.result = dropboxOperation.download(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
								msg.packageName, msg.action);
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
					}
					break;

				// Both request codes are handled as an upload
				case WSMessage.Request.UPLOAD:
				case WSMessage.Request.UPDATE:
					FileInfoParcel fileInfo = new FileInfoParcel();
					dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
					try {
						msg.result = dropboxOperation.upload(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								fileInfo, msg.packageName, msg.action);
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
						// Only an UPLOAD_LIMIT result adds the LIMIT_SIZE extra, and its value is
						// sent as a string.
						if(msg.result == WSMessage.Response.UPLOAD_LIMIT){
							response.putExtra("com.raltalio.filemanager.webstorage.LIMIT_SIZE", "150");
						}
						response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfo);
					}
					break;
				case WSMessage.Request.IS_EMPTY:
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
						msg.result = dropboxOperation.isEmpty(intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"));
					} catch (Exception ex) {
						msg.result = WSMessage.Response.FAILURE;
					} finally {
						response = getResponse(msg);
					}
					break;
				// Unknown request codes reply with the FAILURE result set when msg was built.
				default:
					response = getResponse(msg);
					break;
				}

				if (response != null) {
					sendBroadcast(response);
				}
				
				// Stops only when no other request is still at work and no start came in since.
				synchronized (WSDropboxService.this) {
					if (--mRunning == 0)
						stopSelf(mLastStartId);
				}
			}
		});
		
		// The request is counted before its thread starts, still under the lock taken in
		// onStartCommand. This means a worker that finishes at once cannot drop the count to zero
		// and stop the service while this start is pending.
		mRunning++;
		runningThread.start();
		
	}
}
