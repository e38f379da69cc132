/*
 * Holds one traveler, the ticket offer bought for them and a renewal info text, and turns them
 * into JSON. toJsonObject hands the traveler and the offer to their own converters and parses
 * renewInfo as JSON text, and toJsonObjectString only stringifies that result. Any JSONException
 * along the way is logged and gives null, never a partly filled object.
 */
package ch.glue.fagime.model.swisspass;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pojo class for a ticket purchase.
 */
public class TravelerTicketPurchase implements Serializable
{
	/**
	 * Log tag passed to Logger.e when JSON conversion fails.
	 */
	private static final String TAG = "TravelerTicketPurchase";
	
	// Serialization
	private static final long serialVersionUID = 1L;
	
	// JSON property names
	public static final String JSON_PROP_TRAVELER = "traveler";
	public static final String JSON_PROP_OFFER = "offer";
	public static final String JSON_PROP_RENEW_INFO = "renewInfo";
	
	private Traveler traveler;
	private TravelerTicketOffer offer;
	private String renewInfo;
	
	
	/**
	 * The NonNull marks are lint hints only and nothing here rejects null at runtime, which is why
	 * toString and toJsonObject still check each field.
	 */
	public TravelerTicketPurchase(@NonNull Traveler traveler, @NonNull TravelerTicketOffer offer, @NonNull String renewInfo)
	{
		this.traveler = traveler;
		this.offer = offer;
		this.renewInfo = renewInfo;
	}
	
	
	public Traveler getTraveler() { return traveler; }
	public void setTraveler(@NonNull Traveler traveler) { this.traveler = traveler; }
	
	public TravelerTicketOffer getOffer() { return offer; }
	public void setOffer(@NonNull TravelerTicketOffer offer) { this.offer = offer; }
	
	public String getRenewInfo() { return renewInfo; }
	public void setRenewInfo(@NonNull String renewInfo) { this.renewInfo = renewInfo; }
	
	
	@Override
	public String toString()
	{
		// Null fields print as null, and only renewInfo is wrapped in quotes because it is raw
		// text.
		return "TravelerTicketPurchase{" +
			"traveler=" + (traveler == null ? "null" : traveler) +
			", offer=" + (offer == null ? "null" : offer) +
			", renewInfo=" + (renewInfo == null ? "null" : "\"" + renewInfo + "\"") +
			'}';
	}
	
	
	@Nullable
	public static String toJsonObjectString(@Nullable TravelerTicketPurchase purchase)
	{
		JSONObject jsonObject = toJsonObject(purchase);
		return jsonObject != null ? jsonObject.toString() : null;
	}
	
	
	@Nullable
	public static JSONObject toJsonObject(@Nullable TravelerTicketPurchase purchase)
	{
		// A null purchase gives null, which toJsonObjectString passes on unchanged.
		if(purchase == null) return null;
		
		JSONObject jsonObject = new JSONObject();
		try
		{
			// renewInfo must itself be the text of a JSON object; plain text makes the JSONObject
			// constructor throw, and the whole conversion then returns null. A null field is put
			// with a null value, which JSONObject treats as removing the key, so that key is left
			// out rather than written as null.
			jsonObject
				.put(JSON_PROP_TRAVELER, purchase.traveler != null ? Traveler.toJsonObject(purchase.traveler, false) : null)
				.put(JSON_PROP_OFFER, purchase.offer != null ? TravelerTicketOffer.toJsonObject(purchase.offer) : null)
				.put(JSON_PROP_RENEW_INFO, purchase.renewInfo != null ? new JSONObject(purchase.renewInfo) : null);
		}
		catch(JSONException e)
		{
			Logger.e(TAG, "Error converting " + TravelerTicketPurchase.class.getSimpleName() + " into JSON object", e);
			return null;
		}
		return jsonObject;
	}
}
