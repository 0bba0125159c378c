package com.raltalio.filemanager.webstorage.polink.onedrive;

class LogoutCallback {
    final OneDriveServiceOperation operation;

    LogoutCallback(OneDriveServiceOperation operation) {
        this.operation = operation;
    }

    public void success(Object result) {
        success((Void) result);
    }

    public void success(Void result) {
        OneDriveServiceOperation.mClient.set(null);
        operation.clearAccountData();
        operation.mOperationResult = 4000;
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }

}
