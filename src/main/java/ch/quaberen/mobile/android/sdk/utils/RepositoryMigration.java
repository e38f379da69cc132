/*
 * Runs on each construction: after field injection it loads the stored abo list, fills any null
 * aboTyp and null lokalnetzName with defaults, and writes the whole list back.
 */
package ch.quaberen.mobile.android.sdk.utils;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponseWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

/**
 * RepositoryMigration migrates the old abo repository where aboTyp and lokalnetzName were not yet set.
 */
public class RepositoryMigration {

    /**
     * Default aboTyp written into entries that have none.
     */
    private static final String ABO_TYP_ZONEN = "ZONEN_ABO";

    @Inject
    AbonnementRepository abonnementRepository;

    public RepositoryMigration() {
        // Injection has to come first, because migrateAboRepository reads the injected repository
        // field, which is null until then.
        LibraryComponent.Holder.getLibraryComponent().inject(this);
        migrateAboRepository();
    }

    /**
     * Migrates abo model, if field aboTyp/lokalnetzName is not set.
     */
    private void migrateAboRepository() {
        AboResponseWrapper aboResponseWrapper = abonnementRepository.getAbonnementModel();
        for (AboResponse aboResponse : aboResponseWrapper.getAboResponseList()) {
            if (aboResponse.getAboTyp() == null) {
                aboResponse.setAboTyp(ABO_TYP_ZONEN);
            }
            if (aboResponse.getLokalnetzName() == null) {
                aboResponse.setLokalnetzName("");
            }
        }
        // The wrapper is saved even when no entry changed, so each construction causes one write.
        abonnementRepository.saveOrUpdate(aboResponseWrapper);
    }

}
