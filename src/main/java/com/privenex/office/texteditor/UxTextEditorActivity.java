/*
 * Fills the ribbon with the text ribbon's home tab groups. It then reads the file that the
 * intent's data URI names, through the buffer wrapper, and shows the whole file in one TextView. A
 * missing URI gives a null path. A failed read shows the open-failed message.
 */
package com.privenex.office.texteditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.privenex.office.ribbon.tab.TextRibbonGroup;
import com.raltalio.akaribbon.rule.RibbonGroupSetItem;
import com.raltalio.external.wrapper.TextBufferManagerWrapper;

/** Shows the text file its intent's data names, under the ribbon's home tab. */
public class UxTextEditorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_editor);

		ViewGroup ribbon = findViewById(R.id.ribbon);
		for (RibbonGroupSetItem item : new TextRibbonGroup(this).getHomeTabGroupSet())
			ribbon.addView(item.getGroup());

		String path = getIntent().getData() == null ? null : getIntent().getData().getPath();
		TextBufferManagerWrapper buffer = new TextBufferManagerWrapper(path);
		TextView text = findViewById(R.id.text);
		if (buffer.initBufferFromFile(path)) {
			StringBuilder whole = new StringBuilder();
			// Every block is joined in index order, so the screen holds the whole file as one text
			// rather than one block at a time.
			for (int i = 0; i < buffer.getBlockCount(); i++)
				whole.append(buffer.getBlockTextFromFile(i));
			text.setText(whole);
		} else {
			text.setText(R.string.text_open_failed);
		}
	}
}
