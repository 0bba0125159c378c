package com.raltalio.filemanager.webstorage.polink.onedrive;

import android.content.Intent;

import java.io.InputStream;

class DownloadCallback {
    final OneDriveServiceOperation operation;
    final String packageName;
    final String action;
    final String filePath;

    DownloadCallback(OneDriveServiceOperation operation, String packageName, String action, String filePath) {
        this.operation = operation;
        this.packageName = packageName;
        this.action = action;
        this.filePath = filePath;
    }

    public void success(Object inputStream) {
        success((InputStream) inputStream);
    }

    public void success(InputStream inputStream) {
        operation.mOperationResult = 4000;
        Thread downLoadThread = new DownloadThread(this, inputStream);
        downLoadThread.start();
    }

    public void progress(long loaded, long total) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", 1005);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", 4010);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.SIZE", (int)loaded);

        broadcastIntent.setPackage(packageName);
        broadcastIntent.setAction(action);
        operation.mContext.sendBroadcast(broadcastIntent);
    }
}
