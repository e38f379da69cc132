/*
 * Shows a menu list that is filled from a cache and refreshed from a backend. onCreate wraps one
 * list instance in a MenuAdapter, and onCreateView starts a MenuTask only while that list is
 * empty. The task first fills the list from MenuCache on the UI thread, then fetches the menu in
 * the background; a changed, non-empty result is stored in the cache and swapped into the list.
 * The task holds the fragment only through a weak reference, so each step returns early once the
 * fragment is gone. The fragment registers itself as the list's item click listener.
 */
package ch.glue.fagime.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.MenuAdapter;
import ch.glue.fagime.model.MenuItem;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.MenuCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class MenuFragment extends BaseMenu {
    private static final String TAG = MenuFragment.class.getSimpleName();

    // Menu version to use when talking to webplattform backend
    public static final String MENU_VERSION = "6";

    /**
     * The same instance is handed to the adapter, so update changes it in place and then notifies
     * the adapter.
     */
    private List<MenuItem> menuItemList;
    private MenuAdapter adapter;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    private static MenuItem getFeedbackItem() {
        MenuItem mi = new MenuItem();
        mi.setLink("/feedback");
        mi.setTitle("Feedback");
        return mi;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created only once per instance, so entries already loaded stay when onCreate
        // runs again.
        if (null == menuItemList) {
            menuItemList = new ArrayList<>();
        }

        adapter = new MenuAdapter(getActivity(), R.layout.menu_list, menuItemList);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);

        // Set the adapter
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // A filled list means the menu has already loaded, so recreating the view does not fetch
        // it again.
        if (menuItemList.isEmpty()) {
            new MenuTask(this).execute();
        }

        return view;
    }

    private static class MenuTask extends AsyncTask<Void, List<MenuItem>, List<MenuItem>> {
        final HttpHelper httpHelper = new HttpHelper("https://transit-backend.example/webplattform/mobile/geo/menu");
        /**
         * The weak reference lets the fragment be collected while a request is still running.
         */
        final WeakReference<MenuFragment> menuFragmentWeakReference;

        private MenuTask(MenuFragment fragment) {
            menuFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            MenuFragment fragment = menuFragmentWeakReference.get();
            if (null == fragment) {
                return;
            }

            FragmentActivity activity = fragment.getActivity();

            // Try to retrieve list from cache first
            List<MenuItem> cachedMenuItems = MenuCache.get(activity);

            // Icons are decoded before the cached items are shown; items are displayed only if the
            // cache holds any.
            for (MenuItem mi : cachedMenuItems) {
                mi.decodeIcon(activity);
            }

            if (!cachedMenuItems.isEmpty()) {
                update(cachedMenuItems);
            } else {
                Logger.w(TAG, "Menu cache empty");
            }
        }

        @Override
        protected List<MenuItem> doInBackground(Void... values) {
            MenuFragment fragment = menuFragmentWeakReference.get();
            if (null == fragment) {
                return null;
            }

            FragmentActivity activity = fragment.getActivity();

            // The cache is read again here so the fresh menu can be compared with it.
            List<MenuItem> cachedMenuItems = MenuCache.get(activity);

            HashMap<String, String> params = new HashMap<>();
            params.put("menuversion", MenuFragment.MENU_VERSION);
            String json = httpHelper.doGet(params);

            List<MenuItem> freshMenuItems = null;
            if (null != json) {
                freshMenuItems = JsonHelper.readMenu(json);
            }

            // Returns null, so no update happens, when the request or parsing yields nothing or an
            // empty list, or when the fresh menu equals the cached one.
            if ((null == freshMenuItems) || freshMenuItems.isEmpty() || cachedMenuItems.equals(freshMenuItems)) {
                return null;
            }

            MenuCache.set(activity, (ArrayList<MenuItem>) freshMenuItems);

            for (MenuItem mi : freshMenuItems) {
                mi.decodeIcon(activity);
            }
            return freshMenuItems;
        }

        @Override
        protected void onPostExecute(List<MenuItem> result) {
            update(result);
        }

        private void update(List<MenuItem> result) {
            MenuFragment fragment = menuFragmentWeakReference.get();
            if (null == fragment) {
                return;
            }

            // A null or empty result leaves the entries already shown in place.
            if ((null != result) && !result.isEmpty()) {
                fragment.menuItemList.clear();
                fragment.menuItemList.addAll(result);
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }
}
