package com.raltalio.filemanager.operator;

import android.os.Handler;

import java.util.Iterator;

/** The file operation under way: its handler, its async operation and its list iterator. */
public class FmFileOperatorStatus {
	private static Handler m_Handler;
	private static Thread m_AsyncOperation;
	private static Iterator<?> m_ListIterator;

	public static Handler getHandler() {
		return m_Handler;
	}

	public static void setHandler(Handler handler) {
		m_Handler = handler;
	}

	public static void clearAsyncOperation() {
		m_AsyncOperation = null;
	}

	public static void DestroyListIterator() {
		m_ListIterator = null;
	}
}
