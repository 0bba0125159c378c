package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;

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
            operation.mOperationResult = 4000;
        } catch (Exception e) {
            operation.mOperationResult = 4001;
        }
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }
}
