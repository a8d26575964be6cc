/*
 * A heading row in the publisher tree; customizeView writes the fixed title into the Heading view
 * of the category layout.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class PublisherCategory extends PublisherListRow {
	
	private final String title;
	
	public PublisherCategory(String title) {
		this.title=title;
	}
	
	@Override
	public void customizeView(View row, Activity activity) {
		TextView title_view = (TextView) row.findViewById(R.id.Heading);
		title_view.setText(title);
	}

	@Override
	public int getLayoutId() {
		return R.layout.category;
	}

}
