package ch.quaberen.mobile.android.sdk.utils.dagger.component;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.DatabaseModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule;

import dagger.Component;

import javax.inject.Singleton;

/**
 * A dagger injection component which defines which modules should be included in the object graph
 * to be injected. Provides one inject method per component, so no inject per class needs to be added
 * to the component, however it is required to add an inject method to the
 * {@link InjectionComponent} interface.
 */
@Singleton
@Component(
        modules = {
                LibraryModule.class,
                DatabaseModule.class,
                RepositoryModule.class,
                ServiceModule.class,
                LocationModule.class
        }
)
public interface LibraryComponent extends InjectionComponent {

    // Enum with no constants: a static holder that cannot be instantiated and keeps one component
    // per process.
    enum Holder {
        ;

        private static LibraryComponent libraryComponent;

        /**
         * Returns null until initialize has run; anything that injects itself before then fails
         * with NullPointerException.
         */
        public static LibraryComponent getLibraryComponent() {
            return libraryComponent;
        }

        /**
         * Only the first call builds the component; later calls are ignored, even with a different
         * configuration. Synchronized so concurrent first calls build it only once.
         */
        public static synchronized void initialize(Context context, SDKConfiguration sdkConfiguration) {
            if (libraryComponent == null) {
                libraryComponent = createLibraryComponent(context, sdkConfiguration);
            }
        }

        /**
         * Passing the application context keeps the singleton graph from holding an Activity.
         */
        private static LibraryComponent createLibraryComponent(Context mContext, SDKConfiguration sdkConfiguration) {
            return DaggerLibraryComponent.builder()
                    .libraryModule(new LibraryModule(mContext.getApplicationContext(), sdkConfiguration))
                    .databaseModule(new DatabaseModule())
                    .repositoryModule(new RepositoryModule())
                    .serviceModule(new ServiceModule())
                    .locationModule(new LocationModule())
                    .build();
        }
    }
}
