/*
 * Shows traffic information groups in a drag-sortable list and keeps the user's chosen order
 * across loads. Creating the view starts a TrafficInfoTask, whose result arrives in
 * onTrafficInfoReceived, where groups are sorted by the group keys saved in SharedPreferences and
 * handed to the adapter. Each drop moves a group in the adapter and writes the whole current key
 * order back through encodeStringList. A row click opens the details fragment with that group's
 * routes and the shared message map. The context that the preferences need is set in onCreateView,
 * so loading and saving must happen after the view exists.
 */
package ch.glue.fagime.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.TrafficInfoGroupAdapter;
import ch.glue.fagime.dslv.DragSortListView;
import ch.glue.fagime.model.TrafficInfo;
import ch.glue.fagime.model.TrafficInfoGroup;
import ch.glue.fagime.model.TrafficInfoMessage;
import ch.glue.fagime.model.TrafficInfoRoute;
import ch.glue.fagime.task.TrafficInfoTask;
import ch.glue.fagime.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List fragment for showing traffic information.
 * It allows the user to arrange the rows according to his wishes (drag & drop) and saves the
 * chosen order.
 */
public class TrafficInfoListFragment extends Fragment implements
        AdapterView.OnItemClickListener, DragSortListView.DropListener, TrafficInfoTask.Callback {

    private static final String TAG = TrafficInfoListFragment.class.getSimpleName();
    /**
     * Preferences file holding only the encoded group order; KEY_GROUP_KEYS is its single entry.
     */
    private static final String SHARED_PREFS_FILE_NAME = "fg_groups";
    private static final String KEY_GROUP_KEYS = "group_keys";

    private Context applicationContext;
    private ProgressBar progressBar;
    /**
     * Last result passed to onTrafficInfoReceived, kept so a row click can read the message map;
     * null if the task gave nothing.
     */
    private TrafficInfo trafficInfo;
    private TrafficInfoGroupAdapter groupAdapter;

    public static TrafficInfoListFragment newInstance() {
        return new TrafficInfoListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no list and outlives view recreation; onTrafficInfoReceived
        // fills it later with setGroupList.
        groupAdapter = new TrafficInfoGroupAdapter(null);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Application context is kept for loading SharedPreferences for the drag & drop feature
        applicationContext = inflater.getContext().getApplicationContext();

        View view = inflater.inflate(R.layout.fragment_traffic_info_list, container, false);
        progressBar = view.findViewById(R.id.traffic_info_list_progress_bar);
        DragSortListView listView = view.findViewById(R.id.traffic_info_list_view);

        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(this);
        listView.setDropListener(this);

        progressBar.setVisibility(View.VISIBLE);
        // The task is started each time the view is created, and its result comes back through
        // onTrafficInfoReceived.
        new TrafficInfoTask(this).execute();
        return view;
    }

    @Override
    public void onTrafficInfoReceived(@Nullable TrafficInfo trafficInfo) {
        progressBar.setVisibility(View.GONE);
        this.trafficInfo = trafficInfo;
        // A null result gives an empty list, so the adapter is cleared instead of left with old
        // rows.
        List<TrafficInfoGroup> groupList = trafficInfo != null
                ? trafficInfo.getGroups()
                : new ArrayList<TrafficInfoGroup>(0);
        final List<String> sortedKeyList = loadGroupKeys();
        // Groups whose key is saved come first in saved order, and unsaved ones follow;
        // Collections.sort is stable, so these keep their received order. Example: saved [B, A]
        // with groups [A, C, B] gives [B, A, C].
        Collections.sort(groupList, new Comparator<TrafficInfoGroup>() {
            @Override
            public int compare(TrafficInfoGroup obj1, TrafficInfoGroup obj2) {
                String key1 = obj1.getKey();
                String key2 = obj2.getKey();
                int pos1 = sortedKeyList.indexOf(key1);
                int pos2 = sortedKeyList.indexOf(key2);
                if (pos1 >= 0) {
                    if (pos2 >= 0) {
                        return Integer.compare(pos1, pos2);
                    } else {
                        return -1;
                    }
                } else if (pos2 >= 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        groupAdapter.setGroupList(groupList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrafficInfoGroup item = (TrafficInfoGroup) parent.getItemAtPosition(position);
        String title = item.getName();
        List<TrafficInfoRoute> routes = item.getRoutes();
        // The details factory takes an ArrayList and a HashMap, so other list or map types are
        // copied into those types first.
        ArrayList<TrafficInfoRoute> routeList = routes instanceof ArrayList
                ? (ArrayList<TrafficInfoRoute>) routes
                : new ArrayList<TrafficInfoRoute>(routes);
        Map<String, TrafficInfoMessage> messages = this.trafficInfo.getMessages();
        HashMap<String, TrafficInfoMessage> messageMap = messages instanceof HashMap
                ? (HashMap<String, TrafficInfoMessage>) messages
                : new HashMap<String, TrafficInfoMessage>(messages);
        Fragment fragment = TrafficInfoDetailsFragment.newInstance(title, routeList, messageMap);
        openFragment(fragment);
    }

    private void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // The details fragment replaces the content of menu_container and is put on the back
            // stack, so Back returns to this list.
            fragmentManager.beginTransaction()
                    .replace(R.id.menu_container, fragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            Logger.e(TAG, "No fragment manager found, cannot replace fragment in container view");
        }
    }


    @Override
    public void drop(int from, int to) {
        Logger.d(TAG, "drop(from = " + from + ", to = " + to + ")");
        // Dropping a row on its own place changes nothing, so neither the adapter nor the
        // preferences are touched.
        if (from != to) {
            TrafficInfoGroup item = (TrafficInfoGroup) groupAdapter.getItem(from);
            if (item != null) {
                Logger.d(TAG, "Moving group " + item.getName() + " from " + from + " to " + to);
                groupAdapter.moveGroup(from, to, item);
                // Saves the full adapter order after each move, not only the moved key, so the
                // stored list always mirrors what is shown.
                saveGroupKeys();
            }
        }
    }

    private void saveGroupKeys() {
        // apply() writes in the background; the catch only logs, so a failed save just leaves the
        // previous order stored.
        SharedPreferences prefs = applicationContext.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        List<TrafficInfoGroup> itemList = groupAdapter.getGroupList();
        ArrayList<String> keyList = new ArrayList<>();
        for (TrafficInfoGroup group : itemList) {
            keyList.add(group.getKey());
        }
        String encKeyList = encodeStringList(keyList);
        try {
            prefs.edit().putString(KEY_GROUP_KEYS, encKeyList).apply();
        } catch (Exception ex) {
            Logger.e(TAG, "Failed to save encoded group keys!", ex);
        }
    }

    @NonNull
    private List<String> loadGroupKeys() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // With nothing stored, the default "." decodes to an empty list, so no group has a saved
        // position.
        String encKeyList = prefs.getString(KEY_GROUP_KEYS, ".");
        List<String> list = decodeString(encKeyList);
        return list != null ? list : new ArrayList<String>(0);
    }

    @NonNull
    private String encodeStringList(@Nullable ArrayList<String> keyList) {
        // Every string becomes four letters from 'a' to 'p', one for each 4-bit nibble of each
        // char, from the highest nibble down; null is written as 'x', an empty string as '_',
        // entries are joined by ',' and the whole thing ends with '.'. Example: ["A", "B"] gives
        // "aaeb,aaec.".
        if (keyList == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        final int size = keyList.size();
        for (int idx = 0; idx < size; ++idx) {
            if (idx > 0) {
                builder.append(',');
            }
            String str = keyList.get(idx);
            if (str == null) {
                builder.append('x');
            } else if (str.isEmpty()) {
                builder.append('_');
            } else {
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    builder.append((char) (((c & 0xF000) >>> 12) + (int) 'a'));
                    builder.append((char) (((c & 0x0F00) >>> 8) + (int) 'a'));
                    builder.append((char) (((c & 0x00F0) >>> 4) + (int) 'a'));
                    builder.append((char) ((c & 0x000F) + (int) 'a'));
                }
            }
        }
        return builder.append('.').toString();
    }

    @Nullable
    private List<String> decodeString(@Nullable String encString) {
        // Returns null for null or empty input, which loadGroupKeys turns into an empty list.
        if (encString == null || encString.isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        StringBuilder builder = null;
        int pos = 0;
        final int len = encString.length();
        while (pos < len) {
            char c = encString.charAt(pos++);
            // A letter from 'a' to 'p' begins a four-letter group rebuilding one char; the three
            // following chars are read without a length check, so the input must come from
            // encodeStringList.
            if (c >= 'a' && c <= 'p') {
                if (builder == null) {
                    builder = new StringBuilder();
                }
                builder.append((char) ((c - 'a') << 12
                        | (encString.charAt(pos++) - 'a') << 8
                        | (encString.charAt(pos++) - 'a') << 4
                        | (encString.charAt(pos++) - 'a')));
            } else if (c == 'x') {
                // 'x' and '_' add their entry at once and leave the builder null, so the ',' or
                // '.' after them adds nothing more.
                result.add(null);
            } else if (c == '_') {
                result.add("");
            } else if ((c == ',' || c == '.') && builder != null) {
                result.add(builder.toString());
                builder = null;
            }
        }
        return result;
    }

}
