/*
 * Writes station data into the database through SDKQuaberenOpenhelper, which the constructor takes
 * from LibraryComponent. updateStationTable returns a lazy Completable: the rebuild runs on each
 * subscription, on whatever thread subscribes. It drops and recreates the Station table and
 * inserts every StationDAO inside one transaction. Readers in DatabaseLoadHelper catch
 * SQLiteException for the time this replacement runs. initializeDatabase only opens the writable
 * database on a background thread.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.j256.ormlite.dao.Dao;

import io.reactivex.Completable;

import java.util.List;

import javax.inject.Inject;

public class PreloadHelper {

    @Inject
    SDKQuaberenOpenhelper quaberenOpenhelper;

    public PreloadHelper() {
        inject();
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    public Completable updateStationTable(List<StationDAO> stationDAOS) {

        return Completable.create(emitter -> {

            // A null or empty list fails early, before anything is deleted, so the table is never
            // wiped to nothing.
            if (stationDAOS == null || stationDAOS.isEmpty()) {
                emitter.onError(new Exception("No Stations received to update with!"));
                return;
            }

            SQLiteDatabase db = quaberenOpenhelper.getWritableDatabase();

            db.beginTransaction();
            try {
                // The table is replaced and refilled in one transaction, so a failed insert
                // leaves the old stations in place.
                if (!quaberenOpenhelper.deleteAndCreateStationTable(db)) {
                    // This return still runs the finally block, which ends the transaction without
                    // marking it successful, so the drop and create are rolled back.
                    emitter.onError(new Exception("Station table could not be deleted and newly created!"));
                    return;
                }

                final Dao<StationDAO, Integer> dao = quaberenOpenhelper.getStationDao();
                // Any exception from a single create leaves callBatchTasks and reaches the catch
                // below, so the whole transaction rolls back.
                dao.callBatchTasks(() -> {
                    for (StationDAO stationDAO : stationDAOS) {
                        dao.create(stationDAO);
                    }
                    return null;
                });
                // This line is reached only after every insert has succeeded.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // onError is signalled before the finally block ends the transaction, so a
                // synchronous subscriber runs while the rollback is still pending.
                emitter.onError(e);
                return;
            } finally {
                db.endTransaction();
            }
            // Completion is emitted only after endTransaction has committed.
            emitter.onComplete();
        });
    }

    public void initializeDatabase(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Logger.d("initialize Database");
                // Opening the database may create or upgrade it, which is why it runs in
                // doInBackground. The returned handle is discarded.
                quaberenOpenhelper.getWritableDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Logger.d("SDK Database-Activites completed");
            }
        }.execute();
    }
}
