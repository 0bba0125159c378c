/*
 * Runs WebDAV file requests that arrive by intent, each on its own thread, and broadcasts each
 * outcome back. onStartCommand records the start id and calls onHandleIntent directly under the
 * service lock, so IntentService's own queue is not used. onHandleIntent starts a worker that
 * reads the request extras, builds a WebDAVServiceOperation when a login id is given, dispatches
 * on the request code and sends a reply intent to the package and action the caller named. A
 * shared count of busy workers, together with the latest start id, decides when the service stops
 * itself.
 */
package com.raltalio.filemanager.webstorage.polink.webdav;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

public class WSWebDAVService extends IntentService {
	/**
	 * Carries the fields that getResponse copies into a reply intent; result is overwritten by
	 * whichever operation the request runs.
	 */
	private class ResponseMessage {
		String action;
		String loginId;
		String packageName;
		int request;
		int result;
		int service;
		
		public ResponseMessage(int request, int result) {
			this.request = request;
			this.result = result;
		}
	}

	/**
	 * Set in onCreate and handed to each WebDAVServiceOperation built by a worker.
	 */
	private Context context;

	/**
	 * Stays null until some request carries a login id, and is replaced by each later one.
	 */
	private WebDAVServiceOperation webdavOperation;
	
	/**
	 * Refers only to the most recently started worker; earlier threads keep running untracked.
	 */
	private Thread runningThread = null;

	// Requests whose threads are still at work, and the latest start id; both under this service's lock.
	private int mRunning = 0;
	private int mLastStartId;

	public WSWebDAVService() {
		super("WSWebDAVService");
	}
	
	/**
	 * Builds a fresh reply that echoes the request code, service and login id with the result,
	 * addressed by the caller's package and action.
	 */
	private Intent getResponse(final ResponseMessage resp) {
		Intent response = new Intent();
		response.putExtra("com.raltalio.filemanager.webstorage.REQUEST", resp.request);
		response.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", resp.result);
		response.putExtra("com.raltalio.filemanager.webstorage.SERVICE", resp.service);
		response.putExtra("com.raltalio.filemanager.webstorage.LOGINID", resp.loginId);
		response.setPackage(resp.packageName);
		response.setAction(resp.action);
		
		return response;
	}

	@Override
	public void onCreate() {
		context = this;
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// The start id is written and the busy count raised under the same lock the workers take
		// to lower it, so a finishing worker never sees a count that misses a start already
		// received.
		synchronized (this) {
			mLastStartId = startId;
			onHandleIntent(intent);
		}
		// A sticky restart can redeliver a null intent, which onHandleIntent answers without
		// starting a thread.
		return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// This path neither starts a worker nor touches mRunning, so it never leads to stopSelf.
		if (intent == null) {
			sendBroadcast(getResponse(new ResponseMessage(-1, WSMessage.Response.FAILURE)));
			return;
		}

		runningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The request code defaults to 0 when absent, and the result starts as FAILURE so
				// any branch that sets nothing reports failure.
				ResponseMessage resp = new ResponseMessage(intent.getIntExtra("com.raltalio.filemanager.webstorage.REQUEST", 0), WSMessage.Response.FAILURE);
				resp.packageName = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
				resp.action = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
				resp.service = intent.getIntExtra("com.raltalio.filemanager.webstorage.SERVICE", -1);
				resp.loginId = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");

				// This request's own operation; the field keeps the latest one for a cancel, which names no account.
				WebDAVServiceOperation webdavOperation = WSWebDAVService.this.webdavOperation;
				if (resp.loginId != null) {
					// The login id must hold the "<>" separator: for "acct<>srv", split is 4,
					// giving account "acct" and suffix "srv".
					int split = resp.loginId.indexOf("<>");
					String suffix;
					String loginId;

					loginId = resp.loginId.substring(0, split);
					suffix = resp.loginId.substring(split + 2);
					// An auth token, when present, is used in place of the password as the
					// credential.
					if (intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1") != null) {
						webdavOperation = WSWebDAVService.this.webdavOperation = new WebDAVServiceOperation(loginId, intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"), suffix, context);
					} else {
						webdavOperation = WSWebDAVService.this.webdavOperation = new WebDAVServiceOperation(loginId, intent.getStringExtra("com.raltalio.filemanager.webstorage.PASSWORD"), suffix, context);
					}
				}

				// Stays null only for SEARCH, so that request broadcasts nothing.
				Intent finalResp = null;

				// If no request with a login id has come yet, webdavOperation is null; the call
				// below throws, and the catch reports FAILURE.
				switch (resp.request) {
				case WSMessage.Request.LOGIN:
					try {
						resp.result = webdavOperation.login();
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);

						// This service transfers the password back to FileManager as the auth token.
						finalResp.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", intent.getStringExtra("com.raltalio.filemanager.webstorage.PASSWORD"));
					}

					break;

				case WSMessage.Request.LOGOUT:
					try {
						resp.result = webdavOperation.logout();
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.GET_FILE_LIST:
					ArrayList<FileInfoParcel> fileList = new ArrayList<FileInfoParcel>();

					try {
						resp.result = webdavOperation.getFileList(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), fileList);
						
						// We send the response at once for each 300 files.
						while (fileList.size() >= 300) {
							// With 650 entries, two intermediate replies of 300 each go out with
							// HASMORE true and the final reply carries 50 with HASMORE false; with
							// exactly 300, the final list is empty.
							ArrayList<FileInfoParcel> tmpFileList = new ArrayList<FileInfoParcel>();
							tmpFileList.addAll(fileList.subList(0, 300));
							// Removing the copied range from the front is what shrinks the list
							// and ends the loop.
							fileList.subList(0, 300).clear();
							Intent inter = getResponse(resp);
							inter.putExtra("com.raltalio.filemanager.webstorage.HASMORE", true);
							inter.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", tmpFileList);
							if (inter != null) {
								sendBroadcast(inter);
							}
						}
					} catch (Exception e) {
						// Chunks already broadcast stay sent, and the final reply carries the
						// entries left over, with FAILURE.
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						finalResp.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileList);
						finalResp.putExtra("com.raltalio.filemanager.webstorage.HASMORE", false);
					}

					break;

				case WSMessage.Request.CREATE_FOLDER:
					FileInfoParcel newFolder = new FileInfoParcel();

					try {
						resp.result = webdavOperation.createFolder(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), newFolder);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						// The folder parcel is attached even on failure, holding whatever
						// createFolder filled in, if anything.
						finalResp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", newFolder);
					}

					break;

				case WSMessage.Request.DELETE:
					try {
						resp.result = webdavOperation.delete(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.DOWNLOAD:
					try {
						// The caller's package and action are passed on along with the source and
						// destination paths.
						resp.result = webdavOperation.download(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"), resp.packageName, resp.action);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.UPLOAD:
					FileInfoParcel uploadFile = new FileInfoParcel();

					try {
						resp.result = webdavOperation.upload(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), uploadFile);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						finalResp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", uploadFile);
					}

					break;

				case WSMessage.Request.COPY:
					FileInfoParcel copiedFile = null;

					try {
						// Allocated inside the try, so the extra below is null only if this
						// constructor throws.
						copiedFile = new FileInfoParcel();
						resp.result = webdavOperation.copy(intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), copiedFile);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						finalResp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", copiedFile);
					}

					break;

				case WSMessage.Request.MOVE:
					FileInfoParcel movedFile = null;

					try {
						movedFile = new FileInfoParcel();
						resp.result = webdavOperation.move(intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), movedFile);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						finalResp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", movedFile);
					}

					break;

				case WSMessage.Request.RENAME:
					try {
						resp.result = webdavOperation.rename(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.UPDATE:
					FileInfoParcel destFile = new FileInfoParcel();

					try {
						resp.result = webdavOperation.update(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), destFile);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						finalResp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", destFile);
					}

					break;

				case WSMessage.Request.IS_EMPTY:
					try {
						resp.result = webdavOperation.isEmpty(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"));
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.GET_PROPERTY:
					FileProperty fileProperty = new FileProperty();

					try {
						resp.result = webdavOperation.getProperty(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getIntExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", 0), fileProperty);
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
						// These counts are sent even on failure and then hold whatever the
						// property object had before the call.
						finalResp.putExtra("com.raltalio.filemanager.webstorage.FOLDER_COUNT", fileProperty.folderCount);
						finalResp.putExtra("com.raltalio.filemanager.webstorage.FILE_COUNT", fileProperty.fileCount);
						finalResp.putExtra("com.raltalio.filemanager.webstorage.SIZE", fileProperty.size);
						finalResp.putExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", fileProperty.entryNo);
					}

					break;

				case WSMessage.Request.CANCEL_ACTION:
					try {
						// A cancel intent with no login id acts on the operation from the most
						// recent request that had one.
						resp.result = webdavOperation.cancelAction();
					} catch (Exception e) {
						resp.result = WSMessage.Response.FAILURE;
					} finally {
						finalResp = getResponse(resp);
					}

					break;

				case WSMessage.Request.SEARCH:
					// No response is sent for this request.
					break;

				default:
					// An unknown request code gets a reply that keeps the initial FAILURE result.
					finalResp = getResponse(resp);
					break;
				}

				if (finalResp != null) {
					sendBroadcast(finalResp);
				}
				
				// Stops only when no other request is still at work and no start came in since.
				synchronized (WSWebDAVService.this) {
					// stopSelf with an id stops the service only if that id is the latest one
					// received, so a start arriving after this worker began keeps it alive.
					if (--mRunning == 0)
						stopSelf(mLastStartId);
				}
			}
		});
		// Counted before the thread starts and while onStartCommand still holds the lock, so two
		// starts with ids 1 and 2 give a count of 2. The first worker to finish lowers it to 1 and
		// leaves the service running; the second lowers it to 0 and calls stopSelf(2).
		mRunning++;
		runningThread.start();
	}
}
