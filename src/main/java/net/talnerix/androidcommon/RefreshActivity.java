package net.talnerix.androidcommon;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Subclasses refresh once after creation and again on every restart. The reason constants say
 * which.
 */
public abstract class RefreshActivity extends AppCompatActivity {
  // Reasons for a refresh.
  // During start-up of the application
  protected final static int REFRESH_REASON_NEW_INTENT = 0;
  // After a 'Back' button is pressed the application may not have been fully destroyed.
  protected final static int REFRESH_REASON_BACK_BUTTON_PRESSED = 1;
  // A change in the data referred to by the application.
  protected final static int REFRESH_REASON_CONTENTS_CHANGED = 2;
  // At the request of the user.
  protected final static int REFRESH_REASON_USER_REQUEST = 3;

  protected RefreshActivity() {
  }

  protected abstract void refresh(int reason);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is run at the end of a message so that sub-classes that override the onCreate method can initialize member variables
    // that may be needed during refresh.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        refresh(REFRESH_REASON_NEW_INTENT);
      }
    }, 1);
  }

  @Override
  protected void onRestart() {
    // Runs before super.onRestart, so the refresh comes before the rest of the restart sequence.
    refresh(REFRESH_REASON_BACK_BUTTON_PRESSED);
    super.onRestart();
  }

}
