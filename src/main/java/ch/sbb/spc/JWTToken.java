package ch.sbb.spc;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;

/**
 * Parsed from the payload segment only; the header and signature segments are not used.
 */
public class JWTToken {

  @SerializedName("sub")
  private String sub;

  @SerializedName("aud")
  private String aud;

  /**
   * Numeric claims are Long so that a claim missing from the payload stays null.
   */
  @SerializedName("auth_time")
  private Long authTime;

  @SerializedName("iss")
  private String iss;

  @SerializedName("exp")
  private Long exp;

  @SerializedName("iat")
  private Long iat;

  public String getSub() {
    return sub;
  }

  public String getAud() {
    return aud;
  }

  public Long getAuthTime() {
    return authTime;
  }

  public String getIss() {
    return iss;
  }

  public Long getExp() {
    return exp;
  }

  public Long getIat() {
    return iat;
  }


  /**
   * Extract header of Jwt token
   *
   * @param jwtToken  jwtToken
   * @return  header (Base64 decoded)
   */
  private static String getHeader(final String jwtToken) {
    String header = "";

    if (jwtToken != null) {
      // A token without a dot gives one part; getPayload then returns empty.
      final String parts[] = jwtToken.split("\\.");
      header = base64Decode(parts[0]);
    }

    return header;
  }

  /**
   * Extract body of Jwt token
   *
   * @param jwtToken  jwtToken
   * @return  body (Base64 decoded)
   */
  private static String getPayload(final String jwtToken) {
    String payload = "";

    if (jwtToken != null) {
      final String parts[] = jwtToken.split("\\.");
      if (parts.length > 1) {
        try {
          payload = base64Decode(parts[1]);
        } catch (IllegalArgumentException ex) {
          payload = "";
        }
      }
    }

    return payload;
  }

  /**
   * Create new Jwt token
   *
   * @param token the encoded Jwt token
   * @return the parsed token, or null if the payload is empty or not valid JSON
   */
  public static JWTToken newJWTToken(final String token) {
    final String payload = getPayload(token);
    // A null token gives an empty payload, so the result is null.
    if (!StringUtils.isEmpty(payload)) {
      try {
        return new Gson().fromJson(payload, ch.sbb.spc.JWTToken.class);
      } catch (JsonSyntaxException ex) {
        return null;
      }
    }
    return null;
  }


  private static String base64Decode(final String base64) {
    // URL_SAFE matches the base64url encoding of JWT segments; input that is not valid Base64
    // throws IllegalArgumentException here.
    final byte[] dataArray = Base64.decode(base64, Base64.URL_SAFE);
    String content = "";
    if (dataArray != null) {
      try {
        content = new String(dataArray, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        // do nothing
      }
    }
    return content;
  }

}
