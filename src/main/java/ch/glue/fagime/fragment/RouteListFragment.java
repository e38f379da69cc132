/*
 * Lists routes with their courses, fetched once from the routes service, and opens a course screen
 * when a direction is chosen. courseList and the adapter are created in onCreate and kept in
 * fields. When only the view is recreated, for example on return from the back stack, the existing
 * list is shown again, and a fetch starts only while the list is empty. Tapping a row toggles its
 * extension view. The background task fills the list in place and then hides the progress bar.
 */
package ch.glue.fagime.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.RouteListAdapter;
import ch.glue.fagime.model.Course;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteCourse;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RouteListFragment extends Fragment implements AdapterView.OnItemClickListener, RouteListAdapter.OnDirectionClickListener {
    private ProgressBar progressBar;
    private RouteListAdapter adapter;

    private List<RouteCourse> courseList;

    public static RouteListFragment newInstance() {
        return new RouteListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps an existing list if onCreate runs again on the same instance, so already fetched
        // routes are not lost.
        if (courseList == null) {
            courseList = new ArrayList<>();
        }
        adapter = new RouteListAdapter(getActivity(), R.layout.routes_list, courseList);
        adapter.setOnDirectionClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.routes_fragment, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        final ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        // A failed fetch leaves the list empty, so the next view creation retries.
        if (courseList.isEmpty()) {
            new FetchTask(this).execute();
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isShown is also false when an ancestor is hidden, in which case the tap makes the
        // extension visible.
        final View extend = view.findViewById(R.id.extend);
        extend.setVisibility(extend.isShown() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDirectionClick(Route route, Course course) {
        // open menu fragment
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.menu_container, CourseFragment.newInstance(route, course))
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    /**
     * Holds the fragment weakly so the request does not keep it in memory. It writes its result
     * straight into the fragment's list and adapter fields.
     */
    private static class FetchTask extends AsyncTask<Void, Void, List<RouteCourse>> {
        final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/routes?agency=000827");
        final WeakReference<RouteListFragment> fragmentRef;

        private FetchTask(RouteListFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final RouteListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<RouteCourse> doInBackground(Void... voids) {
            // No parameter map is passed; the request uses the endpoint as given.
            final String json = httpHelper.doGet(null);
            List<RouteCourse> courseList = null;
            if (json != null) {
                courseList = JsonHelper.readRouteCourses(json);
            }
            return courseList;
        }

        @Override
        protected void onPostExecute(List<RouteCourse> courseList) {
            final RouteListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // A null result leaves the current list untouched, and the progress bar is hidden in
            // either case.
            if (courseList != null) {
                fragment.courseList.clear();
                fragment.courseList.addAll(courseList);
                fragment.adapter.notifyDataSetChanged();
            }
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
