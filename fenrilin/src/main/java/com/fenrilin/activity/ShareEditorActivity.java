/*
 * Shows the editor layout filled with the item's content. Tapping share writes the edited text
 * back into the item, hands the item to BShare for sharing and closes the screen.
 */
package com.fenrilin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.utils.BSUtils;

/**
 * 分享编辑: answers Config's share editor action; the item's text (under "extras_share_item") is
 * edited, then shared to the item's platform.
 */
public class ShareEditorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BSUtils.getResourseIdByName(this, "layout", "bshare_editor"));
		final BSShareItem item = getIntent().getParcelableExtra("extras_share_item");
		final EditText text = findViewById(BSUtils.getResourseIdByName(this, "id", "bs_share_edittext"));
		text.setText(item.getContent());
		findViewById(BSUtils.getResourseIdByName(this, "id", "bs_button_share")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The edit goes into the same item object that is then shared, so the
						// shared content is the edited text and not the original.
						item.setContent(text.getText().toString());
						BShare.instance(ShareEditorActivity.this).share(ShareEditorActivity.this, item);
						finish();
					}
				});
	}
}
