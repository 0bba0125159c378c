/*
 * Runs each OneDrive request delivered by intent on its own thread and answers with a broadcast to
 * the package and action named in the request. onStartCommand records the start id and, under the
 * service's lock, passes the intent to onHandleIntent. That method broadcasts an immediate failure
 * for a null intent and otherwise calls startThread. Each thread reads the request code and
 * parameters from extras, calls the matching OneDriveServiceOperation method, builds the reply
 * with getResponse, and lowers the running count. When the count reaches zero, the service is
 * stopped with the latest start id. One operation object and its static client are shared by all
 * these threads.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import android.app.IntentService;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

public class WSOneDriveService extends IntentService {
    private OneDriveServiceOperation mOneDriveOperation;
    /**
     * Holds only the most recently started thread; earlier threads keep running but are no longer
     * referenced here.
     */
    private Thread runningThread = null;
    // Requests whose threads are still at work, and the latest start id; both under this service's lock.
    private int mRunning = 0;
    private int mLastStartId;

    public WSOneDriveService() {
        super("WSOneDriveService");

    }

    /**
     * Carries what getResponse copies into a reply. request and result are set at construction,
     * and the other fields are filled from the incoming intent. For the null-intent reply,
     * packageName and action stay null.
     */
    private class ResponseMessage {
        public ResponseMessage(int request, int result) {
            this.request = request;
            this.result = result;
        }

        String packageName;
        String action;
        int request;
        int result;
        int service;
        String loginId;
    }

    /**
     * The REQUEST and RESPONSE extras let a receiver match the reply to the call it made. SERVICE
     * and LOGINID echo the caller's own values back.
     */
    private Intent getResponse(ResponseMessage request) {
        Intent result = new Intent();
        result.putExtra("com.raltalio.filemanager.webstorage.REQUEST", request.request);
        result.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", request.result);
        result.putExtra("com.raltalio.filemanager.webstorage.SERVICE", request.service);
        result.putExtra("com.raltalio.filemanager.webstorage.LOGINID", request.loginId);

        result.setPackage(request.packageName);
        result.setAction(request.action);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance with the application context, so the operation holds
        // that rather than the service.
        if (mOneDriveOperation == null) {
              mOneDriveOperation = new OneDriveServiceOperation(this.getApplicationContext());
          }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock covers recording the start id and, through startThread, the mRunning increment.
        // A finishing thread takes the same lock to decrement, so it cannot stop the service
        // between a new start being recorded and its thread being counted.
        synchronized (this) {
            mLastStartId = startId;
            onHandleIntent(intent);
        }
        // With START_STICKY the system may recreate a killed service and call onStartCommand with
        // a null intent; onHandleIntent answers that case with a failure.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Uses -1 as the request code because there is no incoming request to echo.
            sendBroadcast(getResponse(new ResponseMessage(-1, WSMessage.Response.FAILURE)));
        } else {
            startThread(intent);
        }
    }

    private void startThread(Intent intent) {
        Intent finalIntent = intent;
        runningThread = new Thread(()->{
            Intent result = null;
            // Every reply starts as FAILURE and keeps it unless the operation call returns
            // normally. A missing REQUEST extra reads as 0 and a missing SERVICE extra as -1.
            ResponseMessage message = new ResponseMessage(finalIntent.getIntExtra("com.raltalio.filemanager.webstorage.REQUEST", 0), WSMessage.Response.FAILURE);
            message.packageName = finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
            message.action = finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
            message.service = finalIntent.getIntExtra("com.raltalio.filemanager.webstorage.SERVICE", -1);
            message.loginId = finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");

            switch (message.request) {
                case WSMessage.Request.LOGIN: {
                    try {
                        // An existing client is logged out before login is called.
                        if (OneDriveServiceOperation.mClient.get() != null) {
                            mOneDriveOperation.logout();
                        }
                        message.result = mOneDriveOperation.login();
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        // Built in finally, so the account name and token from the operation are
                        // attached even when login failed. The LOGINID put here replaces the one
                        // echoed by getResponse.
                        result = getResponse(message);
                        result.putExtra("com.raltalio.filemanager.webstorage.LOGINID", mOneDriveOperation.getAccountName());
                        result.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", mOneDriveOperation.getAuthToken());
                    }
                    break;
                }
                case WSMessage.Request.LOGOUT: {
                    try {
                        // Every case that calls the web API except LOGIN first hands the caller's
                        // AUTHTOKEN1 to the operation.
                        mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        message.result = mOneDriveOperation.logout();
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                    }
                    break;
                }
                case WSMessage.Request.GET_FILE_LIST:
                    ArrayList<FileInfoParcel> fileList = new ArrayList<>();
                    try {
                        if (OneDriveServiceOperation.mClient.get() != null) {

                            mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            message.result = mOneDriveOperation.getFileList(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                    finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), fileList);
                        } else {
                            // not signed in yet: log in and end without a broadcast
                            mOneDriveOperation.login();
                            return;
                        }
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                        // Attached whatever the result, so every reply this case sends carries a
                        // FILE_LIST extra, possibly empty.
                        result.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileList);
                    }
                    break;
                case WSMessage.Request.CREATE_FOLDER: {
                    FileInfoParcel fileInfo = new FileInfoParcel();
                    try {
                        mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        // The created folder's details come back through fileInfo, which is
                        // attached to the reply even on failure.
                        message.result = mOneDriveOperation.createFolder(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
                                fileInfo);
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                        result.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfo);
                    }
                    break;
                }
                case WSMessage.Request.DELETE:
                    try {
                        mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        // ISFOLDER reads as false when the caller leaves it out.
                        message.result = mOneDriveOperation.delete(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                finalIntent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                    }
                    break;
                case WSMessage.Request.DOWNLOAD:
                    mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                    try {
                        // Passes the caller's package and action, the same pair DownloadCallback
                        // and UploadCallback use for their progress broadcasts, so progress and
                        // the final reply reach one receiver.
                        message.result = mOneDriveOperation.download(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
                                message.packageName, message.action);
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                    }
                    break;
                case WSMessage.Request.UPLOAD: {
                    FileInfoParcel fileInfo = new FileInfoParcel();
                    mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                    try {
                        // UPLOAD and UPDATE call the same upload method and differ only in the
                        // last flag: false here and true in the UPDATE case.
                        message.result = mOneDriveOperation.upload(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                fileInfo, message.packageName, message.action, false);
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                        result.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfo);
                    }
                    break;
                }
                case WSMessage.Request.CANCEL_ACTION:
                    try {
                        // Runs on its own thread like any other request, so it reaches the shared
                        // operation while a download or upload thread may still be working with
                        // it.
                        message.result = mOneDriveOperation.cancelAction();
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                    }
                    break;
                case WSMessage.Request.UPDATE: {
                    FileInfoParcel fileInfo = new FileInfoParcel();
                    mOneDriveOperation.setAuthToken(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                    try {
                        message.result = mOneDriveOperation.upload(finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
                                finalIntent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                fileInfo, message.packageName, message.action, true);
                    } catch (Exception e) {
                        message.result = WSMessage.Response.FAILURE;
                    } finally {
                        result = getResponse(message);
                        result.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", fileInfo);
                    }
                    break;
                }
                default:
                    // unknown request: answer with the default failure result
                    result = getResponse(message);
                    break;
            }
            if (result != null)
                sendBroadcast(result);
            // Stops only when no other request is still at work and no start came in since.
            synchronized (WSOneDriveService.this) {
                // Example: starts 5 and 6 each add one, making the count 2. If 5's thread finishes
                // first, the count drops to 1 and nothing stops. When 6's thread finishes, the
                // count reaches 0 and stopSelf(6) runs, which stops the service only if 6 is still
                // the most recent start id.
                if (--mRunning == 0)
                    stopSelf(mLastStartId);
            }
        }
        );
        // Counted before start so the new thread's decrement cannot run first. This runs inside
        // the lock taken in onStartCommand.
        mRunning++;
        runningThread.start();
    }

}
