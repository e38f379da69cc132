/*
 * Feeds a list with an optional SwissPass-user section (a header plus one row) followed by a
 * fellows section (a header plus one row per fellow). getCount, getItemViewType and getItem share
 * one position scheme that depends on whether swissPassUser is null. getView uses that scheme to
 * inflate either a header layout or a shared traveler row, whose ViewHolder wires checkbox, radio
 * and edit listeners once per row view. Those listeners map their tagged position back through
 * getItem and update the Traveler's checked or reduced flag. They then report through the weakly
 * held Callback, and price choices also go to SwissPassHelper.setOverrideValue.
 */
package ch.glue.fagime.adapter.swisspass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.swisspass.SwissPassHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TravelerListAdapter extends BaseAdapter {

    private static final String TAG = "TravelerListAdapter";

    /**
     * Receives user actions from the rows; each notification is made only while the weak reference
     * still resolves.
     */
    public interface Callback {

        void onFellowCheckedChanged(Traveler traveler);

        void onSwissPassUserPriceCategoryChanged(boolean reduced);

        void onEditFellow(Traveler traveler);

    }

    /**
     * Row types 0 to 3 in display order; ITEM_TYPE_DATA_FELLOW (3) doubles as the number of rows
     * before the first fellow when a user is shown, and ITEM_TYPE_HEADER_FELLOWS (2) as the row
     * count of the user section alone.
     */
    private static final int ITEM_TYPE_HEADER_SWISS_PASS_USER = 0;
    private static final int ITEM_TYPE_DATA_SWISS_PASS_USER = ITEM_TYPE_HEADER_SWISS_PASS_USER + 1;
    private static final int ITEM_TYPE_HEADER_FELLOWS = ITEM_TYPE_DATA_SWISS_PASS_USER + 1;
    private static final int ITEM_TYPE_DATA_FELLOW = ITEM_TYPE_HEADER_FELLOWS + 1;

    private Traveler swissPassUser;
    private List<Traveler> fellowList;

    /**
     * Held weakly so the adapter does not keep the callback alive; every use checks get() for null
     * and skips the notification when it is gone.
     */
    private WeakReference<Callback> callbackReference;

    private LayoutInflater layoutInflater;

    public TravelerListAdapter(@NonNull Context context,
                               @Nullable Traveler swissPassUser,
                               @Nullable List<Traveler> fellowList,
                               @Nullable Callback callback) {
        this.swissPassUser = swissPassUser;
        // A null list becomes an empty one so the size() and get() calls need no null checks; a
        // given list is kept as the same object, so later changes by the caller show up on the
        // next getCount.
        this.fellowList = fellowList == null ? new ArrayList<>(0) : fellowList;
        callbackReference = new WeakReference<>(callback);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public int getCount() {
        // Example: a user plus 2 fellows gives 2 + 3 = 5 rows (owner header, owner, fellows
        // header, two fellows); a user with no fellows gives 2 rows, so the fellows header is left
        // out.
        if (swissPassUser != null) {
            int count = fellowList.size();
            if (count > 0) {
                count += ITEM_TYPE_DATA_FELLOW;
            } else {
                count = ITEM_TYPE_HEADER_FELLOWS;
            }
            return count;
        }
        // Without a user, the fellows header is added to the fellows, e.g. 2 fellows give 3 rows;
        // no fellows give 0, so the list reports itself empty.
        int count = fellowList.size();
        return count > 0 ? count + 1 : 0;
    }

    @Override
    public Object getItem(int i) {
        // Header rows yield null, so callers that cast the result to Traveler must allow for null,
        // as getView does.
        switch (getItemViewType(i)) {
            case ITEM_TYPE_DATA_SWISS_PASS_USER:
                return swissPassUser;
            case ITEM_TYPE_HEADER_SWISS_PASS_USER:
                // Gar nix
                break;
            case ITEM_TYPE_HEADER_FELLOWS:
                // Nichts zum retournieren
                break;
            default:
                // Skips the header rows before the fellows: with a user, position 3 maps to
                // fellowList index 0; without one, position 1 maps to index 0.
                return swissPassUser != null ? fellowList.get(i - ITEM_TYPE_DATA_FELLOW) : fellowList.get(i - 1);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four ITEM_TYPE constants so the list recycles views only among rows of the
        // same type, which getView relies on when it reuses a header unchanged or casts a tag to
        // ViewHolder.
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift whenever the lists change.
        return false;
    }

    @Override
    public int getItemViewType(int i) {
        // This mapping must stay in step with getCount and with the offsets in getItem whenever
        // the section layout changes.
        if (swissPassUser != null) {
            switch (i) {
                case 0:
                    return ITEM_TYPE_HEADER_SWISS_PASS_USER;
                case 1:
                    return ITEM_TYPE_DATA_SWISS_PASS_USER;
                case 2:
                    return ITEM_TYPE_HEADER_FELLOWS;
                default:
                    return ITEM_TYPE_DATA_FELLOW;
            }
        } else {
            return i == 0 ? ITEM_TYPE_HEADER_FELLOWS : ITEM_TYPE_DATA_FELLOW;
        }
    }

    @Override
    public boolean isEnabled(int i) {
        int viewType = getItemViewType(i);
        // Header rows are disabled so they cannot be selected; areAllItemsEnabled returning false
        // makes the list ask this for each row.
        return viewType == ITEM_TYPE_DATA_SWISS_PASS_USER || viewType == ITEM_TYPE_DATA_FELLOW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @NonNull
    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        int viewType = getItemViewType(i);

        ViewHolder viewHolder;
        // Header rows are inflated and returned at once with no holder, since they show no
        // traveler data.
        if (view == null) {
            if (viewType == ITEM_TYPE_HEADER_SWISS_PASS_USER) {
                return layoutInflater.inflate(R.layout.list_header_owner, viewGroup, false);
            } else if (viewType == ITEM_TYPE_HEADER_FELLOWS) {
                return layoutInflater.inflate(R.layout.list_header_fellows, viewGroup, false);
            }

            view = layoutInflater.inflate(R.layout.list_traveler, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.traveler_checkbox);
            // Created once per row view, the listener reads the position from the checkbox tag at
            // event time, so it stays correct after recycling; a tag that is not an Integer marks
            // a programmatic change, which is ignored.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Object tag = compoundButton.getTag();
                    if (tag instanceof Integer) {
                        int position = (int) tag;
                        Logger.d(TAG, "Check box clicked at position " + position + " (checked = " + isChecked + ")");

                        Traveler traveler = (Traveler) getItem(position);
                        traveler.setChecked(isChecked);

                        Callback callback = callbackReference.get();
                        if (callback != null) {
                            Logger.d(TAG, "Notifying callback about " + (isChecked ? "checked" : "unchecked") + " fellow: " + traveler);
                            callback.onFellowCheckedChanged(traveler);
                        }
                    } else {
                        Logger.d(TAG, "Ignoring onCheckedChanged() call");
                    }
                }
            });
            viewHolder.line1 = (TextView) view.findViewById(R.id.traveler_line1);
            viewHolder.line2 = (TextView) view.findViewById(R.id.traveler_line2);
            viewHolder.priceSelectionRadioGroup = (RadioGroup) view.findViewById(R.id.sp_user_price_selection_radio_group);
            viewHolder.fullPriceRadioButton = (RadioButton) view.findViewById(R.id.sp_user_full_price_radio_button);
            viewHolder.halfPriceRadioButton = (RadioButton) view.findViewById(R.id.sp_user_half_price_radio_button);
            // The initial radio state is set before the listeners below are attached, so it
            // triggers no price callback.
            if (swissPassUser != null) {
                if (swissPassUser.isReduced()) {
                    viewHolder.halfPriceRadioButton.setChecked(true);
                } else {
                    viewHolder.fullPriceRadioButton.setChecked(true);
                }
            }
            viewHolder.fullPriceRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the newly checked button reports; the button that RadioGroup unchecks
                    // gets isChecked false, so each switch sends one notification.
                    if (isChecked) {
                        Logger.d(TAG, "Full price radio button clicked");
                        processSwissPassUserPriceSelectionClick(compoundButton, false);
                    }
                }
            });
            viewHolder.halfPriceRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        Logger.d(TAG, "Half price radio button clicked");
                        processSwissPassUserPriceSelectionClick(compoundButton, true);
                    }
                }
            });
            viewHolder.editButton = (ImageButton) view.findViewById(R.id.edit_traveler_button);
            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the tag that getView sets on every data row.
                    int position = (int) view.getTag();
                    Logger.d(TAG, "Edit button clicked at position " + position);
                    Traveler traveler = (Traveler) getItem(position);
                    Logger.d(TAG, "Fellow data: " + traveler);
                    Callback callback = callbackReference.get();
                    if (callback != null) {
                        callback.onEditFellow(traveler);
                    }
                }
            });
            view.setTag(viewHolder);
        } else {
            // Recycled header views carry no holder and are returned unchanged.
            if (viewType == ITEM_TYPE_HEADER_SWISS_PASS_USER || viewType == ITEM_TYPE_HEADER_FELLOWS) {
                return view;
            }
            viewHolder = (ViewHolder) view.getTag();
        }

        // Only data rows reach this point, so this is the user or a fellow.
        Traveler traveler = (Traveler) getItem(i);

        if (traveler != null) {
            viewHolder.line1.setText(traveler.getFullName());

            // StringBuilder um Diskriminator hinten anzuhängen
            StringBuilder sb = new StringBuilder();
            sb.append(traveler.getDateOfBirth());
            // Fellows show their price category as a suffix, (1/2) when reduced and (1/1)
            // otherwise; the user row shows it through the radio group instead.
            if (viewType == ITEM_TYPE_DATA_FELLOW) {
                sb.append(traveler.isReduced() ? "  (1/2)" : "  (1/1)");
            }

            viewHolder.line2.setText(sb.toString());
            // Header rows have already returned, so this is true for every row that reaches here.
            viewHolder.checkBox.setEnabled(viewType == ITEM_TYPE_DATA_SWISS_PASS_USER || viewType == ITEM_TYPE_DATA_FELLOW);
            // Tag entfernen, damit der Listener den programmatischen Aufruf ignoriert
            viewHolder.checkBox.setTag(null);
            viewHolder.checkBox.setChecked(traveler.isChecked());
            // The position tag is restored after setChecked so that later taps by the user are
            // handled by the listener.
            viewHolder.checkBox.setTag(i);

            // Radio group invisible machen wenn kein Sp User
            viewHolder.priceSelectionRadioGroup.setVisibility(viewType == ITEM_TYPE_DATA_SWISS_PASS_USER ? View.VISIBLE : View.GONE);

            // Edit button invisible machen bei Sp User
            viewHolder.editButton.setVisibility(viewType == ITEM_TYPE_DATA_FELLOW ? View.VISIBLE : View.GONE);
            // Read by the edit button's click listener to find this row's Traveler.
            viewHolder.editButton.setTag(i);
        }

        return view;
    }

    /**
     * Applies a full or half price choice for the SwissPass user, stores it as an override and
     * notifies the callback.
     */
    private void processSwissPassUserPriceSelectionClick(View view, boolean isHalfPrice) {
        if (swissPassUser == null) {
            // Theoretisch nicht machbar
            return;
        }
        // Position 1 equals ITEM_TYPE_DATA_SWISS_PASS_USER, and with a user present getItem(1)
        // returns swissPassUser itself, so both setReduced calls act on the same Traveler.
        Traveler travelerNew = (Traveler) getItem(ITEM_TYPE_DATA_SWISS_PASS_USER);
        travelerNew.setReduced(isHalfPrice);
        swissPassUser.setReduced(isHalfPrice);
        // The choice is stored through SwissPassHelper using the clicked view's context.
        SwissPassHelper.setOverrideValue(view.getContext(), isHalfPrice);

        Callback callback = callbackReference.get();
        if (callback != null) {
            Logger.d(TAG, "Notifying callback about new price selection for SwissPass user: " + travelerNew);
            callback.onSwissPassUserPriceCategoryChanged(isHalfPrice);
        }
    }

    /**
     * Child views of list_traveler, stored as the row view's tag so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        CheckBox checkBox;
        TextView line1;
        TextView line2;
        RadioGroup priceSelectionRadioGroup;
        RadioButton fullPriceRadioButton;
        RadioButton halfPriceRadioButton;
        ImageButton editButton;
    }

}
