/*
 * Singleton client for customer registration, profile update, phone validation, fetching customer
 * details, support messages and SwissPass linking. Each call builds a request, sends it through
 * the Retrofit interface, passes the result through BaseService's error handling and then
 * applySchedulers. Registration also stores the returned customer id and secret in
 * UserCredentialsRepository. The repositories are injected from LibraryComponent at the end of the
 * constructor, after the Retrofit interface exists.
 */
package ch.quaberen.mobile.android.sdk.registration.service;

import android.os.Build;

import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.registration.model.Customer;
import ch.quaberen.mobile.android.sdk.registration.model.CustomerRegistrationResponse;
import ch.quaberen.mobile.android.sdk.registration.model.CustomerRequest;
import ch.quaberen.mobile.android.sdk.registration.model.PhoneValidationRequest;
import ch.quaberen.mobile.android.sdk.registration.model.SupportAddRequest;
import ch.quaberen.mobile.android.sdk.registration.model.UserDetails;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit2.Retrofit;

@Singleton
public class CustomerService extends BaseService {
    /**
     * Filled by inject() as the constructor's last step, so both are still null while
     * createServiceDefinition runs.
     */
    @Inject ChannelRepository channelRepository;
    @Inject UserCredentialsRepository userCredentialsRepository;

    private final CustomerServiceDefinition customerServiceDefinition;

    public CustomerService(ServiceWrapper serviceWrapper) {
        super(serviceWrapper);
        customerServiceDefinition = createServiceDefinition(serviceWrapper.getRetrofit());
        inject();
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * field initializers.
     */
    protected void inject() {
        LibraryComponent.Holder.getLibraryComponent().inject(this);
    }

    @VisibleForTesting
    protected CustomerServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(CustomerServiceDefinition.class);
    }

    public Observable<Object> registerCustomer(Customer customer) {
        // Same mapping as updateCustomer, except that it passes true where updateCustomer passes
        // false.
        CustomerRequest customerRequest = ModelMapper.createCustomerRequestFromCustomer(customer, true, channelRepository);

        // Uses applyHTTPErrorHandling so the typed registration response reaches map; map comes
        // after applySchedulers, so saveCredentials runs on the scheduler that composition sets
        // for emissions.
        return customerServiceDefinition.register(customerRequest)
            .flatMap(this::applyHTTPErrorHandling)
            .compose(this::applySchedulers)
            .map(customerRegistrationResponse -> {
                // Credentials are stored before the emission, and callers receive only a plain
                // Object, never the id or secret.
                saveCredentials(customerRegistrationResponse);
                return new Object();
            });
    }

    public Observable<Object> updateCustomer(Customer customer) {
        CustomerRequest customerRequest = ModelMapper.createCustomerRequestFromCustomer(customer, false, channelRepository);

        return customerServiceDefinition.update(customerRequest)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers);
    }

    public Observable<Object> requestValidationToken(String phone) {
        PhoneValidationRequest phoneValidationRequest = new PhoneValidationRequest();
        phoneValidationRequest.setPhone(phone);

        return customerServiceDefinition.requestValidationToken(phoneValidationRequest)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers);
    }

    /**
     * Second step after requestValidationToken: the same phone number is sent along with the token
     * the user received.
     */
    public Observable<Object> confirmValidationToken(String phone, String token) {
        PhoneValidationRequest phoneValidationRequest = new PhoneValidationRequest();
        phoneValidationRequest.setPhone(phone);
        phoneValidationRequest.setToken(token);

        return customerServiceDefinition.confirmValidationToken(phoneValidationRequest)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers);
    }

    /**
     * Needs the typed UserDetails body, so it uses applyHTTPErrorHandling rather than
     * applyResponseHandling.
     */
    public Observable<UserDetails> getCustomer() {
        return customerServiceDefinition.getCustomer()
                .flatMap(this::applyHTTPErrorHandling)
                .compose(this::applySchedulers);
    }

    public Observable<Object> sendSupportMessage(String message) {
        SupportAddRequest supportAddRequest = createSupportRequest(message);

        return customerServiceDefinition.addSupportInformation(supportAddRequest)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers);
    }

    protected SupportAddRequest createSupportRequest(String message){
        String os = Build.VERSION.RELEASE.trim();
        String appVersion = "2.37.2 (483)";
        // The Date records when the request object is built, not when the server receives it.
        return new SupportAddRequest("Android", os, appVersion, new Date(), message);
    }

    private void saveCredentials(CustomerRegistrationResponse response) {
        userCredentialsRepository.saveCredentials(response.getCustomerId(), response.getCustomerSecret());
    }

    public Completable linkSwissPassCard(String ckm, int validationPlz) {
        // Only the card code and postcode are set, and it reuses the update endpoint of
        // updateCustomer; the unset debitNoteMailActive stays null.
        CustomerRequest customerRequest = new CustomerRequest();
        customerRequest.setCkm(ckm);
        customerRequest.setSwissPassValidationPlz(validationPlz);

        // fromObservable ignores the emitted items and only reports completion or the error from
        // the handling chain.
        return Completable.fromObservable(customerServiceDefinition.update(customerRequest)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers));
    }

    /**
     * No request body: the endpoint takes no arguments, and the result is handled like
     * linkSwissPassCard.
     */
    public Completable unlinkSwissPassCard() {
        return Completable.fromObservable(customerServiceDefinition.unlinkSwissPassCard()
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers));
    }
}
