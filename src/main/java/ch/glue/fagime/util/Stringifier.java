/*
 * Builds readable debug strings for Station and StationExtra objects, returning "<null>" for a
 * null argument instead of throwing. The vehicle id is shown as the name of the matching Vehicle
 * constant, or as its plain number when no constant matches. The StationExtra text embeds the
 * Station text built by the other method, passing the same context along.
 */
package ch.glue.fagime.util;

import android.content.Context;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Vehicle;

public class Stringifier
{
	public static String toString(@Nullable final Context context, @Nullable final Station station)
	{
		if (station == null)
		{
			return "<null>";
		}
		String vehicleName;
		switch (station.getVehicleId())
		{
			case Vehicle.TRAM:
				vehicleName = "TRAM";
				break;
			case Vehicle.BUS:
				vehicleName = "BUS";
				break;
			case Vehicle.TROLLEY:
				vehicleName = "TROLLEY";
				break;
			case Vehicle.METRO:
				vehicleName = "METRO";
				break;
			case Vehicle.RAIL:
				vehicleName = "RAIL";
				break;
			case Vehicle.CAR_TRAIN:
				vehicleName = "CAR_TRAIN";
				break;
			case Vehicle.BOAT:
				vehicleName = "BOAT";
				break;
			case Vehicle.CABLE_CAR:
				vehicleName = "CABLE_CAR";
				break;
			case Vehicle.GONDOLA:
				vehicleName = "GONDOLA";
				break;
			case Vehicle.FUNICULAR:
				vehicleName = "FUNICULAR";
				break;
			case Vehicle.WALK:
				vehicleName = "WALK";
				break;
			case Vehicle.PIN:
				vehicleName = "PIN";
				break;
			// An id outside the listed constants, for example 42, is printed as "42".
			default:
				vehicleName = Integer.toString(station.getVehicleId());
				break;
		}
		// With a context the resource entry name is shown, which is null when the id is -1 or not
		// found; without one the raw integer id is printed.
		String iconId = context != null ? ResourceHelper.getResourceIdName(context, station.getIconResId()) : Integer.toString(station.getIconResId());
		return "Station{" +
				"key='" + station.getKey() + '\'' +
				", name='" + station.getName() + '\'' +
				", latLng=" + station.getLatLng() +
				", description='" + station.getDescription() + '\'' +
				", tickets=" + station.getTickets() +
				", vehicleId=" + vehicleName +
				", iconResId=" + iconId +
				'}';
	}

	public static String toString(@Nullable final Context context, @Nullable final StationExtra stationExtra)
	{
		if (stationExtra == null)
		{
			return "<null>";
		}
		return "StationExtra{" +
				"station=" + toString(context, stationExtra.getStation()) +
				", maxZoomLevel=" + stationExtra.getMaxZoomLevel() +
				'}';
	}
}
