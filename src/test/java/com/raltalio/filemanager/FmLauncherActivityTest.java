/*
 * Runs the launcher against a local WebDavServer serving a temporary folder, and drives it through
 * AppRunner taps. It checks that the six storages are listed, that the WebDAV root shows its
 * folder and file, that a PNG gets a status message instead of a screen, and that a text file
 * inside the folder opens in UxTextEditorActivity with its contents.
 */
package com.raltalio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.privenex.office.texteditor.UxTextEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.AppRunner;
import host.WebDavServer;

/** The app: storages shown, a folder listed, a text file opened in the text editor. */
@RunWith(RobolectricTestRunner.class)
public class FmLauncherActivityTest {
	@Test
	public void opensTextFileFromWebDavFolder() throws Exception {
		File root = Files.createTempDirectory("launcher").toFile();
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/notes.txt").toPath(), "Plain notes.".getBytes());
		Files.write(new File(root, "photo.png").toPath(), new byte[] { 1 });
		// The server accepts only user "bob" with password "pw", so the login fields below must
		// match.
		WebDavServer server = new WebDavServer(root, "bob", "pw");
		try {
			Activity launcher = Robolectric.buildActivity(FmLauncherActivity.class).setup().get();
			ListView list = launcher.findViewById(R.id.list);
			assertEquals(6, list.getAdapter().getCount());
			assertEquals("WebDAV", list.getAdapter().getItem(5));
			((EditText) launcher.findViewById(R.id.login_id)).setText("bob<>" + server.address);
			((EditText) launcher.findViewById(R.id.login_password)).setText("pw");

			AppRunner runner = new AppRunner();
			runner.tap(launcher, "WebDAV");
			// The root listing shows the folder and the file, in this order and text form, as
			// AppRunner.text renders the list.
			assertEquals("- docs\n- photo.png\n", AppRunner.text(list));
			runner.tap(launcher, "photo.png");
			assertEquals("No screen for this type here", ((TextView) launcher.findViewById(R.id.status)).getText().toString());
			runner.tap(launcher, "docs");
			// Tapping the text file inside "docs" returns the activity it starts, which must be
			// the text editor.
			Activity editor = runner.tap(launcher, "notes.txt");
			assertTrue(editor instanceof UxTextEditorActivity);
			assertEquals("Plain notes.", ((TextView) editor.findViewById(R.id.text)).getText().toString());
		} finally {
			// The server is stopped even when an assertion fails, so the next test does not find
			// it still running.
			server.stop();
		}
	}
}
