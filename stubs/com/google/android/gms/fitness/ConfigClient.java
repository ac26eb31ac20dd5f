// Stand-in for Google Fit (play-services-fitness, not served here): switches Google Fit off for the app; fails (no service).
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;

public class ConfigClient {
    ConfigClient() {
    }

    public Task<Void> disableFit() { return FitnessUnavailable.task(); }
}
