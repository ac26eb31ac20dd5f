// Stand-in for TCXZpot (not served here): collects the activities and author of a TCX document.
package com.sweetzpot.tcxzpot.builders;

import com.sweetzpot.tcxzpot.Activities;
import com.sweetzpot.tcxzpot.TrainingCenterDatabase;

public class TrainingCenterDatabaseBuilder {
    private Activities mActivities;
    private ApplicationBuilder mAuthor;

    public static TrainingCenterDatabaseBuilder trainingCenterDatabase() {
        return new TrainingCenterDatabaseBuilder();
    }

    public TrainingCenterDatabaseBuilder withActivities(Activities activities) {
        mActivities = activities;
        return this;
    }

    public TrainingCenterDatabaseBuilder withAuthor(ApplicationBuilder author) {
        mAuthor = author;
        return this;
    }

    public TrainingCenterDatabase build() {
        return new TrainingCenterDatabase(mActivities, mAuthor == null ? null : mAuthor.build());
    }
}
