package ch.glue.fagime.util;

import android.content.Context;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;

public class Stringifier
{
	public static String toString(@Nullable final Context context, @Nullable final Station station)
	{
		if (station == null)
		{
			return "<null>";
		}
		String vehicleId;
		// Ids 0 to 11 are shown by name. Any other id is shown as its number.
		switch (station.getVehicleId())
		{
			case 0:
				vehicleId = "TRAM";
				break;
			case 1:
				vehicleId = "BUS";
				break;
			case 2:
				vehicleId = "TROLLEY";
				break;
			case 3:
				vehicleId = "METRO";
				break;
			case 4:
				vehicleId = "RAIL";
				break;
			case 5:
				vehicleId = "CAR_TRAIN";
				break;
			case 6:
				vehicleId = "BOAT";
				break;
			case 7:
				vehicleId = "CABLE_CAR";
				break;
			case 8:
				vehicleId = "GONDOLA";
				break;
			case 9:
				vehicleId = "FUNICULAR";
				break;
			case 10:
				vehicleId = "WALK";
				break;
			case 11:
				vehicleId = "PIN";
				break;
			default:
				vehicleId = Integer.toString(station.getVehicleId());
				break;
		}
		// With a context, the icon shows as its resource entry name, or "null" if it cannot be
		// resolved. Without a context, the raw id is shown.
		String iconId = context != null ? ResourceHelper.getResourceIdName(context, station.getIconResId()) : Integer.toString(station.getIconResId());
		return "Station{" +
				"key='" + station.getKey() + '\'' +
				", name='" + station.getName() + '\'' +
				", latLng=" + station.getLatLng() +
				", description='" + station.getDescription() + '\'' +
				", tickets=" + station.getTickets() +
				", vehicleId=" + vehicleId +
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
