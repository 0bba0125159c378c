package com.privenex.office.texteditor.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Holds a text file as blocks of at most BLOCK_SIZE characters, so that a large file can be shown
 * a block at a time. Reached by TextBufferManagerWrapper through reflection.
 */
public class TextBufferManager {
	public static final int BLOCK_SIZE = 8192;

	/** The standard print page, A4 in points. */
	public int SIZE_PRINT_STANDARDWIDTH = 595;
	public int SIZE_PRINT_STANDARDHEIGHT = 842;

	private final String mPath;
	private final ArrayList<String> mBlocks = new ArrayList<String>();
	// The number of the line each block starts in.
	private final ArrayList<Integer> mBlockFirstLines = new ArrayList<Integer>();
	private volatile boolean mStop = false;
	private int mCurrentBlock = 0;

	public TextBufferManager(String path) {
		mPath = path;
	}

	/** Reads the file into blocks; false when it can't be read or the read was stopped. */
	public boolean initBufferFromFile(String path) {
		mBlocks.clear();
		mBlockFirstLines.clear();
		mStop = false;
		int line = 0;
		String file = path == null ? mPath : path;
		if (file == null)
			return false;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			char[] buffer = new char[BLOCK_SIZE];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				if (mStop)
					return false;
				String block = new String(buffer, 0, count);
				mBlocks.add(block);
				mBlockFirstLines.add(line);
				for (int i = 0; i < count; i++)
					if (buffer[i] == '\n')
						line++;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Stops a read that is under way. */
	public void setStopFlag(boolean stop) {
		mStop = stop;
	}

	public String getBlockTextFromFile(int blockIndex) {
		return blockIndex < 0 || blockIndex >= mBlocks.size() ? null : mBlocks.get(blockIndex);
	}

	/** Makes the block that holds the line the current one. */
	public void loadBuffer(int lineNum) {
		mCurrentBlock = 0;
		while (mCurrentBlock + 1 < mBlockFirstLines.size() && mBlockFirstLines.get(mCurrentBlock + 1) <= lineNum)
			mCurrentBlock++;
	}

	public int getBlockCount() {
		return mBlocks.size();
	}
}
