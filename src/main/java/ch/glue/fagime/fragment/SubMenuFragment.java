/*
 * Shows one menu entry's title with its sub-entries as a list and leaves item clicks to BaseMenu.
 * newInstance stores the MenuItem as an argument, and onCreateView reads it back from there, so
 * instances must be built through newInstance.
 */
package ch.glue.fagime.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.MenuAdapter;
import ch.glue.fagime.model.MenuItem;

public class SubMenuFragment extends BaseMenu {
    public static SubMenuFragment newInstance(MenuItem menuItem) {
        SubMenuFragment fragment = new SubMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("menuItem", menuItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sub_menu_fragment, container, false);
        // Read on every view creation, so the title and list are rebuilt from the arguments after
        // re-creation.
        MenuItem menuItem = getArguments().getParcelable("menuItem");
        TextView titleTV = (TextView) v.findViewById(R.id.title);
        titleTV.setText(menuItem.getTitle());
        ListView lv = (ListView) v.findViewById(R.id.listView);
        MenuAdapter adapter = new MenuAdapter(getActivity(), R.layout.menu_list, menuItem.getSubItems(), true);
        lv.setAdapter(adapter);
        // This fragment is passed as the listener, so clicks on sub-items go through BaseMenu's
        // handling.
        lv.setOnItemClickListener(this);
        return v;
    }


}
