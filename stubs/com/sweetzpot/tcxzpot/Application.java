// Stand-in for TCXZpot (not served here): the application that wrote the file (TCX Author of type
// Application_t): name, build version, language and part number.
package com.sweetzpot.tcxzpot;

public class Application implements TCXSerializable {
    private final String mName;
    private final int mVersionMajor;
    private final int mVersionMinor;
    private final String mLanguageId;
    private final String mPartNumber;

    public Application(String name, int versionMajor, int versionMinor, String languageId, String partNumber) {
        mName = name;
        mVersionMajor = versionMajor;
        mVersionMinor = versionMinor;
        mLanguageId = languageId;
        mPartNumber = partNumber;
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Author xsi:type=\"Application_t\">\n");
        s.print("<Name>" + Xml.escape(mName) + "</Name>\n");
        s.print("<Build><Version><VersionMajor>" + mVersionMajor + "</VersionMajor><VersionMinor>" + mVersionMinor
                + "</VersionMinor></Version></Build>\n");
        s.print("<LangID>" + Xml.escape(mLanguageId) + "</LangID>\n");
        s.print("<PartNumber>" + Xml.escape(mPartNumber) + "</PartNumber>\n");
        s.print("</Author>\n");
    }
}
