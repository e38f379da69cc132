/*
 * Shows a QR code that arrives as a Base64 string in the QR_CODE extra, decoding it into a bitmap
 * for the image view; onClose closes the screen.
 */
package ch.glue.fagime.activities.ticketing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import ch.glue.fagime.R;

public class NovaQrCodeActivity extends Activity {

    public static final String QR_CODE = "qrCodeString";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_qrcode);

        // Requires the extras and the QR_CODE string to be present. If the bytes are not an image,
        // decodeByteArray returns null and the view shows no image.
        byte[] imageBytes = Base64.decode(getIntent().getExtras().getString(QR_CODE), Base64.DEFAULT);
        Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        ImageView qrCodeImageView = findViewById(R.id.qr_code_image_view);
        qrCodeImageView.setImageBitmap(qrCodeBitmap);
    }

    @SuppressWarnings("SameReturnValue")
    public void onClose(View view) {
        finish();
    }
}
