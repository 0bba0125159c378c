/*
 * Receives broadcasts that carry the results of web storage requests and feeds each result into
 * the WebStorageData of the current account. onReceive logs the request type and response code. It
 * then looks up the data for the service type and user ID held in FmWebStorageAccount's static
 * fields and stores any auth tokens the broadcast carries. Next it copies the payload for that
 * request kind (file list pages, folder properties, uploaded or copied file info, progress) into
 * the data. Finally it sets the listener's result and calls resumeWebStorageData. Progress
 * broadcasts return early without resuming. getIntentFilter supplies the two actions this receiver
 * handles, and WebStorageRegister registers it with that filter.
 */
package com.raltalio.filemanager.webstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.FmFileProgress;
import com.raltalio.filemanager.FmWebStorageAccount;
import com.raltalio.filemanager.operator.FmFileOperatorStatus;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.service.WebStorage;

import java.util.ArrayList;

public class WebStorageDataReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CoLog.d("webstorage debug","onReceive action : " + action);
        // Only the two actions that getIntentFilter lists are handled. Any other action returns
        // through the else branch below and skips the end log.
        if(action.equalsIgnoreCase("com.raltalio.filemanager.webstorage.FM_FILE_ACTION")
                || action.equalsIgnoreCase("com.raltalio.filemanager.webstorage.FM_ACCOUNT_ACTION"))
        {
            // Each of these int extras reads as -1 when the broadcast does not carry it.
            int type = intent.getIntExtra("com.raltalio.filemanager.webstorage.REQUEST", -1);
            int errorMsg = intent.getIntExtra("com.raltalio.filemanager.webstorage.RESPONSE", -1);
            int serviceTypeFromApk = intent.getIntExtra("com.raltalio.filemanager.webstorage.SERVICE", -1);
            String loginIdFromApk = intent.getStringExtra("com.raltalio.filemanager.webstorage.LOGINID");
            CoLog.d("webstorage debug","onReceive serviceTypeFromApk : " + serviceTypeFromApk + " loginIdFromApk : " + loginIdFromApk);
            
            // The data lookup below is keyed on the account statics, not on the service type and
            // login ID from the broadcast, which are only logged.
            int serviceType = FmWebStorageAccount.m_nCurrentServiceType;
            String userId = FmWebStorageAccount.m_strCurrentID;
            CoLog.d("webstorage debug","onReceive serviceType : " + serviceType + " userId : " + userId);
            // This switch and the next one only log. All changes to state happen after the
            // WebStorageData lookup.
            switch(type){
                case WSMessage.Request.CREATE_FOLDER:
                    CoLog.i("webstorage debug","onReceive CREATE_FOLDER");
                    break;
                case WSMessage.Request.DELETE:
                    CoLog.i("webstorage debug","onReceive DELETE");
                    break;
                case WSMessage.Request.DOWNLOAD:
                    CoLog.i("webstorage debug","onReceive DOWNLOAD");
                    break;
                case WSMessage.Request.GET_FILE_LIST:
                    CoLog.i("webstorage debug","onReceive GET_FILE_LIST");
                    break;
                case WSMessage.Request.LOGOUT:
                    CoLog.i("webstorage debug","onReceive LOGOUT");
                    break;
                case WSMessage.Request.RENAME:
                    CoLog.i("webstorage debug","onReceive RENAME");
                    break;
                case WSMessage.Request.UPDATE:
                    CoLog.i("webstorage debug","onReceive UPDATE");
                    break;
                case WSMessage.Request.UPLOAD:
                    CoLog.i("webstorage debug","onReceive UPLOAD");
                    break;
                case WSMessage.Request.SEARCH:
                    CoLog.i("webstorage debug","onReceive SEARCH");
                    break;
                case WSMessage.Request.IS_EMPTY:
                    CoLog.i("webstorage debug","onReceive IS_EMPTY");
                    break;
                case WSMessage.Request.GET_PROPERTY:
                    CoLog.i("webstorage debug","onReceive GET_PROPERTY");
                    break;
                case WSMessage.Request.IS_ALIVE:
                    CoLog.i("webstorage debug","onReceive IS_ALIVE");
                    break;
                case WSMessage.Request.CANCEL_ACTION:
                    CoLog.i("webstorage debug","onReceive CANCEL_ACTION");
                    break;
		case WSMessage.Request.GET_FILE_PATH_ID:
                    CoLog.i("webstorage debug","onReceive GET_FILE_PATH_ID");
                    break;
                default:
                    CoLog.i("webstorage debug","onReceive default?");
                    break;
            }
            CoLog.d("webstorage debuge","onReceive responseMsg : " + errorMsg);
            switch(errorMsg){
                case WSMessage.Response.SUCCESS:
                    CoLog.i("webstorage debug","onReceive response SUCCESS");
                    break;
                case WSMessage.Response.FAILURE:
                    CoLog.i("webstorage debug","onReceive response FAILURE");
                    break;
                case WSMessage.Response.UPLOADING:
                    CoLog.i("webstorage debug","onReceive response UPLOADING");
                    break;
                case WSMessage.Response.AUTHORIZATION_EXPIRE:
                    CoLog.i("webstorage debug","onReceive response AUTHORIZATION_EXPIRE");
                    break;
                case WSMessage.Response.TIMEOUT:
                    CoLog.i("webstorage debug","onReceive response TIMEOUT");
                    break;
                case WSMessage.Response.BAD_REQUEST:
                    CoLog.i("webstorage debug","onReceive response BAD_REQUEST");
                    break;
                case WSMessage.Response.UPLOAD_LIMIT:
                    CoLog.i("webstorage debug","onReceive response UPLOAD_LIMIT");
                    break;
                case WSMessage.Response.METHOD_NOT_ALLOWED:
                    CoLog.i("webstorage debug","onReceive response METHOD_NOT_ALLOWED");
                    break;
                case WSMessage.Response.UNAUTHORIZED:
                    CoLog.i("webstorage debug","onReceive response UNAUTHORIZED");
                    break;
                case WSMessage.Response.NOT_FOUND:
                    CoLog.i("webstorage debug","onReceive response NOT_FOUND");
                    break;
                case WSMessage.Response.BYTE_PROGRESS:
                    CoLog.i("webstorage debug","onReceive response BYTE_PROGRESS");
                    break;
                default:
                    CoLog.i("webstorage debug","onReceive response unkonwn");
                    break;
            }
            // With no data for the current account there is no listener to resume, so the
            // broadcast is dropped and any tokens it carries are not stored.
            WebStorageData webData = WebStorage.getInstance().getData(serviceType, userId);
            if(webData == null)
            {
                return;
            }
            // keep the tokens the answer carries for the next requests
            if(intent.hasExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"))
            {
                // The second token is read even when only the first is present; getStringExtra
                // then yields null for it.
                webData.setAuthToken(intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1"),
                        intent.getStringExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2"));
            }
            // Any exception thrown while dispatching, such as a null wsListener, is caught below.
            // It is logged with the account identity and swallowed, so the listener is not resumed
            // in that case.
            try{
                switch(type){
                    case WSMessage.Request.GET_FILE_LIST:
                    case WSMessage.Request.SEARCH:
                        // A code other than SUCCESS skips the copying and goes straight to the
                        // resume below, carrying that code.
                        if(errorMsg == WSMessage.Response.SUCCESS){
                            try{
                                // The list is created on first use and only appended to here, so
                                // pages from successive broadcasts accumulate. Example: a page of
                                // 50 entries with HASMORE true gives no resume, then a page of 20
                                // with HASMORE false leaves 70 entries and resumes with SUCCESS.
                                if(webData.fileInfoList == null)
                                {
                                    webData.fileInfoList = new ArrayList<FileInfoParcel>();
                                }
                                boolean hasMore = intent.getBooleanExtra("com.raltalio.filemanager.webstorage.HASMORE", false);
                                // When FILE_LIST is absent this yields null. The loop then throws,
                                // and the catch below resumes the listener with FAILURE.
                                ArrayList<FileInfoParcel> fileList = intent.getParcelableArrayListExtra("com.raltalio.filemanager.webstorage.FILE_LIST");
                                
                                for(FileInfoParcel fileInfo : fileList){
                                    webData.fileInfoList.add(fileInfo);
                                }
                                
                                // more pages follow, wait for them before resuming
                                if(hasMore){
                                    break;
                                }
                            }
                            catch(Exception e1){
                                webData.wsListener.result = WSMessage.Response.FAILURE;
                                webData.wsListener.resumeWebStorageData();
                                e1.printStackTrace();
                                // the failure is the answer: don't resume again with the success code
                                break;
                            }
                        }
                        webData.wsListener.result = errorMsg;
                        webData.wsListener.resumeWebStorageData();
                        break;
                    case WSMessage.Request.GET_PROPERTY:
                        try{
                            // The counts and size are copied only on success and only into a
                            // property object that already exists. Missing extras default to 0.
                            if(errorMsg == WSMessage.Response.SUCCESS)
                            {
                                if(webData.property != null){
                                    webData.property.folderCount = intent.getIntExtra("com.raltalio.filemanager.webstorage.FOLDER_COUNT", 0);
                                    webData.property.fileCount = intent.getIntExtra("com.raltalio.filemanager.webstorage.FILE_COUNT", 0);
                                    webData.property.size = intent.getLongExtra("com.raltalio.filemanager.webstorage.SIZE", 0);
                                }
                            }
                        }
                        catch(Exception e1){
                            webData = new WebStorageData();
                            webData.wsListener.result = WSMessage.Response.FAILURE;
                        }
                        webData.wsListener.result = errorMsg;
                        webData.wsListener.resumeWebStorageData();
                        break;
                    // These requests carry no payload, so only the response code is forwarded.
                    case WSMessage.Request.DELETE:
                    case WSMessage.Request.IS_EMPTY:
                    case WSMessage.Request.RENAME:
                    case WSMessage.Request.CREATE_FOLDER:
                        webData.wsListener.result = errorMsg;
                        webData.wsListener.resumeWebStorageData();
                        break;
                    case WSMessage.Request.DOWNLOAD:
                        // Progress reports pass the downloaded size to the data and return, so the
                        // listener is not resumed partway through a transfer. The final code
                        // arrives in a later broadcast.
                        if(errorMsg == WSMessage.Response.BYTE_PROGRESS)
                        {
                            int downloadSize = intent.getIntExtra("com.raltalio.filemanager.webstorage.SIZE", 0);
                            webData.onDownloadProgress(downloadSize);
                            return;
                        }
                        else if(errorMsg == WSMessage.Response.CANCEL)
                        {
                        }
                        else{
                            webData.wsListener.result = errorMsg;
                            webData.wsListener.resumeWebStorageData();
                        }
                        break;
                    case WSMessage.Request.UPLOAD:
                    case WSMessage.Request.UPDATE:
                        // Upload progress goes to the handler from FmFileOperatorStatus rather
                        // than to the web data. When that handler is null, the report is dropped.
                        // The return keeps the listener waiting for the final result.
                        if(errorMsg == WSMessage.Response.BYTE_PROGRESS)
                        {
                            int uploadSize = intent.getIntExtra("com.raltalio.filemanager.webstorage.SIZE", 0);
                            Handler handler = FmFileOperatorStatus.getHandler();
                            if (handler != null) {
                                Message newMsg = Message.obtain();
                                newMsg.what = 18;
                                newMsg.arg1 = uploadSize;
                                handler.sendMessage(newMsg);
                            }
                            return;
                        }
                        else
                        {
                            if(errorMsg == WSMessage.Response.SUCCESS){
                                if(webData != null){
                                    // On success, the uploaded file's info is stored before the
                                    // listener is resumed.
                                    webData.uploadFileInfo = intent.getParcelableExtra("com.raltalio.filemanager.webstroage.FILE_INFO");
                                }
                            }
                            webData.wsListener.result = errorMsg;
                            webData.wsListener.resumeWebStorageData();
                        }
                        break;
                    // An IS_ALIVE reply changes nothing and does not resume the listener.
                    case WSMessage.Request.IS_ALIVE:
                        break;
                    case WSMessage.Request.CANCEL_ACTION:
                        // The cancel reply acts only while WebStorageData.m_bCancel is set. It
                        // then tears down the pending async operation, the list iterator and the
                        // progress display. It resumes with FAILURE whatever code the reply
                        // carried.
                        if (WebStorageData.m_bCancel) {
                            FmFileOperatorStatus.clearAsyncOperation();
                            FmFileOperatorStatus.DestroyListIterator();
                            FmFileProgress.stopProgress();
                            webData.wsListener.result = WSMessage.Response.FAILURE;
                            webData.wsListener.resumeWebStorageData();
                        }
                        break;
		    case WSMessage.Request.COPY:
                        if(errorMsg == WSMessage.Response.SUCCESS){
                            if(webData != null){
                                // As with uploads, the copied file's info is stored before the
                                // resume, and only on success.
                                webData.copyFileInfo = intent.getParcelableExtra("com.raltalio.filemanager.webstroage.FILE_INFO");
                            }
                        }
                        webData.wsListener.result = errorMsg;
                        webData.wsListener.resumeWebStorageData();
                        break;
                    // Request kinds without their own case, such as LOGOUT and GET_FILE_PATH_ID,
                    // just forward the response code.
                    default:
                        webData.wsListener.result = errorMsg;
                        webData.wsListener.resumeWebStorageData();
                        break;
                }
            }
            catch(Exception e){
                CoLog.e("webstorage debug","exception serviceType : " + serviceType + " userId : " + userId);
                if(webData == null){
                    CoLog.e("webstorage debug","exception webData is null");
                }
                else{
                    if(webData.wsListener == null)
                    {
                        CoLog.e("webstorage debug","exception wsListener is null");
                    }
                }
                e.printStackTrace();
            }
        }
        else
        {
            return;
        }
        CoLog.d("webstorage debug","onReceive end");
    }
    
    /**
     * Builds the filter for the two actions that onReceive accepts. Anything it adds here must
     * also be accepted by the check at the top of onReceive, or those broadcasts are ignored.
     */
    public IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter("com.raltalio.filemanager.webstorage.FM_FILE_ACTION");
        intentFilter.addAction("com.raltalio.filemanager.webstorage.FM_ACCOUNT_ACTION");
        
        return intentFilter;
    }

}
