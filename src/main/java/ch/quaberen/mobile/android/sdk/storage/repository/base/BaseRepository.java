/*
 * Gives repositories an Android Context and a Gson converter. The library's Dagger component fills
 * both in while any subclass is being constructed.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.base;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.gson.Gson;

import javax.inject.Inject;

public class BaseRepository {

    @Inject protected Context context;
    @Inject protected Gson gsonConverter;

    /**
     * Injection runs here, before any subclass constructor body, so subclasses can already use
     * context and gsonConverter.
     */
    public BaseRepository() {
        LibraryComponent.Holder.getLibraryComponent().inject(this);
    }
}
