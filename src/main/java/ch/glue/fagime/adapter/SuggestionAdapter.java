/*
 * Shows location suggestions in a list and splices up to two extra rows into the backing entries:
 * a favorites header, and a credits row present only when some entry is a Google POI.
 * computeVirtualPositions places those rows. getCount, getItem, getItemViewType and isEnabled
 * translate list positions around them, and getView renders each type and bolds the parts of a
 * suggestion's name that match the query. notifyDataSetChanged recomputes the extra rows so they
 * follow the current entries.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.PoiIconCache;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.Helper;

import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<QLocation> {
    private LayoutInflater layoutInflater;
    private String queryString;
    /**
     * Header position as requested by the caller, kept apart from the effective one because a
     * credits row may push the header down by one.
     */
    private int initialVirtualHeaderPosition = -1;
    /**
     * For both virtual positions, -1 means the row is absent; each present one adds a row to
     * getCount.
     */
    private int virtualHeaderPosition = -1;
    private int virtualCreditsPosition = -1;
    private int recentLocationCount = 0;
    private final int ITEM_VIEW_TYPE_SUGGESTION = 0;
    private final int ITEM_VIEW_TYPE_HEADER = 1;
    private final int ITEM_VIEW_TYPE_FAVORITE = 2;
    private final int ITEM_VIEW_TYPE_CREDITS = 3;


    public SuggestionAdapter(Context context, int resource, List<QLocation> entries) {
        super(context, resource, entries);
        layoutInflater = LayoutInflater.from(context);
        computeVirtualPositions();
    }

    /**
     * Stored normalized so getView can compare it directly with normalized location names.
     */
    public void setQueryString(String queryString) {
        this.queryString = normalize(queryString);
    }

    /**
     * The effective header is recomputed right after, so with Google POIs present it lands one row
     * below the given position.
     */
    public void setFavoritesHeaderPosition(int position) {
        this.initialVirtualHeaderPosition = position;
        this.virtualHeaderPosition = position;
        computeVirtualPositions();
    }

    private void computeVirtualPositions(){
        if (containsGooglePoi()) { //add Credits element
            // With a header requested at 3, credits take row 3 and the header moves to row 4.
            // Without a header, credits follow the last entry and no header is shown.
            if (initialVirtualHeaderPosition > -1) { //Credits line goes under the suggestion list
                this.virtualCreditsPosition = initialVirtualHeaderPosition;
                this.virtualHeaderPosition = virtualCreditsPosition +1;
            } else { //there is no Favs onf historic positions so Creditsline goes at the very bottom
                this.virtualCreditsPosition = super.getCount();
                this.virtualHeaderPosition=-1;
            }
        } else { //no credits line
            this.virtualCreditsPosition = -1;
            this.virtualHeaderPosition=initialVirtualHeaderPosition;
        }
    }

    public void setRecentItemCount(int recentItemCount) {
        // List positions below this count are bolded in full instead of by query match.
        this.recentLocationCount = recentItemCount;
    }

    @Override
    public int getCount() {
        // For example 5 entries with header and credits give 7 rows.
        int count = super.getCount();
        if(virtualHeaderPosition > -1)
            count+= 1;
        if(virtualCreditsPosition > -1)
            count+= 1;

        return count;
    }
    @Override
    public int getViewTypeCount() {
        // Return the number of distinct view types
        return 4;
    }

    /**
     * Rows at or after the header are favorites and rows before it are suggestions; with no header
     * every entry row is a suggestion.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == virtualHeaderPosition) {
            return ITEM_VIEW_TYPE_HEADER;
        } else if(position == virtualCreditsPosition) {
            return ITEM_VIEW_TYPE_CREDITS;
        }else if(virtualHeaderPosition == -1) {
            return ITEM_VIEW_TYPE_SUGGESTION;
        } else {
            return position >= virtualHeaderPosition ? ITEM_VIEW_TYPE_FAVORITE : ITEM_VIEW_TYPE_SUGGESTION;
        }
    }

    /**
     * Maps a list position to a backing index by subtracting one for each virtual row before it.
     * With credits at 3, header at 4 and 5 entries, position 5 maps to index 3 and position 6 to
     * index 4; the virtual rows return null.
     */
    @Override
    public QLocation getItem(int position) {
        if(position == virtualHeaderPosition || position == virtualCreditsPosition) {
            return null;
        } else {
            int correctedPosition = position ;
            if(virtualHeaderPosition > -1 && position > virtualHeaderPosition) {
                correctedPosition -= 1;
            }
            if(virtualCreditsPosition > -1 && position > virtualCreditsPosition) {
                correctedPosition -= 1;
            }

            return super.getItem(correctedPosition);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return position != virtualHeaderPosition && position != virtualCreditsPosition;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        int viewType = getItemViewType(position);
        // Header and credits rows are static layouts returned unbound. Reusing convertView works
        // because getViewTypeCount makes the list hand back only views of the same type, so only
        // location rows carry a ViewHolder tag.
        if(convertView == null) {
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                convertView = layoutInflater.inflate(R.layout.suggestion_list_header, parent, false);
                return convertView;
            } else if (viewType == ITEM_VIEW_TYPE_CREDITS) {
                convertView = layoutInflater.inflate(R.layout.suggestion_list_credits, parent, false);
                return convertView;
            } else {
                convertView = layoutInflater.inflate(R.layout.suggestion_list_location, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
        } else {
            if(viewType == ITEM_VIEW_TYPE_HEADER || viewType == ITEM_VIEW_TYPE_CREDITS) {
                return convertView;
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        QLocation location = getItem(position);
        if(location != null){
            String locationName = Helper.getNormalizedLocationName(location);
            SpannableStringBuilder text = new SpannableStringBuilder(locationName);

            // Only suggestion rows are highlighted, and only once a query is set; favorites show
            // plain names.
            if (queryString != null && viewType == ITEM_VIEW_TYPE_SUGGESTION) {
                String normalizedLocationName = normalize(locationName);

                if (position < recentLocationCount) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, locationName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Each space-separated query word bolds only its first match in the normalized
                    // name. Offsets are mapped back through originalIndex because normalizing
                    // drops apostrophes and leading whitespace, which shifts indices.
                    for (String queryWord : queryString.split(" ")) {
                        int p = normalizedLocationName.indexOf(queryWord);
                        if (p >= 0) {
                            text.setSpan(new StyleSpan(Typeface.BOLD), originalIndex(locationName, p), originalIndex(locationName, p + queryWord.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            holder.name.setText(text);

            // Icon and background are set in every branch so a recycled row never keeps the
            // previous item's icon or the Station background.
            if(location instanceof Station) {
                Station s = (Station) location;
                holder.icon.setImageResource(Vehicle.drawable_m(s.getVehicleId()));
                holder.icon.setBackground(getContext().getResources().getDrawable(R.drawable.default_background));
            } else if(location instanceof Poi) {
                Poi p = (Poi) location;
                if (!TextUtils.isEmpty(p.getIconSelector())) {
                    Bitmap selectorIcon = PoiIconCache.instance().getBitmap(getContext(), p.getIconSelector());
                    holder.icon.setImageBitmap(selectorIcon);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_pin_m);
                }
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
            } else{
                holder.icon.setImageResource(R.drawable.ic_pin_m);
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return convertView;
    }

    protected class ViewHolder {
            public ImageView icon;
            public TextView name;
    }

    /**
     * Lower-cases, removes apostrophes, folds é, è, ä, à, ö and ü to plain letters and trims, so
     * queries and names match regardless of those accents.
     */
    private String normalize(String input) {
        return input.toLowerCase().replaceAll("'", "").replaceAll("[éè]", "e").replaceAll("[äà]", "a").replaceAll("ö", "o").replaceAll("ü","u").trim();
    }

    /**
     * Walks the original string, skipping apostrophes anywhere and whitespace before the first
     * kept character, and counts kept characters down to the normalized index. In "'s Hof",
     * normalized index 2 (the h of "s hof") maps to 3. An index past the end returns the length,
     * usable as an exclusive span end.
     */
    private int originalIndex(String original, int normalizedIndex) {
        int remaining = normalizedIndex;
        boolean leading = true;
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (c == '\'' || (leading && c <= ' ')) {
                continue;
            }
            leading = false;
            if (remaining == 0) {
                return i;
            }
            remaining--;
        }
        return original.length();
    }

    /**
     * Reads the backing entries through the superclass so the virtual-row mapping is bypassed.
     */
    private boolean containsGooglePoi() {
        for (int i = 0; i < super.getCount(); i++) {
            QLocation qLocation = super.getItem(i);
            if (GooglePoiHelper.isGooglePoi(qLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are recomputed before notifying so getCount and getItem already match the new
     * entries when the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        computeVirtualPositions();
        super.notifyDataSetChanged();
    }
}
