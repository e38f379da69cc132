/*
 * Works out the two service URLs from an Environment once, in the constructor, and keeps the
 * environment and a token provider class name beside them. The getters return these cached values,
 * and the deprecated setters can overwrite the derived URLs afterwards.
 */
package ch.sbb.spc;

import ch.glue.fagime.util.HttpHelper;

class SwissPassMobileSettings {

    private String swissPassMobileBaseUrl;
    private String swissPassMobileAgbUrl;

    private String tokenProviderClassName;

    private Environment environment;

    /**
     * A null environment throws NullPointerException when setSwissPassMobileUrls switches on it.
     */
    SwissPassMobileSettings(Environment environment) {
        this.environment = environment;
        setSwissPassMobileUrls(environment);
    }

    String getSwissPassMobileBaseUrl() {
        return swissPassMobileBaseUrl;
    }

    @Deprecated
    void setSwissPassMobileBaseUrl(String swissPassMobileBaseUrl) {
        this.swissPassMobileBaseUrl = swissPassMobileBaseUrl;
    }

    String getSwissPassMobileAgbUrl() {
        return swissPassMobileAgbUrl;
    }

    @Deprecated
    void setSwissPassMobileAgbUrl(String swissPassMobileAgbUrl) {
        this.swissPassMobileAgbUrl = swissPassMobileAgbUrl;
    }

    String getTokenProviderClassName() {
        return tokenProviderClassName;
    }

    void setTokenProviderClassName(String tokenProviderClassName) {
        this.tokenProviderClassName = tokenProviderClassName;
    }

    final Environment getEnvironment() {
        return environment;
    }

    /**
     * The AGB URL is the login host with "/swisspassmobile-agb" appended, and the base URL uses a
     * proxy host picked per environment; both go through HttpHelper.resolveUrl.
     */
    private void setSwissPassMobileUrls(Environment environment) {
        swissPassMobileAgbUrl = HttpHelper.resolveUrl(hostLogin(environment)) + "/swisspassmobile-agb";

        String host;
        switch (environment) {
            case INTEGRATION:
                host = "spm-novaproxy-int";
                break;
            case DEVELOPMENT:
                host = "spm-novaproxy-dev";
                break;
            case PRODUCTION:
                host = "spm-novaproxy";
                break;
            // Any environment not listed falls back to the development proxy host.
            default:
                host = "spm-novaproxy-dev";
                break;
        }
        swissPassMobileBaseUrl = HttpHelper.resolveUrl("https://" + host + ".app.rail-operator.example/swisspassmobile");
    }

    private String hostLogin(Environment environment) {
        switch (environment) {
            case INTEGRATION:
                return "https://www-int.transit-pass.example";
            case DEVELOPMENT:
                return "https://www-test.transit-pass.example";
            case PRODUCTION:
                return "https://www.transit-pass.example";
            // For an environment not listed the host is empty, so the AGB URL is whatever
            // resolveUrl returns for "" with the path appended.
            default:
                return "";
        }
    }

}
