// Stand-in for TCXZpot (not served here): collects the author application's name, build, language and part number.
package com.sweetzpot.tcxzpot.builders;

import com.sweetzpot.tcxzpot.Application;

public class ApplicationBuilder {
    private final String mName;
    private BuildBuilder mBuild = new BuildBuilder();
    private String mLanguageId = "en";
    private String mPartNumber = "";

    private ApplicationBuilder(String name) {
        mName = name;
    }

    public static ApplicationBuilder application(String name) {
        return new ApplicationBuilder(name);
    }

    public ApplicationBuilder withBuild(BuildBuilder build) {
        mBuild = build;
        return this;
    }

    public ApplicationBuilder withLanguageID(String languageId) {
        mLanguageId = languageId;
        return this;
    }

    public ApplicationBuilder withPartNumber(String partNumber) {
        mPartNumber = partNumber;
        return this;
    }

    public Application build() {
        return new Application(mName, mBuild.version.major, mBuild.version.minor, mLanguageId, mPartNumber);
    }
}
