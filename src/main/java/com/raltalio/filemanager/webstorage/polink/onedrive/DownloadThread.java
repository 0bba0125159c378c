/*
 * Copies a downloaded stream into the local file on its own thread, keeping both streams in the
 * operation's fields. It then records SUCCESS or FAILURE on the operation and calls
 * wsListener.resumeWebStorageData after either outcome.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class DownloadThread extends Thread {
    final InputStream inputStream;
    final DownloadCallback callback;

    DownloadThread(DownloadCallback callback, InputStream inputStream){
        this.callback = callback;
        this.inputStream = inputStream;
    }

    public void run() {
        try {
            callback.operation.mDownLoadInputStream = inputStream;
            callback.operation.mDownLoadOutputStream = new FileOutputStream(callback.filePath);
            byte[] buffer = new byte[1024];
            int countRead;
            // read blocks until at least one byte arrives or returns -1 at the end of the stream,
            // so the loop ends only when the stream is used up.
            while ((countRead = callback.operation.mDownLoadInputStream.read(buffer)) > 0) {
                callback.operation.mDownLoadOutputStream.write(buffer, 0, countRead);
            }
            callback.operation.mDownLoadInputStream.close();
            callback.operation.mDownLoadOutputStream.close();
            callback.operation.mOperationResult = WSMessage.Response.SUCCESS;
        } catch (IOException e) {
            callback.operation.mOperationResult = WSMessage.Response.FAILURE;
            try {
                inputStream.close();
                // Guarded because the FileOutputStream constructor can throw before the field is
                // assigned.
                if (callback.operation.mDownLoadOutputStream != null)
                    callback.operation.mDownLoadOutputStream.close();
            } catch (IOException ignored) {
            }
        }
        // Reached after both the normal path and the IOException path, so whoever waits on the
        // listener is resumed whichever way the copy ended.
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }
}
