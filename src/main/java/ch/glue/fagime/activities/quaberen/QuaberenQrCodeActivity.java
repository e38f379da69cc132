/*
 * Shows a Base64-encoded image passed in the launching intent, and keeps it open only while
 * location services stay available. onCreate decodes the extra into a bitmap for the image view.
 * While the activity is resumed, a main-thread runnable checks location services through
 * QuaberenHelper once a second, and onPause stops it.
 */
package ch.glue.fagime.activities.quaberen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import ch.glue.fagime.R;
import ch.glue.fagime.util.quaberen.QuaberenHelper;

public class QuaberenQrCodeActivity extends Activity {
   public static final String ARG_QR_CODE = "qrCodeString";

   private static final long           LOCATION_SERVICES_CHECK_INTERVAL = 1000;
   private Handler                     handler                          = new Handler(Looper.getMainLooper());
   private Runnable                    locationServicesCheckerRunnable  = new Runnable() {
      @Override
      public void run() {
         // The runnable reposts itself only when the helper did not finish the activity, so a true
         // result ends the loop.
         if (!QuaberenHelper.finishActivityIfNoLocationServicesAvailable(QuaberenQrCodeActivity.this)) {
            handler.postDelayed(this, LOCATION_SERVICES_CHECK_INTERVAL);
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_quaberen_qrcode);

      Bundle bundle = getIntent().getExtras();
      String qrCodeString = null;
      if (null != bundle) {
         qrCodeString = bundle.getString(ARG_QR_CODE);
      }

      // Without the extra, nothing is decoded and the image view keeps its layout content.
      if (null == qrCodeString) {
         return;
      }

      byte[] imageAsBytes = Base64.decode(qrCodeString, Base64.DEFAULT);
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

      ImageView imageView = (ImageView) findViewById(R.id.quaberen_qr_code_image_view);
      imageView.setImageBitmap(bitmap);
   }

   public void onCloseQrCode(View v) {
      finish();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // post rather than postDelayed, so the first check runs immediately on resume.
      handler.post(locationServicesCheckerRunnable);
   }

   @Override
   protected void onPause() {
      // Removing the callbacks stops the self-reposting loop, so no check runs while paused.
      handler.removeCallbacks(locationServicesCheckerRunnable);
      super.onPause();
   }
}
