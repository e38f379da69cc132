/*
 * Shows the saved favorites in a drag-sort list and keeps that list, the stored favorites and the
 * favorites app widget in step. Every change (removal by swipe or adapter callback, reordering by
 * drag, undo) first updates the adapter, then writes the same change through FavoriteHelper, then
 * broadcasts a widget update. Tapping an entry opens the editor that matches its type, passing the
 * entry as an extra, and onResume reloads the list from storage so edits made there show on
 * return. A removal can be undone for five seconds through the undo view, which reinserts the item
 * at its old index.
 */
package ch.glue.fagime.activities.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.FavoriteAdapter;
import ch.glue.fagime.dslv.DragSortListView;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.HomeAddress;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class FavoritesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        FavoriteAdapter.FavoriteListenerCallback {

    // Constants
    private static final String TAG = FavoritesActivity.class.getSimpleName();

    // UI
    private DragSortListView dragSortListView;
    private TextView noFavoritesDefinedTextView;
    private View favoriteListFrameLayout;
    private View undoView;
    private TextView favoriteRearrangeInstructionsTextView;

    // data
    private FavoriteAdapter favoriteAdapter;
    /**
     * Loaded in onCreate and handed to the adapter; onResume refills this same object in place
     * instead of assigning a new list.
     */
    private ArrayList<IFavorite> favoriteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite);

        favoriteList = FavoriteHelper.getAllSavedFavorites(this);
        favoriteAdapter = new FavoriteAdapter(this, R.layout.favorite_list, favoriteList, this);

        undoView = findViewById(R.id.favorite_undo_button);
        noFavoritesDefinedTextView = findViewById(R.id.no_favorite_tv);
        favoriteListFrameLayout = findViewById(R.id.favorite_list_frame_layout);
        favoriteRearrangeInstructionsTextView = findViewById(R.id.favorite_instructions_rearrange);

        dragSortListView = findViewById(R.id.dslv);
        dragSortListView.setAdapter(favoriteAdapter);
        dragSortListView.setOnItemClickListener(this);
        dragSortListView.setDropListener(dropListener);
        dragSortListView.setRemoveListener(removeListener);

        findViewById(R.id.tab_more).setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume so that changes saved by the editor screens appear; clearing and
        // adding keeps the list object the adapter was given.
        favoriteList.clear();
        favoriteList.addAll(FavoriteHelper.getAllSavedFavorites(this));

        if (favoriteAdapter != null) {
            // refresh the adapter
            favoriteAdapter.notifyDataSetChanged();

            // dynamically change the height of the listview based on how many
            // elements are being shown
            setListViewHeightBasedOnChildren(dragSortListView);
        }

        // Uses the reloaded size to choose between the empty message and the list.
        updateViewVisibility(favoriteList.size());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    //////////////////////////////////////////////////
    //                                              //
    //      Callbacks from XML                      //
    //                                              //
    //////////////////////////////////////////////////

    public void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback received when someone taps on
     * the add favorite button.
     *
     * @param v View
     */
    public void addFavorite(View v) {
        Intent addFavoriteIntent = new Intent(this, AddFavoriteActivity.class);
        startActivity(addFavoriteIntent);
    }


    //////////////////////////////////////////////////
    //                                              //
    //      Callbacks from Favorite List            //
    //                                              //
    //////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.d(TAG, "onItemClick(position = " + position + ")");

        Object item = adapterView.getItemAtPosition(position);

        // The first matching instanceof branch wins, so the order of these checks decides which
        // editor opens if an item matches more than one type; items of none of these types are
        // ignored.
        if (item instanceof Query) {
            Intent addQueryFavoriteIntent = new Intent(this, AddQueryFavoriteActivity.class);
            addQueryFavoriteIntent.putExtra("query", (Serializable) item);
            startActivity(addQueryFavoriteIntent);
        } else if (item instanceof Address) {
            // Address entries open the geo-point editor under the "address" key, while plain
            // GeoPoints below use the "geopoint" key.
            Intent addAddressFavoriteIntent = new Intent(this, AddGeoPointFavoriteActivity.class);
            addAddressFavoriteIntent.putExtra("address", (Serializable) item);
            startActivity(addAddressFavoriteIntent);
        } else if (item instanceof Station) {
            Logger.d(TAG, "Starting AddStationFavoriteActivity");
            Intent addStationFavoriteIntent = new Intent(this, AddStationFavoriteActivity.class);
            addStationFavoriteIntent.putExtra("station", (Serializable) item);
            startActivity(addStationFavoriteIntent);
        } else if (item instanceof HomeAddress) {
            Intent addHomeFavoriteIntent = new Intent(this, AddTakeMeHomeFavoriteActivity.class);
            addHomeFavoriteIntent.putExtra("address", (Serializable) item);
            startActivity(addHomeFavoriteIntent);
        } else if (item instanceof GeoPoint) {
            Intent addGeoPointFavoriteIntent = new Intent(this, AddGeoPointFavoriteActivity.class);
            addGeoPointFavoriteIntent.putExtra("geopoint", (Serializable) item);
            startActivity(addGeoPointFavoriteIntent);
        }
    }

    @Override
    public void onRemoveFavorite(final IFavorite fav, final int which) {
        // The favorite passed in is not used; removal works from the index alone.
        removeFavorite(which);
    }

    private void removeFavorite(final int which) {

        // The item is fetched by index before removal so the undo listener can reinsert the same
        // object at the same position.
        final IFavorite removedListItem = favoriteAdapter.getItem(which);
        favoriteAdapter.remove(removedListItem);

        FavoriteHelper.removeSavedFavorite(this, removedListItem);

        AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);

        // dynamically change the height of the listview based on how many
        // elements are being shown
        setListViewHeightBasedOnChildren(dragSortListView);
        updateViewVisibility(favoriteList != null ? favoriteList.size() : 0);

        // Without an undo view the removal is final.
        if (undoView == null)
            return;

        undoView.setVisibility(View.VISIBLE);
        // A new listener replaces the previous one on each removal, so only the latest removed
        // item can be restored. Example: removing index 2 from [A,B,C,D] leaves [A,B,D], and undo
        // inserts C back at 2, giving [A,B,C,D].
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removedListItem != null) {
                    // add the element
                    favoriteAdapter.insert(removedListItem, which);

                    // Saved at the same index so the stored order matches the list again.
                    FavoriteHelper.saveFavorite(FavoritesActivity.this, removedListItem, which);

                    AppWidgetHelper.broadcastAppWidgetUpdateIntent(FavoritesActivity.this,
                            FavoritesWidget.class);

                    // dynamically change the height of the listview based on how many
                    // elements are being shown
                    setListViewHeightBasedOnChildren(dragSortListView);
                    updateViewVisibility(favoriteList != null ? favoriteList.size() : 0);

                    // hide the undoView.
                    undoView.setVisibility(View.GONE);
                }
            }
        });

        // hide the undoView in 5 seconds.
        undoView.removeCallbacks(undoRunnable);
        // The removeCallbacks above cancels any pending hide, so a second removal within five
        // seconds restarts the timer instead of the earlier timer hiding the new undo view early.
        undoView.postDelayed(undoRunnable, 5 * 1000);

    }

    /**
     * Hides the undo view.
     */
    private Runnable undoRunnable = new Runnable() {
        @Override
        public void run() {
            if (undoView != null) {
                undoView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows or hides the views depending on the number of favorites.
     *
     * @param favoriteListSize int
     */
    private void updateViewVisibility(final int favoriteListSize) {
        // Example: 0 favorites shows only the empty message, 1 shows the list without the
        // rearrange hint, and 2 or more also show the hint, since reordering needs at least two
        // entries.
        noFavoritesDefinedTextView.setVisibility(favoriteListSize > 0 ? View.GONE : View.VISIBLE);
        favoriteListFrameLayout.setVisibility(favoriteListSize > 0 ? View.VISIBLE : View.GONE);
        favoriteRearrangeInstructionsTextView
                .setVisibility(favoriteListSize > 1 ? View.VISIBLE : View.GONE);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // NO-OP
    }

    /**
     * Called when the list item has been dropped
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Dropping an item where it started changes nothing and skips the storage writes and
            // the widget update.
            if (from != to) {
                IFavorite favorite = favoriteAdapter.getItem(from);
                if (favorite != null) {
                    // Moves by removing and reinserting: dragging from 0 to 2 in [A,B,C] gives
                    // [B,C] and then [B,C,A].
                    favoriteAdapter.remove(favorite);
                    favoriteAdapter.insert(favorite, to);

                    // Storage gets the same remove-then-save-at-index sequence, so the saved order
                    // follows the list.
                    FavoriteHelper.removeSavedFavorite(FavoritesActivity.this, favorite);

                    FavoriteHelper.saveFavorite(FavoritesActivity.this, favorite, to);

                    AppWidgetHelper.broadcastAppWidgetUpdateIntent(FavoritesActivity.this,
                            FavoritesWidget.class);
                }
            }
        }

    };

    /**
     * Called when the list item has been removed
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

        @Override
        public void remove(int which) {
            // Removals made in the drag-sort list take the same path as the adapter callback,
            // including the undo offer.
            removeFavorite(which);
        }

    };
}
