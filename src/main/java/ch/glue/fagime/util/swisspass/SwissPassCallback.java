/*
 * Declares the listener that receives a SwissPass response on the main thread.
 */
package ch.glue.fagime.util.swisspass;

import ch.sbb.spc.Response;

public interface SwissPassCallback
{
    void onSwissPassResponse(Response response);
}
