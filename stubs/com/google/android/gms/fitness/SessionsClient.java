// Stand-in for Google Fit (play-services-fitness, not served here): stores and reads sessions; each call fails (no service).
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;

public class SessionsClient {
    SessionsClient() {
    }

    public Task<Void> insertSession(SessionInsertRequest request) { return FitnessUnavailable.task(); }

    public Task<SessionReadResponse> readSession(SessionReadRequest request) { return FitnessUnavailable.task(); }
}
