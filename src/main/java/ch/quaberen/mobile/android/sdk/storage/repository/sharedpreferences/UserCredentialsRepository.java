/*
 * Caches the UserCredentials loaded through GenericRepository. Each getter reloads from storage
 * when the cache is missing or its own field is null, then holds the calling thread for about 10
 * ms. saveCredentials replaces the cache and persists the new pair under
 * "UserCredentialsRepository".
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.registration.model.UserCredentials;
import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class UserCredentialsRepository extends GenericRepository<UserCredentials> {

    private UserCredentials userCredentials;

    @Override
    protected Type getTypeToken() {
        return new TypeToken<UserCredentials>() {
        }.getType();
    }

    public synchronized String getUsername() {
        // If the stored username is null, every call reloads and waits again, because the cached
        // field stays null.
        if (userCredentials == null || userCredentials.getUserName() == null) {
            userCredentials = readUserCredentials();
            block10ms();
        }
        // If readUserCredentials yields null, this dereference throws NullPointerException.
        return userCredentials.getUserName();
    }

    public synchronized String getPassword() {
        if (userCredentials == null || userCredentials.getPassword() == null) {
            userCredentials = readUserCredentials();
            block10ms();
        }
        return userCredentials.getPassword();
    }

    public boolean isUserCredentialAvailable() {
        // Calls both getters, so when both fields are missing the caller can wait twice, about 20
        // ms.
        return getUsername() != null && getPassword() != null;
    }

    private UserCredentials readUserCredentials() {
        return super.readData();
    }

    public synchronized void saveCredentials(String username, String password) {
        userCredentials = new UserCredentials().setUserName(username).setPassword(password);
        save(userCredentials);
    }

    private void block10ms() {
        // delay emits the item on another scheduler after 10 ms, and blockingSubscribe holds the
        // current thread until that emission and completion arrive.
        Observable.just("").delay(10, TimeUnit.MILLISECONDS).blockingSubscribe();
    }

    @Override
    protected String getPreferenceKey() {
        return "UserCredentialsRepository";
    }

    @Override
    public String getTag() {
        return "UserCredentialsRepository";
    }
}
