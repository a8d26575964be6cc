/*
 * One publisher row. It shows the publisher's name and icon, and on click opens SelectFeedPreset,
 * passing the publisher's toString value in the "publisher" extra.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class PublisherListEntry extends PublisherListRow {
	private Publisher publisher;

	public PublisherListEntry(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void customizeView(View row, Activity activity) {
		TextView title_view = (TextView) row.findViewById(R.id.text1);
		title_view.setText(publisher.getName());
		ImageView image_view = (ImageView) row.findViewById(R.id.Image);
		// The icon is set as the view's background rather than its image source.
		image_view.setBackgroundResource(publisher.getIcon());
	}

	@Override
	public boolean clicked(Activity activity) {
		Intent intent = new Intent(activity, SelectFeedPreset.class);
		intent.putExtra("publisher", publisher.toString());
		activity.startActivity(intent);
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.publisher_list_item;
	}
}
