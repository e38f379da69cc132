package ch.glue.fagime.model;

import android.os.Parcelable;

import java.util.List;

/**
 * A station or a route with the messages that affect it. The kinds are StationDisruption and
 * RouteDisruption.
 */
public interface Disruption extends Parcelable {

    List<Message> getMessages();
}
