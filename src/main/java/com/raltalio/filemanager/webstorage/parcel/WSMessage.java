/*
 * Holds integer and string constants shared by messages in the web storage layer. Request codes
 * name operations, Response codes name outcomes and errors, and DataName strings are the keys that
 * message values are stored under. Request values stay below 4000 and Response values start at
 * 4000, so a single int shows which group it belongs to. Matching is by value alone, so sender and
 * receiver must use the same constants.
 */
package com.raltalio.filemanager.webstorage.parcel;

public class WSMessage {
	/**
	 * Codes are grouped by thousands: 1000-1016 for session and file operations, 2000-2008 for
	 * sync, and 3000 for registration. The class is inner, but its fields are compile-time
	 * constants, so they read as WSMessage.Request.LOGIN and can serve as switch case labels.
	 */
	public class Request {
		
		 
		/**
		 * Values run without gaps from here to UPDATE at 1016, so a code added after UPDATE keeps
		 * the block unique.
		 */
		public static final int LOGIN = 1000;
		public static final int LOGOUT = 1001;
		
		public static final int GET_FILE_LIST = 1002;
		public static final int CREATE_FOLDER = 1003;
		public static final int DELETE = 1004;
		public static final int DOWNLOAD = 1005;
		public static final int UPLOAD = 1006;
		public static final int RENAME = 1007;
		
		public static final int SEARCH = 1008;
		public static final int IS_EMPTY = 1009;  
		public static final int GET_PROPERTY = 1010;
		public static final int IS_ALIVE = 1011;
		public static final int CANCEL_ACTION = 1012;
		public static final int GET_FILE_PATH_ID = 1013;
		public static final int COPY = 1014;
		public static final int MOVE = 1015;
		public static final int UPDATE = 1016;
		
		//sync
		public static final int SYNC_INIT= 2000;
		/**
		 * Sync codes restart at 2000, so they never collide with file operation codes.
		 */
		public static final int SYNC_START= 2001;
		public static final int SYNC_CANCEL = 2002;
		public static final int SYNC_SET_CONFIG = 2003;
		public static final int SYNC_GET_CONFIG = 2004;
		public static final int SYNC_ADD_ACCOUNT = 2005;
		public static final int SYNC_REMOVE_ACCOUNT = 2006;
		public static final int SYNC_GET_STATUS = 2007;
		/**
		 * This int code is separate from the DataName.SYNC_STATUS string key; qualifying each with
		 * its nested class name keeps them apart.
		 */
		public static final int SYNC_STATUS = 2008;
		 
		
		//authentication   
		public static final int REGISTER_ACCOUNT = 3000;
	
	}

	/**
	 * Codes are grouped as 4000-4020 for general results, 5000-5009 for sync failures and
	 * 6000-6015 for errors named after HTTP statuses.
	 */
	public class Response {
		public static final int SUCCESS = 4000;
		public static final int FAILURE = 4001;
		
		public static final int UPLOADING = 4002;
		public static final int AUTHORIZATION_EXPIRE = 4003;
		public static final int TIMEOUT = 4004;
		/**
		 * BAD_REQUEST, METHOD_NOT_ALLOWED, UNAUTHORIZED and NOT_FOUND in this block are different
		 * values from _400, _405, _401 and _404 below, so a check against one never matches the
		 * other.
		 */
		public static final int BAD_REQUEST = 4005;
		
		public static final int UPLOAD_LIMIT = 4006;
		
 
		public static final int METHOD_NOT_ALLOWED = 4007;
		
		
		public static final int UNAUTHORIZED = 4008; 
				
		public static final int NOT_FOUND = 4009; 
		
		public static final int BYTE_PROGRESS = 4010; 
		
		/**
		 * CANCEL jumps to 4020 and leaves 4011-4019 unused, but it still lies in the 4000 block.
		 */
		public static final int CANCEL = 4020; 
		
		
		/**
		 * SYNC_FAIL is the general sync failure and 5001-5009 name specific causes, so a test for
		 * any sync failure can check the range 5000-5009.
		 */
		public static final int SYNC_FAIL = 5000;
		
		public static final int SYNC_FAIL_UNKNOWN = 5001;
		public static final int SYNC_FAIL_INSUFFICIENT_SERVER_STORAGE = 5002;
		public static final int SYNC_FAIL_INSUFFICIENT_LOCAL_STORAGE = 5003;
		public static final int SYNC_FAIL_INSUFFICIENT_FOLDER = 5004;
 
		public static final int SYNC_FAIL_CONNECT = 5005;
		public static final int SYNC_FAIL_CONNECT_NOT_RESPONSE = 5006;
		public static final int SYNC_FAIL_ONGOING = 5007;
		
		
		public static final int SYNC_FAIL_TOO_LONG_FOLDER_NAME = 5008;
		public static final int SYNC_FAIL_TOO_LONG_FILE_NAME = 5009;
		
		
		
		/**
		 * The HTTP status appears only in each following name, because the values run from 6001
		 * upward; for example, _404_NOT_FOUND is 6004, not 404. Converting an HTTP status
		 * therefore needs an explicit mapping.
		 */
		public static final int ERROR = 6000; 
		
		public static final int _400_BAD_REQUEST = 6001; // 400
		public static final int _401_UNAUTHORIZED = 6002;  // 401
		public static final int _403_FORBIDDEN = 6003; 
		public static final int _404_NOT_FOUND = 6004; // 404
		public static final int _405_METHOD_NOT_ALLOWED = 6005;
		public static final int _409_CONFLICT = 6006; 
		public static final int _411_LENGTH_REQUIRED = 6007;
		public static final int _412_PRECONDITION_FAILED = 6008;
		public static final int _415_UNSUPPORTED_MEDIA_TYPE = 6009;
		public static final int _423_LOCKED = 6010;
		public static final int _500_INTERNAL_SERVER_ERROR = 6011; //500
		public static final int _502_BAD_GATEWAY = 6012;
		public static final int _503_SERVICE_UNAVAILABLE = 6013;
		public static final int _507_INSUFFICIENT_STORAGE = 6014;
		
		public static final int ACCESS_REFUSED = 6015;
	}
	
	/**
	 * A sender and receiver must use the same constant, because a lookup compares the string
	 * value, not the field name.
	 */
	public class DataName {
		public static final String API_KEY = "com.raltalio.filemanager.webstorage.DROPBOX_KEY";
		public static final String API_VERSION = "com.raltalio.filemanager.webstorage.VERSION";
		
		/**
		 * Separate keys let a get progress value and a put progress value sit side by side in one
		 * message.
		 */
		public static final String WS_GET_PROGRESS = "com.raltalio.filemanager.webstorage.WS_GET_PROGRESS";
		public static final String WS_PUT_PROGRESS = "com.raltalio.filemanager.webstorage.WS_PUT_PROGRESS";
		
		public static final String AUTHTOKEN1 = "com.raltalio.filemanager.webstorage.AUTHTOKEN1";
		public static final String AUTHTOKEN2 = "com.raltalio.filemanager.webstorage.AUTHTOKEN2";
		
		
		/**
		 * PATH2 holds a second path alongside PATH; FILE_PATH and SYNC_PATH are further distinct
		 * keys.
		 */
		public static final String PATH = "com.raltalio.filemanager.webstorage.PATH";
		public static final String PATH2 = "com.raltalio.filemanager.webstorage.PATH2";
		
		public static final String EXT1 = "com.raltalio.filemanager.webstorage.EXT";
		public static final String EXT2 = "com.raltalio.filemanager.webstorage.EXT2";
		
		
		public static final String FILE_PATH = "com.raltalio.filemanager.webstorage.FILE_PATH";
			
		public static final String SIZE = "com.raltalio.filemanager.webstorage.SIZE";
		
		public static final String FM_ACTION = "com.raltalio.filemanager.webstorage.FM_ACTION";
		public static final String FM_PACKAGE = "com.raltalio.filemanager.webstorage.FM_PACKAGE";
		
		public static final String WS_ACTION = "com.raltalio.filemanager.webstorage.WS_ACTION";
		public static final String WS_VERSION = "com.raltalio.filemanager.webstorage.WS_VERSION";
		
		
		
		public static final String WS_CLOUD_TYPE = "com.raltalio.filemanager.webstorage.WS_CLOUD_TYPE";
		public static final String WS_IS_WEBDAV = "com.raltalio.filemanager.webstorage.WS_IS_WEBDAV";
		public static final String WS_NAME = "com.raltalio.filemanager.webstorage.WS_NAME";
		public static final String WS_NO_OVERWRITE = "com.raltalio.filemanager.webstorage.WS_NO_OVERWRITE";
		public static final String WS_NO_SIZE = "com.raltalio.filemanager.webstorage.WS_NO_SIZE";
		
		
		
		
		
		public static final String WS_URL_SIGNUP = "com.raltalio.filemanager.webstorage.WS_URL_SIGNUP";
		public static final String WS_URL_TERMS = "com.raltalio.filemanager.webstorage.WS_URL_TERMS";
		
		/**
		 * USE_WEBDAV and WS_IS_WEBDAV are different keys, so reading one never returns a value
		 * stored under the other.
		 */
		public static final String USE_WEBDAV = "com.raltalio.filemanager.webstorage.USE_WEBDAV";
		public static final String WS_USE_OAUTH = "com.raltalio.filemanager.webstorage.WS_USE_OAUTH";
		
		
		
		
		
		
		
		public static final String FILE_INFO = "com.raltalio.filemanager.webstroage.FILE_INFO";
		
		public static final String LOGINID = "com.raltalio.filemanager.webstorage.LOGINID";
		public static final String FILEID = "com.raltalio.filemanager.webstorage.FILEID";
		public static final String TARGETID = "com.raltalio.filemanager.webstorage.TARGETID";
		
		public static final String SEARCH_TEXT = "com.raltalio.filemanager.webstorage.SEARCH_TEXT";
		
		
		
		public static final String PASSWORD = "com.raltalio.filemanager.webstorage.PASSWORD";
		
		public static final String SYNC_ACTION = "com.raltalio.filemanager.webstorage.SYNC_ACTION";
		public static final String SYNC_TOKEN1 = "com.raltalio.filemanager.webstorage.SYNC_TOKEN1";
		public static final String SYNC_TOKEN2 = "com.raltalio.filemanager.webstorage.SYNC_TOKEN2";
		

		public static final String SYNC_ID = "com.raltalio.filemanager.webstorage.SYNC_ID";
		public static final String SYNC_STATUS = "com.raltalio.filemanager.webstorage.SYNC_STATUS";
		
		/**
		 * These keys are named as a count, a position and a name, so a reader can show, for
		 * example, index 3 of total 10 together with the current file name.
		 */
		public static final String SYNC_TOTAL = "com.raltalio.filemanager.webstorage.SYNC_TOTAL";
		public static final String SYNC_INDEX = "com.raltalio.filemanager.webstorage.SYNC_INDEX";
		public static final String SYNC_FILENAME = "com.raltalio.filemanager.webstorage.SYNC_FILENAME";
		
	
		public static final String SYNC_PERIOD = "com.raltalio.filemanager.webstorage.SYNC_PERIOD";
		public static final String SYNC_NETWORK = "com.raltalio.filemanager.webstorage.SYNC_NETWORK";
		public static final String SYNC_MAXSIZE = "com.raltalio.filemanager.webstorage.SYNC_MAXSIZE";
		public static final String SYNC_PATH = "com.raltalio.filemanager.webstorage.SYNC_PATH";
		
		
		/**
		 * These are keys, while the codes come from WSMessage.Request and WSMessage.Response; for
		 * example, a message can store Request.DOWNLOAD, 1005, under REQUEST.
		 */
		public static final String SERVICE = "com.raltalio.filemanager.webstorage.SERVICE";
		public static final String REQUEST = "com.raltalio.filemanager.webstorage.REQUEST";
		public static final String RESPONSE = "com.raltalio.filemanager.webstorage.RESPONSE";
		
		
		//icons
		 
		
		public static final String WS_ICON1 = "com.raltalio.filemanager.webstorage.WS_ICON1";
		public static final String WS_ICON2 = "com.raltalio.filemanager.webstorage.WS_ICON2";
		public static final String WS_ICON3 = "com.raltalio.filemanager.webstorage.WS_ICON3";
		public static final String WS_ICON4 = "com.raltalio.filemanager.webstorage.WS_ICON4";
		public static final String WS_ICON5 = "com.raltalio.filemanager.webstorage.WS_ICON5";
		 
		
		
		
		
		public static final String HASMORE = "com.raltalio.filemanager.webstorage.HASMORE";
	
		public static final String FILE_LIST = "com.raltalio.filemanager.webstorage.FILE_LIST";
		public static final String FILE_COUNT = "com.raltalio.filemanager.webstorage.FILE_COUNT";
		public static final String FOLDER_COUNT = "com.raltalio.filemanager.webstorage.FOLDER_COUNT";
		
		
		/**
		 * ENTRY_NO and CONTENT_SOURCE share names with FileProperty.entryNo and
		 * FileInfo.contentSrc, but nothing in these classes links a key to a field.
		 */
		public static final String ISFOLDER = "com.raltalio.filemanager.webstorage.ISFOLDER";
		public static final String ISDELETE = "com.raltalio.filemanager.webstorage.ISDELETE";
		public static final String ENTRY_NO = "com.raltalio.filemanager.webstorage.ENTRY_NO";
		public static final String CONTENT_SOURCE = "com.raltalio.filemanager.webstorage.CONTENT_SOURCE";
		
		public static final String LIMIT_SIZE = "com.raltalio.filemanager.webstorage.LIMIT_SIZE";
		 
	}
}
