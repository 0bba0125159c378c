package com.raltalio.filemanager.webstorage.polink.onedrive;

class ResultCallback {
    final OneDriveServiceOperation operation;

    ResultCallback(OneDriveServiceOperation operation) {
        this.operation = operation;
    }

    public void success(Object result) {
        success((Void) result);
    }

    public void success(Void result) {
        operation.mOperationResult = 4000;
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }

}
