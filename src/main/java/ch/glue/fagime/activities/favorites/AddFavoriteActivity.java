/*
 * Offers the choice of which kind of favorite to add. Four of the click handlers open a dedicated
 * add screen. The closest-station handler instead saves the favorite at once, refreshes the
 * favorites widget and hides its own row. That row is also hidden on creation when such a favorite
 * already exists, so at most one can be added from here.
 */
package ch.glue.fagime.activities.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.util.FavoriteHelper;

public class AddFavoriteActivity extends BaseActivity {

    private LinearLayout addClosestStationFavoriteLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_add);

        // Kept as a field so that onAddClosestStationFavorite can hide the row after saving, as
        // well as onCreate.
        addClosestStationFavoriteLayout = (LinearLayout) findViewById(R.id.addClosestStationFavoriteLayout);

        // don't add closest-station favorites twice
        if (FavoriteHelper.doesClosestStationFavoriteExist(this)) {
            addClosestStationFavoriteLayout.setVisibility(View.GONE);
        }

        // Highlights the "more" tab in the shared tab bar, since this screen is reached from that
        // section.
        findViewById(R.id.tab_more).setSelected(true);
    }

    public void onAddTakeMeHomeFavorite(View clicked) {
        Intent intent = new Intent(this, AddTakeMeHomeFavoriteActivity.class);
        startActivity(intent);
    }

    public void onAddStationFavorite(View clicked) {
        Intent intent = new Intent(this, AddStationFavoriteActivity.class);
        startActivity(intent);
    }

    public void onAddQueryFavorite(View clicked) {
        Intent intent = new Intent(this, AddQueryFavoriteActivity.class);
        startActivity(intent);
    }

    public void onAddGeoPointFavorite(View clicked) {
        Intent intent = new Intent(this, AddGeoPointFavoriteActivity.class);
        startActivity(intent);
    }

    public void onAddClosestStationFavorite(View clicked) {
        ClosestStation favorite = new ClosestStation();
        // The index -1 is the same value AddGeoPointFavoriteActivity passes to saveFavorite when
        // no earlier favorite was removed.
        FavoriteHelper.saveFavorite(this, favorite, -1);
        // Tells the home-screen FavoritesWidget to redraw so the new entry shows up there as well.
        AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);
        // only 1 closest-station fav allowed
        addClosestStationFavoriteLayout.setVisibility(View.GONE);
    }

    public void goBack(View clicked) {
        finish();
    }
}
