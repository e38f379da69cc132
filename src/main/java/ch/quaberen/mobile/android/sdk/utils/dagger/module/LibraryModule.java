/*
 * Central Dagger module for the SDK's shared infrastructure. It keeps the application Context and
 * the SDKConfiguration handed in at construction and derives the network stack from them: Gson and
 * an OkHttpClient feed Retrofit, and Retrofit, the scheduler wrapper and other bindings feed
 * ServiceWrapper. It also binds platform services, the environment info helper and a periodic
 * offline-check job. Several providers go through protected create methods, so a subclass can
 * replace single objects without redeclaring their bindings.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.access.LogLevel;
import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.header.NetworkHeaderInterceptor;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.connection.network.CaptivePortalChecker;
import ch.quaberen.mobile.android.sdk.connection.network.OfflineCheckerService;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.gson.GsonAnnotationExclusionStrategy;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class LibraryModule {

    protected Context mContext;

    protected SDKConfiguration configuration;

    public LibraryModule(Context context, SDKConfiguration configuration) {
        this.configuration = configuration;
        // Only the application Context is kept, so the singletons built from it do not hold on to
        // an Activity or Service that was passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * This binding is not scoped, but it returns the one stored Context each time, so every
     * consumer sees the same object.
     */
    @Provides
    public Context provideContext() {
        return createContext();
    }

    @Singleton
    @Provides
    public SDKConfiguration providesSDKConfiguration() {
        return configuration;
    }

    @Singleton
    @Provides
    public SchedulerWrapper providesSchedulerWrapper() {
        return createSchedulerWrapper();
    }

    @Provides
    @Singleton
    @NonNull
    public Gson provideGson() {
        // Fields chosen by the exclusion strategy are skipped. Dates are written and parsed as
        // year-month-day, 24-hour time and a numeric zone offset.
        return new GsonBuilder()
                .setExclusionStrategies(new GsonAnnotationExclusionStrategy())
                .setDateFormat("yyyy-MM-dd HH:mm:ss ZZZ")
                .create();
    }

    @Provides
    @Singleton
    @NonNull
    public Retrofit provideRetrofit(OkHttpClient okHttpClient, Gson gson) {
        // The base URL comes from the configuration, and Retrofit rejects a URL whose path does
        // not end in a slash when build runs. The RxJava2 adapter lets service interfaces return
        // Rx types.
        return new Retrofit.Builder()
                .baseUrl(configuration.getServerURL())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    @NonNull
    public OkHttpClient provideOkHttpClient() {
        return createOkHttpClient();
    }

    @Singleton
    @Provides
    public EnvironmentInfo providesEnvironmentInfo(Context context) {
        return createEnvironmentInfo(context);
    }

    @Singleton
    @Provides
    public LocationManager providesLocationManager(Context context) {
        return createLocationManager(context);
    }

    @Singleton
    @Provides
    public ServiceWrapper providesServiceWrapper(
            Retrofit retrofit,
            SchedulerWrapper schedulerWrapper,
            EventCreator eventCreator,
            UserCredentialsRepository userCredentialsRepository) {
        return new ServiceWrapper(retrofit, schedulerWrapper, eventCreator, userCredentialsRepository);
    }

    @Provides
    @Singleton
    @Named("OfflineChecker")
    public Job providesOfflineCheckerJob(FirebaseJobDispatcher dispatcher) {
        // Bound under the name "OfflineChecker", so injection points must use the same @Named
        // value. The trigger lets the job run between 60 and 120 seconds after scheduling, and the
        // FOREVER lifetime asks the dispatcher to keep the job across device reboots.
        return dispatcher.newJobBuilder()
                .setService(OfflineCheckerService.class)
                .setTag("OfflineChecker")
                .setTrigger(Trigger.executionWindow(60, 120))
                .setLifetime(Lifetime.FOREVER)
                .build();
    }

    @Provides
    @Singleton
    public FirebaseJobDispatcher providesFirebaseJobDispatcher(Context context){
        // The GooglePlayDriver routes job scheduling through Google Play services.
        return new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    @Provides
    @Singleton
    public CaptivePortalChecker providesCaptivePortalChecker(ConnectionStateService connectionStateService) {
        return new CaptivePortalChecker(connectionStateService);
    }

    @Singleton
    @Provides
    public MockLocationUtil providesMockLocationUtil() {
        return createMockLocationUtil();
    }

    //region Create Seams

    protected LocationManager createLocationManager(Context context) {
        // Returns the platform location service cast to LocationManager.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    protected EnvironmentInfo createEnvironmentInfo(Context context) {
        return new EnvironmentInfo(context);
    }

    protected OkHttpClient createOkHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only when the configured log level is DEBUG;
        // every other level turns logging off.
        HttpLoggingInterceptor.Level level = configuration.getLogLevel() == LogLevel.DEBUG
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE;
        httpLoggingInterceptor.setLevel(level);
        // Interceptors run in the order they are added, so the header interceptor changes each
        // request before the logger sees it. Connect, write and read each time out after 60
        // seconds.
        return new OkHttpClient.Builder()
                .addInterceptor(new NetworkHeaderInterceptor(configuration))
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    protected Context createContext() {
        return mContext;
    }

    protected SchedulerWrapper createSchedulerWrapper() {
        return new SchedulerWrapper();
    }

    protected MockLocationUtil createMockLocationUtil() {
        return new MockLocationUtil();
    }

    //endregion

}
