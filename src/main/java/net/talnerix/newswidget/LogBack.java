/*
 * Mails the app's stored log as an error report. mailLog first appends device model, fingerprint
 * and build to the log database, and reads all lines back only after that write completes, so the
 * report includes them. The lines are joined with newlines into the message body. The subject
 * names the app and its version name, and the log is cleared once the send intent is started.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.List;

import net.talnerix.androidcommon.AlertingReceiver;
import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.RequestData;

public class LogBack {
  public static void mailLog(Activity activity) {
    final LogDatabase logDatabase = Singletons.getLogDatabase(activity);

    Singletons.getLogDatabase(activity).log(TAG, getModelData(), new RequestData(),
            new BaseReceiver<Void>() {
              @Override
              public void receive(Void t) {
                // Reading inside the write callback keeps the device line from being missed.
                logDatabase.getLines(new AlertingReceiver<List<String>>(activity) {
                  @Override
                  public void receive(List<String> lines) {
                    StringBuffer sb = new StringBuffer();
                    for (String line : lines) {
                      sb.append(line);
                      sb.append("\n");
                    }
                    Resources resources = activity.getResources();
                    PackageManager packageManager = activity.getPackageManager();
                    PackageInfo packageInfo;
                    try {
                      // Without package info the report is dropped and the log is kept.
                      packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                      e.printStackTrace();
                      return;
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@mail.example" });
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Error report from " + resources
                            .getText(resources
                                    .getIdentifier("app_name", "string", activity.getPackageName()))
                            + " version " + packageInfo.versionName);
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    activity.startActivity(intent);
                    // startActivity returns once the chooser launches, so the log is cleared
                    // whether or not the mail is sent.
                    logDatabase.clearLog(new RequestData(), new AlertingReceiver<Void>(activity));
                  }
                }, new RequestData(), "GetLogs");
              }
            });
  }

  private static String getModelData() {
    // The device block uses the system line separator, while the log body uses "\n".
    String newLine = System.getProperty("line.separator");
    return "Model: " + Build.MODEL + newLine + "OS UID: " + Build.FINGERPRINT + newLine + "Build: "
            + Build.DISPLAY + newLine;
  }

  private static final String TAG = LogBack.class.getCanonicalName();
}
