/*
 * Lets the user choose which travelers are ticked: the SwissPass user plus a list of fellows
 * received in the intent. Selection is done on copies, and the edited copies are returned as the
 * activity result. Fellows are added, edited or removed through SwissPassFellowActivity; each
 * change is passed to SwissPassHelper before the list adapter is refreshed. The untouched
 * originals let onBack restore earlier ticks when the user leaves with nobody ticked, and let
 * onApply cancel with the originals when the helper returns no result.
 */
package ch.glue.fagime.activities.swisspass;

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
import ch.glue.fagime.adapter.swisspass.TravelerListAdapter;
import ch.glue.fagime.model.swisspass.CheckedTravelersResult;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.util.ArrayList;

public class SwissPassTravelerListActivity extends BaseActivity
        implements TravelerListAdapter.Callback {

    private static final String TAG = SwissPassTravelerListActivity.class.getSimpleName();

    /**
     * The same keys name the input extras and the result extras, so callers read the result the
     * way they wrote the request.
     */
    public static final String EXTRA_KEY_SWISS_PASS_USER = "user";
    public static final String EXTRA_KEY_FELLOWS = "fellows";

    /**
     * One request code serves both adding and editing; onActivityResult tells them apart by the
     * result code.
     */
    private static final int REQUEST_CODE = 7658;

    /**
     * Travelers as received from the intent; this class never changes their checked state, and
     * onBack and onApply fall back on them.
     */
    private Traveler originalSwissPassUser;
    private ArrayList<Traveler> originalFellowList;
    /**
     * Counts removals of fellows that were checked in the original list. onBack compares it with
     * the original checked count.
     */
    private int numberOfRemovedOriginalTravelers;
    private Traveler swissPassUser;
    private ArrayList<Traveler> fellowList;
    private ListView listView;
    private TravelerListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swisspass_travelers_list);

        Intent intent = getIntent();
        originalSwissPassUser = (Traveler) intent.getSerializableExtra(EXTRA_KEY_SWISS_PASS_USER);
        originalFellowList = (ArrayList<Traveler>) intent.getSerializableExtra(EXTRA_KEY_FELLOWS);

        // A missing fellows extra becomes an empty list, so the loops below and onBack can iterate
        // it.
        if (originalFellowList == null) {
            originalFellowList = new ArrayList<Traveler>(0);
        }
        // Each traveler is copied through the Traveler copy constructor, so ticking in the adapter
        // changes only the copies.
        swissPassUser = new Traveler(originalSwissPassUser);
        fellowList = new ArrayList<Traveler>(originalFellowList.size());
        for (Traveler originalFellow : originalFellowList) {
            fellowList.add(new Traveler(originalFellow));
        }

        listAdapter = new TravelerListAdapter(this, swissPassUser, fellowList, this);

        listView = (ListView) findViewById(R.id.traveler_list);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // INVISIBLE hides the list but keeps its space in the layout.
        listView.setVisibility(swissPassUser != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        onBack(null);
    }

    /**
     * Leaving always returns RESULT_OK with the edited lists; when nobody is ticked, ticks are
     * first put back and a toast reports it.
     */
    public void onBack(View v) {
        Logger.d(TAG, "onBack()");

        CheckedTravelersResult checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellowList, false);
        int checkedTravelersCount = checkedTravelersResult != null ? checkedTravelersResult.getCheckedCount() : 0;
        if (checkedTravelersCount == 0) {
            String singleCheckedTravelerName = "";
            int numberOfAdditionallyTickedTravelers = 0;

            CheckedTravelersResult originalCheckedTravelersResult = SwissPassHelper.getCheckedTravelers(this, originalSwissPassUser, originalFellowList, false);
            int originalCheckedTravelersCount = originalCheckedTravelersResult != null ? originalCheckedTravelersResult.getCheckedCount() : 0;
            // If every originally ticked fellow has been removed, nothing can be restored and the
            // SwissPass user is ticked. Example: one fellow was ticked and then removed, so both
            // counts are 1 and the user is ticked.
            if (originalCheckedTravelersCount == numberOfRemovedOriginalTravelers) {
                // Nothing from the original selection can be restored, so fall back to the SwissPass user
                singleCheckedTravelerName = swissPassUser.getFullName();
                swissPassUser.setChecked(true);
                numberOfAdditionallyTickedTravelers++;
            } else {
                // First make sure the SwissPass user was checked, adopt the checked-state from the original if necessary:
                if (!swissPassUser.isChecked() && originalSwissPassUser.isChecked()) {
                    swissPassUser.setChecked(true);
                    singleCheckedTravelerName = swissPassUser.getFullName();
                    numberOfAdditionallyTickedTravelers++;
                }
                // Now make sure all fellows that were originally checked remain that way (if they still exist):
                for (Traveler fellow : fellowList) {
                    if (!fellow.isChecked()) {
                        // indexOf matches a copy to its original through Traveler equality, so a
                        // fellow added here has no original and stays unticked.
                        int originalIndex = originalFellowList.indexOf(fellow);
                        if (originalIndex >= 0 && originalFellowList.get(originalIndex).isChecked()) {
                            fellow.setChecked(true);
                            singleCheckedTravelerName = fellow.getFullName();
                            numberOfAdditionallyTickedTravelers++;
                        }
                    }
                }
            }

            // Tell the user about it
            String msg = numberOfAdditionallyTickedTravelers > 1 ?
                    getString(R.string.spm_original_travelers_selected) :
                    getString(R.string.spm_specific_traveler_selected, singleCheckedTravelerName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        setActivityResult(Activity.RESULT_OK, swissPassUser, fellowList);
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        super.onBackPressed();
    }

    /**
     * A null result cancels with the original lists, zero ticks keeps the screen open with an
     * error dialog, and otherwise the edited lists are returned.
     */
    public void onApply(View v) {
        Logger.d(TAG, "onApply()");

        CheckedTravelersResult checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellowList, false);
        if (checkedTravelersResult == null) {
            setActivityResult(Activity.RESULT_CANCELED, originalSwissPassUser, originalFellowList);
            finish();

        } else if (checkedTravelersResult.getCheckedCount() == 0) {
            // (Please make sure at least one traveler is ticked.)
            Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.error), getString(R.string.spm_please_select_at_least_one_traveler), this);
            dialog.setCancelable(true);
            dialog.show();

        } else {
            setActivityResult(Activity.RESULT_OK, swissPassUser, fellowList);
            finish();
        }
    }

    public void onAddFellow(View v) {
        Logger.d(TAG, "onAddFellow()");
        // Without a "fellow" extra, SwissPassFellowActivity is opened to add a fellow;
        // onEditFellow passes the fellow under that key, and the same key is read back in
        // onActivityResult.
        Intent intent = new Intent(this, SwissPassFellowActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onEditFellow(Traveler fellow) {
        Logger.d(TAG, "onEditFellow()");
        Intent intent = new Intent(this, SwissPassFellowActivity.class);
        intent.putExtra("fellow", fellow);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onFellowCheckedChanged(Traveler fellow) {
        Logger.d(TAG, "onFellowCheckedChanged()");
    }

    @Override
    public void onSwissPassUserPriceCategoryChanged(boolean reduced) {
        Logger.d(TAG, "onSwissPassUserPriceCategoryChanged(" + reduced + ")");
        swissPassUser.setReduced(reduced);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.d(TAG, "onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
        if (requestCode == REQUEST_CODE) {
            Logger.d(TAG, data != null ? "intent != null" : "intent == null");
            // Results without a fellow extra, and result codes other than the three handled,
            // change nothing.
            Traveler fellow = data != null ? (Traveler) data.getSerializableExtra("fellow") : null;
            Logger.d(TAG, "Returned fellow: " + fellow);
            if (fellow != null) {
                switch (resultCode) {
                    case SwissPassFellowActivity.RESULT_ADD_FELLOW:
                        addFellow(fellow);
                        break;
                    case SwissPassFellowActivity.RESULT_UPDATE_FELLOW:
                        updateFellow(fellow);
                        break;
                    case SwissPassFellowActivity.RESULT_REMOVE_FELLOW:
                        removeFellow(fellow);
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addFellow(@NonNull Traveler newFellow) {
        // The new fellow is registered with the helper before it joins the list and the adapter is
        // refreshed.
        SwissPassHelper.registerFellow(this, newFellow);

        Logger.d(TAG, "Fellow list before adding (" + fellowList.size() + "):\n" + fellowList);
        fellowList.add(newFellow);
        Logger.d(TAG, "Fellow list after adding (" + fellowList.size() + "):\n" + fellowList);
        listAdapter.notifyDataSetChanged();
    }

    private void updateFellow(@NonNull Traveler editedFellow) {
        Logger.d(TAG, "Fellow list before updating (" + fellowList.size() + "):\n" + fellowList);
        // The edited fellow replaces the entry equal to it; if none matches, the helper is not
        // told and the list stays as it was.
        int index = fellowList.indexOf(editedFellow);
        if (index >= 0) {
            SwissPassHelper.updateFellow(this, editedFellow);

            Logger.d(TAG, "Updating fellow at index " + index);
            fellowList.set(index, editedFellow);
            Logger.d(TAG, "Fellow list after updating (" + fellowList.size() + "):\n" + fellowList);
            listAdapter.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "Fellow to be edited not found in fellow list, ignoring");
        }
    }

    private void removeFellow(@NonNull Traveler fellowToRemove) {
        Logger.d(TAG, "Fellow list before removal (" + fellowList.size() + "):\n" + fellowList);

        // Removes the first entry equal to fellowToRemove. Only fellows checked in the original
        // list raise the counter; one added and removed here does not.
        if (fellowList.remove(fellowToRemove)) {
            int originalIndex = originalFellowList.indexOf(fellowToRemove);
            if (originalIndex >= 0 && originalFellowList.get(originalIndex).isChecked()) {
                numberOfRemovedOriginalTravelers++;
                Logger.d(TAG, "Removed traveler was checked in original list --> numberOfRemovedOriginalTravelers = " + numberOfRemovedOriginalTravelers);
            }

            // The helper is told only when the fellow was actually in the list.
            SwissPassHelper.unregisterFellow(this, fellowToRemove);

            Logger.d(TAG, "Fellow list after removal (" + fellowList.size() + "):\n" + fellowList);
            listAdapter.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "Fellow to be removed not found in fellow list, ignoring");
        }
    }

    /**
     * Both lists go into a new intent under the input keys, whether the result code is RESULT_OK
     * or RESULT_CANCELED.
     */
    private void setActivityResult(int resultCode, Traveler user, ArrayList<Traveler> fellows) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_SWISS_PASS_USER, user);
        intent.putExtra(EXTRA_KEY_FELLOWS, fellows);
        setResult(resultCode, intent);
    }
}
