/*
 * Success handler for calls that return no value: marks the operation SUCCESS and calls
 * wsListener.resumeWebStorageData.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.WSMessage;

class ResultCallback {
    final OneDriveServiceOperation operation;

    ResultCallback(OneDriveServiceOperation operation) {
        this.operation = operation;
    }

    public void success(Void result) {
        operation.mOperationResult = WSMessage.Response.SUCCESS;
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }

}
