/*
 * Sends web storage requests to a separate Android service and blocks the calling thread until
 * that service's answer arrives. Each request method builds an Intent through getIntent for the
 * service class listed for serviceType and adds its own extras. It then calls startService and
 * waits in wsListener.pauseWebStorageData. The wait ends when other code stores a code in
 * wsListener.result and calls resumeWebStorageData, or when a WSTimeOutThread does so with the
 * timeout code; any code but success becomes a WebStorageException. The answering side also fills
 * the public fields fileInfoList, property, uploadFileInfo and copyFileInfo, which some requests
 * read after a successful wait.
 */
package com.raltalio.filemanager.webstorage.objects;

import android.content.Context;
import android.content.Intent;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.FmFileUtil;
import com.raltalio.filemanager.FmStorageType;
import com.raltalio.filemanager.webstorage.WebStorageAPI;
import com.raltalio.filemanager.webstorage.WebStorageException;
import com.raltalio.filemanager.webstorage.define.WSDefine;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.service.SimpleTreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class WebStorageData {

	public String tag = "WebStorageData";

	public static final String TEMP_PATH = "/sdcard/.temp/";

	/**
	 * Reset to false before sending by most request methods (not logout, isEmpty, copy or move)
	 * and set to true by cancelAction. Being static, one flag is shared by every instance.
	 */
	public static boolean m_bCancel = false;

	/**
	 * Index into WebStorageAPI's WSActionList and WSUseOauth lists; it stays -1 until setUserInfo,
	 * which login and logout call.
	 */
	public int serviceType = -1;
	public String userId = null;
	public String authToken1 = null;
	public String authToken2 = null;

	/**
	 * Overwritten by getIntent with the service class name for serviceType, so after any request
	 * it names that class; cancelAction starts this class, and getFileList and search look it up
	 * again.
	 */
	public String action = null;

	/**
	 * Null until setApiKey is called; getIntent sends it as is in every request.
	 */
	public ArrayList<String> dropboxKey;// 키
	public String version;

	/**
	 * Filled by the answering side, not by this class; getFileList and search clear it before
	 * sending and turn its entries into FmFileItems after a successful wait.
	 */
	public ArrayList<FileInfoParcel> fileInfoList;// 리스트 저장용
	/**
	 * Read by copy after success, and uploadFileInfo by uploadFile and updateFile; this class
	 * never clears either one.
	 */
	public FileInfoParcel copyFileInfo;
	public FileInfoParcel uploadFileInfo;

	/**
	 * Used only as a monitor, a result slot and a flag that the answer came: a request thread
	 * blocks in pauseWebStorageData, and whoever sets result then calls resumeWebStorageData to
	 * release it. result starts at 4001, and every request method treats only 4000 as success.
	 */
	public class WebStorageListener extends Thread {
		/**
		 * Readers see the value written by the answering thread because each writer then calls the
		 * synchronized resumeWebStorageData and the reader has just left the synchronized
		 * pauseWebStorageData.
		 */
		public int result = WSMessage.Response.FAILURE;

		/** Set by resumeWebStorageData, so that an answer that comes before the wait is not lost. */
		private boolean resumed = false;

		/**
		 * Blocks the calling thread on this listener's monitor until resumeWebStorageData has been
		 * called, returning at once when it already was. notify wakes a single waiter, so each
		 * instance should have only one request waiting at a time. An interrupt surfaces as
		 * InterruptedException, which the callers wrap in WebStorageException. The timer is
		 * stopped here too, for one that was armed after the answer had come.
		 */
		public synchronized void pauseWebStorageData()
				throws InterruptedException {
			while (!resumed)
				wait();
			resumed = false;
			wsTimeOutThread.onTerminate();
		}

		/**
		 * Stopping the timer first keeps a timer that is still counting from later putting the
		 * timeout code over a real answer. When the timer itself calls this, it only clears its
		 * own run flag.
		 */
		public synchronized void resumeWebStorageData() {
			wsTimeOutThread.onTerminate();
			resumed = true;
			notify();
		}
	}

	/**
	 * Filled by the answering side; getProperty copies its folderCount, fileCount and size into
	 * the caller's object.
	 */
	public WebFileProperty property;

	/**
	 * One listener per instance, so requests on the same instance must not overlap: they share its
	 * result slot and its resumed flag.
	 */
	public WebStorageListener wsListener;

	private WSTimeOutThread wsTimeOutThread;

	/**
	 * The constructor leaves wsTimeOutThread non-null and only the else branch would set it to
	 * null, so the first branch runs each time. A fresh timer of MAX_TIMER ticks is started and
	 * replaces the reference, becoming the one that pause and resume stop.
	 */
	private void AddTimeOutChecker(int MAX_TIMER) {
		if (wsTimeOutThread != null) {
			wsTimeOutThread = new WSTimeOutThread(MAX_TIMER);
			wsTimeOutThread.start();
		} else {
			wsTimeOutThread = null;
		}
	}

	/**
	 * Counts one-second sleeps and, once the count passes MAX_TIMER, posts the timeout code as the
	 * answer. With MAX_TIMER 50 the loop sleeps while the count is 0 through 50, so it fires after
	 * about 51 seconds.
	 */
	private class WSTimeOutThread extends Thread {
		int nTimerCnt = 0;
		int MAX_TIMER = 10;
		// Cleared by onTerminate from another thread, so it must be seen there at once.
		volatile boolean isRun = false;

		public WSTimeOutThread(int timeout) {
			MAX_TIMER = timeout;
			// Set here rather than in run, so a timer stopped by onTerminate before start() leaves
			// its loop at once.
			isRun = true;
		}

		private void onTerminate() {
			isRun = false;
		}

		public void run() {
			// isRun is checked only between sleeps, so after onTerminate the thread may linger up
			// to a second, but it leaves the loop at its next check instead of posting a timeout.
			while (isRun) {
				if (nTimerCnt <= MAX_TIMER) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt cuts the sleep short but still counts as a tick, so
						// interrupts make the timeout come sooner.
						e.printStackTrace();
					}
					nTimerCnt++;
				} else {
					CoLog.e("webstorage debug", "WebStorageData timeout!");
					// The code is written before resuming, so the woken request reads the timeout
					// code. Of the request methods, only login, logout and getFileList arm a
					// timer.
					wsListener.result = WSMessage.Response.TIMEOUT;
					wsListener.resumeWebStorageData();
					nTimerCnt = 0;
					break;
				}
			}
			// Marks the timer stopped once the loop ends, whether it timed out or was stopped.
			onTerminate();
		}
	}

	public WebStorageData() {
		wsListener = new WebStorageListener();
		// This timer is never started. It exists so that pauseWebStorageData, resumeWebStorageData
		// and AddTimeOutChecker have a non-null instance before the first request.
		wsTimeOutThread = new WSTimeOutThread(0);
		property = new WebFileProperty();
	}

	public void setUserInfo(int serviceType, String userId) {
		this.serviceType = serviceType;
		this.userId = userId;
	}

	public void setAuthToken(String authToken1, String authToken2) {
		this.authToken1 = authToken1;
		this.authToken2 = authToken2;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Null, the empty string and "/" all count as root; "/docs" does not.
	 */
	private boolean isRootPath(String path) {
		if (path == null)
			return true;
		if (path.length() == 0)
			return true;
		if (path.equals(getRootPath()))
			return true;
		return false;
	}

	/**
	 * Builds the Intent that every request except cancelAction starts. It clears the listener's
	 * resumed flag, resolves the service class from serviceType and adds the extras common to all
	 * requests: package, action kind, service, login id, tokens, keys and version.
	 */
	private Intent getIntent(Context context, int actionType) {
		Intent intent = null;
		// A new request: an answer to an earlier one that came after its wait ended no longer counts.
		synchronized (wsListener) {
			wsListener.resumed = false;
		}
		// WSActionList is indexed by serviceType, so setUserInfo or login must have set it before
		// any request; the looked-up class name is also kept in action.
		action = WebStorageAPI.getInstance().WSActionList.get(serviceType);

		CoLog.e("webstorage debug", "WebStorageData getIntent action " + action);

		try {
			intent = new Intent(context, Class.forName(action));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		intent.putExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE", context.getApplicationContext()
				.getPackageName());

		String actions = null;
		// Only 1 (login and logout) and 2 (every file request) are passed in this class; a value
		// outside 0 to 3 leaves the FM_ACTION extra null.
		switch (actionType) {
		case 0:
			actions = "com.raltalio.filemanager.webstorage.FM_INIT_ACTION";
			break;
		case 1:
			actions = "com.raltalio.filemanager.webstorage.FM_ACCOUNT_ACTION";
			break;
		case 2:
			actions = "com.raltalio.filemanager.webstorage.FM_FILE_ACTION";
			break;
		case 3:
			actions = "com.raltalio.filemanager.webstorage.FM_SYNC_ACTION";
			break;
		}

		intent.putExtra("com.raltalio.filemanager.webstorage.FM_ACTION", actions);
		intent.putExtra("com.raltalio.filemanager.webstorage.SERVICE", serviceType);
		intent.putExtra("com.raltalio.filemanager.webstorage.LOGINID", userId);
		intent.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", authToken1);
		intent.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2", authToken2);
		intent.putStringArrayListExtra("com.raltalio.filemanager.webstorage.DROPBOX_KEY", this.dropboxKey);
		intent.putExtra("com.raltalio.filemanager.webstorage.VERSION", version);

		return intent;
	}

	/**
	 * Clears the cancel flag and any earlier tokens, sends the password, and waits for the
	 * service's answer. It returns normally only on the success code.
	 */
	public void login(Context context, String userId, String password,
			int serviceType) throws WebStorageException {
		m_bCancel = false;
		setUserInfo(serviceType, userId);
		// A sign-in starts a new session: it goes out with the password, not an earlier token.
		setAuthToken(null, null);
		Intent intent = getIntent(context, 1);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.LOGIN);
		intent.putExtra("com.raltalio.filemanager.webstorage.PASSWORD", password);
		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData login send intent");
		CoLog.i("webstorage debug", "serviceType : " + serviceType
				+ " / this.serviceType : " + this.serviceType);
		CoLog.i("webstorage debug", "userId :  " + userId + "/ this.userId : "
				+ this.userId);
		CoLog.i("webstorage debug", "password : ****");

		try {
			// A 60-tick timer is armed only when the WSUseOauth entry for this service is false,
			// so it fires after about 61 seconds. Otherwise nothing limits the wait.
			if (!WebStorageAPI.getInstance().WSUseOauth.get(serviceType))
				AddTimeOutChecker(60);

			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData login wsListener.result : "
					+ wsListener.result);

			// All three branches throw the same exception type with the numeric code as its
			// message; only the success code lets login return.
			if (wsListener.result == WSMessage.Response.TIMEOUT) {
				throw new WebStorageException(
						Integer.toString(WSMessage.Response.TIMEOUT));
			} else if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(
						Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(
						Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Unlike login, this keeps the current tokens and the cancel flag, and it also sends the
	 * password.
	 */
	public void logout(Context context, String userId, String password,
			int serviceType) throws WebStorageException {
		setUserInfo(serviceType, userId);

		Intent intent = getIntent(context, 1);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.LOGOUT);
		intent.putExtra("com.raltalio.filemanager.webstorage.PASSWORD", password);
		context.startService(intent);

		try {
			if (!WebStorageAPI.getInstance().WSUseOauth.get(serviceType))
				AddTimeOutChecker(60);

			wsListener.pauseWebStorageData();

			if (wsListener.result == WSMessage.Response.TIMEOUT) {
				throw new WebStorageException(
						Integer.toString(WSMessage.Response.TIMEOUT));
			} else if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(
						Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(
						Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Sends a list request for one folder and appends one FmFileItem per entry of fileInfoList to
	 * aryFileList, which is not cleared first. Items get the folder's id as parent id, the service
	 * index found from action, and empty strings for a missing id or contentSrc.
	 */
	public void getFileList(Context context, String fileId, String path,
			ArrayList<FmFileItem> aryFileList) throws WebStorageException {
		m_bCancel = false;
		// Root requests go out with path "/" and a null id; for example path "" becomes "/" and
		// fileId becomes null.
		if (isRootPath(path)) {
			path = getRootPath();
			fileId = this.getRootId();
		}

		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.GET_FILE_LIST);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", path);
		if (fileInfoList != null) {
			// Items are built from fileInfoList after the wait, so entries left over from an
			// earlier request are dropped before the request goes out; the answer may come first.
			fileInfoList.clear();
		}
		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData getFileList send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", " fileId : " + fileId);
		CoLog.i("webstorage debug", " path : " + path);

		// Armed for every service, unlike login's timer, so a list request that gets no answer
		// ends after about 51 seconds with the timeout code.
		AddTimeOutChecker(50);
		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData getFileList wsListener.result : " + wsListener.result);
			if (wsListener.result == WSMessage.Response.UNAUTHORIZED) {
				throw new WebStorageException(Integer.toString(WSMessage.Response.UNAUTHORIZED));
			} else if (wsListener.result == WSMessage.Response.TIMEOUT) {
				throw new WebStorageException(Integer.toString(WSMessage.Response.TIMEOUT));
			} else if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}

			// 서비스 타입 찾기
			int ServiceType = WSDefine.ServiceType.WS_LOCAL;
			for (int i = 0; i < WebStorageAPI.getInstance().WSActionList.size(); i++) {
				if (this.action.equalsIgnoreCase(WebStorageAPI.getInstance().WSActionList.get(i))) {
					ServiceType = i;
					break;
				}
			}

			// Iterates a shallow copy, so changes to the shared list while the loop runs do not
			// affect it; a null fileInfoList throws here and ends in the NullPointerException
			// handler.
			@SuppressWarnings("unchecked")
			ArrayList<FileInfoParcel> list = (ArrayList<FileInfoParcel>) fileInfoList.clone();

			// fmFileItem으로 변경
			Iterator<FileInfoParcel> it = list.iterator();
			CoLog.i("webstorage debug", " get list file");

			while (it.hasNext()) {
				FileInfoParcel fileInfoParcel = it.next();
				FileInfo fileInfo = fileInfoParcel.getFileInfo();
				FmFileItem item = new FmFileItem();
				item.m_strFileId = fileInfo.id;
				item.m_bIsFolder = fileInfo.isFolder;
				item.mStorageType = FmStorageType.WEBSTORAGE;

				item.m_strPath = fileInfo.parentPath;
				item.m_nSize = fileInfo.size;
				item.serviceType = ServiceType;
				item.m_nUpdateTime = fileInfo.updateTime;

				// Folders keep the whole name and no full path. Files get their name split by
				// setName and a full path of parentPath, "/" and name, so "/docs" and "a.txt" give
				// "/docs/a.txt".
				if (item.m_bIsFolder) {
					item.m_strName = fileInfo.name;

				} else {
					item.setName(fileInfo.name, WebStorageAPI.cutFileName(fileInfo.name));
					item.m_strFullPath = fileInfo.parentPath + "/" + fileInfo.name;
				}
				// For a root request fileId was replaced by null above, so root items get "" as
				// parent id.
				if (fileId != null && fileId.length() != 0) {
					item.m_strParentFileId = fileId;
				} else {
					item.m_strParentFileId = "";
				}
				if (fileInfo.contentSrc != null && fileInfo.contentSrc.length() != 0)
					item.contentSrc = fileInfo.contentSrc;
				else
					item.contentSrc = "";

				// The type comes from the full file name, after setName has set m_strExt for
				// files.
				item.m_nExtType = FmFileUtil.getExtType(item.getFullFileName());
				item.setExtType(item.m_strExt);
				CoLog.i("webstorage debug", "fileInfo : " + fileInfo.name + " / " + fileInfo.exportFormat);
				CoLog.i("webstorage debug", "file : " + item.m_strName + " / " + item.m_strExt + " / ");
				aryFileList.add(item);
			}

		} catch (InterruptedException e) {
			CoLog.e("webstorage debug", " get list InterruptedException");
			throw new WebStorageException(e);
		} catch (NullPointerException e) {
			CoLog.e("webstorage debug", " get list NullPointerException");
			throw new WebStorageException(e);
		}

		CoLog.d("webstorage debug", " get list end");
	}

	/**
	 * Asks the service to fetch one remote item into the local path filePath, sending the item's
	 * id, remote path, contentSrc and extension. No timer is armed, so only an answer or an
	 * interrupt ends the wait.
	 */
	public void downloadFile(Context context, FmFileItem downloadFile,
			String filePath) throws WebStorageException {
		m_bCancel = false;
		Intent intent = getIntent(context, 2);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.DOWNLOAD);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", downloadFile.m_strFileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", downloadFile.getAbsolutePath());
		intent.putExtra("com.raltalio.filemanager.webstorage.FILE_PATH", filePath);
		intent.putExtra("com.raltalio.filemanager.webstorage.CONTENT_SOURCE", downloadFile.contentSrc);
		intent.putExtra("com.raltalio.filemanager.webstorage.EXT", downloadFile.m_strExt);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData downloadFile send intent ");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "PATH : " + downloadFile.getAbsolutePath());
		CoLog.i("webstorage debug", "newFilePath : " + filePath);
		CoLog.i("webstorage debug", "contentSrc : " + downloadFile.contentSrc);
		CoLog.i("webstorage debug", "Ext : " + downloadFile.m_strExt);
		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData downloadFile wsListener.result : " + wsListener.result);
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			CoLog.e("webstorage debug", "WebStorageData downloadFile occur exception");
			throw new WebStorageException(e);
		}
	}

	/**
	 * Sends the local file at filePath to the folder targetFolder, using "/" and a null id when
	 * the folder is the root. On success, it publishes the new item as
	 * WebStorageAPI.uploadFileItem when the service left a FileInfo in uploadFileInfo.
	 */
	public void uploadFile(Context context, FmFileItem targetFolder,
			String filePath) throws WebStorageException {
		m_bCancel = false;
		String path = targetFolder.getAbsolutePath();

		String fileId = targetFolder.m_strFileId;

		if (isRootPath(path)) {
			path = getRootPath();
			fileId = getRootId();
		}

		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.UPLOAD);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", path);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILE_PATH", filePath);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData uploadFile send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileId);
		CoLog.i("webstorage debug", "path : " + path);
		CoLog.i("webstorage debug", "filepath : " + filePath);

		try {
			wsListener.pauseWebStorageData();

			CoLog.d("webstorage debug", "WebStorageData uploadFile wsListener.result : " + wsListener.result);
			// Failure, bad request and upload limit each throw with their own code as message, as
			// any other non-success code does.
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result == WSMessage.Response.BAD_REQUEST) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result == WSMessage.Response.UPLOAD_LIMIT) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}

			if (uploadFileInfo != null && uploadFileInfo.getFileInfo() != null) {
				FileInfo fileInfo = uploadFileInfo.getFileInfo();
				// The parent id given is targetFolder's own id, not the null id that a root
				// request sent.
				setUploadFileItem(fileInfo, targetFolder.m_strFileId);
			}

		} catch (InterruptedException e) {
			CoLog.e("webstorage debug", "WebStorageData uploadFile occur exception ");
			throw new WebStorageException(e);
		}

	}

	/**
	 * Sends the local file of uploadFile under uploadFile's id, with destItem's id as TARGETID.
	 * Only the path is normalised for the root; TARGETID is sent as is. On success, it publishes
	 * the item as WebStorageAPI.uploadFileItem, with destItem's id as parent.
	 */
	public void updateFile(Context context, FmFileItem destItem,
			FmFileItem uploadFile) throws WebStorageException {
		m_bCancel = false;
		String path = destItem.getAbsolutePath();
		String fileID = uploadFile.m_strFileId;

		if (isRootPath(path)) {
			path = getRootPath();
		}

		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.UPDATE);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileID);
		intent.putExtra("com.raltalio.filemanager.webstorage.TARGETID", destItem.m_strFileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", path);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILE_PATH", uploadFile.getAbsolutePath());

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData uploadFile send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileID);
		CoLog.i("webstorage debug", "path : " + path);
		CoLog.i("webstorage debug", "filepath : " + uploadFile.getAbsolutePath());

		try {
			wsListener.pauseWebStorageData();

			CoLog.d("webstorage debug", "WebStorageData uploadFile wsListener.result : " + wsListener.result);
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result == WSMessage.Response.BAD_REQUEST) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result == WSMessage.Response.UPLOAD_LIMIT) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}

			if (uploadFileInfo != null && uploadFileInfo.getFileInfo() != null) {
				FileInfo fileInfo = uploadFileInfo.getFileInfo();
				setUploadFileItem(fileInfo, destItem.m_strFileId);
			}

		} catch (InterruptedException e) {
			CoLog.e("webstorage debug", "WebStorageData uploadFile occur exception ");
			throw new WebStorageException(e);
		}

	}

	/**
	 * Asks the service to create folderName (sent as PATH2) under targetPath, using "/" and a null
	 * id for the root. No timer is armed.
	 */
	public void createFolder(Context context, String fileId, String targetPath,
			String folderName) throws WebStorageException {
		m_bCancel = false;
		if (isRootPath(targetPath)) {
			targetPath = getRootPath();
			fileId = this.getRootId();
		}
		Intent intent = getIntent(context, 2);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.CREATE_FOLDER);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", targetPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH2", folderName);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData createFolder send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileId);
		CoLog.i("webstorage debug", "targetPath : " + targetPath);
		CoLog.i("webstorage debug", "newFolderPath : " + folderName);

		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData createFolder wsListener.result : " + wsListener.result);
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Sends the id, path and folder flag as given, with no root normalisation, and succeeds only
	 * on the success code.
	 */
	public void delete(Context context, String fileId, String deletePath,
			boolean isFolder) throws WebStorageException {
		m_bCancel = false;
		Intent intent = getIntent(context, 2);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.DELETE);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", deletePath);
		intent.putExtra("com.raltalio.filemanager.webstorage.ISFOLDER", isFolder);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData delete send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileId);
		CoLog.i("webstorage debug", "deletePath : " + deletePath);
		CoLog.i("webstorage debug", "isFolder : " + isFolder);

		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData delete wsListener.result : " + wsListener.result);

			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}

	}

	/**
	 * The current path goes as PATH and the new one as PATH2, both as given.
	 */
	public void rename(Context context, String fileId, String targetPath,
			String renamePath, boolean isFolder) throws WebStorageException {
		m_bCancel = false;
		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.RENAME);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", targetPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH2", renamePath);
		intent.putExtra("com.raltalio.filemanager.webstorage.ISFOLDER", isFolder);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData rename send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileId);
		CoLog.i("webstorage debug", "targetPath : " + targetPath);
		CoLog.i("webstorage debug", "renamePath : " + renamePath);
		CoLog.i("webstorage debug", "isFolder : " + isFolder);
		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData rename wsListener.result : " + wsListener.result);

			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Does not reset the cancel flag. The outcome reaches the caller only as a thrown
	 * WebStorageException or a normal return; no answer data is read here.
	 */
	public void isEmpty(Context context, String fileId, String targetPath) throws WebStorageException {
		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.IS_EMPTY);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", targetPath);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData isEmpty send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "FileId : " + fileId);
		CoLog.i("webstorage debug", "path : " + targetPath);
		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData isEmpty wsListener.result : " + wsListener.result);

			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Unlike getFileList, this iterates fileInfoList directly and stores contentSrc as delivered,
	 * possibly null. Parent ids are not set, and aryFileList is appended to. Like getFileList, it
	 * drops entries left over from an earlier request before it sends.
	 */
	public void search(Context context, String keyword, String path,
			ArrayList<FmFileItem> aryFileList) throws WebStorageException {
		m_bCancel = false;
		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.SEARCH);
		intent.putExtra("com.raltalio.filemanager.webstorage.SEARCH_TEXT", keyword);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", path);
		if (fileInfoList != null) {
			fileInfoList.clear();
		}

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData search send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "keyword : " + keyword);
		CoLog.i("webstorage debug", "path : " + path);

		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData search wsListener.result : " + wsListener.result);

			if (wsListener.result == WSMessage.Response.UNAUTHORIZED) {
				throw new WebStorageException(Integer.toString(WSMessage.Response.UNAUTHORIZED));
			} else if (wsListener.result == WSMessage.Response.TIMEOUT) {
				throw new WebStorageException(Integer.toString(WSMessage.Response.TIMEOUT));
			} else if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}

			// 서비스 타입 찾기
			int ServiceType = WSDefine.ServiceType.WS_LOCAL;
			for (int i = 0; i < WebStorageAPI.getInstance().WSActionList.size(); i++) {
				if (this.action.equalsIgnoreCase(WebStorageAPI.getInstance().WSActionList.get(i))) {
					ServiceType = i;
					break;
				}
			}

			// fmFileItem으로 변경
			for (FileInfoParcel fileInfoParcel : fileInfoList) {
				FileInfo fileInfo = fileInfoParcel.getFileInfo();
				FmFileItem item = new FmFileItem();
				item.m_strFileId = fileInfo.id;
				item.m_bIsFolder = fileInfo.isFolder;
				item.mStorageType = FmStorageType.WEBSTORAGE;

				item.m_strPath = fileInfo.parentPath;
				item.m_nSize = fileInfo.size;
				item.serviceType = ServiceType;
				item.m_nUpdateTime = fileInfo.updateTime;

				item.contentSrc = fileInfo.contentSrc;

				if (item.m_bIsFolder) {
					item.m_strName = fileInfo.name;

				} else {
					// Same name handling as getFileList: files get a split name and a full path,
					// folders keep the whole name.
					item.setName(fileInfo.name, WebStorageAPI.cutFileName(fileInfo.name));
					item.m_strFullPath = fileInfo.parentPath + "/" + fileInfo.name;
				}

				CoLog.i("webstorage debug", "add fileInfo : " + fileInfo.name + " / " + fileInfo.exportFormat);
				CoLog.i("webstorage debug", "add file : " + item.m_strName + " / " + item.m_strExt + " / ");
				aryFileList.add(item);
			}

		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		} catch (NullPointerException e) {
			throw new WebStorageException(e);
		}

	}

	/**
	 * Asks for the folder and file counts and size of one item, then copies them from
	 * this.property into srcProperty. A null srcProperty or property ends as a
	 * WebStorageException.
	 */
	public void getProperty(Context context, String fileId, String targetPath,
			WebFileProperty srcProperty) throws WebStorageException {
		m_bCancel = false;
		Intent intent = getIntent(context, 2);

		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.GET_PROPERTY);
		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", fileId);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", targetPath);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData getProperty send intent");
		CoLog.i("webstorage debug",
				"packageName : " + context.getApplicationContext()
						.getPackageName());
		CoLog.i("webstorage debug", "authToken1 : ****");
		CoLog.i("webstorage debug", "authToken2 : ****");
		CoLog.i("webstorage debug", "fileId : " + fileId);
		CoLog.i("webstorage debug", "targetPath : " + targetPath);

		try {
			wsListener.pauseWebStorageData();
			CoLog.d("webstorage debug", "WebStorageData getProperty wsListener.result : " + wsListener.result);

			// Failure throws with no message, unlike other codes, which carry their number.
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException();
			} else if (wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}

			srcProperty.folderCount = this.property.folderCount;
			srcProperty.fileCount = this.property.fileCount;
			srcProperty.size = this.property.size;

			CoLog.i("webstorage debug", "property folderCount : " + srcProperty.folderCount + " fileCount : "
					+ srcProperty.fileCount + " size : " + srcProperty.size);
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		} catch (NullPointerException e) {
			throw new WebStorageException(e);
		}

	}

	/**
	 * Starts the service class last stored in action, with only the package, file-action kind and
	 * cancel request. It sends no service, login id or token extras, leaves the resumed flag alone
	 * and does not wait for an answer.
	 */
	public void cancelAction(Context context) throws WebStorageException {
		m_bCancel = true;

		Intent intent = null;
		try {
			intent = new Intent(context, Class.forName(this.action));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		intent.putExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE", context.getApplicationContext()
				.getPackageName());

		intent.putExtra("com.raltalio.filemanager.webstorage.FM_ACTION",
				"com.raltalio.filemanager.webstorage.FM_FILE_ACTION");
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.CANCEL_ACTION);

		context.startService(intent);

		CoLog.d("webstorage debug", "WebStorageData cancelAction send intent cancel");
	}

	/**
	 * Copies the source item to destID/destPath and waits for the answer. On success, it publishes
	 * the new item as WebStorageAPI.copyFileItem, with destID as parent, when the service left a
	 * FileInfo in copyFileInfo.
	 */
	public void copy(Context context, String srcID, String srcPath, long srcSize,
			String destID, String destPath) throws WebStorageException {
		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.COPY);

		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", srcID);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", srcPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.TARGETID", destID);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH2", destPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.SIZE", srcSize);

		context.startService(intent);

		try {
			wsListener.pauseWebStorageData();

			// Codes other than failure and success throw with the code as message; failure then
			// throws with no message. So only success reaches the lines below.
			if (wsListener.result != WSMessage.Response.FAILURE && wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException();
			}

			if (copyFileInfo != null && copyFileInfo.getFileInfo() != null) {
				FileInfo fileInfo = copyFileInfo.getFileInfo();
				setCopyFileItem(fileInfo, destID);
			}

		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}

	}

	/**
	 * Same request and result checks as copy, but nothing is read back on success.
	 */
	public void move(Context context, String srcID, String srcPath, String destID,
			String destPath, boolean isFolder) throws WebStorageException {
		Intent intent = getIntent(context, 2);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.MOVE);

		intent.putExtra("com.raltalio.filemanager.webstorage.FILEID", srcID);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH", srcPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.TARGETID", destID);
		intent.putExtra("com.raltalio.filemanager.webstorage.PATH2", destPath);
		intent.putExtra("com.raltalio.filemanager.webstorage.ISFOLDER", isFolder);

		context.startService(intent);

		try {
			wsListener.pauseWebStorageData();

			if (wsListener.result != WSMessage.Response.FAILURE && wsListener.result != WSMessage.Response.SUCCESS) {
				throw new WebStorageException(Integer.toString(wsListener.result));
			}
			if (wsListener.result == WSMessage.Response.FAILURE) {
				throw new WebStorageException();
			}
		} catch (InterruptedException e) {
			throw new WebStorageException(e);
		}
	}

	/**
	 * Root requests therefore carry a null id, and getFileList gives root items "" as parent id.
	 */
	private String getRootId() {
		return null;
	}

	private String getRootPath() {
		return "/";
	}

	/**
	 * Replaces the static WebStorageAPI.uploadFileItem with a new item built from the service's
	 * FileInfo, so each call discards the one before. A null or empty parentID becomes "".
	 */
	private void setUploadFileItem(FileInfo fileInfo, String parentID) {
		WebStorageAPI.uploadFileItem = new FmFileItem();
		WebStorageAPI.uploadFileItem.m_strAccountId = this.userId;

		WebStorageAPI.uploadFileItem.m_strFileId = fileInfo.id;

		if (parentID != null && parentID.length() != 0) {
			WebStorageAPI.uploadFileItem.m_strParentFileId = parentID;
		} else {
			WebStorageAPI.uploadFileItem.m_strParentFileId = "";
		}

		WebStorageAPI.uploadFileItem.m_bIsFolder = fileInfo.isFolder;
		WebStorageAPI.uploadFileItem.mStorageType = FmStorageType.WEBSTORAGE;
		WebStorageAPI.uploadFileItem.m_nSize = fileInfo.size;
		WebStorageAPI.uploadFileItem.serviceType = this.serviceType;
		WebStorageAPI.uploadFileItem.m_nUpdateTime = fileInfo.updateTime;

		WebStorageAPI.uploadFileItem.contentSrc = fileInfo.contentSrc;

		WebStorageAPI.uploadFileItem.m_strPath = fileInfo.parentPath;
		// These first values are overwritten below: folders get the whole name, files go through
		// setName. m_strExt keeps the cutFileName result only for folders, unless setName changes
		// it.
		WebStorageAPI.uploadFileItem.m_strName = WebStorageAPI.cutExtension(fileInfo.name);
		WebStorageAPI.uploadFileItem.m_strExt = WebStorageAPI.cutFileName(fileInfo.name);

		if (WebStorageAPI.uploadFileItem.m_bIsFolder) {
			WebStorageAPI.uploadFileItem.m_strName = fileInfo.name;

		} else {
			WebStorageAPI.uploadFileItem.setName(fileInfo.name, WebStorageAPI.cutFileName(fileInfo.name));
			WebStorageAPI.uploadFileItem.m_strFullPath = fileInfo.parentPath + "/" + fileInfo.name;
		}
	}

	/**
	 * Same as setUploadFileItem, but fills the static WebStorageAPI.copyFileItem.
	 */
	private void setCopyFileItem(FileInfo fileInfo, String parentID) {
		WebStorageAPI.copyFileItem = new FmFileItem();
		WebStorageAPI.copyFileItem.m_strAccountId = this.userId;

		WebStorageAPI.copyFileItem.m_strFileId = fileInfo.id;
		if (parentID != null && parentID.length() != 0) {
			WebStorageAPI.copyFileItem.m_strParentFileId = parentID;
		} else {
			WebStorageAPI.copyFileItem.m_strParentFileId = "";
		}

		WebStorageAPI.copyFileItem.m_bIsFolder = fileInfo.isFolder;
		WebStorageAPI.copyFileItem.mStorageType = FmStorageType.WEBSTORAGE;
		WebStorageAPI.copyFileItem.m_nSize = fileInfo.size;
		WebStorageAPI.copyFileItem.serviceType = this.serviceType;
		WebStorageAPI.copyFileItem.m_nUpdateTime = fileInfo.updateTime;

		WebStorageAPI.copyFileItem.contentSrc = fileInfo.contentSrc;

		WebStorageAPI.copyFileItem.m_strPath = fileInfo.parentPath;
		WebStorageAPI.copyFileItem.m_strName = WebStorageAPI.cutExtension(fileInfo.name);
		WebStorageAPI.copyFileItem.m_strExt = WebStorageAPI.cutFileName(fileInfo.name);

		if (WebStorageAPI.copyFileItem.m_bIsFolder) {
			WebStorageAPI.copyFileItem.m_strName = fileInfo.name;

		} else {
			WebStorageAPI.copyFileItem.setName(fileInfo.name, WebStorageAPI.cutFileName(fileInfo.name));
			WebStorageAPI.copyFileItem.m_strFullPath = fileInfo.parentPath + "/" + fileInfo.name;
		}
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Each call replaces the list with a new two-entry list, key1 then key2, which getIntent sends
	 * with every request.
	 */
	public void setApiKey(String key1, String key2) {

		this.dropboxKey = new ArrayList<String>();
		this.dropboxKey.add(key1);
		this.dropboxKey.add(key2);
	}

	// 다운로드 진행률 리스너
	public interface DownloadProgressListener {
		public void onDownloadProgress(long progress);
	}

	private DownloadProgressListener mDownloadProgressListener;
	public void setDownloadProgressListener (DownloadProgressListener l) {
		this.mDownloadProgressListener = l;
	}

	/**
	 * Forwards progress to the listener set by setDownloadProgressListener; when none is set, the
	 * value is dropped.
	 */
	public void onDownloadProgress(long progress) {
		if (this.mDownloadProgressListener != null)
			this.mDownloadProgressListener.onDownloadProgress(progress);
	}


	public String downloadFile(SimpleTreeNode fileEntry, String targetPath) throws WebStorageException {return null;}
	public String encodeTitle(String title) {return null;}
	public String decodeTitle(String title) {return null;}
	public SimpleTreeNode getEntryTree() {return null;}
	public void refreshEntryTree() throws WebStorageException {}
	public int uploadFile(SimpleTreeNode targetFolder, File file) throws WebStorageException {return 0;}

}
