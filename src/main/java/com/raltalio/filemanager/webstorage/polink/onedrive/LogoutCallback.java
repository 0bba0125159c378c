/*
 * On a successful logout, empties the shared static client holder and the operation's account
 * data, marks SUCCESS and calls wsListener.resumeWebStorageData.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.WSMessage;

class LogoutCallback {
    final OneDriveServiceOperation operation;

    LogoutCallback(OneDriveServiceOperation operation) {
        this.operation = operation;
    }

    public void success(Void result) {
        OneDriveServiceOperation.mClient.set(null);
        operation.clearAccountData();
        operation.mOperationResult = WSMessage.Response.SUCCESS;
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }

}
