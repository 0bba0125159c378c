/*
 * Robolectric tests covering the text editor's ribbon home tab, block-wise file reading in
 * TextBufferManagerWrapper, External's mapping from extension types to activity classes, and
 * UxTextEditorActivity showing a file passed as intent data. Each test builds its own activity or
 * file; textFile writes into the application's cache directory.
 */
package com.privenex.office.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.privenex.office.ribbon.tab.TextRibbonGroup;
import com.raltalio.akaribbon.rule.RibbonGroupSetItem;
import com.raltalio.akaribbon.rule.ui.FrameGroupDesk;
import com.raltalio.external.External;
import com.raltalio.external.wrapper.TextBufferManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The ribbon home tab, the text buffer, External, and the editor showing a file. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
	private File textFile(String text) throws Exception {
		// The nanoTime suffix gives each call a fresh file name, so files from different tests do
		// not overwrite one another.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t" + System.nanoTime() + ".txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void homeTabHasSevenUnitsInFiveSections() {
		UxTextEditorActivity activity = Robolectric.buildActivity(UxTextEditorActivity.class).create().get();
		// The home tab must yield exactly one group set item, and the checks below look inside its
		// desk.
		ArrayList<RibbonGroupSetItem> set = new TextRibbonGroup(activity).getHomeTabGroupSet();
		assertEquals(1, set.size());
		FrameGroupDesk desk = set.get(0).getGroup().getDesk();
		// Expected unit counts and labels per section, in order; an empty string means the unit's
		// text view shows no label.
		int[] units = { 2, 1, 1, 1, 2 };
		String[][] labels = { { "Brightness", "Filter" }, { "" }, { "" }, { "" }, { "Read aloud", "" } };
		assertEquals(units.length, desk.getChildCount());
		for (int s = 0; s < units.length; s++) {
			ViewGroup section = (ViewGroup) desk.getChildAt(s);
			assertEquals(units[s], section.getChildCount());
			// Each unit is cast to TextView, so every unit in these sections must be a TextView.
			for (int u = 0; u < units[s]; u++)
				assertEquals(labels[s][u], ((TextView) section.getChildAt(u)).getText().toString());
		}
	}

	@Test
	public void bufferReadsFileOfSeveralBlocksWhole() throws Exception {
		StringBuilder text = new StringBuilder();
		// 2000 lines with multi-byte UTF-8 characters make the file larger than one block, and the
		// next assertion depends on that.
		for (int i = 0; i < 2000; i++)
			text.append("line ").append(i).append(" äöü\n");
		File file = textFile(text.toString());
		TextBufferManagerWrapper buffer = new TextBufferManagerWrapper(file.getPath());
		assertEquals(595, TextBufferManagerWrapper.SIZE_PRINT_STANDARDWIDTH);
		assertTrue(buffer.initBufferFromFile(file.getPath()));
		assertTrue(buffer.getBlockCount() > 1);
		StringBuilder read = new StringBuilder();
		for (int i = 0; i < buffer.getBlockCount(); i++)
			read.append(buffer.getBlockTextFromFile(i));
		assertEquals(text.toString(), read.toString());
		// Has no assertion after it; it only checks that loading a block past the start does not
		// throw.
		buffer.loadBuffer(1500);

		// A missing file makes initialisation report false rather than throw.
		assertFalse(new TextBufferManagerWrapper("/nope.txt").initBufferFromFile("/nope.txt"));
	}

	@Test
	public void externalGivesTextEditorAndNullForAbsentScreens() {
		// 21 is also the type CoreTest gets from FmFileUtil.getExtType for a ".TXT" name, so text
		// files lead to this editor.
		assertEquals(UxTextEditorActivity.class, External.getActivityClassByExtensionType(21));
		assertNull(External.getActivityClassByExtensionType(17));
		assertNull(External.getActivityClassByExtensionType(99));
		// All three calls return null here.
		assertNull(External.getVoiceMemoActivtyClass(50, false, false));
		assertEquals("com.raltalio.filemanager.FmLauncherActivity", External.getFmLauncherClass().getName());
	}

	@Test
	public void editorShowsFileTextUnderRibbon() throws Exception {
		File file = textFile("Hello, editor.\nSecond line.");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UxTextEditorActivity.class).setData(Uri.fromFile(file));
		UxTextEditorActivity activity = Robolectric.buildActivity(UxTextEditorActivity.class, intent).create().get();
		// The editor's text view must show the file's contents exactly, newline included.
		assertEquals("Hello, editor.\nSecond line.", ((TextView) activity.findViewById(R.id.text)).getText().toString());
		// The ribbon container holds a single child view.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ribbon)).getChildCount());
	}
}
