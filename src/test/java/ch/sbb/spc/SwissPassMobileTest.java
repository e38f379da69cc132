/*
 * Drives the mobile card's lifecycle through the SDK against a local card service. It covers
 * activation through the terms page, what the encrypted store holds, the card fragment's front and
 * back with the signed QR payload, renewal and loss by the update-now job, and the refusals when
 * the terms or a card are missing. Each test creates an account, signs in, and calls activate,
 * which plays the terms activity to acceptance or back. The manager field reads and overwrites the
 * saved security element. finishedUpdate waits on WorkManager and prunes finished work, so each
 * later wait sees only the newly started job.
 */
package ch.sbb.spc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import backend.swisspass.SwissPassServer;

/**
 * On the SDK's side: the mobile card's activation and its encrypted storage, the card's
 * front and back, the update job, deactivation, and the refusals of the card service.
 */
public class SwissPassMobileTest extends SwissPassTestBase {

    /**
     * Obtained through getInstance; the tests read the saved security element through it and write
     * changed copies back with saveSecurityElement.
     */
    private final SwissPassMobileManager manager = SwissPassMobileManager.getInstance();

    @Test
    public void activationStorageAndDeactivation() throws Exception {
        SwissPassServer.Account anna = account("anna@example.com", true);
        anna.photo = jpeg();
        login("anna@example.com", PASSWORD);

        // activate(true) accepts the terms; error code 0 means the card service registered this
        // device and the element was stored.
        assertEquals(0, activate(true).getErrorCode());
        assertTrue(SwissPassMobileClient.getInstance().isSwissPassMobileAvailable());
        // what a new start of the app reads back from the encrypted store
        SwissPassMobileStore store = new SwissPassMobileStore(app, CLIENT_ID);
        // A new store built with the same client id reads the element back, so these assertions
        // check persisted data rather than an object held in memory.
        SwissPassMobileSecurityElement element = store.loadSecurityElement();
        assertEquals("Muster", element.getCustomer().getLastname());
        assertEquals("S12345678", element.getCard().getSNumber());
        assertEquals(anna.photo, element.getPhoto().getPhotoData());
        assertTrue(element.getTokenValidity().getTime() > System.currentTimeMillis());
        // Activation schedules a single job under the daily tag.
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag("swisspass_daily_job").get().size());
        // the card service knows this device by the carrier id the store keeps
        AccountStatusResponse status = call(SwissPassMobileClient.getInstance()::requestSwissPassMobileAccountStatus);
        // Before activation this account reports ACTIVATION_POSSIBLE; once this device is
        // registered it reports ACTIVATION_LIMIT_REACHED.
        assertEquals(AccountStatus.ACTIVATION_LIMIT_REACHED, status.getSwissPassMobileAccountStatus());

        assertEquals(0, call(SwissPassMobileClient.getInstance()::requestSwissPassMobileDeactivation).getErrorCode());
        assertFalse(SwissPassMobileClient.getInstance().isSwissPassMobileAvailable());
        // Deactivation also empties the store, so loading returns null and the service reports
        // activation as possible again.
        assertNull(store.loadSecurityElement());
        assertEquals(AccountStatus.ACTIVATION_POSSIBLE,
                call(SwissPassMobileClient.getInstance()::requestSwissPassMobileAccountStatus).getSwissPassMobileAccountStatus());
    }

    @Test
    public void cardFrontAndBack() throws Exception {
        account("anna@example.com", true);
        login("anna@example.com", PASSWORD);
        activate(true);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SwissPassMobileFragment card = new SwissPassMobileFragment();
        // commitNow attaches the fragment synchronously, so getView on the next line is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        View view = card.getView();
        ViewPager pager = view.findViewById(R.id.swisspassmobile_viewPager);
        // the back page joins once the front found the card valid
        await(() -> pager.getAdapter().getCount() == 2);
        // An adapter count of 2 does not mean both pages are laid out; waiting for two child views
        // lets getChildAt(1) return the back page.
        await(() -> pager.getChildCount() == 2);
        View front = pager.getChildAt(0);
        View back = pager.getChildAt(1);
        assertEquals("Muster", text(front, R.id.lastname));
        assertEquals("Anna", text(front, R.id.firstname));
        assertEquals("1990-05-17 female", text(front, R.id.birthdayGender));
        // A hidden error view means the front rendered a QR code instead of an error.
        assertEquals(View.GONE, front.findViewById(R.id.qrcode_error).getVisibility());
        // The back's field is filled later; text returns null while it is empty, so await keeps
        // polling until the card number appears.
        assertEquals("S12345678", await(() -> text(back, R.id.sNumber)));
        // One dot per page of the pager.
        assertEquals(2, ((android.view.ViewGroup) view.findViewById(R.id.llDots)).getChildCount());

        // the front's QR code: type 1, card id, time, barcode token, signed with the carrier id
        Bitmap qr = ((BitmapDrawable) ((ImageView) front.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        // Decoded, the QR text holds a type byte of 1, the card id's UTF-8 bytes, an 8-byte time
        // in milliseconds, the raw token bytes, and the HMAC over all of these. Example: with a
        // 10-byte id and a 20-byte token, the time sits at bytes 11 to 18, the token at 19 to 38,
        // signed is 39, and the 20-byte HmacSHA1 value fills bytes 39 to 58.
        byte[] payload = Base64.getDecoder().decode(decode(qr));
        SwissPassMobileSecurityElement element = manager.getSecurityElement();
        byte[] cardId = manager.getVirtualCardId().getId().getBytes(StandardCharsets.UTF_8);
        byte[] token = Base64.getDecoder().decode(element.getToken());
        assertEquals(1, payload[0]);
        assertArrayEquals(cardId, Arrays.copyOfRange(payload, 1, 1 + cardId.length));
        // ByteBuffer reads big-endian by default, so the time is stored most significant byte
        // first.
        long time = ByteBuffer.wrap(payload, 1 + cardId.length, 8).getLong();
        // The embedded time must lie within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
        int signed = 1 + cardId.length + 8 + token.length;
        assertArrayEquals(token, Arrays.copyOfRange(payload, 1 + cardId.length + 8, signed));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the stored carrier id's bytes in the platform's default charset, read through
        // a fresh store.
        mac.init(new SecretKeySpec(new SwissPassMobileStore(app, CLIENT_ID).loadCarrierId().getId().getBytes(), "HmacSHA1"));
        mac.update(payload, 0, signed);
        // The MAC is computed over bytes 0 to signed and must equal everything after them.
        assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(payload, signed, payload.length));
    }

    @Test
    public void updateJobRenewsTheCardAndDropsOneMovedElsewhere() throws Exception {
        account("anna@example.com", true);
        login("anna@example.com", PASSWORD);
        activate(true);
        SwissPassMobileUpdateDailyJob.stop();

        // Keeps the token from before the renewal so the test can confirm it was replaced.
        String oldToken = ageSecurityElement();
        SwissPassMobileUpdateNowJob.start(SwissPassMobileTaskManager.getSettings(), false);
        assertEquals(WorkInfo.State.SUCCEEDED, finishedUpdate());
        SwissPassMobileSecurityElement renewed = manager.getSecurityElement();
        // A successful update stores a new token and a fresh timestamp, so no further update is
        // needed.
        assertNotEquals(oldToken, renewed.getToken());
        assertFalse(manager.isSecurityElementUpdateNeeded());

        // the card is activated on another device: the next update finds this one unknown
        TokenResponse token = call(listener -> loginClient.requestToken(false, listener));
        // Registers a second device with a different carrier id directly at the card service,
        // using the same access token as the SDK.
        HttpURLConnection other = (HttpURLConnection) new URL(server.baseUrl() + "/swisspassmobile").openConnection();
        other.setRequestMethod("POST");
        other.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("{\"carrierId\":\"other\",\"deviceName\":\"Tablet\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
        // Aging the element again makes the next job contact the service, which no longer lists
        // this device's carrier id.
        ageSecurityElement();
        SwissPassMobileUpdateNowJob.start(SwissPassMobileTaskManager.getSettings(), false);
        assertEquals(WorkInfo.State.FAILED, finishedUpdate());
        // the device's registration is dropped once the card service confirmed it
        await(() -> !SwissPassMobileClient.getInstance().isSwissPassMobileAvailable());
    }

    @Test
    public void activationNeedsTheTermsAndACard() throws Exception {
        // This account has no card number.
        account("anna@example.com", false);
        login("anna@example.com", PASSWORD);

        // The account status already reports the missing card before any activation is tried.
        assertEquals(AccountStatus.NO_SWISSPASSCARD,
                call(SwissPassMobileClient.getInstance()::requestSwissPassMobileAccountStatus).getSwissPassMobileAccountStatus());
        // Leaving the terms page with back ends the request with SPC_ERROR_TERMS_NOT_ACCEPTED.
        assertEquals(RequestListener.SPC_ERROR_TERMS_NOT_ACCEPTED, activate(false).getErrorCode());
        // With the terms accepted, the service refuses an account without a card; the SDK reports
        // the missing-card error along with the user message held in error_spm_register_404.
        Response noCard = activate(true);
        assertEquals(RequestListener.SPC_ERROR_MISSING_SWISSPASS, noCard.getErrorCode());
        assertEquals(app.getString(R.string.error_spm_register_404), noCard.getUserErrorMessage());
        // Neither failed attempt leaves a card on the device.
        assertFalse(SwissPassMobileClient.getInstance().isSwissPassMobileAvailable());
    }

    /** Activation through the SDK; the terms page is read and accepted, or left with back. */
    private Response activate(boolean acceptTerms) throws Exception {
        AtomicReference<Response> result = new AtomicReference<>();
        SwissPassMobileClient.getInstance().requestSwissPassMobileActivation(result::set);
        // Other activities started in the meantime are skipped until the terms activity's intent
        // appears.
        Intent termsIntent = awaitStarted(SwissPassMobileAGBActivity.class);
        SwissPassMobileAGBActivity terms = Robolectric.buildActivity(SwissPassMobileAGBActivity.class, termsIntent).setup().get();
        WebView page = terms.findViewById(R.id.agb_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // Robolectric's WebView records the URL without loading it, so the test fetches the URL
        // itself to check that the local server answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // Reports the page as finished to the activity's WebViewClient, as a real load would,
        // before the terms are accepted or left.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        if (acceptTerms) {
            terms.findViewById(R.id.next_button).performClick();
        } else {
            terms.onBackPressed();
        }
        return await(result::get);
    }

    /** Makes the stored security element older than a day; answers its token. */
    private String ageSecurityElement() {
        SwissPassMobileSecurityElement element = manager.getSecurityElement();
        // 25 hours is 90,000,000 ms, more than a day in the past, so isSecurityElementUpdateNeeded
        // turns true, as the next assertion checks.
        element.setTimestamp(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // Writing the element back means the update job reads the aged timestamp.
        manager.saveSecurityElement(element);
        assertTrue(manager.isSecurityElementUpdateNeeded());
        return element.getToken();
    }

    /** Waits for the one update job to finish; answers its state and clears it away. */
    private static WorkInfo.State finishedUpdate() throws Exception {
        // The supplier returns null until exactly one update-now job exists and is in a finished
        // state, which keeps await polling; the checked exceptions of get are wrapped because a
        // Supplier cannot throw them.
        WorkInfo.State state = await(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag("swisspass_update_now_job").get();
                return infos.size() == 1 && infos.get(0).getState().isFinished() ? infos.get(0).getState() : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Without pruning, the earlier finished job would still be listed, the size check would
        // stay at 2, and the next call would time out.
        WorkManager.getInstance().pruneWork().getResult().get();
        return state;
    }

    private static String text(View view, int id) {
        CharSequence text = ((TextView) view.findViewById(id)).getText();
        // Empty text is mapped to null so that await treats a field that is not yet filled as not
        // ready.
        return text.length() == 0 ? null : text.toString();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row into one array, the form RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The PURE_BARCODE hint tells the reader that the image holds only the code, with no
        // surrounding content to search.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** A small photo as the card service sends it: Base64 JPEG. */
    private static String jpeg() throws Exception {
        // A blank 24 by 32 image is enough; only the Base64 string's round trip through the store
        // is compared.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        // The photo is kept as Base64 text, and the store must return exactly this string.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
