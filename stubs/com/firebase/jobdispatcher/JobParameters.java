/*
 * Stand-in for the Firebase JobDispatcher library's job parameters (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

/**
 * The running job, as a JobService sees it.
 */
public interface JobParameters {

    String getTag();
}
