package com.raltalio.filemanager;

/** The progress of a running file operation. */
public class FmFileProgress {
	public static long m_nProgress = 0;

	public static void stopProgress() {
		m_nProgress = 0;
	}
}
