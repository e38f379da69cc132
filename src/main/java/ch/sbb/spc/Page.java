package ch.sbb.spc;

/**
 * Pages of the SwissPassContainer.
 */
public enum Page {
  /**
   * Account management page.
   */
  ACCOUNT_MANAGEMENT,
  /**
   * Token management page.
   */
  TOKEN_MANAGEMENT,
  /**
   * Login data management page.
   */
  LOGIN_DATA_MANAGEMENT,
  /**
   * Card linking page.
   */
  LINK_CARD_MANAGEMENT,
  /**
   * Displays the info page for the SwissPass.
   */
  INFO_SWISSPASS,
  /**
   * Displays the info page for the Abos.
   */
  INFO_ABOS,
  /**
   * Displays the contact form.
   */
  CONTACT_FORM

}
