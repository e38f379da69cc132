/*
 * Persists one AboResponseWrapper, a list of AboResponse entries plus a set, through
 * GenericRepository's readData and save under preference key "AbonnementRepository". Every method
 * here is synchronized on the instance, so the read-modify-save sequences in addAbo and
 * deleteAboFromLocalRepository do not interleave with each other on one repository object. When
 * nothing is stored, reads yield a fresh empty wrapper instead of null, so callers can add to the
 * list directly.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponseWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AbonnementRepository extends GenericRepository<AboResponseWrapper> {

    @Override
    protected Type getTypeToken() {
        // The anonymous TypeToken subclass keeps the generic type available at runtime for Gson.
        return new TypeToken<AboResponseWrapper>() {
        }.getType();
    }

    public synchronized AboResponseWrapper getAbonnementModel() {
        AboResponseWrapper data = super.readData();
        if (data == null) {
            return new AboResponseWrapper(new ArrayList<>(), new HashSet<>());
        }
        return data;
    }

    /**
     * Only the list is replaced; the set in the wrapper is kept as it was read, then the whole
     * wrapper is saved.
     */
    public synchronized void saveOrUpdate(List<AboResponse> abonnements) {
        AboResponseWrapper data = getAbonnementModel();
        data.setList(abonnements);
        super.save(data);
    }

    public synchronized void saveOrUpdate(AboResponseWrapper wrapper) {
        super.save(wrapper);
    }

    public synchronized void addAbo(AboResponse abo) {
        List<AboResponse> abonnements = getAbonnementModel().getAboResponseList();
        // No duplicate check: adding an abo whose id is already present stores both entries.
        abonnements.add(abo);
        saveOrUpdate(abonnements);
    }

    public synchronized void deleteAboFromLocalRepository(int aboId) {
        List<AboResponse> abonnements = getAbonnementModel().getAboResponseList();
        // Removes every entry with the matching id, not just the first; if none match, the
        // unchanged list is still saved.
        for (Iterator<AboResponse> iterator = abonnements.iterator(); iterator.hasNext(); ) {
            AboResponse abo = iterator.next();
            if (abo.getAboId() == aboId) {
                iterator.remove();
            }
        }
        saveOrUpdate(abonnements);
    }

    @Override
    public String getPreferenceKey() {
        return "AbonnementRepository";
    }

    @Override
    public String getTag() {
        return "AbonnementRepository";
    }

}
