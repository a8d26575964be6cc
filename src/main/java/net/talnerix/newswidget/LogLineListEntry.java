/*
 * Wraps one stored log line as a list entry that inflates the log-line item layout and shows the
 * line as its text.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.talnerix.listviewsync.BaseListEntry;

public class LogLineListEntry extends BaseListEntry {
  private final String line;

  public LogLineListEntry(String line) {
    this.line = line;
  }

  /**
   * Fills an inflated row; the layout must contain a text view with this id, or the cast and
   * setText fail.
   */
  public void customizeView(View view, Activity activity) {
    TextView textView = (TextView) view.findViewById(R.id.LineTextView);
    textView.setText(line);
  }

  public int getLayoutId() {
    return R.layout.log_line_list_item;
  }
}
