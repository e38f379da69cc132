/*
 * Maps integer vehicle type codes to drawable resource ids in three variants: large white, medium
 * white and large grey. Each method is a switch over the same constants in which several codes
 * share one icon, and any unmatched code logs a warning and falls back to the bus icon of that
 * variant. The codes are plain ints rather than an enum, so callers can pass any value.
 */
package ch.glue.fagime.model;

import androidx.annotation.DrawableRes;

import ch.glue.fagime.R;
import ch.glue.fagime.util.Logger;

public class Vehicle {

	public static final int TRAM = 0;
	public static final int BUS = 1;
	public static final int TROLLEY = 2;
	public static final int METRO = 3;
	public static final int RAIL = 4;
	public static final int CAR_TRAIN = 5;
	public static final int BOAT = 6;
	public static final int CABLE_CAR = 7;
	public static final int GONDOLA = 8;
	public static final int FUNICULAR = 9;
	public static final int WALK = 10;
	public static final int PIN = 11;
	/**
	 * No case in the methods below handles this value, so it takes the default path and gets the
	 * bus icon along with a warning.
	 */
	public static final int FLINC = 97;

	@DrawableRes
	public static int drawable(final int vehicleId) {
		// TRAM and METRO share one icon, as do CABLE_CAR and FUNICULAR; for example, vehicleId 9
		// returns the same drawable as 7.
		switch (vehicleId) {
			case TRAM:
			case METRO:
				return R.drawable.ic_tram_metro_white_l;
			case BUS:
				return R.drawable.ic_bus_white_l;
			case TROLLEY:
				return R.drawable.ic_trolley_white_l;
			case RAIL:
				return R.drawable.ic_zug_white_l;
			case CAR_TRAIN:
				return R.drawable.ic_autoverlad_white_l;
			case BOAT:
				return R.drawable.ic_schiff_white_l;
			case CABLE_CAR:
			case FUNICULAR:
				return R.drawable.ic_standseilbahn_white_l;
			case GONDOLA:
				return R.drawable.ic_seilbahn_white_l;
			case WALK:
				return R.drawable.ic_fussgaenger_white_l;
			// PIN is matched only in this method; drawable_m and drawable_grey send it to their
			// default branch.
			case PIN:
				return R.drawable.ic_pin_l;
			// It warns instead of throwing, so an unknown id still yields a bus icon rather than
			// failing.
			default:
				Logger.w("Vehicle", "Unknown vehicleId: " + vehicleId);
				return R.drawable.ic_bus_white_l;
		}
	}

	/**
	 * Gleich wie {@link #drawable(int)} nur kleiner.
	 */
	@DrawableRes
	public static int drawable_m(final int vehicleId) {
		switch (vehicleId) {
			case TRAM:
			case METRO:
				return R.drawable.ic_tram_metro_white_m;
			case BUS:
				return R.drawable.ic_bus_white_m;
			case TROLLEY:
				return R.drawable.ic_trolley_white_m;
			case RAIL:
				return R.drawable.ic_zug_white_m;
			case CAR_TRAIN:
				return R.drawable.ic_autoverlad_white_m;
			case BOAT:
				return R.drawable.ic_schiff_white_m;
			case CABLE_CAR:
			case FUNICULAR:
				return R.drawable.ic_standseilbahn_white_m;
			case GONDOLA:
				return R.drawable.ic_seilbahn_white_m;
			case WALK:
				return R.drawable.ic_fussgaenger_white_m;
			// PIN (11) also reaches this branch and returns the medium bus icon.
			default:
				Logger.w("Vehicle", "Unknown vehicleId: " + vehicleId);
				return R.drawable.ic_bus_white_m;
		}
	}

	@DrawableRes
	public static int drawable_grey(final int vehicleId) {
		switch (vehicleId) {
			case TRAM:
			case METRO:
				return R.drawable.ic_tram_metro_grey_l;
			case BUS:
				return R.drawable.ic_bus_grey_l;
			case TROLLEY:
				return R.drawable.ic_trolley_grey_l;
			case RAIL:
				return R.drawable.ic_zug_grey_l;
			case CAR_TRAIN:
				return R.drawable.ic_autoverlad_grey_l;
			case BOAT:
				return R.drawable.ic_schiff_grey_l;
			case CABLE_CAR:
			case FUNICULAR:
				return R.drawable.ic_standseilbahn_grey_l;
			case GONDOLA:
				return R.drawable.ic_seilbahn_grey_l;
			case WALK:
				return R.drawable.ic_fussgaenger_grey_l;
			default:
				Logger.w("Vehicle", "Unknown vehicleId: " + vehicleId);
				return R.drawable.ic_bus_grey_l;
		}
	}

}
