/*
 * Takes web storage requests sent as intents and runs each one against a new
 * SugarSyncServiceOperation on its own worker thread. It then broadcasts the result back to the
 * package and action named in the request. onStartCommand passes every intent straight to
 * onHandleIntent while holding the service lock; that method starts a worker and counts it in
 * mRunning. The worker reads the request code and extras, calls the matching operation method,
 * builds the reply with getResponse and sends it. File lists are split into broadcasts of 300
 * entries flagged HASMORE. The worker that brings the counter to zero calls stopSelf with the
 * latest start id.
 */
package com.raltalio.filemanager.webstorage.polink.sugarsync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

public class WSSugarSyncService extends IntentService {
    /**
     * Holds only the most recently started worker, and each new request replaces it. The mRunning
     * counter, not this field, decides when the service stops.
     */
    private Thread runningThread = null;
    // Requests whose threads are still at work, and the latest start id; both under this service's lock.
    private int mRunning = 0;
    private int mLastStartId;

    /**
     * Holds the values that getResponse copies into every reply. The constructor sets only request
     * and result, so service stays 0 and the strings stay null until the worker fills them from
     * the incoming intent.
     */
    private class ResponseMessage {
        int request;
        int result;
        int service;
        String loginId;
        String packageName;
        String action;

        public ResponseMessage(int request, int result) {
            this.request = request;
            this.result = result;
        }
    }

    /**
     * Set in onCreate and read by the worker threads to build each SugarSyncServiceOperation.
     */
    private Context context;

    private SugarSyncServiceOperation sugarsyncOperation;

    public WSSugarSyncService() {
        super(WSSugarSyncService.class.getSimpleName());
    }

    /**
     * Every reply, chunk or final, gets the same REQUEST, RESPONSE, SERVICE and LOGINID extras
     * here. setPackage limits delivery to the requesting package, and setAction gives the action
     * it listens for. Callers add case-specific extras to the returned intent afterwards.
     */
    private Intent getResponse(ResponseMessage parameter) {
        Intent intent = new Intent();
        intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", parameter.request);
        intent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", parameter.result);
        intent.putExtra("com.raltalio.filemanager.webstorage.SERVICE", parameter.service);
        intent.putExtra("com.raltalio.filemanager.webstorage.LOGINID", parameter.loginId);
        intent.setPackage(parameter.packageName);
        intent.setAction(parameter.action);
        return intent;
    }

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same lock guards mLastStartId and the mRunning increment inside onHandleIntent.
        // Workers take it again to decrement, so a start and a finish can never interleave.
        synchronized (this) {
            mLastStartId = startId;
            // Calling onHandleIntent directly and not delegating to super means IntentService's
            // own queue never sees the intent. Each request gets its own thread and may run
            // alongside others.
            onHandleIntent(intent);
        }
        // With START_STICKY the system may restart the service with a null intent after the
        // process is killed. onHandleIntent answers that null intent with a failure broadcast.
        return START_STICKY;
    }

    /**
     * Runs the requested web storage operation on a separate thread and
     * broadcasts the result back to the requesting package.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no package, action or request. The reply therefore has request -1,
        // FAILURE and no package or action. No worker is started and mRunning is not touched, so
        // this path never stops the service.
        if (intent == null) {
            sendBroadcast(getResponse(new ResponseMessage(-1,
                    WSMessage.Response.FAILURE)));
            return;
        }

        runningThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Intent response;

                // A missing REQUEST extra reads as 0. The result starts as FAILURE, so any path
                // that never assigns it reports failure.
                ResponseMessage responseMessage = new ResponseMessage(intent.getIntExtra("com.raltalio.filemanager.webstorage.REQUEST", 0), WSMessage.Response.FAILURE);
                responseMessage.packageName = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE");
                responseMessage.action = intent.getStringExtra("com.raltalio.filemanager.webstorage.FM_ACTION");
                // A missing SERVICE extra is echoed back as -1. PACKAGE, ACTION and LOGINID are
                // echoed as null when absent.
                responseMessage.service = intent.getIntExtra("com.raltalio.filemanager.webstorage.SERVICE", -1);
                responseMessage.loginId = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");

                // Each request runs on its own operation, so no other request sets its token.
                final SugarSyncServiceOperation sugarsyncOperation = new SugarSyncServiceOperation(context);

                switch (responseMessage.request) {
                    case WSMessage.Request.LOGIN:
                        try {

                            // login reads LOGINID and PASSWORD directly from the intent and
                            // returns the result code that is broadcast.
                            responseMessage.result = sugarsyncOperation.login(intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID"), intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.PASSWORD"));
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            // The token extra is attached in finally, so it is added even when
                            // login fails or throws. It holds whatever getAuthToken returns at
                            // that point.
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1",
                                    sugarsyncOperation.getAuthToken());
                        }

                        break;
                    case WSMessage.Request.LOGOUT:

                        try {

                            // Each case other than login hands the caller's AUTHTOKEN1 to the
                            // fresh operation before calling it, because a new operation starts
                            // without a token.
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            responseMessage.result = sugarsyncOperation.logout();

                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                        }
                        break;
                    case WSMessage.Request.GET_FILE_LIST:
                        Intent response2;
                        // Created before the try so the finally block can always attach it, even
                        // if getFileList throws.
                        ArrayList<FileInfoParcel> fileList = new ArrayList<FileInfoParcel>();
                        ArrayList<FileInfoParcel> fileList2;
                        try {

                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));

                            // getFileList fills fileList in place and returns the result code that
                            // every chunk and the final reply carry.
                            responseMessage.result = sugarsyncOperation.getFileList(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),                                        intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), fileList);

                            // send the list in chunks of 300 entries, the rest goes with the final response
                            while (fileList.size() >= 300) {
                                // Example: 650 entries give two chunks of 300 with HASMORE true,
                                // then the final reply carries the last 50. Exactly 300 entries
                                // give one chunk and a final reply with an empty list.
                                fileList2 = new ArrayList<FileInfoParcel>();
                                fileList2.addAll(fileList.subList(0, 300));
                                // Clearing the subList view removes the copied entries from
                                // fileList itself, which shrinks it and lets the loop end.
                                fileList.subList(0, 300).clear();
                                // Each chunk is a separate intent with the same request and result
                                // extras, so the receiver can match chunks to the request.
                                response2 = getResponse(responseMessage);
                                response2.putExtra("com.raltalio.filemanager.webstorage.HASMORE", true);
                                response2.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileList2);
                                if (response2 != null)
                                    sendBroadcast(response2);
                            }

                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            // The final reply always has HASMORE false and the leftover entries,
                            // from 0 to 299. If an exception interrupted the work, it holds
                            // whatever the list held at that moment.
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstorage.HASMORE", false);
                            response.putExtra("com.raltalio.filemanager.webstorage.FILE_LIST", fileList);
                        }
                        break;
                    case WSMessage.Request.CREATE_FOLDER:
                        // createFolder fills info, and the finally block attaches it even on
                        // failure, when it may hold only default values.
                        FileInfoParcel info = new FileInfoParcel();
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));

                            responseMessage.result = sugarsyncOperation.createFolder(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),                                        intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), info);

                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info);
                        }
                        break;
                    case WSMessage.Request.DELETE:
                        try {

                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            responseMessage.result = sugarsyncOperation.delete(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),                                        intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));

                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                        }
                        break;
                    case WSMessage.Request.DOWNLOAD:
                        sugarsyncOperation.setAuthToken(intent
                                .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        try {
                            // Besides the file id, path and local FILE_PATH, download also
                            // receives the reply package and action taken from the request.
                            responseMessage.result = sugarsyncOperation.download(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"), responseMessage.packageName, responseMessage.action);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);

                        }
                        break;
                    case WSMessage.Request.UPLOAD:
                        FileInfoParcel info2 = new FileInfoParcel();
                        sugarsyncOperation.setAuthToken(intent
                                .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        try {
                            // upload takes the local FILE_PATH first and then the target FILEID
                            // and PATH, an order different from download. It fills info2 with the
                            // uploaded entry.
                            responseMessage.result = sugarsyncOperation.upload(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"),
                                    info2);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info2);
                        }
                        break;
                    case WSMessage.Request.UPDATE:
                        FileInfoParcel info3 = new FileInfoParcel();
                        sugarsyncOperation.setAuthToken(intent
                                .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                        try {
                            // update uses the same argument order as upload and fills info3. The
                            // FILE_INFO extra is attached whatever the result.
                            responseMessage.result = sugarsyncOperation.update(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILE_PATH"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent
                                            .getStringExtra("com.raltalio.filemanager.webstorage.PATH"), info3);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info3);
                        }
                        break;
                    case WSMessage.Request.RENAME:
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // rename passes PATH2 as the new name or path, together with ISFOLDER,
                            // which defaults to false.
                            responseMessage.result = sugarsyncOperation.rename(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"),
                                    intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                        }
                        break;
                    case WSMessage.Request.SEARCH: // no response
                        // A null response skips the broadcast below, but the worker still
                        // decrements mRunning, so a SEARCH request can still end the service.
                        response = null;
                        break;
                    case WSMessage.Request.IS_EMPTY:
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // isEmpty reports its answer only through the result code, and no
                            // other extra is added.
                            responseMessage.result = sugarsyncOperation.isEmpty(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.FILEID"), intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"));
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                        }
                        break;
                    case WSMessage.Request.GET_PROPERTY:
                        // The property fields are sent as four separate extras, not as one object.
                        // On failure they carry whatever FileProperty holds by default.
                        FileProperty property = new FileProperty();
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // ENTRY_NO is passed in (default 0) and echoed back from
                            // property.entryNo, which lets the receiver match the reply to its
                            // entry.
                            responseMessage.result = sugarsyncOperation.getProperty(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getIntExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", 0), property);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstorage.FOLDER_COUNT", property.folderCount);
                            response.putExtra("com.raltalio.filemanager.webstorage.FILE_COUNT", property.fileCount);
                            response.putExtra("com.raltalio.filemanager.webstorage.SIZE", property.size);
                            response.putExtra("com.raltalio.filemanager.webstorage.ENTRY_NO", property.entryNo);
                        }
                        break;
                    case WSMessage.Request.CANCEL_ACTION: // empty folder
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // This case calls delete with exactly the same extras as DELETE. Only
                            // the request code in the reply differs.
                            responseMessage.result = sugarsyncOperation.delete(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),                                                            intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false));
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                        }
                        break;
                    case WSMessage.Request.COPY:
                        FileInfoParcel info4 = new FileInfoParcel();
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // copy takes the source FILEID and PATH, the target TARGETID and
                            // PATH2, and SIZE (default 0). It fills info4 with the new entry.
                            responseMessage.result = sugarsyncOperation.copy(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), intent.getLongExtra("com.raltalio.filemanager.webstorage.SIZE", 0L), info4);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info4);
                        }
                        break;
                    case WSMessage.Request.MOVE:
                        FileInfoParcel info6 = new FileInfoParcel();
                        try {
                            sugarsyncOperation.setAuthToken(intent
                                    .getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"));
                            // move takes the same source and target extras as copy, but uses
                            // ISFOLDER instead of SIZE, and fills info6.
                            responseMessage.result = sugarsyncOperation.move(intent.getStringExtra("com.raltalio.filemanager.webstorage.FILEID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH"), intent.getStringExtra("com.raltalio.filemanager.webstorage.TARGETID"),
                                    intent.getStringExtra("com.raltalio.filemanager.webstorage.PATH2"), intent.getBooleanExtra("com.raltalio.filemanager.webstorage.ISFOLDER", false), info6);
                        } catch (Exception e) {
                            responseMessage.result = WSMessage.Response.FAILURE;
                        } finally {
                            response = getResponse(responseMessage);
                            response.putExtra("com.raltalio.filemanager.webstroage.FILE_INFO", info6);
                        }
                        break;
                    default:
                        // Any request code without a case still gets a reply, carrying FAILURE
                        // because the result was never changed.
                        response = getResponse(responseMessage);
                }

                if (response != null) {
                    sendBroadcast(response);

                }

                // finish the service, only when no other request is still at work and no start came in since
                synchronized (WSSugarSyncService.this) {
                    // Example: starts 1 and 2 raise mRunning to 2. When the first worker ends it
                    // drops to 1 and nothing stops. When the second ends it reaches 0 and
                    // stopSelf(2) runs, which Android honours only if no later start has arrived.
                    if (--mRunning == 0)
                        stopSelf(mLastStartId);
                }
            }
        });
        // This runs under the lock taken in onStartCommand and before start(). The worker
        // therefore cannot reach its decrement before this increment.
        mRunning++;
        runningThread.start();
    }
}
