/*
 * Builds one padded text view giving the app name, the installed version name and the feedUrl
 * extra, with an empty version when the package lookup fails.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version, and the feed address given in the "feedUrl" extra.
 */
public class About extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // The name is then followed by a lone space before the feed line.
      version = "";
    }
    TextView text = new TextView(this);
    text.setPadding(16, 16, 16, 16);
    text.setText(getText(R.string.app_name) + " " + version + "\n\nFeed: "
        + getIntent().getStringExtra("feedUrl"));
    setContentView(text);
  }
}
