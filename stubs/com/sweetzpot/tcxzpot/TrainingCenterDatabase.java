// Stand-in for TCXZpot (not served here): a whole TCX document (activities and author); serialize()
// writes the XML declaration, the root element with its namespaces, and the content.
package com.sweetzpot.tcxzpot;

public class TrainingCenterDatabase implements TCXSerializable {
    private final Activities mActivities;
    private final Application mAuthor;

    public TrainingCenterDatabase(Activities activities, Application author) {
        mActivities = activities;
        mAuthor = author;
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        s.print("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\""
                + " xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
        if (mActivities != null) mActivities.serialize(s);
        if (mAuthor != null) mAuthor.serialize(s);
        s.print("</TrainingCenterDatabase>\n");
    }
}
