/*
 * Builds every storage repository the SDK injects and hands each one to Dagger under Singleton
 * scope through twelve provider methods. Eleven of those providers only forward to a protected
 * create method, so a subclass passed to the component can swap in another implementation without
 * touching the annotations. The checkout, event and track repositories receive the shared
 * SDKQuaberenOpenhelper, the track and travel-day ones also receive Gson, and the rest are built
 * with no arguments. The travel-day repository is the exception that builds its object inline from
 * a Context.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbCheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbEventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbTrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MockLocationRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDaySharedPreferencesRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;

import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dagger reads the Provides methods of this class, and each matching factory class below calls one
 * of them through the module instance it holds.
 */
@Module
public class RepositoryModule {

    @Provides
    @Singleton
    public AbonnementRepository providesAbonnementRepository() {
        return createAbonnementRepository();
    }

    @Provides
    @Singleton
    public UserCredentialsRepository providesUserCredentialsRepository() {
        return createUserCredentialsRepository();
    }

    @Provides
    @Singleton
    public ChannelRepository providesChannelRepository() {
        return createChannelRepository();
    }

    @Provides
    @Singleton
    public CheckoutReminderStateRepository providesCheckoutReminderStateRepository() {
        return createCheckoutReminderStateRepository();
    }

    @Provides
    @Singleton
    public CheckoutRepository providesCheckoutRepository(final SDKQuaberenOpenhelper quaberenOpenhelper) {
        return createCheckoutRepository(quaberenOpenhelper);
    }

    @Provides
    @Singleton
    public EventRepository providesEventRepository(final SDKQuaberenOpenhelper quaberenOpenhelper) {
        return createEventRepository(quaberenOpenhelper);
    }

    @Provides
    @Singleton
    public TrackRepository providesTrackRepository(final SDKQuaberenOpenhelper quaberenOpenhelper, final Gson gson) {
        return createTrackRepository(quaberenOpenhelper, gson);
    }

    @Provides
    @Singleton
    public TravelDayRepository providesTravelDayRepository(final Gson gson, final Context context) {
        // Builds the object inline instead of through a create method, so overriding the module
        // cannot replace it. The preferences file is named "TravelDayRepository" and opened with
        // MODE_PRIVATE, which limits it to this app.
        return new TravelDaySharedPreferencesRepository(gson, context.getSharedPreferences("TravelDayRepository", Context.MODE_PRIVATE));
    }

    @Provides
    @Singleton
    public VerbundRepository providesVerbundRepository() {
        return createVerbundRepository();
    }

    @Provides
    @Singleton
    public MasterDataStatusRepository providesStationStatusRepository() {
        return createStationStatusRepository();
    }

    @Provides
    @Singleton
    public AutoCheckoutRepository providesAutoCheckOutRepository() {
        return createAutoCheckOutRepository();
    }

    @Provides
    @Singleton
    public MockLocationRepository providesMockLocationRepository() {
        return createMockLocationRepository();
    }

    /**
     * Each create method returns a new object on every call, so the Singleton scope on the
     * matching provider is what keeps one instance per component.
     */
    protected MasterDataStatusRepository createStationStatusRepository() {
        return new MasterDataStatusRepository();
    }

    /**
     * An override must still return a non-null CheckoutRepository, because the factory turns a
     * null into a NullPointerException.
     */
    protected CheckoutRepository createCheckoutRepository(final SDKQuaberenOpenhelper quaberenOpenhelper) {
        return new DbCheckoutRepository(quaberenOpenhelper);
    }

    protected UserCredentialsRepository createUserCredentialsRepository() {
        return new UserCredentialsRepository();
    }

    protected ChannelRepository createChannelRepository() {
        return new ChannelRepository();
    }

    protected VerbundRepository createVerbundRepository() {
        return new VerbundRepository();
    }

    /**
     * Passes the open helper and Gson to DbTrackRepository in that order, matching the parameters
     * of the provider above.
     */
    protected TrackRepository createTrackRepository(final SDKQuaberenOpenhelper quaberenOpenhelper, final Gson gson) {
        return new DbTrackRepository(quaberenOpenhelper, gson);
    }

    protected EventRepository createEventRepository(final SDKQuaberenOpenhelper quaberenOpenhelper) {
        return new DbEventRepository(quaberenOpenhelper);
    }

    protected CheckoutReminderStateRepository createCheckoutReminderStateRepository() {
        return new CheckoutReminderStateRepository();
    }

    protected AbonnementRepository createAbonnementRepository() {
        return new AbonnementRepository();
    }

    protected AutoCheckoutRepository createAutoCheckOutRepository() {
        return new AutoCheckoutRepository();
    }

    protected MockLocationRepository createMockLocationRepository() {
        return new MockLocationRepository();
    }
}
