/*
 * Receives the outcome of a OneDrive download. On success it hands the stream to a new
 * DownloadThread that writes it to filePath. During the transfer, progress broadcasts the loaded
 * byte count to the caller's package and action. The operation's result field and context are
 * shared with the other callbacks and with the service.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.WSMessage;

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

    /**
     * Returns at once with the result already set to SUCCESS, before any byte is written.
     * DownloadThread later sets the final SUCCESS or FAILURE.
     */
    public void success(InputStream inputStream) {
        operation.mOperationResult = WSMessage.Response.SUCCESS;
        Thread downLoadThread = new DownloadThread(this, inputStream);
        downLoadThread.start();
    }

    /**
     * Only loaded goes into the broadcast and total is dropped, so a receiver cannot work out a
     * percentage from this intent alone.
     */
    public void progress(long loaded, long total) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", WSMessage.Request.DOWNLOAD);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", WSMessage.Response.BYTE_PROGRESS);
        broadcastIntent.putExtra("com.raltalio.filemanager.webstorage.SIZE", (int)loaded);

        broadcastIntent.setPackage(packageName);
        broadcastIntent.setAction(action);
        operation.mContext.sendBroadcast(broadcastIntent);
    }
}
