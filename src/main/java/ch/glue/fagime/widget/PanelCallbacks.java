/*
 * Callbacks a panel uses to report user actions to its host: picking a station, route or direction
 * with its departures, a ticket tap, choosing a location through onVon or onNach, and adding or
 * removing a favorite.
 */
package ch.glue.fagime.widget;

import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.StationExtra;

import java.util.List;

public interface PanelCallbacks {
    void onStationSelected(StationExtra station);

    void onDirectionSelected(StationExtra station, RouteExtra route,
                             Direction direction, List<Departure> departures);

    void onTicketClicked(StationExtra station);

    void onRouteSelected(StationExtra station, RouteExtra route);

    void onVon(QLocation location);

    void onNach(QLocation location);

    void onFavoriteAdded(IFavorite favorite);

    void onFavoriteRemoved(IFavorite favorite);
}
