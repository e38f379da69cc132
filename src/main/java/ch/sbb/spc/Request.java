package ch.sbb.spc;

import java.util.UUID;

/**
 * Used to pass all the needed data and objects to a handler.
 * You should provide a settings instance implementing the {@link Settings} interface,
 * the Scope, the RequestListener to get the result and for SwissPass the {@link Page} to be called.
 */
class Request {
  private Settings settings;

  private RequestListener requestListener;
  private RequestType requestType;

  /**
   * Stays null unless the Page constructor is used.
   */
  private Page page;

  /**
   * Stays null unless a Scope constructor or setScope supplies one.
   */
  private Scope scope;

  private boolean forceRefresh = false;
  /**
   * A new random id is made for each instance and never changes afterwards.
   */
  private String requestId = UUID.randomUUID().toString();

  /**
   * Password is the default unless the reauthentication constructor is used.
   */
  private ReauthenticationMethod reauthenticationMethod = ReauthenticationMethod.PASSWORD;
  private String screenLockInfoText;

  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener) {
    this.requestType = requestType;
    this.settings = settings;
    this.requestListener = requestListener;
  }

  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   * @param forceRefresh
   *          boolean parameter to force the refresh token.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener, boolean forceRefresh) {
    // Each overload calls the base constructor and then sets one optional field; Scope with
    // forceRefresh is the only combined form.
    this(requestType, settings, requestListener);
    this.forceRefresh = forceRefresh;
  }

  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   * @param page
   *          Page of the SwissPassContainer.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener, Page page) {
    this(requestType, settings, requestListener);
    this.page = page;
  }

  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   * @param reauthenticationMethod
   *          the method used to reauthenticate the user.
   * @param screenLockInfoText
   *          the text shown to the user during reauthentication.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener,
                 ReauthenticationMethod reauthenticationMethod, String screenLockInfoText) {
    this(requestType, settings, requestListener);
    this.reauthenticationMethod = reauthenticationMethod;
    // Only this constructor sets screenLockInfoText; it is null otherwise.
    this.screenLockInfoText = screenLockInfoText;
  }


  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   * @param scope
   *          the scope needed for oauth.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener, Scope scope) {
    this(requestType, settings, requestListener);
    this.scope = scope;
  }

  /**
   * Create a request.
   *
   * @param requestType
   *          the type of the request to be performed (login, logout).
   * @param settings
   *          instance implementing the {@link Settings} interface.
   * @param requestListener
   *          instance implementing the {@link RequestListener} interface to get the result.
   * @param scope
   *          the scope needed for oauth.
   * @param forceRefresh
   *          boolean parameter to force the refresh token.
   */
  public Request(RequestType requestType, Settings settings, RequestListener requestListener, Scope scope, boolean forceRefresh) {
    // Chains through the Scope overload so scope is set before forceRefresh.
    this(requestType, settings, requestListener, scope);
    this.forceRefresh = forceRefresh;
  }

  public Settings getSidSettings() {
    return this.settings;
  }

  public RequestListener getRequestListener() {
    return this.requestListener;
  }

  public RequestType getRequestType() {
    return requestType;
  }

  public String getRequestId() {
    return requestId;
  }

  public boolean isForceRefresh() {
    return forceRefresh;
  }

  public Page getPage() {
    return page;
  }

  public Scope getScope() {
    return scope;
  }


  /**
   * Replaces the reference; the previous Scope object is not changed.
   */
  public void setScope(Scope scope) {
    this.scope = scope;
  }

  public ReauthenticationMethod getReauthenticationMethod() {
    return reauthenticationMethod;
  }

  public void setReauthenticationMethod(ReauthenticationMethod reauthenticationMethod) {
    this.reauthenticationMethod = reauthenticationMethod;
  }

  public String getScreenLockInfoText() {
    return screenLockInfoText;
  }

  /**
   * Represents the types of the requests.
   */
  enum RequestType {
    LOGIN,
    LOGOUT,
    TOKEN,
    USERINFO,
    SWISSPASS_PAGE,
    REAUTHENTICATE,
    REGISTER,
    FILL_USERINFO
  }
}
