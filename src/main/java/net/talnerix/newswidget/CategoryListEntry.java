/*
 * A heading entry whose view uses the category layout and shows the stored title in its Heading
 * text view.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class CategoryListEntry extends AppTreeEntry {
	private final String title;

	public CategoryListEntry(String title) {
		this.title = title;
	}

	public void customizeView(View ev, Activity activity) {
		TextView tText = (TextView) ev.findViewById(R.id.Heading);
		tText.setText(title);
	}

	@Override
	public int getLayoutId() {
		return R.layout.category;
	}
}
