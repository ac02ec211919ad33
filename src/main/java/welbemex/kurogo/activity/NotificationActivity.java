/*
 * Forwards a tapped notification to ModuleActivity. A non-empty "url" extra is passed on under
 * this class's TAG along with a notification state extra; otherwise ModuleActivity opens without a
 * URL. The activity finishes in both cases.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
  public static final String TAG = NotificationActivity.class.getSimpleName();

  @Override
  public void onResume() {
    super.onResume();

    Bundle extras = getIntent().getExtras();
    // A missing "url" key gives the default empty string, which takes the fallback branch below.
    String url = (extras != null ? extras.getString("url", "") : null);

    if (extras != null && url != null && !url.isEmpty()) {
      Intent intent = ModuleActivity.createIntent(this, url);
      intent.putExtra(TAG, url);
      intent.putExtra("STATE", "STATE_NOTIFICATION_RECEIVED");
      startActivity(intent);
      finish();
    } else {
      Intent intent = new Intent(this, ModuleActivity.class);

      Log.w(TAG, "notification activity did not send url to open");

      startActivity(intent);
      finish();
    }
  }
}
