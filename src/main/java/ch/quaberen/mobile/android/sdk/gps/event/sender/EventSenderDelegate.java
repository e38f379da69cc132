/*
 * Sends a broadcast with the SEND_EVENTS action to whatever is registered for it, through the
 * Context the caller passes in.
 */
package ch.quaberen.mobile.android.sdk.gps.event.sender;

import android.content.Context;
import android.content.Intent;

public class EventSenderDelegate {

    public static final String SEND_EVENT_ACTION_BROADCAST = "ch.quaberen.mobile.android.sdk.event.SEND_EVENTS";

    public void sendBroadcast(Context context) {
        context.sendBroadcast(new Intent(SEND_EVENT_ACTION_BROADCAST));
    }
}
