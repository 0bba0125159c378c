/*
 * Fills the caller's list with one FileInfoParcel per entry of the JSON children array, each built
 * by toFileInfo against the listed path. It then sets the operation's result and calls
 * wsListener.resumeWebStorageData.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

class FileListCallback {
    final OneDriveServiceOperation operation;
    final String path;
    final ArrayList fileList;

    FileListCallback(OneDriveServiceOperation operation, String path, ArrayList fileList){
        this.operation = operation;
        this.path = path;
        this.fileList = fileList;
    }

    @SuppressWarnings("unchecked")
    public void success(Object result) {
        // FAILURE is written first so that any exception leaves it in place. SUCCESS is set only
        // after every child has been converted.
        operation.mOperationResult = WSMessage.Response.FAILURE;
        try {
            JSONArray children = ((JSONObject) result).getJSONArray("children");
            for (int i = 0; i < children.length(); i++) {
                FileInfoParcel parcel = new FileInfoParcel();
                parcel.setFileInfo(OneDriveServiceOperation.toFileInfo(children.getJSONObject(i), path));
                fileList.add(parcel);
            }
            operation.mOperationResult = WSMessage.Response.SUCCESS;
        } catch (Exception e) {
            // Entries already added are dropped, so a FAILURE never comes with a partial list. For
            // example, an error on the third child removes the first two.
            fileList.clear();
        }
        OneDriveServiceOperation.wsListener.resumeWebStorageData();
    }
}
