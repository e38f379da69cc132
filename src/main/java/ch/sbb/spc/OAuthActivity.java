/*
 * Receives a browser redirect into the app, passes its URL on to CustomTabActivity, and finishes
 * at once. The incoming intent's data string travels as the EXTRA_URL extra under the
 * CUSTOM_TAB_REDIRECT_ACTION action, and this activity keeps no state.
 */
package ch.sbb.spc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is launched when the app gets called from the browser for deeplinking.
 */
public final class OAuthActivity extends Activity {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthActivity.class);

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOGGER.info("Deeplink intent received");

    Intent intent = new Intent(this, CustomTabActivity.class);
    intent.setAction("CUSTOM_TAB_REDIRECT_ACTION");
    // Null when the launching intent carries no data URI.
    intent.putExtra("EXTRA_URL", getIntent().getDataString());

    // CLEAR_TOP with SINGLE_TOP hands the intent to an existing CustomTabActivity on top instead
    // of stacking a new one; NEW_TASK is required because the start goes through the application
    // context.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    getApplicationContext().startActivity(intent);
    // Finishing right away keeps this activity out of the back stack.
    this.finish();
  }
}
