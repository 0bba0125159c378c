/*
 * Carries out cloud storage requests that arrive as intents and answers each one with a broadcast
 * intent. onStartCommand records the start id and passes the intent straight to onHandleIntent,
 * which starts one worker thread per request. That thread builds a fresh BoxNetServiceOperation,
 * loads the tokens and arguments from the extras, dispatches on the REQUEST code, and broadcasts
 * the result to the package and action the caller named. The running count and last start id are
 * shared between the main thread and the workers under the service lock, and the last worker to
 * finish stops the service. Tokens are not kept between requests: requests that need them carry
 * them in, and a refreshed pair goes back out in the reply.
 */
package com.raltalio.filemanager.webstorage.polink.boxnet;

import android.app.IntentService;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

/**
 * Requests do not go through the IntentService worker queue. Each one gets its own thread, so
 * several requests can run at the same time.
 */
public class WSBoxnetService extends IntentService {

	private BoxNetServiceOperation boxnetOperation;

	private Thread runningThread = null;

	// Requests whose threads are still at work, and the latest start id; both under this service's lock.
	private int mRunning = 0;
	private int mLastStartId;

	public WSBoxnetService() {
		super("WSBoxnetService");
	}

	/**
	 * Copies the reply fields into extras under the same keys the request used, so a caller can
	 * match a reply to its request by REQUEST and LOGINID. setPackage limits delivery to the
	 * caller's package. Callers add further extras to the returned intent before sending it.
	 */
	private Intent getResponse(ResponseMessage msg) {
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
		boxnetOperation = new BoxNetServiceOperation(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			mLastStartId = startId;
			onHandleIntent(intent);
		}
		// With START_STICKY the system may restart the service with a null intent. onHandleIntent
		// answers that case with a FAILURE reply.
		return START_STICKY;
	}

	/**
	 * Holds the fields that getResponse turns into extras. result starts as whatever the
	 * constructor is given, and each case overwrites it.
	 */
	private class ResponseMessage {
		public ResponseMessage(int request, int result) {
			this.request = request;
			this.result = result;
		}

		String packageName;
		String action;
		int request;
		int service;
		int result;
		String loginId;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is answered with request -1, a null package and a null action. No worker
		// is started, so mRunning is left unchanged.
		if (intent == null) {
			sendBroadcast(getResponse(new ResponseMessage(-1,
					WSMessage.Response.FAILURE)));
			return;
		}

		// A new thread is created on every call, and runningThread only refers to the most recent
		// one.
		runningThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Each request runs on its own operation, so its tokens and refresh flag stay its own.
				final BoxNetServiceOperation boxnetOperation = new BoxNetServiceOperation(WSBoxnetService.this);

				Intent resp = null;
				Object sendData = null;
				ResponseMessage response;
				// result starts at FAILURE, so any path that never assigns it reports failure.
				// REQUEST is read as 0 when the extra is absent.
				response = new ResponseMessage(
						intent.getIntExtra(
								"com.raltalio.filemanager.webstorage.REQUEST", 0),
						WSMessage.Response.FAILURE);
				// The caller's package and action decide where the reply is sent.
				response.packageName = intent
						.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
				response.action = intent
						.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
				response.service = intent.getIntExtra(
						"com.raltalio.filemanager.webstorage.SERVICE", -1);
				response.loginId = intent
						.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");

				// Each case sets result inside try, turns any exception into FAILURE, and builds
				// the reply in finally. A reply is therefore prepared even when the operation
				// throws.
				switch (response.request) {
				case WSMessage.Request.LOGIN: {
					try {
						response.result = boxnetOperation.login(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PASSWORD"));
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						// The LOGINID put below replaces the loginId copied from the request with
						// the account id reported by the operation. The two tokens go back so the
						// caller can send them as AUTHTOKEN1/2 in later requests.
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstorage.LOGINID",
								boxnetOperation.getAccountId());
						resp.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1",
								boxnetOperation.getAuthToken());
						resp.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2",
								boxnetOperation.getAuthToken2());

						sendData = resp;
					}
				}
					break;

				case WSMessage.Request.LOGOUT: {
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.logout();
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						// The tokens are cleared after the reply is built. This reply carries no
						// tokens unless isRefresh is set later.
						boxnetOperation.clearToken();
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.SEARCH: {
					// nothing is sent for this request
					break;
				}

				case WSMessage.Request.GET_FILE_LIST: {
					// The list is created before try so that finally can attach it even when
					// getFileList throws.
					ArrayList<FileInfoParcel> files = new ArrayList<FileInfoParcel>();
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.getFileList(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								files);
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra(
								"com.raltalio.filemanager.webstorage.FILE_LIST",
								files);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.CREATE_FOLDER: {
					// info is filled in by createFolder and is attached to the reply whether or
					// not the call succeeded.
					FileInfoParcel info = new FileInfoParcel();
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.createFolder(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
								info);
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.DELETE: {
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.delete(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;

					}
					break;
				}

				case WSMessage.Request.RENAME: {
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.rename(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
								intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.IS_EMPTY: {
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.isEmpty(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"));
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.GET_PROPERTY: {
					// The property counts are copied into the reply even on failure; in that case
					// they hold FileProperty's initial values.
					FileProperty property = new FileProperty();
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.getProperty(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getIntExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", 0),
								property);
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstorage.FOLDER_COUNT",
								property.folderCount);
						resp.putExtra("com.raltalio.filemanager.webstorage.FILE_COUNT",
								property.fileCount);
						resp.putExtra("com.raltalio.filemanager.webstorage.SIZE",
								property.size);
						// ENTRY_NO in the reply comes from property.entryNo, not straight from the
						// request.
						resp.putExtra("com.raltalio.filemanager.webstorage.ENTRY_NO",
								property.entryNo);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.COPY: {
					// FILEID is the source and TARGETID the destination. info receives the new
					// item's details.
					FileInfoParcel info = new FileInfoParcel();
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));
						response.result = boxnetOperation.copy(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
								info);
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO",
								info);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.MOVE: {
					try {
						boxnetOperation.setAuthToken(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));

						response.result = boxnetOperation.move(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID"),
								intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.CANCEL_ACTION: {
					try {
						// No tokens are set for a cancel, and it runs on an operation object of
						// its own, separate from the request it targets.
						response.result = boxnetOperation.cancelAction();
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.DOWNLOAD: {
					// Unlike the earlier cases, setAuthToken here sits outside the try block.
					boxnetOperation.setAuthToken(
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));
					try {
						// The caller's package and action are passed on to the download call as
						// well as used for the reply.
						response.result = boxnetOperation.download(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
								intent.getLongExtra("com.raltalio.filemanager.webstorage.SIZE", 0L),
								response.packageName,
								response.action);
					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.UPLOAD: {
					FileInfoParcel info = new FileInfoParcel();
					boxnetOperation.setAuthToken(
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));
					try {
						// FILE_PATH, PATH, FILEID and TARGETID are passed in that order, together
						// with info, which is filled with the uploaded item's details.
						response.result = boxnetOperation.upload(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID"),
								info, response.packageName,
								response.action);

					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info);

						sendData = resp;
					}
					break;
				}

				case WSMessage.Request.UPDATE: {
					FileInfoParcel info = new FileInfoParcel();

					boxnetOperation.setAuthToken(
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
							intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));
					try {
						// Same shape as upload, but without TARGETID or the caller's package and
						// action.
						response.result = boxnetOperation.update(
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
								intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
								info);

					} catch (Exception e) {
						response.result = WSMessage.Response.FAILURE;
					} finally {
						resp = getResponse(response);
						resp.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info);

						sendData = resp;
					}
					break;
				}
				default: {
					// An unknown request code is answered with FAILURE and the request code echoed
					// back.
					resp = getResponse(response);
					sendData = resp;
					break;
				}
				}

				// pass refreshed tokens back to the caller
				if (boxnetOperation.isRefresh) {
					// The flag is cleared, and the current tokens overwrite any token extras a
					// case already put, including those put by LOGIN.
					boxnetOperation.isRefresh = false;
					resp.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1",
							boxnetOperation.getAuthToken());
					resp.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2",
							boxnetOperation.getAuthToken2());
				}
				// sendData is left null only by SEARCH, so that request gets no broadcast.
				if (sendData != null) {
					sendBroadcast(resp);
				}
				// Stops only when no other request is still at work and no start came in since.
				synchronized (WSBoxnetService.this) {
					// Example: start ids 1 and 2 make mRunning 2. When the first worker ends, the
					// count drops to 1 and the service keeps running. When the second ends, it
					// drops to 0 and stopSelf(2) is called. stopSelf(int) does nothing if a newer
					// start id has arrived since then.
					if (--mRunning == 0)
						WSBoxnetService.this.stopSelf(mLastStartId);
				}
			}
		});

		// The count is raised before start, so it already includes this worker when that worker's
		// decrement runs.
		mRunning++;
		runningThread.start();
	}
}
