package com.ixnelio.android.db.config.features;

public class FeatureConfig {

    private final MyEventFeatures mMyEventFeatures;

    public FeatureConfig(final MyEventFeatures myEventFeatures) {
        mMyEventFeatures = myEventFeatures;
    }

    public MyEventFeatures getMyEventFeatures() {
        return mMyEventFeatures;
    }
}
