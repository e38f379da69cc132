/*
 * Holds the outcome of a topic subscription as two sets of topic names: those that succeeded and
 * those that failed. A null set is replaced with an empty one, so both getters never return null.
 */
package ch.glue.fagime.fcm;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class TopicSubscriptionResult {
    private Set<String> successfulTopics;
    private Set<String> failedTopics;

    public TopicSubscriptionResult(@NonNull Set<String> successfulTopics, @NonNull Set<String> failedTopics) {
        setSuccessfulTopics(successfulTopics);
        setFailedTopics(failedTopics);
    }

    public void setSuccessfulTopics(Set<String> successfulTopics) {
        // A non-null set is stored as given, so later changes by the caller show through this
        // object.
        this.successfulTopics = successfulTopics != null ? successfulTopics : new HashSet<String>(0);
    }

    public void setFailedTopics(Set<String> failedTopics) {
        this.failedTopics = failedTopics != null ? failedTopics : new HashSet<String>(0);
    }

    @NonNull
    public Set<String> getSuccessfulTopics() {
        return successfulTopics;
    }

    @NonNull
    public Set<String> getFailedTopics() {
        return failedTopics;
    }
}
