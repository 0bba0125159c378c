/*
 * The start: runs the app as its users would, under Robolectric (the host). It serves the folder
 * that -Dfolder names through the WebDAV server and the cloud stand-ins, launches
 * FmLauncherActivity, types -Did and -Dpassword, taps the rows that -Dtaps names (separated by
 * '>'), and prints what the screen shows after each step. See the README for the command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.raltalio.filemanager.FmLauncherActivity;
import com.raltalio.filemanager.webstorage.polink.HttpCall;
import com.raltalio.filemanager.webstorage.polink.google.GoogleServiceOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cloud.BoxStandIn;
import cloud.DropboxStandIn;
import cloud.GoogleDriveStandIn;
import cloud.OneDriveStandIn;
import cloud.SugarSyncStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	private final ServiceHost mHost = new ServiceHost();

	@Test
	public void run() throws Exception {
		File folder = new File(System.getProperty("folder"));
		new WebDavServer(folder, System.getProperty("davUser", "alice"), System.getProperty("davPassword", "secret"),
				Integer.getInteger("davPort", 8089));
		DropboxStandIn dropbox = new DropboxStandIn(folder);
		BoxStandIn box = new BoxStandIn(folder);
		GoogleDriveStandIn google = new GoogleDriveStandIn(folder);
		SugarSyncStandIn sugarsync = new SugarSyncStandIn(folder);
		OneDriveStandIn onedrive = new OneDriveStandIn(folder);
		// The device's Google account, and its Drive token, are the host's.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(System.getProperty("googleAccount", "me@gmail.com"), "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, GoogleServiceOperation.SCOPE, google.issueToken());
		RuntimeEnvironment.getApplication().getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("dropbox_api", dropbox.address).putString("dropbox_content", dropbox.address)
				.putString("google_drive", google.address).putString("sugarsync_api", sugarsync.address)
				.putString("box_api", box.address).putString("box_upload", box.address + "/api")
				.putString("onedrive_login", onedrive.address).putString("onedrive_graph", onedrive.address)
				.commit();
		Activity screen = Robolectric.buildActivity(FmLauncherActivity.class).setup().get();
		print("start", screen);
		((EditText) screen.findViewById(R.id.login_id)).setText(System.getProperty("id", ""));
		((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
		for (String row : System.getProperty("taps", "").split(">")) {
			if (row.isEmpty())
				continue;
			screen = tap(screen, row);
			print("tap " + row, screen);
		}
	}

	private static void print(String step, Activity screen) {
		System.out.println("== " + step + " (" + screen.getClass().getSimpleName() + ")");
		System.out.println(text(screen.getWindow().getDecorView()));
	}

	/** The texts the screen shows: each text view's, each list's rows, an icon-only unit's label in []. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				out.append("- ").append(list.getAdapter().getItem(i)).append('\n');
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (textView.getText().length() > 0)
				out.append(textView.getText()).append('\n');
			else if (textView.getContentDescription() != null)
				out.append('[').append(textView.getContentDescription()).append("]\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/**
	 * Taps the row of the launcher's list that shows text and serves the app until it has
	 * answered; returns the screen that then shows (a started activity, or the launcher).
	 */
	public Activity tap(Activity launcher, String text) throws Exception {
		ListView list = launcher.findViewById(R.id.list);
		int row = 0;
		while (!text.equals(list.getAdapter().getItem(row).toString()))
			row++;
		list.performItemClick(null, row, row);
		TextView status = launcher.findViewById(R.id.status);
		long end = System.currentTimeMillis() + 120_000;
		while (status.getText().toString().equals(launcher.getString(R.string.storage_working))
				&& System.currentTimeMillis() < end) {
			mHost.serve();
			Thread.sleep(5);
		}
		Intent started = shadowOf(launcher).getNextStartedActivity();
		if (started == null)
			return launcher;
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
				.setup().get();
	}
}
