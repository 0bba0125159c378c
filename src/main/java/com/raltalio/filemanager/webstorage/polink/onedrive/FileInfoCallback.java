/*
 * Turns one item's JSON into the caller's FileInfoParcel through
 * OneDriveServiceOperation.toFileInfo, passing a null path. It records SUCCESS or FAILURE on the
 * shared operation, then calls wsListener.resumeWebStorageData.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import org.json.JSONObject;

class FileInfoCallback {
    final OneDriveServiceOperation operation;
    final FileInfoParcel fileInfoParcel;

    FileInfoCallback(OneDriveServiceOperation operation, FileInfoParcel fileInfoParcel) {
        this.operation = operation;
        this.fileInfoParcel = fileInfoParcel;
    }

    public void success(Object result) {
        try {
            fileInfoParcel.setFileInfo(OneDriveServiceOperation.toFileInfo((JSONObject) result, null));
            operation.mOperationResult = WSMessage.Response.SUCCESS;
        } catch (Exception e) {
            operation.mOperationResult = WSMessage.Response.FAILURE;
        }
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }
}
