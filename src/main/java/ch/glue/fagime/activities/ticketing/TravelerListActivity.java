/*
 * Lets the user edit a list of fellow travelers that arrives as a serialized extra, working on
 * copies so the caller's list stays unchanged until a result is set. Adding, editing and removing
 * go through SwissPassFellowActivity, and its result code decides whether the returned traveler is
 * added, replaced or removed in the working list and registered, updated or unregistered through
 * SwissPassHelper. The adapter shows the working list and reports edit requests back through the
 * Callback methods. Apply and back both return the working list under EXTRA_KEY_FELLOWS: apply
 * refuses when no traveler is checked, while back re-checks the originally checked travelers that
 * are still present.
 */
package ch.glue.fagime.activities.ticketing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.swisspass.SwissPassFellowActivity;
import ch.glue.fagime.adapter.swisspass.TravelerListAdapter;
import ch.glue.fagime.model.swisspass.CheckedTravelersResult;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.util.ArrayList;

public class TravelerListActivity extends BaseActivity implements TravelerListAdapter.Callback {

    /**
     * Intent extra key used both for the list that comes in and for the list handed back in the
     * result.
     */
    public static final String EXTRA_KEY_FELLOWS = "fellows";

    private static final String TAG = TravelerListActivity.class.getSimpleName();

    /**
     * One request code serves both add and edit launches; onActivityResult tells them apart by the
     * result code, not the request code.
     */
    private static final int REQUEST_CODE = 0xcafe;


    private ArrayList<Traveler> originalFellowList;
    /**
     * Counts removed travelers that were checked in the original list. onBack compares it with
     * the checked count of the original list.
     */
    private int numberOfRemovedOriginalTravelers;

    /**
     * Working list shown by the adapter; all edits land here, so originalFellowList keeps the
     * state the screen was opened with.
     */
    private ArrayList<Traveler> fellowList;

    private TravelerListAdapter listAdapter;
    private ListView listView;


    @SuppressWarnings("unchecked")
    @Override protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travelers_list);


        // A missing extra becomes an empty list, so the copy loop and the later indexOf lookups
        // never see null.
        originalFellowList = (ArrayList<Traveler>) getIntent().getSerializableExtra(EXTRA_KEY_FELLOWS);
        if (originalFellowList == null) {
            originalFellowList = new ArrayList<>(0);
        }

        // Remember original fellow list, and copy it into the list,
        // which we will use here locally, in order to allow us to cancel
        // any changes the user made to it and have kept the original one.
        fellowList = new ArrayList<>(originalFellowList.size());
        // Each entry is rebuilt with the Traveler copy constructor instead of being shared with
        // originalFellowList.
        for (Traveler fellow : originalFellowList) {
            fellowList.add(new Traveler(fellow));
        }


        // The adapter is handed fellowList itself, so changing that list and then calling
        // notifyDataSetChanged is enough to refresh the rows; this activity receives the Callback
        // events.
        listAdapter = new TravelerListAdapter(this, null, fellowList, this);

        listView = findViewById(R.id.traveler_list);
        listView.setAdapter(listAdapter);
    }


    /**
     * The system back key takes the same path as the back button in the layout.
     */
    @Override public void onBackPressed() {
        onBack(null);
    }

    /**
     * Unlike onApply, leaving this way always returns RESULT_OK with the working list; only the
     * selection may be adjusted first. Example: A and B were checked on entry and both are
     * unchecked now with none removed, so 2 != 0 and both are checked again with the plural toast;
     * if both had been removed, 2 == 2 and nothing is restored.
     */
    public void onBack(View view) {
        Logger.d(TAG, "onBack()");

        CheckedTravelersResult result = SwissPassHelper.getCheckedTravelers(this, null, fellowList, false);
        // A null result from the helper is treated as no checked travelers.
        int checkedCount = result != null ? result.getCheckedCount() : 0;

        // If no traveler has been selected, then check, if any traveler was selected
        // in the traveler list before.
        // If yes, then activate all these travelers again.
        if (checkedCount == 0) {
            int activatedTravelersCount = 0;
            String selectedTravelerName = "";

            // result and checkedCount are reused for the original list, so from here on
            // checkedCount means the travelers that were checked when the screen opened.
            result = SwissPassHelper.getCheckedTravelers(this, null, originalFellowList, false);
            checkedCount = result != null ? result.getCheckedCount() : 0;

            // All originally checked travelers were removed? Then do nothing.
            if (checkedCount == numberOfRemovedOriginalTravelers) {
            // Some travelers were selected. Then emulate a correct selection by activating
            // these travelers in the returned list.
            } else {
                // Matching goes through Traveler.equals via indexOf; each unchecked working entry
                // whose original counterpart was checked is checked again.
                for (Traveler t : fellowList) {
                    if (!t.isChecked()) {
                        int idx = originalFellowList.indexOf(t);
                        if (idx >= 0) {
                            Traveler orig = originalFellowList.get(idx);
                            if (orig.isChecked()) {
                                t.setChecked(true);
                                // Only the last activated name is kept; it is shown only when
                                // exactly one traveler was activated.
                                selectedTravelerName = t.getFullName();
                                activatedTravelersCount++;
                            }
                        }
                    }
                }
            }

            // Two or more re-checked travelers get the generic message, and exactly one gets the
            // message that names that traveler.
            if (activatedTravelersCount > 0) {
                Toast.makeText(this,
                        activatedTravelersCount > 1
                            ? getString(R.string.spm_original_travelers_selected)
                            : getString(R.string.spm_specific_traveler_selected, selectedTravelerName),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        // The result is set before super.onBackPressed so that it is delivered when the activity
        // finishes.
        setActivityResult(Activity.RESULT_OK, fellowList);

        super.onBackPressed();
    }

    public void onApply(View view) {
        Logger.d(TAG, "onApply()");

        CheckedTravelersResult result = SwissPassHelper.getCheckedTravelers(this, null, fellowList, false);
        // A null result from the helper cancels and hands back the original list, dropping every
        // edit made here.
        if (result == null) {
            setActivityResult(Activity.RESULT_CANCELED, originalFellowList);
            finish();
        } else {
            int checkedCount = result.getCheckedCount();
            // The dialog keeps the activity open so the user can check someone; no result is set
            // in this case.
            if (checkedCount == 0) {
                Dialog dialog = Dialogs.dialogForTitleMessage(
                        getString(R.string.error),
                        getString(R.string.spm_please_select_at_least_one_traveler),
                        this);
                dialog.setCancelable(true);
                dialog.show();
            } else {
                setActivityResult(Activity.RESULT_OK, fellowList);
                finish();
            }
        }
    }

    public void onAddFellow(View view) {
        Logger.d(TAG, "onAddFellow()");

        // The editor is started without a fellow extra; the new traveler comes back through
        // onActivityResult with RESULT_ADD_FELLOW.
        Intent intent = new Intent(this, SwissPassFellowActivity.class);
        intent.putExtra("travelerNeeded", true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override public void onEditFellow(Traveler fellow) {
        Logger.d(TAG, "onEditFellow()");

        Intent intent = new Intent(this, SwissPassFellowActivity.class);
        intent.putExtra("travelerNeeded", true);
        // The fellow being edited goes along as a serializable extra; the editor's result code
        // then chooses between update and removal.
        intent.putExtra("fellow", fellow);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Nothing is done on a toggle; onBack and onApply read the checked state from the list when
     * the screen is left.
     */
    @Override public void onFellowCheckedChanged(Traveler fellow) {
        Logger.d(TAG, "onFellowCheckedChanged()");

        /* NOOP */
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.d(TAG, "onActivityResult(requestCode = 0x" + Integer.toHexString(requestCode) + ", resultCode = " + resultCode + ")");

        if (requestCode == REQUEST_CODE) {
            Logger.d(TAG, data != null ? "intent != null" : "intent == null");

            // Without data or without a fellow extra there is nothing to apply, whatever the
            // result code.
            Traveler fellow = data != null
                    ? (Traveler) data.getSerializableExtra("fellow")
                    : null;

            Logger.d(TAG, "Returned fellow: " + fellow);

            if (fellow != null) {
                // Any other result code leaves the list unchanged.
                switch (resultCode) {
                    case SwissPassFellowActivity.RESULT_ADD_FELLOW: {
                        addFellow(fellow);
                        break;
                    }
                    case SwissPassFellowActivity.RESULT_UPDATE_FELLOW: {
                        updateFellow(fellow);
                        break;
                    }
                    case SwissPassFellowActivity.RESULT_REMOVE_FELLOW: {
                        removeFellow(fellow);
                        break;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the fellow with the helper and appends it without looking for an equal entry, so
     * the list grows by one on each call.
     */
    private void addFellow(@NonNull Traveler fellow) {
        SwissPassHelper.registerFellow(this, fellow);
        Logger.d(TAG, "Fellow list before adding (" + fellowList.size() + "):\n" + fellowList);
        fellowList.add(fellow);
        Logger.d(TAG, "Fellow list after adding (" + fellowList.size() + "):\n" + fellowList);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the entry that equals the returned fellow; the helper is updated only when such an
     * entry exists.
     */
    private void updateFellow(@NonNull Traveler fellow) {
        Logger.d(TAG, "Fellow list before updating (" + fellowList.size() + "):\n" + fellowList);
        int idx = fellowList.indexOf(fellow);
        if (idx >= 0) {
            SwissPassHelper.updateFellow(this, fellow);
            Logger.d(TAG, "Updating fellow at index " + idx);
            fellowList.set(idx, fellow);
            Logger.d(TAG, "Fellow list after updating (" + fellowList.size() + "):\n" + fellowList);
            listAdapter.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "Fellow to be edited not found in fellow list, ignoring");
        }
    }

    private void removeFellow(@NonNull Traveler fellow) {
        Logger.d(TAG, "Fellow list before removal (" + fellowList.size() + "):\n" + fellowList);
        // Removal uses equals. The original-list counter grows only when the removed fellow also
        // matches a checked entry there.
        if (fellowList.remove(fellow)) {
            // The lookup uses the original list because the counter is compared with the original
            // checked count in onBack.
            int origIdx = originalFellowList.indexOf(fellow);
            if (origIdx >= 0 && originalFellowList.get(origIdx).isChecked()) {
                ++ numberOfRemovedOriginalTravelers;
                Logger.d(TAG, "Removed traveler was checked in original list --> numberOfRemovedOriginalTravelers = " + numberOfRemovedOriginalTravelers);
            }
            // The helper is told only after a successful removal from the working list.
            SwissPassHelper.unregisterFellow(this, fellow);
            Logger.d(TAG, "Fellow list after removal (" + fellowList.size() + "):\n" + fellowList);
            listAdapter.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "Fellow to be removed not found in fellow list, ignoring");
        }
    }

    @Override public void onSwissPassUserPriceCategoryChanged(boolean reduced) {
        // We do not need this callback here.
    }

    /**
     * The parameter hides the field, so the caller picks the list: the working list on OK, the
     * original list on cancel.
     */
    private void setActivityResult(int resultCode, ArrayList<Traveler> fellowList) {
        Intent data = new Intent();
        data.putExtra(EXTRA_KEY_FELLOWS, fellowList);
        setResult(resultCode, data);
    }
}
