// Stand-in for Google Fit (play-services-fitness, not served here): where fitness data comes from (app, data type, stream name, raw or derived).
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String mAppPackageName;
    private final DataType mDataType;
    private final String mName;
    private final String mStreamName;
    private final int mType;

    private DataSource(Builder b) {
        mAppPackageName = b.appPackageName;
        mDataType = b.dataType;
        mName = b.name;
        mStreamName = b.streamName;
        mType = b.type;
    }

    public DataType getDataType() { return mDataType; }

    public String getAppPackageName() { return mAppPackageName; }

    public String getName() { return mName; }

    public String getStreamName() { return mStreamName; }

    public int getType() { return mType; }

    @Override
    public String toString() {
        return "DataSource{" + (mType == TYPE_RAW ? "raw" : "derived") + ":" + mDataType.getName() + ":" + mAppPackageName + ":" + mStreamName + "}";
    }

    public static final class Builder {
        private String appPackageName;
        private DataType dataType;
        private String name = "";
        private String streamName = "";
        private int type = -1;

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /** Needs a data type and a type (raw or derived). */
        public DataSource build() {
            if (dataType == null) throw new IllegalStateException("Must set data type");
            if (type < 0) throw new IllegalStateException("Must set data source type");
            return new DataSource(this);
        }
    }
}
