/*
 * Dagger module that supplies the database open helper and the load helper as singletons. Each
 * provider delegates to a protected create method, so a subclass can swap the created object while
 * the binding and scope stay the same.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class DatabaseModule {

    //region Injection-Functions
    @Singleton
    @Provides
    public SDKQuaberenOpenhelper providesQuaberenOpenHelper(Context context) {
        return createSDKQuaberenOpenhelper(context);
    }

    @Singleton
    @Provides
    public DatabaseLoadHelper providesDatabaseLoadHelper() {
        return createDatabaseLoadHelper();
    }
    //endregion

    //region Create Seams

    protected SDKQuaberenOpenhelper createSDKQuaberenOpenhelper(Context context) {
        // Receives the Context bound elsewhere in the graph.
        return new SDKQuaberenOpenhelper(context);
    }

    protected DatabaseLoadHelper createDatabaseLoadHelper() {
        return new DatabaseLoadHelper();
    }
    //endregion
}
