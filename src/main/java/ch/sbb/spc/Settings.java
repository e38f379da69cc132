/*
 * Holds the client id, provider, app redirect URL and Environment of one OAuth client, plus the
 * server URLs derived from them. The constructor stores the four inputs and then calls setUrls.
 * setUrls picks a login host and an OAuth host for the environment and appends fixed paths,
 * several of which end in the client id. Getters expose the values, and the deprecated setters
 * overwrite single fields later. SettingsProvider stores instances as Gson JSON, so every field
 * here is part of the saved form.
 */
package ch.sbb.spc;

import ch.glue.fagime.util.HttpHelper;

public class Settings {

    private String tokenUrl;
    private String clientId;
    private String authorizeUrl;
    private String redirectUrl;
    private String userinfoUrl;
    private String refreshTokenUrl;
    private String tokenManagementUrl;
    private String accountManagementUrl;
    private String swissPassInfoUrl;
    private String abosInfoUrl;
    private String reauthenticateUrl;
    /**
     * Given by the caller and never derived, unlike redirectUrl, which setUrls builds on the OAuth
     * host.
     */
    private String redirectAppUrl;
    private String logoutUrl;
    private String registerUrl;
    private String ssoUrl;
    private String loginDataManagementUrl;
    private String contactFormUrl;
    private String provider;
    private String linkCardManagementUrl;
    /**
     * Selects the hosts in setUrls and must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    private Environment environment;

    public Settings(String clientId, String provider, String redirectAppUrl, Environment environment) {
        this.environment = environment;
        this.clientId = clientId;
        this.provider = provider;
        this.redirectAppUrl = redirectAppUrl;
        // Runs after clientId is assigned, because the redirect, token, refresh, authorize and
        // userinfo URLs all embed it.
        setUrls(environment);
    }

    /**
     * Each deprecated setter replaces only its own field. Setting a new client id here does not
     * rebuild the URLs already made from the old one.
     */
    @Deprecated
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Deprecated
    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    @Deprecated
    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Deprecated
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Deprecated
    public void setUserinfoUrl(String userinfoUrl) {
        this.userinfoUrl = userinfoUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getUserinfoUrl() {
        return userinfoUrl;
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    @Deprecated
    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    public String getTokenManagementUrl() {
        return tokenManagementUrl;
    }

    @Deprecated
    public void setTokenManagementUrl(String tokenManagementUrl) {
        this.tokenManagementUrl = tokenManagementUrl;
    }

    public String getAccountManagementUrl() {
        return accountManagementUrl;
    }

    @Deprecated
    public void setAccountManagementUrl(String accountManagementUrl) {
        this.accountManagementUrl = accountManagementUrl;
    }

    public String getSwissPassInfoUrl() {
        return swissPassInfoUrl;
    }

    @Deprecated
    public void setSwissPassInfoUrl(String swissPassInfoUrl) {
        this.swissPassInfoUrl = swissPassInfoUrl;
    }

    public String getAbosInfoUrl() {
        return abosInfoUrl;
    }

    @Deprecated
    public void setAbosInfoUrl(String abosInfoUrl) {
        this.abosInfoUrl = abosInfoUrl;
    }

    public String getReauthenticateUrl() {
        return reauthenticateUrl;
    }

    @Deprecated
    public void setReauthenticateUrl(String reauthenticateUrl) {
        this.reauthenticateUrl = reauthenticateUrl;
    }

    public String getRedirectAppUrl() {
        return redirectAppUrl;
    }

    @Deprecated
    public void setRedirectAppUrl(String redirectAppUrl) {
        this.redirectAppUrl = redirectAppUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    @Deprecated
    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    @Deprecated
    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    @Deprecated
    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    public String getLoginDataManagementUrl() {
        return loginDataManagementUrl;
    }

    @Deprecated
    public void setLoginDataManagementUrl(String loginDataManagementUrl) {
        this.loginDataManagementUrl = loginDataManagementUrl;
    }

    public String getContactFormUrl() {
        return contactFormUrl;
    }

    @Deprecated
    public void setContactFormUrl(String contactFormUrl) {
        this.contactFormUrl = contactFormUrl;
    }

    public String getProvider() {
        return provider;
    }

    @Deprecated
    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getLinkCardManagementUrl() {
        return linkCardManagementUrl;
    }

    @Deprecated
    public void setLinkCardManagementUrl(String linkCardManagementUrl) {
        this.linkCardManagementUrl = linkCardManagementUrl;
    }

    public Environment getEnvironment() {
        return environment;
    }

    private void setUrls(Environment environment) {
        // Both hosts go through HttpHelper.resolveUrl before any path is appended; an environment
        // with no case passes "" to it.
        String hostLogin = HttpHelper.resolveUrl(hostLogin(environment));
        String hostAuth = HttpHelper.resolveUrl(hostOAuth(environment));

        // Client-specific endpoints on the OAuth host; for example, client id "app1" gives a token
        // URL ending in /tokens/app1 and a refresh URL ending in /refresh/app1.
        this.redirectUrl = hostAuth + "/authorize/" + clientId;
        this.tokenUrl = hostAuth + "/tokens/" + clientId;
        this.refreshTokenUrl = hostAuth + "/refresh/" + clientId;

        // The remaining URLs use the login host. Only authorize and userinfo carry the client id;
        // the logout, profile, info, register and contact paths do not depend on it.
        this.authorizeUrl = hostLogin + "/oevlogin/oauth2/" + clientId;
        this.userinfoUrl = hostLogin + "/oev-oauth/oauth2-resource/" + clientId + "/userinfo";
        this.logoutUrl = hostLogin + "/oev-oauth/logout";
        this.reauthenticateUrl = hostLogin + "/oev-oauth/oauth2-password-check";
        this.ssoUrl = hostLogin + "/oev-oauth-restricted";
        this.registerUrl = hostLogin + "/register";
        this.tokenManagementUrl = hostLogin + "/oev-oauth/oauth2-manage";
        this.accountManagementUrl = hostLogin + "/profile";
        this.loginDataManagementUrl = hostLogin + "/profile/login-data";
        this.linkCardManagementUrl = hostLogin + "/profile/link-card";
        this.swissPassInfoUrl = hostLogin + "/info/swisspass";
        this.abosInfoUrl = hostLogin + "/info/abos";
        this.contactFormUrl = hostLogin + "/contact";
    }

    /**
     * Private, so the OAuth host for each environment cannot be replaced by a subclass, unlike
     * hostLogin.
     */
    private String hostOAuth(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return "https://authmodule.oauth.travelcard.example";
            case INTEGRATION:
                return "https://authmodule-inte.oauth.travelcard.example";
            case DEVELOPMENT:
                return "https://authmodule-test.oauth.travelcard.example";
            default:
                return "";
        }
    }

    /**
     * Protected, so a subclass may override the login host. setUrls calls it while the constructor
     * runs, before any subclass fields are assigned.
     */
    protected String hostLogin(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return "https://www.travelcard.example";
            case INTEGRATION:
                return "https://www-int.travelcard.example";
            case DEVELOPMENT:
                return "https://www-test.travelcard.example";
            default:
                return "";
        }
    }
}
