/*
 * Stores a single object of type T as a JSON string in a private SharedPreferences file and reads
 * it back. The subclass supplies the file name through getPreferenceKey and the entry key through
 * getTag. The base class supplies the Context and Gson used here. The type used for parsing is
 * found by reflection on the generic superclass that the subclass declares.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@SuppressWarnings({"unchecked"})
public abstract class GenericRepository<T> extends BaseRepository {

    private final String emptyJsonObject = "{}";
    protected final SharedPreferences sharedPreferences;

    // This runs after BaseRepository has injected context but before the subclass's own field
    // initializers. getPreferenceKey must therefore not depend on subclass fields.
    public GenericRepository() {
        sharedPreferences = context.getSharedPreferences(
                getPreferenceKey(), Context.MODE_PRIVATE);
    }

    // commit writes synchronously, and save and readData share this instance's lock, so a read
    // never overlaps a write on the same repository.
    protected synchronized void save(T object) {
        sharedPreferences.edit()
                .putString(getTag(), gsonConverter.toJson(object))
                .commit();
    }

    protected synchronized T readData() {
        String responseObjectAsString = sharedPreferences.getString(getTag(), emptyJsonObject);
        // Both a missing entry and a stored JSON null fall back to "{}". Gson then parses an empty
        // object instead of the null case.
        if (responseObjectAsString == null
                || responseObjectAsString.equals(gsonConverter.toJson(null))) {
            responseObjectAsString = emptyJsonObject;
        }
        return (T) gsonConverter.fromJson(responseObjectAsString, this.getTypeToken());
    }

    protected Type getTypeToken() {
        Class<?> repositoryClass = getClass();
        // Climbs to the class that directly extends GenericRepository. For example, if A extends B
        // and B extends GenericRepository<Foo>, it stops at B and returns Foo.
        while (repositoryClass.getSuperclass() != GenericRepository.class) {
            repositoryClass = repositoryClass.getSuperclass();
        }
        Type superType = repositoryClass.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return new TypeToken<T>() {}.getType();
    }

    protected abstract String getTag();

    protected abstract String getPreferenceKey();
}
