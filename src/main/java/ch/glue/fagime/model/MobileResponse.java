/*
 * Pairs an optional MobileError with an optional parsed JsonParselable response. The two are set
 * and read independently, and nothing here makes them exclusive.
 */
package ch.glue.fagime.model;

public class MobileResponse {

    private MobileError error;
    private JsonParselable response;

    public void setMobileError(MobileError error) {
        this.error = error;
    }

    public void setResponse(JsonParselable response) {
        this.response = response;
    }

    public JsonParselable getResponse() {
        return response;
    }

    public MobileError getError() {
        return error;
    }
}
