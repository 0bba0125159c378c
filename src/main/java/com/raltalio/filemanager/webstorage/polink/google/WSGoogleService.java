/*
 * Runs file requests against Google storage, one worker thread per start intent, and answers each
 * with a broadcast. onStartCommand records the start id and calls onHandleIntent under the service
 * lock. That method starts a thread which reads the request code and arguments from the intent's
 * extras, builds a fresh GoogleServiceOperation, calls the method that matches the request and
 * turns the result into a reply intent through getResponse. A counter of running requests is
 * raised before each thread starts and lowered when it finishes, and when it reaches zero stopSelf
 * is called with the latest start id. File listings of 300 or more entries go out over several
 * broadcasts.
 */
package com.raltalio.filemanager.webstorage.polink.google;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;
import java.util.List;

public class WSGoogleService extends IntentService {
	/**
	 * Set to the service itself in onCreate and handed to each GoogleServiceOperation the worker
	 * threads create.
	 */
	private Context context = null;
	/**
	 * Built once in onCreate; the worker threads declare a local of the same name, so request
	 * handling calls that local and not this field.
	 */
	private GoogleServiceOperation mGoogleServiceOperation;
	/**
	 * Holds only the thread started last; each new request overwrites it.
	 */
	private Thread runningThread = null;
	// Requests whose threads are still at work, and the latest start id; both under this service's lock.
	private int mRunning = 0;
	private int mLastStartId;

	/**
	 * Collects the fields of one reply: request and result come from the constructor, and the rest
	 * are copied from the incoming intent before getResponse reads them.
	 */
	private class ResponseMessage{
		int request;
		int result;
		int service;
		String packageName;
		String action;
		String loginId;
		
		public ResponseMessage(int reqCmd, int resultCode){
			request = reqCmd;
			result = resultCode;
		}
	}
	
	public WSGoogleService(){
		super("WSGoogleService");
	}

	/**
	 * Copies the reply into a new intent under the same extra keys the request uses, and addresses
	 * it by the caller's package and action, so setPackage limits delivery to that package.
	 */
	private Intent getResponse(ResponseMessage response) {
		Intent intent = new Intent();
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", response.request);
		intent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", response.result);
		intent.putExtra("com.raltalio.filemanager.webstorage.SERVICE", response.service);
		intent.putExtra("com.raltalio.filemanager.webstorage.LOGINID", response.loginId);
		intent.setPackage(response.packageName);
		intent.setAction(response.action);
		return intent;
	}

	@Override
	public void onCreate() {
		// The context is set before the operation is built, because its constructor receives it.
		context = this;
		super.onCreate();
		if(mGoogleServiceOperation == null)
			mGoogleServiceOperation = new GoogleServiceOperation(context);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recording the start id and raising mRunning (inside onHandleIntent) under one lock keeps
		// them in step with the decrement in finishing threads, which take the same lock.
		synchronized (this) {
			mLastStartId = startId;
			// Called directly instead of through the base class's queue, so each request gets its
			// own thread at once and several requests can run together.
			onHandleIntent(intent);
		}
		// START_STICKY lets the system restart the service after its process is killed, and such a
		// restart delivers a null intent, which onHandleIntent answers with a failure.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			//Worst case, intent is null, need to send default error 
			Intent resIntent = getResponse(new ResponseMessage(-1, WSMessage.Response.FAILURE));
			// This reply has request -1 and no package or action, and no thread is started or
			// counted for it.
			sendBroadcast(resIntent);
			return;
		}

		// The work runs off the thread that delivered the start; the intent is final so the
		// runnable can read its extras.
		runningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The reply starts as FAILURE, so a request that throws keeps that code; a missing
				// REQUEST extra reads as 0.
				ResponseMessage response = new ResponseMessage(intent.getIntExtra("com.raltalio.filemanager.webstorage.REQUEST", 0), 
						WSMessage.Response.FAILURE);
				response.packageName = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
				response.action      = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
				response.service     = intent.getIntExtra   ("com.raltalio.filemanager.webstorage.SERVICE", -1);
				response.loginId     = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");

				// Each request runs on its own operation, so its account and token stay its own.
				final GoogleServiceOperation mGoogleServiceOperation = new GoogleServiceOperation(context);
				mGoogleServiceOperation.setAccountId(response.loginId);

				Intent resIntent = null;
				switch (response.request) {
				case WSMessage.Request.LOGIN: {
					try {
						String id       = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");
						String password = intent.getStringExtra("com.raltalio.filemanager.webstorage.PASSWORD");
						response.result = mGoogleServiceOperation.login(id, password);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						// Read in finally, so the reply carries the operation's first auth token
						// whether login succeeded, failed or threw.
						resIntent.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", mGoogleServiceOperation.getAuthToken1());
					}
					}
					break;

				case WSMessage.Request.LOGOUT: {
					try {
						// The caller sends both tokens with every request, because each operation
						// object is new and holds none of its own.
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.logout();
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				case WSMessage.Request.GET_FILE_LIST: {
					boolean hasMore = false;
					ArrayList<FileInfoParcel> fileInfoList = new ArrayList<FileInfoParcel>();
					FileInfoParcel dirCtx = new FileInfoParcel();
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String folderId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String dStrPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						// A canceled authorization answers UNAUTHORIZED without listing, and the
						// final reply then carries an empty list.
						if (mGoogleServiceOperation.isAuthCanceled())
							response.result = WSMessage.Response.UNAUTHORIZED;
						else
						{
							// getFileList fills fileInfoList and dirCtx; only fileInfoList is sent
							// back.
							response.result = mGoogleServiceOperation.getFileList(null, folderId, dStrPath, fileInfoList, dirCtx);
							// send the list in batches of 300
							while(fileInfoList.size() >= 300)
							{
								hasMore = true;
								int moveSize = 300;
								ArrayList<FileInfoParcel> sendList = new ArrayList<FileInfoParcel>();
								sendList.addAll(fileInfoList.subList(0, moveSize));
								// Clearing this subList view removes the first 300 entries from
								// fileInfoList itself. With 750 entries, two broadcasts of 300 go
								// out with HASMORE true and the final reply carries the remaining
								// 150; with exactly 600 the final list is empty.
								List<FileInfoParcel> remainList = fileInfoList.subList(0, moveSize);
								remainList.clear();
								// Every batch carries the same result code that getFileList
								// returned.
								resIntent = getResponse(response);
								resIntent.putExtra("com.raltalio.filemanager.webstorage.HASMORE", hasMore);
								resIntent.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", sendList);
								if (resIntent != null)
									sendBroadcast(resIntent);								
							}
						}
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						// The final reply always says HASMORE false and holds what is left, so it
						// marks the end of the listing; after an exception it carries FAILURE with
						// whatever had not yet been sent.
						resIntent = getResponse(response);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.HASMORE", false);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileInfoList);
					}
					}
					break;

				case WSMessage.Request.CREATE_FOLDER: {
					FileInfoParcel fileInfoParcel = new FileInfoParcel();
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String folderId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String folderNm = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2");
						String dStrPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.createFolder(folderId, folderNm, dStrPath, fileInfoParcel);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						// The parcel is sent even on failure, when it keeps the values a new
						// FileInfoParcel starts with.
						resIntent.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfoParcel);
					}
					}
					break;

				case WSMessage.Request.DELETE: {
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String fileId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String dStrPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						// ISFOLDER reads as false when the caller omits it.
						boolean isFolder = intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false);
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.delete(fileId, dStrPath, isFolder);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				case WSMessage.Request.UPLOAD: {
					FileInfoParcel fileInfoParcel = new FileInfoParcel();
					String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
					String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
					mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
					try {
						String strLoadPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH");
						String strFileId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						// The PATH extra is read as the folder id for the upload.
						String folderId = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						response.result = mGoogleServiceOperation.upload(strLoadPath, strFileId, folderId, fileInfoParcel);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						resIntent.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfoParcel);
					}
					}
					break;

				case WSMessage.Request.DOWNLOAD: {
					String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
					String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
					mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
					try {
						String fileId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String contentSource = intent.getStringExtra("com.raltalio.filemanager.webstorage.CONTENT_SOURCE");
						String fileExtension = intent.getStringExtra("com.raltalio.filemanager.webstorage.EXT");
						String title = intent.getStringExtra("com.raltalio.filemanager.webstorage.EXT2");
						String dStrPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH");
						// The caller's package and action are passed on to download as well as
						// used to address the final reply.
						String fmPackageName = response.packageName;
						String fmActionName = response.action;
						response.result = mGoogleServiceOperation.download(fileId, contentSource, fileExtension, title, dStrPath, fmPackageName, fmActionName);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				case WSMessage.Request.RENAME: {
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String fileId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String newfileNm = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2");
						boolean isFolder = intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false);
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.rename(fileId, newfileNm, isFolder);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				case WSMessage.Request.SEARCH: {
					ArrayList<FileInfoParcel> fileInfoList = new ArrayList<FileInfoParcel>();
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"); 
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String queryString = intent.getStringExtra("com.raltalio.filemanager.webstorage.SEARCH_TEXT");
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						// search fills fileInfoList, and the whole list goes out in one broadcast,
						// without the 300-entry batches used for listings.
						response.result = mGoogleServiceOperation.search(queryString, fileInfoList);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileInfoList);
					}
					}
					break;

				case WSMessage.Request.GET_PROPERTY: {
					FileProperty fileProperty = new FileProperty();
					try {
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String folderId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						int entryNo = intent.getIntExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", 0);
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.getProperty(folderId, entryNo, fileProperty);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						// The counts and size come from fileProperty even after a failure, when
						// they hold the values a new FileProperty starts with; ENTRY_NO returns
						// the entry number as getProperty left it.
						resIntent.putExtra("com.raltalio.filemanager.webstorage.FOLDER_COUNT", fileProperty.folderCount);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.FILE_COUNT",   fileProperty.fileCount);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.SIZE",         fileProperty.size);
						resIntent.putExtra("com.raltalio.filemanager.webstorage.ENTRY_NO",     fileProperty.entryNo);
					}
					}
					break;

				case WSMessage.Request.IS_EMPTY: {
					try { 
						String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
						String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
						String folderId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String dStrPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
						response.result = mGoogleServiceOperation.isEmpty(folderId, dStrPath);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				case WSMessage.Request.UPDATE: {
					FileInfoParcel fileInfoParcel = new FileInfoParcel();
					String authToken_1 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1");
					String authToken_2 = intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2");
					mGoogleServiceOperation.setAuthToken(authToken_1, authToken_2);
					try {
						String strLoadPath = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH");
						String strFileId = intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID");
						String strTargetId = intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID");
						// The PATH extra is passed to update as the old id argument.
						String strOldCId = intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH");
						response.result = mGoogleServiceOperation.update(strLoadPath, strFileId, strTargetId, strOldCId, fileInfoParcel);
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
						resIntent.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfoParcel);
					}
					}
					break;

				case WSMessage.Request.CANCEL_ACTION: {
					try {
						response.result = mGoogleServiceOperation.cancelAction();
					} catch (Exception ex) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resIntent = getResponse(response);
					}
					}
					break;

				default:
					// Request codes with no case, including 0 from a missing extra, get the
					// FAILURE reply built at the start.
					resIntent = getResponse(response);
					break;
				}
				// Every case assigns resIntent, so each request ends with one reply broadcast,
				// after any file-list batches.
				if (resIntent != null)
					sendBroadcast(resIntent);
				// Stops only when no other request is still at work and no start came in since.
				synchronized (WSGoogleService.this) {
					if (--mRunning == 0)
						stopSelf(mLastStartId);
				}
			}
		});
		// Counted before the thread starts, so its decrement can never run first and bring the
		// count to zero early; this runs under the lock taken in onStartCommand.
		mRunning++;
		runningThread.start();
	}
}
