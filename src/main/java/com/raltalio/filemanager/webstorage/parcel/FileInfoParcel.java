/*
 * Wraps one FileInfo as a Parcelable, which lets it be passed through a Parcel. CREATOR rebuilds
 * an instance through the private constructor, which reads the value back.
 */
package com.raltalio.filemanager.webstorage.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfoParcel implements Parcelable {
	public static final Parcelable.Creator<FileInfoParcel> CREATOR = new Parcelable.Creator<FileInfoParcel>() {
		public FileInfoParcel createFromParcel(Parcel par) {
			return new FileInfoParcel(par);
		}

		public FileInfoParcel[] newArray(int size) {
			return new FileInfoParcel[size];
		}
	};

	private FileInfo fileInfo = null;

	public FileInfoParcel() {
		super();
	}

	private FileInfoParcel(Parcel par) {
		super();

		readFromParcel(par);
	}
	
	/**
	 * writeValue stores the Serializable FileInfo, or a null marker when it is unset, so both
	 * sides need compatible FileInfo classes.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeValue(fileInfo);		 
	}

	public void readFromParcel(Parcel src) {
		fileInfo = (FileInfo) src.readValue(FileInfo.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}


	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}
	
}
