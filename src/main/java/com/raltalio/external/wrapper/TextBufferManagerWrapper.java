/*
 * Wraps a text buffer manager class that is looked up by name and driven entirely through
 * reflection, with no compile-time reference to it. The constructor creates the instance from a
 * path and copies two print size fields into static fields. Each later method finds the target
 * method by name and parameter type and invokes it on that instance. Any reflective failure,
 * including an exception thrown by the target method, is logged and rethrown as
 * UnsupportedOperationException, so callers get an unchecked exception rather than a default
 * value.
 */
package com.raltalio.external.wrapper;

import java.lang.reflect.Constructor;

import com.raltalio.common.CoLog;

public class TextBufferManagerWrapper {

    private final static String TAG = "TextBufferManagerWrapper";
    /**
     * Must match the target's fully qualified name; every lookup and error message uses it.
     */
    private final static String DECLARED_CLASS_NAME = "com.privenex.office.texteditor.manager.TextBufferManager";

    public static String PREF_THEME = "Pref_TE_Theme";
    public static String PREF_ENCODING = "Pref_TE_Encoding";
    
    public static String TEXTEDITOR_PREFERENCE = "Pref_TextEditor";


    /**
     * These are static, so each new wrapper overwrites the values read by the previous one.
     */
    public static int SIZE_PRINT_STANDARDWIDTH;
    public static int SIZE_PRINT_STANDARDHEIGHT;
    
    /**
     * Holds the reflectively created instance; it is null only if construction failed, and in that
     * case the constructor throws below.
     */
    Object mBufferManager=null;
    public static enum UiTextEditorThemeWrapper  {
        LightGray,
        Yellow,
        Black
        }
    
    /**
     * Loads the class and calls its constructor that takes one String, passing Path. A failure
     * here is caught without logging, but the field reads that follow then hit a null
     * mBufferManager, so the constructor ends with UnsupportedOperationException.
     */
    public TextBufferManagerWrapper(String Path){
        Class<?> clsWrapper = null;
        try {
          clsWrapper = Class.forName(DECLARED_CLASS_NAME);
          
          Constructor<?> c = clsWrapper.getConstructor(String.class);
          mBufferManager = c.newInstance(Path);
        } catch(Exception e) {
        }
        try {
            // getInt reads the field whether it is static or an instance field, because the
            // instance is passed in.
            SIZE_PRINT_STANDARDWIDTH= mBufferManager.getClass().getField("SIZE_PRINT_STANDARDWIDTH").getInt(mBufferManager);
            SIZE_PRINT_STANDARDHEIGHT= mBufferManager.getClass().getField("SIZE_PRINT_STANDARDHEIGHT").getInt(mBufferManager);
        } catch (Exception e) {
            
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".<fieldName>");
        }
    }
    
    public boolean initBufferFromFile(String Path){
        if(mBufferManager==null)
            return false;
        
        Boolean bRet=false;
        try {
            // invoke boxes the primitive boolean result, hence the cast to Boolean and the
            // unboxing on return.
            bRet = (Boolean) mBufferManager.getClass().getMethod("initBufferFromFile", String.class).invoke(mBufferManager, Path);
        } catch (Exception e) {
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".initBufferFromFile");
        }
        
        return bRet.booleanValue();
    }
    public void setStopFlag(boolean bStop){
        if(mBufferManager==null)
            return;
        try {
            // Matched with boolean.class, so the target must declare a primitive boolean
            // parameter, not Boolean.
            mBufferManager.getClass().getMethod("setStopFlag", boolean.class).invoke(mBufferManager, bStop);
        } catch (Exception e) {
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".setStopFlag");
        }
    }
    public String getBlockTextFromFile(int blockIndex){
        if(mBufferManager==null)
            return null;
        
        String sRet=null;
        try {
            // blockIndex is passed through unchecked; any range rules belong to the target.
            sRet = (String) mBufferManager.getClass().getMethod("getBlockTextFromFile", int.class).invoke(mBufferManager, blockIndex);
        } catch (Exception e) {
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".getBlockTextFromFile");
        }
        
        return sRet;
    }
    /**
     * lineNum is passed as is; the wrapper keeps no record of which lines are loaded.
     */
    public void loadBuffer(int lineNum){
        if(mBufferManager==null)
            return;
        
        try {
            mBufferManager.getClass().getMethod("loadBuffer", int.class).invoke(mBufferManager, lineNum);
        } catch (Exception e) {
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".loadBuffer");
        }
    }
    /**
     * Returns 0 only when no instance exists; otherwise the count comes from the target and the
     * Integer result is unboxed.
     */
    public int getBlockCount(){
        if(mBufferManager==null)
            return 0;
        
        Integer nRet=0;
        try {
            nRet = (Integer) mBufferManager.getClass().getMethod("getBlockCount").invoke(mBufferManager);
        } catch (Exception e) {
            CoLog.d(TAG, e.getMessage());
            throw new UnsupportedOperationException("Not found "+DECLARED_CLASS_NAME+".getBlockCount");
        }
        
        return nRet.intValue();
    }
}
