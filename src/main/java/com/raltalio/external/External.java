/*
 * Maps a document type code to the Activity class that opens it. It also finds the file manager
 * launcher and voice memo screens by loading classes by name at run time. Each method builds a
 * fully qualified class name and then calls Class.forName. A type with no mapping, or a class that
 * cannot be loaded, gives null rather than an exception, so callers must check the result before
 * starting an Activity. The package prefix constant is the only shared state.
 */
package com.raltalio.external;

import com.privenex.office.evengine.E;

/**
 * Implementing the engine interface brings its DOCEXTENSION_ constants into scope, so the case
 * labels below can use them unqualified.
 */
public class External implements E.EV_DOCEXTENSION_TYPE {
  
  /**
   * Prepended to relative class names; for example getFmLauncherClass loads
   * com.raltalio.filemanager.FmLauncherActivity.
   */
  private static final String mClassNamePrefix = "com.raltalio.";
  
  /**
   * Returns the class for fileType, or null when fileType matches no case or Class.forName fails.
   * Several type codes share one editor class by falling through to the same assignment.
   */
  public static Class<?> getActivityClassByExtensionType(int fileType)
  {
    Class<?> clsPoEditor = null;
    String mClassName = null;
    try {

        // fileType is one of the engine's document extension type values
        switch(fileType) {

            case DOCEXTENSION_XLS :
            case DOCEXTENSION_XLSX :
            case 41 :
            case 42 :
            case 46 :
                mClassName = "com.privenex.office.sheet.UxSheetEditorActivity";
                break;
            case 26 :
            case 36 :
                mClassName = "com.privenex.office.slide.UxSlideShowActivity";
                break;
            case DOCEXTENSION_DOC :
            case DOCEXTENSION_DOCX :
            case 37 :
            case 38 :
            case 45 :
            case 49 :
                mClassName = "com.privenex.office.word.UxWordEditorActivity";
                break;
            case DOCEXTENSION_PPT :
            case DOCEXTENSION_PPTX :
            case 39 :
            case 40 :
            case 47 :
                mClassName = "com.privenex.office.slide.UxSlideEditorActivity";
                break;
            case DOCEXTENSION_HWP :
            case 30 :
            case 31 :
               mClassName = "com.privenex.office.hwp.UxHwpEditorActivity";
               break;
            case DOCEXTENSION_TXT :
            case 43 :
               mClassName = "com.privenex.office.texteditor.UxTextEditorActivity";
               break;
            case DOCEXTENSION_PDF :
               mClassName = "com.privenex.office.viewer.UxPdfViewerActivity";
               break;
            case 23 :
               // Only this type resolves under the mClassNamePrefix package. Every other type
               // names a fixed com.privenex.office class.
               mClassName = mClassNamePrefix+"filemanager.FmFileTreeListActivity";
               break;
            case 50 :
            case 51 :
               mClassName = "com.privenex.office.voicememo.UxVMemoEditorActivity";
               break;

            default:
                break;
        }

        // An unmapped type leaves mClassName null and skips loading, so the method returns null
        // without attempting a lookup.
        if (mClassName != null)
            clsPoEditor = Class.forName(mClassName);

    } catch(Exception e) {
    }
    
    // Any exception from Class.forName is caught above, leaving clsPoEditor null.
    return clsPoEditor;
  }
  
  /**
   * The class name here is fixed, so a null result means only that the load failed.
   */
  public static Class<?> getFmLauncherClass()
  {
      Class<?> clsPoEditor = null;
      try {
            clsPoEditor = Class.forName(mClassNamePrefix+"filemanager.FmLauncherActivity");
      } catch(Exception e) {
          return null;
      }
      return clsPoEditor;
  }
  
  /**
   * Recording takes priority over nFileType and bNew. Otherwise type 50 always plays, type 51
   * opens the editor only when bNew is true and plays otherwise, and any other type returns null.
   * These names resolve under com.raltalio, while types 50 and 51 in
   * getActivityClassByExtensionType resolve under com.privenex.
   */
  public static Class<?> getVoiceMemoActivtyClass(int nFileType, boolean bRecording, boolean bNew)
  {
      String className = null;
     Class<?> clsPoEditor = null;
     
     
     if (bRecording) {
         className = "office.voicememo.UxVoiceRecorderActivity";
     }
     else {
         switch (nFileType) {
           case 50:
             className = "office.voicememo.UxVMemoPlayerActivity";
             break;
           case 51:
             // The break inside the if keeps the player assignment below from overwriting the
             // editor name.
             if (bNew) {
               className = "office.voicememo.UxVMemoEditorActivity";
               break;
             }
             className = "office.voicememo.UxVMemoPlayerActivity";
             break;
         }
     }
     
     if(className!=null)
     {
        // The names above are relative to the prefix, so "office.voicememo.UxVMemoPlayerActivity"
        // becomes "com.raltalio.office.voicememo.UxVMemoPlayerActivity".
        className = mClassNamePrefix+className;
        
        try {
            clsPoEditor = Class.forName(className);
        } catch(Exception e) {
            return null;
        }
    }
    return clsPoEditor;
  }
}
