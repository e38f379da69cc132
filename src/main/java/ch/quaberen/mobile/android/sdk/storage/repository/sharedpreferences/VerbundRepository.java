/*
 * Caches the list of Verbund objects loaded through GenericRepository under "ActiveVerbunde".
 * Reads load from storage only while the cache is null. setVerbunde replaces the cache and
 * persists the list. getVerbundIds maps the cached list to ids in the same order.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.masterdata.model.Verbund;
import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VerbundRepository extends GenericRepository<List<Verbund>> {

    private final String SHARED_PREFERENCES_KEY = "ActiveVerbunde";

    private List<Verbund> verbunde;

    @Override
    protected Type getTypeToken() {
        return new TypeToken<List<Verbund>>() {
        }.getType();
    }

    public List<Verbund> getVerbunde() {
        if (verbunde == null) {
            // If storage yields null, the cache stays null and the next call reads storage again.
            verbunde = super.readData();
        }
        return verbunde;
    }

    public void setVerbunde(List<Verbund> verbundList) {
        // The cache keeps the caller's own list object, so later changes the caller makes to it
        // show up in getVerbunde.
        verbunde = verbundList;
        save(verbundList);
    }

    public List<Integer> getVerbundIds() {
        if (verbunde == null) {
            verbunde = super.readData();
        }
        List<Integer> verbundIdList = new ArrayList<>();
        // A null cache after the read makes this loop throw NullPointerException. An empty list
        // gives an empty id list.
        for (Verbund verbund : verbunde) {
            verbundIdList.add(verbund.getId());
        }
        return verbundIdList;
    }

    @Override
    protected String getPreferenceKey() {
        return SHARED_PREFERENCES_KEY;
    }

    @Override
    protected String getTag() {
        return SHARED_PREFERENCES_KEY;
    }
}
