/*
 * Mutable holder of public fields carrying a type string and the new key, vehicle id, name and
 * position.
 */
package ch.glue.fagime.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class NodeUpdateData {
    public String type;
    public String newKey;
    public int newVehicleId;
    public String newName;
    public LatLng newLatLng; }
