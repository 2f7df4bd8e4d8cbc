/*
 * Stand-in for firebase-jobdispatcher's Job (com.firebase.jobdispatcher, not served by any
 * registry here): a job as its Builder sets it. The stand-in keeps a job for the life of the
 * process whatever its lifetime, and does not wait for its constraints (network, charging).
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final JobTrigger.ExecutionWindowTrigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final Bundle extras;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.recurring = builder.recurring;
        this.trigger = builder.trigger;
        this.replaceCurrent = builder.replaceCurrent;
        this.retryStrategy = builder.retryStrategy;
        this.extras = builder.extras == null ? null : new Bundle(builder.extras);
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private JobTrigger.ExecutionWindowTrigger trigger = Trigger.executionWindow(0, 0);
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private Bundle extras;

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

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Accepted and not kept: the stand-in's jobs last as long as the process. */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        /** Only execution windows (Trigger.executionWindow) exist in the stand-in. */
        public Builder setTrigger(JobTrigger trigger) {
            if (!(trigger instanceof JobTrigger.ExecutionWindowTrigger)) {
                throw new IllegalArgumentException("unsupported trigger: " + trigger);
            }
            this.trigger = (JobTrigger.ExecutionWindowTrigger) trigger;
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

        /** Accepted and not kept: the stand-in runs a job without waiting for its constraints. */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            if (service == null) {
                throw new IllegalArgumentException("a job needs a service");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("a job needs a tag");
            }
            if (retryStrategy == null) {
                throw new IllegalArgumentException("a job needs a retry strategy");
            }
            return new Job(this);
        }
    }
}
