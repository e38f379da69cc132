/*
 * A bare activity stands in for QuaberenActivity. onCreate gives it only a FrameLayout with the
 * fragment container id, show places a fragment there through the back stack and runs the
 * transaction at once, and each fragment callback appends one entry to calls. Callbacks that carry
 * an object store that object, and the others store a String tag. Tests drive a fragment and then
 * read how it ended with last(type).
 */
package ch.glue.fagime.quaberen;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment4;
import ch.glue.fagime.fragment.quaberen.QuaberenPastTravelDaysFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenPhoneRegistrationFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStationSelectionFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStatusFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassLinkFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassUnlinkFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenTravelDayFragment;
import ch.glue.fagime.model.quaberen.QuaberenJourney;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the quaberen fragments in the container QuaberenActivity gives them, and records what
 * they hand to their host (QuaberenActivity's callbacks), for the test to carry on as
 * QuaberenActivity does.
 */
public class QuaberenTestHost extends AppCompatActivity implements
        QuaberenStatusFragment.Callback,
        QuaberenStationSelectionFragment.Callback,
        QuaberenPastTravelDaysFragment.Callback,
        QuaberenTravelDayFragment.Callback,
        QuaberenSwissPassLinkFragment.Callback,
        QuaberenSwissPassUnlinkFragment.Callback,
        QuaberenIntroFragment4.Callback,
        QuaberenPhoneRegistrationFragment.Callback {

    /**
     * Records the callbacks in call order; entries may be null, since onShowTicket and
     * onStationSelected store nullable arguments.
     */
    final List<Object> calls = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place for the views the fragments inflate.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container that show replaces fragments in.
        container.setId(R.id.quaberen_fragment_container);
        setContentView(container);
    }

    /**
     * Shows the fragment in the container as QuaberenActivity does (FragmentHelper.showFragmentInContainer).
     */
    void show(Fragment fragment) {
        // Tagged and put on the back stack under the class's simple name, so back() returns to the
        // previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.quaberen_fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
        // Runs the commit at once, so requireView works on the fragment as soon as show returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    void back() {
        // An immediate pop, so the previous fragment is back before the next statement runs.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @SuppressWarnings("unchecked")
    <T> T last(Class<T> type) {
        // Searches from the newest entry, so the most recent call of a type wins; null entries
        // never match isInstance.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (type.isInstance(calls.get(i))) {
                return (T) calls.get(i);
            }
        }
        // Null when no call of that type was recorded, which the waitFor conditions compare with
        // equals without throwing.
        return null;
    }

    @Override
    public void onShowTicket(@Nullable Track currentTrack) {
        calls.add(currentTrack);
    }

    @Override
    public void onOpenLocationSettings() {
        calls.add("openLocationSettings");
    }

    @Override
    public void onStationSelected(int targetId, @Nullable Station station) {
        // targetId is dropped; only the station, which may be null, is recorded.
        calls.add(station);
    }

    @Override
    public void onStationSelectionCanceled(int targetId) {
        calls.add("stationSelectionCanceled");
    }

    @Override
    public void onShowTravelDay(@NonNull TravelDay travelDay) {
        calls.add(travelDay);
    }

    @Override
    public void onShowJourney(@NonNull QuaberenJourney journey) {
        calls.add(journey);
    }

    @Override
    public void onLinkSwissPassSuccess(@NonNull String swissPassNumber) {
        calls.add("linked " + swissPassNumber);
    }

    @Override
    public void onLinkSwissPassError(Throwable throwable) {
        // Link errors and unlink errors both store the bare Throwable, so last(Throwable.class)
        // cannot tell them apart.
        calls.add(throwable);
    }

    @Override
    public void onUnlinkSwissPassSuccess(@NonNull String swissPassNumber) {
        calls.add("unlinked " + swissPassNumber);
    }

    @Override
    public void onUnlinkSwissPassError(Throwable throwable) {
        calls.add(throwable);
    }

    @Override
    public void onReadQuaberenTermsOfService() {
        calls.add("readTermsOfService");
    }

    @Override
    public void onLetsGo() {
        calls.add("letsGo");
    }

    @Override
    public void onPhoneNumberRegistrationSuccess(@NonNull String phoneNumber) {
        calls.add("registered " + phoneNumber);
    }

    @Override
    public void onPhoneNumberRegistrationError() {
        calls.add("registrationError");
    }

    @Override
    public void onPhoneNumberRegistrationCanceled() {
        calls.add("registrationCanceled");
    }
}
