// Stand-in for Google Fit (play-services-fitness, not served here): the failed task every fitness call returns, since no Google Fit
// service can be reached in this build.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

final class FitnessUnavailable {
    private FitnessUnavailable() {
    }

    static <T> Task<T> task() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Google Fit is not available in this build")));
    }
}
