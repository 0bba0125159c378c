package com.raltalio.filemanager.webstorage.define;

public class WSDefine {
	public static class ServiceType {
		/** Not a web storage: the local file system. */
		public static final int WS_LOCAL = -1;
	}
}
