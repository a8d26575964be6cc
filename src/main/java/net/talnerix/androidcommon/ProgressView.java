/*
 * Builds a vertical stack of stage title, horizontal progress bar and Cancel button, and serves
 * ProgressViewInterface with it: show makes it visible with a cancel callback, setProgress updates
 * bar and title per stage, and hide removes it from layout.
 */
package net.talnerix.androidcommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A bar with the current stage's title and a Cancel button, shown while a request runs.
 */
public class ProgressView extends LinearLayout implements ProgressViewInterface {
	private final TextView title;
	private final ProgressBar bar;
	private final Button cancel;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		title = new TextView(context);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The bar runs over 10000 steps so a fractional progress keeps fine resolution.
		bar.setMax(10000);
		cancel = new Button(context);
		cancel.setText("Cancel");
		addView(title);
		addView(bar);
		addView(cancel);
	}

	@Override
	public void show(final Runnable onCancel) {
		// Each call replaces the previous listener, so only the latest onCancel runs on a click.
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancel.run();
			}
		});
		setVisibility(VISIBLE);
	}

	@Override
	public void setProgress(float progress, String title) {
		// A fraction 0 to 1 maps onto 0 to 10000, truncated by the cast: 0.33333 becomes 3333.
		bar.setProgress((int) (progress * 10000));
		this.title.setText(title);
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}
}
