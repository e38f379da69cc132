/*
 * Names the OAuth providers, each carrying the display string that toString returns.
 */
package ch.sbb.spc;

/**
 * OAuth server provider
 */
public enum OAuthServer {
  SWISS_PASS("SwissPass"),
  ZVV("ZVV");

  private final String value;

  private OAuthServer(final String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
