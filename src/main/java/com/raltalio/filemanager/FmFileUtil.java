/*
 * Maps a file name, or a bare extension, to the engine's document extension type code, ignoring
 * case. Implementing the interface lets the constants be used without qualification.
 */
package com.raltalio.filemanager;

import com.privenex.office.evengine.E;

import java.util.Locale;

public class FmFileUtil implements E.EV_DOCEXTENSION_TYPE {
	/** The document extension type of a file name, or of a bare extension. */
	public static int getExtType(String name) {
		if (name == null)
			return DOCEXTENSION_UNKNOWN;
		// With no dot, lastIndexOf returns -1, so the whole string is taken as the extension. For
		// example, "Notes.TXT" gives "txt" and "PDF" gives "pdf".
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "doc":
			return DOCEXTENSION_DOC;
		case "docx":
			return DOCEXTENSION_DOCX;
		case "hwp":
			return DOCEXTENSION_HWP;
		case "pdf":
			return DOCEXTENSION_PDF;
		case "ppt":
			return DOCEXTENSION_PPT;
		case "pptx":
			return DOCEXTENSION_PPTX;
		case "xls":
			return DOCEXTENSION_XLS;
		case "xlsx":
			return DOCEXTENSION_XLSX;
		case "txt":
			return DOCEXTENSION_TXT;
		default:
			return DOCEXTENSION_UNKNOWN;
		}
	}
}
