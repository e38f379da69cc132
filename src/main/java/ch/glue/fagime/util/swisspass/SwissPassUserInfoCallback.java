/*
 * Declares the listener that receives a user info response on the main thread.
 */
package ch.glue.fagime.util.swisspass;

import androidx.annotation.Nullable;

import ch.sbb.spc.UserInfoResponse;

public interface SwissPassUserInfoCallback
{
    void onSwissPassUserInfoResponse(@Nullable UserInfoResponse response);
}
