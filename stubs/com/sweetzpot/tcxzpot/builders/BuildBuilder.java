// Stand-in for TCXZpot (not served here): collects the build (version) of the writing application.
package com.sweetzpot.tcxzpot.builders;

public class BuildBuilder {
    VersionBuilder version = new VersionBuilder();

    public static BuildBuilder aBuild() {
        return new BuildBuilder();
    }

    public BuildBuilder withVersion(VersionBuilder version) {
        this.version = version;
        return this;
    }
}
