/*
 * Handles an upload's outcome and progress. Success converts the returned JSON into the caller's
 * FileInfoParcel using targetPath, sets SUCCESS or FAILURE, and calls
 * wsListener.resumeWebStorageData. Progress broadcasts the loaded byte count tagged as an UPLOAD
 * request. Unlike DownloadCallback, all the work of success happens on the calling thread.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import org.json.JSONObject;

class UploadCallback {
    final OneDriveServiceOperation operation;
    final String packageName;
    final String action;
    final String targetPath;
    final FileInfoParcel fileInfoParcel;

    UploadCallback(OneDriveServiceOperation operation, String packageName, String action, String targetPath, FileInfoParcel fileInfoParcel) {
        this.operation = operation;
        this.packageName = packageName;
        this.action = action;
        this.targetPath = targetPath;
        this.fileInfoParcel = fileInfoParcel;
    }

    public void success(Object result) {
        try {
            fileInfoParcel.setFileInfo(OneDriveServiceOperation.toFileInfo((JSONObject) result, targetPath));
            operation.mOperationResult = WSMessage.Response.SUCCESS;
        } catch (Exception e) {
            operation.mOperationResult = WSMessage.Response.FAILURE;
        }
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }

    /**
     * As with downloads, only loaded is sent and total is dropped, so receivers see an absolute
     * byte count, not a fraction.
     */
    public void progress(long loaded, long total) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.UPLOAD);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", WSMessage.Response.BYTE_PROGRESS);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.SIZE", (int)loaded);

        broadcastIntent.setPackage(packageName);
        broadcastIntent.setAction(action);
        operation.mContext.sendBroadcast(broadcastIntent);
    }
}
