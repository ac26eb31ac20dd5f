// Stand-in for TCXZpot (not served here): collects a major and minor version number.
package com.sweetzpot.tcxzpot.builders;

public class VersionBuilder {
    int major;
    int minor;

    public static VersionBuilder version() {
        return new VersionBuilder();
    }

    public VersionBuilder major(int major) {
        this.major = major;
        return this;
    }

    public VersionBuilder minor(int minor) {
        this.minor = minor;
        return this;
    }
}
