/*
 * Stand-in for the Firebase JobDispatcher library's job description (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

/**
 * What to run (a JobService), under which tag, and when.
 */
public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;
    private final JobTrigger trigger;
    private final int lifetime;
    private final boolean recurring;
    private final boolean replaceCurrent;
    private final RetryStrategy retryStrategy;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        lifetime = builder.lifetime;
        recurring = builder.recurring;
        replaceCurrent = builder.replaceCurrent;
        retryStrategy = builder.retryStrategy;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public int getLifetime() {
        return lifetime;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    /**
     * Defaults: a one-off job that lasts until the next boot, replaces a pending job of the same
     * tag, and retries with the default exponential backoff.
     */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        /**
         * No default here; the library's default runs the job at once, but this driver rejects a
         * null trigger as unsupported.
         */
        private JobTrigger trigger;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        /**
         * Defaults to true here; the library's builder defaults to false, keeping a pending job of
         * the same tag.
         */
        private boolean replaceCurrent = true;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * A job needs a service and a tag.
         */
        public Job build() {
            // Checks only these two, unlike the library's fuller validation.
            if (service == null || tag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
