/*
 * Shows the help string resource in a padded text view inside a scroll view, so text longer than
 * the screen can be scrolled.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help text.
 */
public class Help extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setPadding(16, 16, 16, 16);
    text.setText(R.string.help_text);
    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(text);
    setContentView(scrollView);
  }
}
