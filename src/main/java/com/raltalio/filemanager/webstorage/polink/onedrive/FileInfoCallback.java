package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;

class FileInfoCallback {
    final OneDriveServiceOperation operation;
    final FileInfoParcel fileInfoParcel;

    FileInfoCallback(OneDriveServiceOperation operation, FileInfoParcel fileInfoParcel) {
        this.operation = operation;
        this.fileInfoParcel = fileInfoParcel;
    }

    public void success(Object result) {
    }
}
