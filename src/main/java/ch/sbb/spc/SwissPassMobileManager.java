/*
 * Builds the offline codes a device shows for a mobile pass and keeps that pass in step with a
 * backend over HTTP. A process-wide singleton holds a context, a token provider and a persistent
 * store, which are set once by init. activate registers a newly generated carrier id. Its success
 * chains into a download of the security element. deactivate and the periodic update clear local
 * data when the server rejects the card. getQRCode signs the card id, a timestamp and the decoded
 * token with an HMAC keyed by the stored carrier id. The result is rendered as a QR bitmap; the
 * S-number methods render either a QR link or a Code 128 barcode.
 */
package ch.sbb.spc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every request runs on an AsyncTask. Results reach RequestListener callbacks from onPostExecute,
 * and all persisted state (carrier id, virtual card id, security element, acceptance flags) lives
 * in the store rather than in fields of this class.
 */
final class SwissPassMobileManager {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(SwissPassMobileManager.class);

  /**
   * Header and JSON keys sent to the backend; auth-idp and the Authorization bearer header go on
   * every request built here.
   */
  private static final String AUTH_IDP = "auth-idp";
    private static final String CLIENT_ID = "client_id";
  private static final String CARRIER_ID = "carrierId";
  private static final String DEVICE_NAME = "deviceName";
  private static final String APP_NAME = "appName";
  private static final String AUTHORIZATION = "Authorization";
  private static final String BEARER = "Bearer";
  private static final String PHOTO_ID = "photoId";
  /**
   * HMAC-SHA1 produces a 20-byte tag, so a signed QR payload is always 20 bytes longer than its
   * unsigned part.
   */
  private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
  /**
   * Requested side length in pixels for both QR bitmaps; the final bitmap can be smaller because
   * only the drawn area is kept.
   */
  private static final int BITMAP_SIZE = 200;
  /**
   * Indices into the array from BitMatrix.getEnclosingRectangle, which is laid out as left, top,
   * width, height.
   */
  private static final int BITMAP_MATRIX_INDEX_WIDTH = 2;
  private static final int BITMAP_MATRIX_INDEX_HEIGHT = 3;
  /**
   * 24 * 60 * 60 * 1000 milliseconds; the minimum age before the security element is fetched
   * again.
   */
  private static final long DAY_IN_MILLIS = 86400000;

  /**
   * Character-set hint passed to the ZXing encoders; the QR payloads here are Base64 text or a URL
   * with the S-number, both plain ASCII.
   */
  private static final String QRCODE_TEXT_FORMAT = "ISO-8859-1";

  private static final Gson gson = new Gson();
    /*
      Singleton
     */
  @SuppressLint("StaticFieldLeak")
  private static final SwissPassMobileManager instance = new SwissPassMobileManager();

  /**
   * The S-number is appended directly after this prefix to form the content of the S-number QR
   * code.
   */
  public static final String URL_PREFIX_S_NUMBER = "http://1sp.ch?S=";
  /**
   * Null until init runs, which is what isInitialized reports; every load and save goes through
   * this object.
   */
  private SwissPassMobileStore store;

  private TokenProvider tokenProvider;

  /**
   * Holds at most one caller waiting for the terms screen; setAGBAccepted answers it and then
   * clears it, and a second showAGBIfNeeded call replaces it.
   */
  private RequestListener<Response> agbListener;

  /**
   * Used to start the terms activity, to read error strings from resources and to look up the
   * device and app names.
   */
  private Context context;

  private SwissPassMobileManager() {

  }

  public static SwissPassMobileManager getInstance() {
    return instance;
  }

  public boolean isInitialized() { return store != null; }

  /**
   * The store is keyed by the provider's unique client id, so the same provider must be passed on
   * every launch for the same data to be read back.
   */
  public void init(Context context, TokenProvider tokenProvider) {
    this.context = context;
    this.tokenProvider = tokenProvider;
    String clientId = tokenProvider.getUniqueClientID();
    this.store = new SwissPassMobileStore(context, clientId);
  }

  /**
   * True only when the card id is non-null and non-empty and a security element is present; token
   * expiry is not checked here.
   */
  public boolean isSwissPassMobileAvailable(
      SwissPassMobileSecurityElement swissPassMobileSecurityElement,
      SwissPassMobileVirtualCardId swissPassMobileVirtualCardId) {

    return (virtualCardExists(swissPassMobileVirtualCardId) && swissPassMobileSecurityElement != null);
  }

  /**
   * Same check as the two-argument overload, but it reads both values from the store.
   */
  public boolean isSwissPassMobileAvailable() {

    SwissPassMobileSecurityElement swissPassMobileSecurityElement = getSecurityElement();
    SwissPassMobileVirtualCardId swissPassMobileVirtualCardId = getVirtualCardId();

    return (virtualCardExists(swissPassMobileVirtualCardId) && swissPassMobileSecurityElement != null);
  }

  private void setVirtualCardId(
      SwissPassMobileVirtualCardId swissPassMobileVirtualCardId) {
    store.storeVirtualCardId(swissPassMobileVirtualCardId);
  }

  public SwissPassMobileVirtualCardId getVirtualCardId() {

    return store.loadVirtualCardId();
  }

  private long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  private CarrierId getSwissPassMobileCarrierId() {
    return store.loadCarrierId();
  }

  /**
   * A random UUID string; activate stores it and sends it to the server, and getQRCode later uses
   * its bytes as the HMAC key.
   */
  private CarrierId createNewSwissPassMobileCarrierId() {

    return new CarrierId(UUID.randomUUID().toString());
  }

  private void storeSwissPassMobileCarrierId(CarrierId carrierId) {
    store.storeCarrierId(carrierId);
  }

  /**
   * Returns null when any input or the stored carrier id is missing (the payload comes back empty)
   * or when encoding fails.
   */
  public Bitmap getQRCode(SwissPassMobileSecurityElement swissPassMobileSecurityElement,
      SwissPassMobileVirtualCardId id) {

    String qrString = getQRCodeString(id, getSwissPassMobileCarrierId(), swissPassMobileSecurityElement,
        getCurrentTimeMillis());

    if (StringUtils.isEmpty(qrString)) {
      return null;
    }
    try {
      Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>(1);
      hintMap.put(EncodeHintType.CHARACTER_SET, QRCODE_TEXT_FORMAT);
      // Medium error correction recovers about 15 percent of damaged modules; the encoder picks
      // the smallest QR version that fits the payload at this level.
      QRCode qrCode = Encoder.encode(qrString,
          ErrorCorrectionLevel.M, hintMap);
      return createBitMap(qrCode, BITMAP_SIZE, BITMAP_SIZE);

    } catch (WriterException e) {
      LOGGER.error("Failed to create Bitmap message: " + e.getMessage() + ", cause: " + e.getCause(), e);
      return null;
    }
  }

  /**
   * Returns a QR code for the prefix URL plus the S-number, or null when the S-number is empty or
   * encoding fails.
   */
  public Bitmap getSNumberQRCode(SwissPassMobileSecurityElement swissPassMobileSecurityElement) {

      String sNumberUrl = URL_PREFIX_S_NUMBER + getSNumberString(swissPassMobileSecurityElement);
      // If the S-number is empty the URL is exactly the prefix; for example, a prefix of length 16
      // gives a total of 16, so nothing is drawn.
      if(sNumberUrl.length() <= URL_PREFIX_S_NUMBER.length()) {
          return null;
      }
      try {
          Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>(1);
          hintMap.put(EncodeHintType.CHARACTER_SET, QRCODE_TEXT_FORMAT);
          QRCode qrCode = Encoder.encode(sNumberUrl,
                  ErrorCorrectionLevel.M, hintMap);


          return createBitMap(qrCode, BITMAP_SIZE, BITMAP_SIZE);

      } catch (WriterException e) {
          LOGGER.error("Failed to create Bitmap message: " + e.getMessage() + ", cause: " + e.getCause(), e);
      }

      return null;
  }

  /**
   * Renders the S-number alone as a 128 by 50 Code 128 barcode, or returns null when the security
   * element has no card or its S-number is empty.
   */
  public Bitmap getBarcode(SwissPassMobileSecurityElement swissPassMobileSecurityElement) {
      String sNumberString =getSNumberString(swissPassMobileSecurityElement);

      if (StringUtils.isEmpty(sNumberString)) {
        return null;
      }
      // Code 128
      try {
        Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>(1);
        hintMap.put(EncodeHintType.CHARACTER_SET, QRCODE_TEXT_FORMAT);
        BitMatrix matrix = new Code128Writer().encode(sNumberString, BarcodeFormat.CODE_128,
                128, 50, hintMap);
        // Copies exactly a 128 by 50 window from the top-left of the encoder's matrix into the
        // bitmap.
        return createBitMap(matrix, 128, 50);
      } catch (WriterException e) {
        LOGGER.error("Failed to create Bitmap message: " + e.getMessage() + ", cause: " + e.getCause(), e);
      }

      return null;
  }

  private Bitmap createBitMap(BitMatrix bitMatrix, int width, int height) {

    return cutAndConvertToBitmap(bitMatrix, width, height);
  }

  /**
   * QR output is scaled up to the requested size first, then cropped to the area that was actually
   * drawn.
   */
  private Bitmap createBitMap(QRCode qrCode, int width, int height) {

    BitMatrix bitMatrix = renderAndScaleToBitMatrix(qrCode, width, height);
    return cutAndConvertToBitmap(bitMatrix);
  }

  private Bitmap createBitMap(BitMatrix bitMatrix) {

    return cutAndConvertToBitmap(bitMatrix);
  }

  /**
   * Reads a fixed width by height window starting at (0,0) and maps set modules to black and clear
   * ones to white.
   */
  private Bitmap cutAndConvertToBitmap(BitMatrix matrix, int width, int height) {
    int[] rawData = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        boolean c = matrix.get(x, y);
        int color = Color.WHITE;
        if (c) {
          color = Color.BLACK;
        }
        // Pixels are stored row-major for setPixels with a stride of width; for example, (3,2) in
        // a 128-wide image goes to index 128*2+3 = 259.
        int rawIndex = width * y + x;
        rawData[rawIndex] = color;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(rawData, 0, width, 0, 0, width, height);
    return bitmap;
  }

  /**
   * Sizes the bitmap from the enclosing rectangle but still reads from (0,0). This matches QR
   * output because the finder pattern always sets the top-left module, so the rectangle starts at
   * the origin.
   */
  private Bitmap cutAndConvertToBitmap(BitMatrix matrix) {
    int[] enclosingRectangle = matrix.getEnclosingRectangle();

    // For a 29-module QR code scaled by 6, the rectangle is 174 by 174, so the bitmap drops the
    // unused strip of the 200 by 200 matrix.
    int width = enclosingRectangle[BITMAP_MATRIX_INDEX_WIDTH];
    int height = enclosingRectangle[BITMAP_MATRIX_INDEX_HEIGHT];
    int[] rawData = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        boolean c = matrix.get(x, y);
        int color = Color.WHITE;
        if (c) {
          color = Color.BLACK;
        }
        int rawIndex = width * y + x;
        rawData[rawIndex] = color;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(rawData, 0, width, 0, 0, width, height);
    return bitmap;
  }

  /**
   * Scales each QR module to a square of whole pixels with no quiet zone; modules are placed from
   * the top-left, and any space left over stays blank at the right and bottom.
   */
  private static BitMatrix renderAndScaleToBitMatrix(QRCode code, int width, int height) {

    ByteMatrix input = code.getMatrix();

    // The encoder fills the matrix before returning, so a missing matrix is treated as an illegal
    // state rather than a recoverable failure.
    if (input == null) {
      throw new IllegalStateException();
    }

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The output is never smaller than the module grid, so the integer multiple below is at least
    // 1.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Integer division picks the largest whole scale that fits both sides; for example, 200/25 = 8
    // for a 25-module code, and 200/29 = 6 for a 29-module code.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    // Each dark module fills a multiple by multiple square at (inputX*multiple, inputY*multiple).
    for (int inputY = 0, outputY = 0; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the bytematrix
      for (int inputX = 0, outputX = 0; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

    /**
     * Payload layout: one type byte of 1, then the card id bytes, an 8-byte timestamp, the decoded
     * token bytes and a 20-byte HMAC over all of those, then Base64 without line breaks. Example:
     * a 3-byte card id and a 16-byte token give 1+3+8+16 = 28 bytes plus 20 = 48 bytes, which is
     * 64 Base64 characters.
     */
    private String getQRCodeString(SwissPassMobileVirtualCardId cardId, CarrierId carrierId,
                                   SwissPassMobileSecurityElement securityElement, long timestamp) {

        // Empty string signals that a code cannot be built; getQRCode turns it into a null bitmap.
        if (securityElement == null || StringUtils.isEmpty(securityElement.getToken()) ||
                cardId == null || StringUtils.isEmpty(cardId.getId()) ||
                carrierId == null || StringUtils.isEmpty(carrierId.getId())) {
            return "";
        }
        try {
            byte[] typeByte = new byte[]{1};
            // Uses the platform default charset, and because the card id has no length prefix, a
            // reader must know its length to split the fields.
            byte[] cardIdBytes = cardId.getId().getBytes();
            // The current time in milliseconds, so each bitmap embeds the moment it was generated.
            byte[] timestampBytes = longToBytes(timestamp);
            // The token is stored as Base64 text and embedded as its raw decoded bytes;
            // getBytes("UTF-8") is what makes the IOException catch necessary.
            byte[] tokenBytes = Base64.decode(securityElement.getToken().getBytes("UTF-8"), Base64.DEFAULT);
            byte[] concat = concatenateBytes(typeByte, cardIdBytes, timestampBytes, tokenBytes);
            // Signed with the carrier id created during activation, which the server also received
            // in the activate request.
            byte[] signature = calculateRFC2104HMAC(concat, carrierId.getId().getBytes());
            byte[] full = concatenateBytes(concat, signature);
            return Base64.encodeToString(full, Base64.NO_WRAP);

        } catch (IOException e) {
            LOGGER.error("getQRCodeString failed message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        }
        return "";
    }

  /**
   * Returns "" when the security element has no card; the element itself must not be null.
   */
  protected String getSNumberString(SwissPassMobileSecurityElement securityElement) {
    String sNumberString = "";
    if (securityElement.getCard() != null) {
      sNumberString = securityElement.getCard().getSNumber();
    }

    return sNumberString;
  }

  /**
   * Big-endian, as ByteBuffer defaults to; for example, 1 becomes seven zero bytes followed by 01.
   */
  private static byte[] longToBytes(long x) {
    ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
    buffer.putLong(x);
    return buffer.array();
  }

  /**
   * Joins the arrays in argument order. The throws clause comes from OutputStream.write, which
   * ByteArrayOutputStream inherits for byte arrays.
   */
  private static byte[] concatenateBytes(byte[]... input) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    for (byte[] data : input) {
      byteArrayOutputStream.write(data);
    }
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Returns the 20-byte HMAC-SHA1 of data under keyBytes, or null when the algorithm is
   * unavailable or the key is rejected.
   */
  private byte[] calculateRFC2104HMAC(byte[] data, byte[] keyBytes) {
    try {

      SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1_ALGORITHM);
      Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
      mac.init(signingKey);
      return mac.doFinal(data);

    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      LOGGER.error("calculateRFC2104HMAC failed message: " + e.getMessage() + ", cause: " + e.getCause(), e);
    }
    return null;

  }

  @VisibleForTesting
  void saveSecurityElement(SwissPassMobileSecurityElement swissPassMobileSecurityElement) {
    store.storeSecurityElement(swissPassMobileSecurityElement);
  }

  public SwissPassMobileSecurityElement getSecurityElement() {
    return store.loadSecurityElement();
  }

  /**
   * Accepts only a non-empty string that OkHttp can parse as an http or https URL.
   */
  private boolean isValidUrl(String baseUrl) {
    if (StringUtils.isEmpty(baseUrl)) {
            LOGGER.error("SwissPassMobile isValidUrl false");
      return false;
    }
    HttpUrl parsed = HttpUrl.parse(baseUrl);
    return (parsed != null);
  }

  /**
   * Answers at once if the terms were already accepted. Otherwise it parks the listener and opens
   * the terms screen, which must call setAGBAccepted to release it.
   */
  public void showAGBIfNeeded(RequestListener<Response> listener, String agbUrl) {
    if(isAGBAccepted()) {
      listener.onResult(new Response());
    } else {
      this.agbListener = listener;
      Intent i = new Intent(context, SwissPassMobileAGBActivity.class);
      // Needed because the stored context may not be an Activity, and starting an activity from a
      // non-Activity context requires a new task.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("EXTRA_AGB_URL", agbUrl);
      context.startActivity(i);
    }
  }

  /**
   * Checks run in this order, and each one ends the call with a result: already active gives
   * success, a bad base URL gives 10001, and terms not accepted gives the terms error. Only after
   * that is a carrier id created and posted.
   */
  public void activate(final SwissPassMobileSettings settings,
                       final String accessToken,
                       final RequestListener<Response> listener) {

    LOGGER.info("activate SwissPassMobile");

    if (isSwissPassMobileAvailable()) {
      listener.onResult(new Response());
      return;
    }

    if (!isValidUrl(settings.getSwissPassMobileBaseUrl())) {
      listener.onResult(new Response(10001, "Invalid url"));
      return;
    }

    if (!isAGBAccepted()) {
      listener.onResult(new Response(RequestListener.SPC_ERROR_TERMS_NOT_ACCEPTED, "AGB was not accepted"));
      return;
    }

    // The carrier id is stored before the request is sent, so it replaces any earlier one even if
    // activation then fails.
    CarrierId carrierId = createNewSwissPassMobileCarrierId();
    storeSwissPassMobileCarrierId(carrierId);
    Map<String, String> params = new HashMap<>();
    params.put(CARRIER_ID, carrierId.getId());
    params.put(DEVICE_NAME, DeviceTools.getDeviceName(context));
    params.put(APP_NAME, DeviceTools.getApplicationName(context));
    JSONObject jsonParams = new JSONObject(params);

    RequestBody body = RequestBody.create(
        okhttp3.MediaType.parse("application/json; Charset=UTF-8"),
        jsonParams.toString());

    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
        .url(settings.getSwissPassMobileBaseUrl())
        .addHeader(AUTHORIZATION, BEARER + " " + accessToken)
        .addHeader("Content-Type", "text/json; Charset=UTF-8")
        .addHeader(AUTH_IDP, tokenProvider.getOAuthServer().toString());
    // Adds a client_id header only for the login-client kind of token provider.
    addClientIdIfAvailable(requestBuilder);
    okhttp3.Request request = requestBuilder.post(body).build();
    // On a 200 response the task stores the returned card id and then calls updateSecurityElement,
    // so the listener gets the outcome of that download, not of the activation alone.
    new ActivateClientTask(listener, settings, accessToken)
        .execute(request);
  }

  /**
   * Always clears the terms and info-dialog flags first. Clearing the terms flag also fails any
   * pending showAGBIfNeeded listener. deleteAll chooses between wiping the store and only
   * inactivating it.
   */
  public void deactivate(SwissPassMobileSettings settings, String accessToken, boolean deleteAll,
                         RequestListener<Response> listener) {

    LOGGER.info("deactivate SwissPassMobile");

    setAGBAccepted(false);
    this.setInfoDialogAccepted(false);

    // Without a card id or an access token nothing can be sent, so only the local data is cleared
    // and the listener gets success at once.
    if (!virtualCardExists(getVirtualCardId()) || StringUtils.isEmpty(accessToken)) {
      if(deleteAll) {
        store.deleteSwissPassMobile();
      } else {
        store.inactivateSwissPassMobile();
      }
      if (listener != null) {
        listener.onResult(new Response());
      }
      return;
    }

    if (!isValidUrl(settings.getSwissPassMobileBaseUrl())) {
      LOGGER.error("base url not valid, cannot deactivate");
      if (listener != null) {
        listener.onResult(new Response(10001, "Invalid url"));
      }
      return;
    }

    // Sends DELETE to the base URL with the card id appended, for example base/ABC for card id
    // ABC.
    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
            .url(settings.getSwissPassMobileBaseUrl() + "/" +
                    getVirtualCardId().getId());
    requestBuilder.addHeader(AUTHORIZATION, BEARER + " " + accessToken)
            .addHeader(AUTH_IDP, tokenProvider.getOAuthServer().toString());
    addClientIdIfAvailable(requestBuilder);
    okhttp3.Request request = requestBuilder.delete().build();

    // The task clears local data after the call whatever the outcome, so the listener is only told
    // after that has happened.
    new InactivateClientTask(deleteAll, listener).execute(request);
  }

  /**
   * Downloads the security element when none is stored or the stored one is more than a day old;
   * callers include activate's chain and the daily job.
   */
  public void updateSecurityElement(final SwissPassMobileSettings settings, String accessToken,
      final RequestListener<Response> listener) {

    LOGGER.info("update security element");

    if (!isValidUrl(settings.getSwissPassMobileBaseUrl())) {
      listener.onResult(new Response(10001, "Invalid url"));
      return;
    }

    SwissPassMobileVirtualCardId virtualCardId = getVirtualCardId();
    if (virtualCardId == null || StringUtils.isEmpty(virtualCardId.getId())) {
      listener.onResult(new Response(10001, "Device is not registered to SwissPass Mobile"));
      return;
    }

    SwissPassMobileSecurityElement securityElement = getSecurityElement();
    // A present element younger than a day is kept and reported as success without contacting the
    // server.
    if (securityElement != null && !isSecurityElementUpdateNeeded()) {
      listener.onResult(new Response());
      return;
    }

    // Sends the stored photo's id, or 0 when there is no element or no photo.
    String photoId = "0";
    if (securityElement != null && securityElement.getPhoto() != null) {
      photoId = securityElement.getPhoto().getPhotoId();

    }

    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
        .url(settings.getSwissPassMobileBaseUrl() + "/" +
            virtualCardId.getId() + "/securityelement?" + PHOTO_ID + "=" + photoId);
    requestBuilder.addHeader(AUTHORIZATION, BEARER + " " + accessToken)
        .addHeader(AUTH_IDP, tokenProvider.getOAuthServer().toString());
    addClientIdIfAvailable(requestBuilder);

    okhttp3.Request request = requestBuilder.get().build();


      new GetSecurityElementTask(settings, listener, accessToken)
            .execute(request);
	}

  /**
   * Treats a null card id or an empty id string as not registered.
   */
  private boolean virtualCardExists(SwissPassMobileVirtualCardId virtualCardId) {
    if (virtualCardId == null || StringUtils.isEmpty(virtualCardId.getId())) {
      LOGGER.warn("virtualCard does not exists");
      return false;
    }
    LOGGER.info("virtualCard exists");
    return true;
  }

    /**
     * A new client with 60-second read and write timeouts is built for every request; the connect
     * timeout keeps OkHttp's default.
     */
    private OkHttpClient getHttpClient() {
      OkHttpClient.Builder client = new OkHttpClient.Builder();
      client.readTimeout(60, TimeUnit.SECONDS);
      client.writeTimeout(60, TimeUnit.SECONDS);
      return client.build();

    }

    /**
     * Reports whether this account can activate another device. The listener gets an
     * AccountStatusResponse with either a status or an error code. Nothing is stored by this call.
     */
    public void checkSwissPassMobileAccountStatus(SwissPassMobileSettings settings, String accessToken,
                                                  CarrierId carrierId, final RequestListener<AccountStatusResponse> listener) {

        LOGGER.info("checkSwissPassMobileAccountStatus");

        // Created before the URL check; when the URL is invalid it is never executed and the error
        // is sent from the calling thread.
        CheckSwissPassMobileAccountStatusTask checkSwissPassMobileAccountStatusTask = new CheckSwissPassMobileAccountStatusTask(listener);

        if (!isValidUrl(settings.getSwissPassMobileBaseUrl())) {
            listener.onResult(new AccountStatusResponse(10001, "Invalid url",
                    context.getResources().getString(R.string.error_spm_register_409, "")));
            return;
        }

        // A fresh random id is used for this request only and is not stored.
        if (carrierId == null) {
            carrierId = createNewSwissPassMobileCarrierId();
        }

        // Queries base/carrierId/checkswisspassmobilestatus with GET.
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .url(settings.getSwissPassMobileBaseUrl() + "/" + carrierId.getId() + "/checkswisspassmobilestatus");
        requestBuilder.addHeader(AUTHORIZATION, BEARER + " " + accessToken)
                .addHeader(AUTH_IDP, tokenProvider.getOAuthServer().toString());
        addClientIdIfAvailable(requestBuilder);

        okhttp3.Request request = requestBuilder.get().build();
        checkSwissPassMobileAccountStatusTask.execute(request);
    }

  /**
   * Performs the server-side DELETE and then removes or inactivates the local data, and the
   * listener may be null.
   */
  private class InactivateClientTask extends AsyncTask<okhttp3.Request, Void, Response> {

    private boolean deleteAll = true;

    private RequestListener<Response> listener;

    public InactivateClientTask(boolean deleteAll, RequestListener<Response> listener) {
      this.listener = listener;
      this.deleteAll = deleteAll;
    }

    @Override
    protected Response doInBackground(okhttp3.Request... inRequest) {

      okhttp3.Request request = inRequest[0];
      // The try-with-resources closes the response body; the response is only logged, so the
      // status code does not change the result.
      try (okhttp3.Response response = getHttpClient().newCall(request).execute()) {

          if (response.code() == 200) {
            LOGGER.info("Got deactivate mobile response");
          } else {
            LOGGER.error("Request deactivate mobile failed: {}", response.code());
          }

      } catch (IOException | JsonSyntaxException e) {
        LOGGER.error("Request deactivate mobile failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
      } finally {
        // local data is removed whatever the server answered
        if (deleteAll) {
          store.deleteSwissPassMobile();
        } else {
          store.inactivateSwissPassMobile();
        }
        // Returning from finally makes this the result in every case, including after an IO error,
        // so callers always see success.
        return new Response();
      }
    }

    @Override
    protected void onPostExecute(Response result) {
      if (listener != null) {
        listener.onResult(result);
      }
    }

  }

  /**
   * Posts the activation request. It maps 200 to a stored card id and maps 403, 404, 409 and 429
   * to specific error codes with localized messages.
   */
  private class ActivateClientTask extends AsyncTask<okhttp3.Request, Void, Response> {

    private final SwissPassMobileSettings settings;
    private final String accessToken;
      private final RequestListener<Response> listener;

    public ActivateClientTask(final RequestListener<Response> listener,
                              SwissPassMobileSettings settings,
                              String accessToken) {
      this.listener = listener;
      this.settings = settings;
      this.accessToken = accessToken;
    }

    @Override
    protected Response doInBackground(okhttp3.Request... inRequest) {

      okhttp3.Request request = inRequest[0];
      try (okhttp3.Response response = getHttpClient().newCall(request).execute()) {

          int statusCode = response.code();
          LOGGER.info("Request activate mobile, response: {}", statusCode);

          // The 200 body is parsed as the virtual card id and saved before any security element is
          // fetched.
          if (statusCode == 200) {
            SwissPassMobileVirtualCardId swissPassMobileVirtualCardId =
                gson.fromJson(response.body().charStream(), SwissPassMobileVirtualCardId.class);
            setVirtualCardId(swissPassMobileVirtualCardId);
            return new Response();
          } else if (statusCode == 403) {
            return new Response(RequestListener.SPC_ERROR_BLOCKED_SWISSPASS,
                    "Activate " + statusCode + " " + response.message(),
                    context.getResources().getString(R.string.error_spm_register_403));
          } else if (statusCode == 404) {
            return new Response(RequestListener.SPC_ERROR_MISSING_SWISSPASS,
                    "Activate " + statusCode + " " + response.message(),
                    context.getResources().getString(R.string.error_spm_register_404));
          } else if (statusCode == 409) {
            return new Response(RequestListener.SPC_ERROR_INVALID_MEDIUM_ID,
                    "Activate " + statusCode + " " + response.message(),
                    context.getResources().getString(R.string.error_spm_register_409, Integer.toString(response.code())));
          } else if (statusCode == 429) {
            return new Response(RequestListener.SPC_ERROR_TOO_MANY_SWISSPASS_ACTIVATIONS,
                    "Activate " + statusCode + " " + response.message(),
                    context.getResources().getString(R.string.error_spm_register_429));
          } else {
            // Any other status becomes an IO error; the 409 text is reused with an empty
            // placeholder.
            return new Response(RequestListener.SPC_ERROR_IO,
                    "Activate " + statusCode + " " + response.message(), context.getResources().getString(R.string.error_spm_register_409, ""));
          }
      } catch (IOException | JsonSyntaxException e) {
        LOGGER.error("Request activate mobile failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        return new Response(RequestListener.SPC_ERROR_IO, e.getMessage());
      }
    }

    @Override
    protected void onPostExecute(Response result) {

      // Error code 0 marks success. Only then is the security element fetched, and the same
      // listener is passed on so it receives exactly one final result.
      if (result.getErrorCode() == 0) {
        updateSecurityElement(settings, accessToken, listener);
      } else {

        listener.onResult(result);
      }
    }
  }


  /**
   * Fetches and saves the security element. Statuses 403, 404, 409 and 429 also trigger a local
   * inactivation once the task is back on the main thread.
   */
  private class GetSecurityElementTask extends AsyncTask<okhttp3.Request, Void, Response> {

    private RequestListener<Response> listener;
    private String accessToken;
    private SwissPassMobileSettings settings;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main thread.
     */
    private boolean deactivateNeeded;

    public GetSecurityElementTask(final SwissPassMobileSettings settings, final RequestListener<Response> listener, final String accessToken) {
      this.listener = listener;
      this.accessToken = accessToken;
      this.settings = settings;
    }

    @Override
    protected Response doInBackground(okhttp3.Request... inRequest) {

      okhttp3.Request request = inRequest[0];

      try (okhttp3.Response response = getHttpClient().newCall(request).execute()) {

          int statusCode = response.code();
          LOGGER.info("Got SecurityElement response code " + statusCode);

          if (statusCode == 200) {
            Reader reader = response.body().charStream();
            SwissPassMobileSecurityElement swissPassMobileSecurityElement = gson.fromJson(reader, SwissPassMobileSecurityElement.class);
            // The local fetch time is stamped on the element before saving, and
            // isSecurityElementUpdateNeeded measures its age from this value.
            swissPassMobileSecurityElement.setTimestamp(getCurrentTimeMillis());
            saveSecurityElement(swissPassMobileSecurityElement);
            return new Response();

          } else {
            // These four statuses mean the server no longer accepts this card, so they mark the
            // card for deactivation; other statuses are treated as transient.
            if (statusCode == 403) {
              deactivateNeeded = true;
              return new Response(RequestListener.SPC_ERROR_BLOCKED_SWISSPASS,
                      "SecurityElement update failed " + statusCode, context.getResources().getString(R.string.error_spm_register_403));
            } else if (statusCode == 404) {
              deactivateNeeded = true;
              return new Response(RequestListener.SPC_ERROR_MISSING_SWISSPASS,
                      "SecurityElement update failed " + statusCode, context.getResources().getString(R.string.error_spm_register_404));
            } else if (statusCode == 409) {
              deactivateNeeded = true;
              return new Response(RequestListener.SPC_ERROR_INVALID_MEDIUM_ID,
                      "SecurityElement update failed " + statusCode, context.getResources().getString(R.string.error_spm_register_409, Integer.toString(statusCode)));
            } else if (statusCode == 429) {
              deactivateNeeded = true;
              return new Response(RequestListener.SPC_ERROR_TOO_MANY_SWISSPASS_ACTIVATIONS,
                      "SecurityElement update failed " + statusCode, context.getResources().getString(R.string.error_spm_register_429));
            } else {
              // Unexpected statuses and IO or JSON errors return an IO error and leave the stored
              // card untouched.
              return new Response(RequestListener.SPC_ERROR_IO,
                      "SecurityElement update " + statusCode + " " + response.message(), context.getResources().getString(R.string.error_spm_update_invalid));
            }
          }
      } catch (IOException | JsonSyntaxException e) {
        LOGGER.error("Request SecurityElement failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        return new Response(RequestListener.SPC_ERROR_IO,
                            "SecurityElement update " + e.getMessage(), context.getResources().getString(R.string.error_spm_update_invalid));
      }
    }

    @Override
    protected void onPostExecute(Response result) {
      // Passes deleteAll = false and no listener, so the data is inactivated rather than deleted
      // before the original error reaches the caller.
      if (deactivateNeeded) {
        deactivate(settings, accessToken, false, null);
      }
      listener.onResult(result);
    }
  }

  /**
   * True when no metadata is stored or the stored timestamp is older than one day.
   */
  public boolean isSecurityElementUpdateNeeded() {

    SwissPassMobileSecurityElement swissPassMobileSecurityElement = store
        .loadSecurityElementMetadata();
    // The comparison is strict: saved at T, the element is still fresh at T+86400000 and stale
    // from T+86400001.
    if (swissPassMobileSecurityElement == null ||
        swissPassMobileSecurityElement.getTimestamp() + DAY_IN_MILLIS < getCurrentTimeMillis()) {

        LOGGER.info("isSecurityElementUpdateNeeded true");
      return true;
    }
    LOGGER.info("isSecurityElementUpdateNeeded false");
    return false;
  }

  /**
   * Compares the current time with the token's validity date; a null element counts as not
   * expired.
   */
  public boolean isSecurityElementExpired(SwissPassMobileSecurityElement securityElement) {
    Date now = new Date(getCurrentTimeMillis());

    if (securityElement != null && now.after(securityElement.getTokenValidity())) {
      LOGGER.warn("isSecurityElementExpired true");
      return true;
    }
    LOGGER.info("isSecurityElementExpired false");
    return false;
  }

    /**
     * Both methods only delegate to the daily job class, which decides how it is scheduled.
     */
    public void startDailyUpdate(SwissPassMobileSettings settings) {
      SwissPassMobileUpdateDailyJob.start(settings, true);
    }

    public void stopDailyUpdate() {
      SwissPassMobileUpdateDailyJob.stop();
    }

  /**
   * Persists the flag first, then answers and clears any listener parked by showAGBIfNeeded,
   * giving success for true and the terms error for false.
   */
  public void setAGBAccepted(boolean accepted) {
    store.setAGBAccepted(accepted);
    if(agbListener != null) {
      if (accepted) {
        agbListener.onResult(new Response());
      } else {
        agbListener.onResult(new Response(RequestListener.SPC_ERROR_TERMS_NOT_ACCEPTED,
                "AGB was not accepted"));
      }
    }
    agbListener = null;
  }

  public boolean isAGBAccepted() {
    return store.isAGBAccepted();
  }

  public void setInfoDialogAccepted(boolean accepted) {
    store.setInfoDialogAccepted(accepted);
  }

  public boolean isInfoDialogAccepted() {
    return store.isInfoDialogAccepted();
  }

  /**
   * The header is added only for that provider type and only when it has a non-null client id.
   */
  private void addClientIdIfAvailable(okhttp3.Request.Builder requestBuilder) {
      if((tokenProvider instanceof SwissPassLoginClient)) {
          String clientId = tokenProvider.getUniqueClientID();
          if (clientId != null) {
              requestBuilder.addHeader(CLIENT_ID, clientId);
          }
      }

  }

    /**
     * Maps the status check's HTTP outcome to an account status, or to an error response for 409,
     * other codes and failures.
     */
    private class CheckSwissPassMobileAccountStatusTask extends AsyncTask<okhttp3.Request, Void, AccountStatusResponse> {

        private RequestListener<AccountStatusResponse> listener;

        public CheckSwissPassMobileAccountStatusTask(RequestListener<AccountStatusResponse> listener) {
            this.listener = listener;
        }

        @Override
        protected AccountStatusResponse doInBackground(okhttp3.Request... inRequest) {

          okhttp3.Request request = inRequest[0];
            SwissPassMobileReplaceClient[] clientReplaceResponse = null;
            try (okhttp3.Response response = getHttpClient().newCall(request).execute()) {

                int statusCode = response.code();
                LOGGER.info("Got status check mobile response code + " + statusCode);
                // A 200 response with a non-empty array of existing clients means the activation
                // limit is reached. An empty array or no body means another activation is
                // possible.
                if (statusCode == 200) {
                    if (response.body() != null) {
                        clientReplaceResponse = gson.fromJson(response.body().charStream(), SwissPassMobileReplaceClient[].class);
                    }
                    if (clientReplaceResponse != null && clientReplaceResponse.length > 0) {

                        return new AccountStatusResponse(AccountStatus.ACTIVATION_LIMIT_REACHED);
                    }
                    return new AccountStatusResponse(AccountStatus.ACTIVATION_POSSIBLE);
                } else if (statusCode == 403) {
                    return new AccountStatusResponse(AccountStatus.ACCOUNT_BLOCKED);
                } else if (statusCode == 404) {
                    return new AccountStatusResponse(AccountStatus.NO_SWISSPASSCARD);
                } else if (statusCode == 409) {
                    return new AccountStatusResponse(RequestListener.SPC_ERROR_INVALID_MEDIUM_ID,
                            "AccountStatus technical error, medium id already in use",
                            context.getResources().getString(R.string.error_spm_register_409, Integer.toString(statusCode)));
                } else if (statusCode == 429) {
                    return new AccountStatusResponse(AccountStatus.TOO_MANY_ACTIVATION);
                } else {
                    return new AccountStatusResponse(RequestListener.SPC_ERROR_IO,
                            "AccountStatus http error " + Integer.toString(statusCode), context.getResources().getString(R.string.error_spm_register_409, Integer.toString(statusCode)));
                }

            } catch (IOException | JsonSyntaxException e) {
                LOGGER.error("Request status check mobile failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                return new AccountStatusResponse(RequestListener.SPC_ERROR_IO,
                        "AccountStatus error " + e.getMessage(), context.getResources().getString(R.string.error_spm_register_409, ""));
            }

        }

        /**
         * Runs on the main thread; the listener must be non-null, because it is called without a
         * check.
         */
        @Override
        protected void onPostExecute(AccountStatusResponse result) {
            listener.onResult(result);
        }
    }

}
