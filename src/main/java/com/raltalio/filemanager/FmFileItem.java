/*
 * Holds one listed file or folder from a web storage. The name and the extension are kept apart,
 * and the full name and the absolute path are rebuilt from them.
 */
package com.raltalio.filemanager;

public class FmFileItem {
	public String m_strAccountId;
	public String m_strFileId;
	public String m_strParentFileId;
	public boolean m_bIsFolder;
	public FmStorageType mStorageType;
	public int serviceType;
	public String m_strPath;
	public String m_strFullPath;
	public String m_strName = "";
	public String m_strExt = "";
	public int m_nExtType;
	public long m_nSize;
	public long m_nUpdateTime;
	public String contentSrc;

	/** Keeps the name without its extension and the extension apart. */
	public void setName(String fullName, String ext) {
		m_strExt = ext == null ? "" : ext;
		// The extension and its dot are cut off the end. For example, "report.docx" with ext
		// "docx" keeps "report", because 11 - 4 - 1 = 6 characters remain.
		m_strName = m_strExt.length() == 0 ? fullName
				: fullName.substring(0, fullName.length() - m_strExt.length() - 1);
	}

	public String getFullFileName() {
		return m_strExt.length() == 0 ? m_strName : m_strName + "." + m_strExt;
	}

	public void setExtType(String ext) {
		m_nExtType = FmFileUtil.getExtType(ext);
	}

	public String getAbsolutePath() {
		String parent = m_strPath == null ? "" : m_strPath;
		// A slash is added only when the parent lacks one. "/docs" and "/docs/" both give
		// "/docs/report.docx", and a null m_strPath gives "/report.docx".
		return (parent.endsWith("/") ? parent : parent + "/") + getFullFileName();
	}
}
