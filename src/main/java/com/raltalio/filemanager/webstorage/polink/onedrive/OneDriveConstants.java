/*
 * Groups the string constants for the OneDrive code: the root path name, the scope list, the
 * client id and two expand options. The first expand option also asks for each child's thumbnails,
 * while the limited one asks for children and thumbnails only at the top level.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

public class OneDriveConstants {
    public static final String ROOT_PATH = "root";
    public static final String[] SCOPES = { "onedrive.readwrite", //用户授予此应用全部读-写OneDrive文件访问权限。
                                            "onedrive.appfolder", //授予此应用程序访问和写入其自身文件夹中的OneDrive文件的权限。
                                            "wl.offline_access",  //用户授予此应用程序访问其OneDrive文件，即使用户不积极使用该应用。
                                            "wl.signin" };        //允许用户登录应用程序。此范围适用于所有应用程序。
    public static final String CLIENT_ID             = "YOUR_CLIENT_ID";
    public static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
    public static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";
}
