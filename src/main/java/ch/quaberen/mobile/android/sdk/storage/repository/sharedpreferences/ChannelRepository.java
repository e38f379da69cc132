/*
 * Keeps a channel id in memory and persists it through GenericRepository under
 * "ChannelRepository". The setter updates both the cache and storage. The getter reads storage
 * only while the cache is still null.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ChannelRepository extends GenericRepository<Integer> {

    private Integer channelId;

    @Override
    protected Type getTypeToken() {
        return new TypeToken<Integer>() {
        }.getType();
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
        save(channelId);
    }

    public int getChannelId() {
        if (channelId == null) {
            channelId = readChannelId();
        }
        return channelId;
    }

    private int readChannelId() {
        // If readData returns null, unboxing the Integer to int throws NullPointerException.
        return super.readData();
    }

    @Override
    protected String getPreferenceKey() {
        return "ChannelRepository";
    }

    @Override
    protected String getTag() {
        return "ChannelRepository";
    }
}
