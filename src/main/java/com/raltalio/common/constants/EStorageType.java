package com.raltalio.common.constants;

/** The cloud types of the web storages; ordinal() is the cloud type. */
public enum EStorageType {
	GoogleDrive, AmazonCloud, Box, DropBox, OneDrive, SugarSync, ucloud, WebDAV
}
