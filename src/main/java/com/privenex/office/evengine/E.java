/*
 * Holds the document extension type codes the engine uses; FmFileUtil maps file names and bare
 * extensions onto these codes.
 */
package com.privenex.office.evengine;

public class E {
	/** The engine's document extension type values. */
	public interface EV_DOCEXTENSION_TYPE {
		int DOCEXTENSION_UNKNOWN = 0;
		int DOCEXTENSION_DOC = 4;
		int DOCEXTENSION_HWP = 11;
		int DOCEXTENSION_PDF = 17;
		int DOCEXTENSION_PPT = 18;
		int DOCEXTENSION_PPTX = 19;
		int DOCEXTENSION_XLS = 20;
		int DOCEXTENSION_TXT = 21;
		int DOCEXTENSION_DOCX = 24;
		int DOCEXTENSION_XLSX = 25;
	}
}
