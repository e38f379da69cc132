package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.DepartureFragment;
import ch.glue.fagime.model.Station;

/**
 * Job 6 on the start screen: a favorite station's next three departures (DepartureFragment, as
 * RoutingWidget adds it and updates it once shown).
 * <p>
 * Waits in src/test/pending until MainActivity compiles.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureFragmentTest extends TimetableTest {

    @Test
    public void showsTheNextThreeDeparturesOfAStation() {
        Station gare = new Station();
        gare.setHid("8577737");
        gare.setName("Fribourg, Gare");
        gare.setVehicleId(1);
        DepartureFragment fragment = DepartureFragment.newInstance(gare, "Favorite");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.updateFragment();
        settle();

        View view = fragment.getView();
        assertEquals("Fribourg, Gare", ((TextView) view.findViewById(R.id.departure_name)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.pb_frag_dep).getVisibility());
        ListView list = view.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        String[] times = {"10:15", "10:30", "10:45"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(times[i], ((TextView) row.findViewById(R.id.time)).getText().toString());
            assertEquals("Granges-Paccot, Portes-de-Fribourg", ((TextView) row.findViewById(R.id.direction)).getText().toString());
        }
    }
}
