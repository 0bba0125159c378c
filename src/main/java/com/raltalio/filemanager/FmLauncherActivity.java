/*
 * Routes each tap by whether a storage's data object is held yet. With none held, the rows are
 * storages; once one is held, the rows are folder items. Sign-in, listing and download each go
 * through work, which runs the request on a thread of its own and hands the result to a callback
 * on the UI thread. mData is set only by a successful sign-in, so a failed sign-in leaves the
 * storage list on screen.
 */
package com.raltalio.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.raltalio.common.constants.EStorageType;
import com.raltalio.external.External;
import com.raltalio.filemanager.porting.DeviceConfig;
import com.raltalio.filemanager.webstorage.WebStorageAPI;
import com.raltalio.filemanager.webstorage.WebStorageException;
import com.raltalio.filemanager.webstorage.WebStorageRegister;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;
import com.raltalio.filemanager.webstorage.service.WebStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's start: lists the registered web storages; a tap on one signs in and lists its root,
 * a tap on a folder lists it, a tap on a file downloads it and opens the screen for its type.
 * Every request runs on a worker thread.
 */
public class FmLauncherActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * A background step that returns its result or throws WebStorageException.
	 */
	private interface Request {
		Object run() throws WebStorageException;
	}

	/**
	 * Receives a Request's result on the UI thread.
	 */
	private interface Done {
		void show(Object result);
	}

	private WebStorageRegister mRegister;
	private EditText mId;
	private EditText mPassword;
	private TextView mStatus;
	private ListView mList;

	private WebStorageData mData;
	/**
	 * Mirrors the rows shown after sign-in, so a tapped position indexes straight into this list.
	 */
	private final ArrayList<FmFileItem> mItems = new ArrayList<FmFileItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		mRegister = new WebStorageRegister(this);
		mId = findViewById(R.id.login_id);
		mPassword = findViewById(R.id.login_password);
		mStatus = findViewById(R.id.status);
		mList = findViewById(R.id.list);
		mList.setOnItemClickListener(this);

		final WebStorageAPI api = WebStorageAPI.getInstance();
		// A row's position is its index into WSNameList and into WSIcon1List alike, so each name
		// gets its matching icon.
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, api.WSNameList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setCompoundDrawablesWithIntrinsicBounds(api.WSIcon1List.get(position), 0, 0, 0);
				return row;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the register created in onCreate.
		mRegister.release();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Before sign-in the position names a storage row; after sign-in it names an item row.
		if (mData == null)
			signIn(position);
		else if (mItems.get(position).m_bIsFolder)
			list(mItems.get(position));
		else
			open(mItems.get(position));
	}

	private void signIn(int position) {
		final WebStorageAPI api = WebStorageAPI.getInstance();
		// The service type is looked up by the storage's name.
		final int serviceType = FmWebStorageAccount.m_mapServiceType.get(api.WSNameList.get(position));
		// Google Drive signs in with the device account held in DeviceConfig; every other cloud
		// type uses the id typed into the field.
		final String userId = api.WSCloudType.get(serviceType) == EStorageType.GoogleDrive.ordinal()
				? DeviceConfig.GoogleDrive.m_strAccount : mId.getText().toString();
		final String password = mPassword.getText().toString();
		// Recorded as the current account before the request runs, so it is kept whether or not
		// the sign-in succeeds.
		FmWebStorageAccount.m_nCurrentServiceType = serviceType;
		FmWebStorageAccount.m_strCurrentID = userId;
		final WebStorageData data = WebStorage.getInstance().getData(serviceType, userId);
		work(() -> {
			data.login(this, userId, password, serviceType);
			ArrayList<FmFileItem> items = new ArrayList<FmFileItem>();
			// Lists the root, with a null id and the path "/".
			data.getFileList(this, null, "/", items);
			return items;
		}, result -> {
			// Set only here, on success; from then on, taps go to items instead of storages.
			mData = data;
			showItems(result);
		});
	}

	private void list(final FmFileItem folder) {
		work(() -> {
			ArrayList<FmFileItem> items = new ArrayList<FmFileItem>();
			// A sub-folder is listed by both its id and its full path. For example, a folder
			// "reports" under "/" gives the path "/reports".
			mData.getFileList(this, folder.m_strFileId, folder.getAbsolutePath(), items);
			return items;
		}, this::showItems);
	}

	private void open(final FmFileItem file) {
		// The local copy goes in the cache directory under the item's full file name.
		final File local = new File(getCacheDir(), file.getFullFileName());
		work(() -> {
			mData.downloadFile(this, file, local.getPath());
			return null;
		}, result -> {
			// The screen is chosen by the extension type stored on the item, not by the name of
			// the downloaded file.
			Class<?> screen = External.getActivityClassByExtensionType(file.m_nExtType);
			if (screen == null)
				mStatus.setText(R.string.storage_no_screen);
			else
				startActivity(new Intent(this, screen).setData(Uri.fromFile(local)));
		});
	}

	@SuppressWarnings("unchecked")
	private void showItems(Object result) {
		mItems.clear();
		// The cast holds because each Request whose result reaches showItems returns an ArrayList
		// of FmFileItem.
		mItems.addAll((ArrayList<FmFileItem>) result);
		ArrayList<String> names = new ArrayList<String>();
		for (FmFileItem item : mItems)
			names.add(item.getFullFileName());
		// A new adapter replaces the list and shows names only, without the storage icons.
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/** Runs the request on a worker thread, then shows its result, or its error code, on the screen. */
	private void work(final Request request, final Done done) {
		mStatus.setText(R.string.storage_working);
		// Each call starts a thread of its own.
		new Thread(() -> {
			try {
				final Object result = request.run();
				// Views are touched only on the UI thread, so both the result and the error are
				// posted back there.
				runOnUiThread(() -> {
					mStatus.setText("");
					done.show(result);
				});
			} catch (final WebStorageException e) {
				// Only WebStorageException is caught; the status line shows its message through
				// the storage_error string.
				runOnUiThread(() -> mStatus.setText(getString(R.string.storage_error, e.getMessage())));
			}
		}).start();
	}
}
