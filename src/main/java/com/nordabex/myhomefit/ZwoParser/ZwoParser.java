/*
 * Converts a workout XML document, read through an XmlPullParser, into a Program that holds a list
 * of ProgramExtProgramItem steps. readFile looks for the workout_file element, and readWorkoutFile
 * then reads the rest of the document, gathering header texts and handing each workout element to
 * readworkout, which dispatches every segment child to its own reader. Each segment reader parses
 * attributes, scales power by 100, derives cadence monitoring and collects nested text events. It
 * returns one item or, for IntervalsT, repeated on/off pairs. The parser position is the only
 * state passed between methods: each segment reader and skip start on their element's START_TAG
 * and leave the parser on that element's END_TAG.
 */
package com.nordabex.myhomefit.ZwoParser;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTextEvent;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps no fields besides the constant ns, so every result depends only on the parser passed in
 * and its current position.
 */
public class ZwoParser {

    /**
     * Passed as the namespace to every require call; with null, XmlPullParser.require checks only
     * the event type and name, so elements match whatever namespace they carry.
     */
    private static final String ns = null;

    /**
     * Walks the events from the parser's current position and hands the first workout_file tag to
     * readWorkoutFile; typ is passed through to the resulting Program. Returns null when no
     * workout_file tag is met. Any exception from the XML parser, from number conversion or from
     * the sport type check reaches the caller unchanged.
     */
    public Program readFile(XmlPullParser parser, ProgramTyp typ) throws Exception {
        int event = parser.getEventType();
        Program programNode = null;
        while(event!=XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (name != null) {
                if (name.equals("workout_file")) {
                    // readWorkoutFile keeps reading until END_DOCUMENT, so only the first
                    // workout_file tag is acted on; a later one is met inside that nested loop,
                    // which has no case for it.
                    programNode = readWorkoutFile(parser, typ);
                }
            }
            event = parser.next();
        }

        return programNode;
    }

    /**
     * Reads every remaining event, not just the workout_file subtree, filling header strings and
     * appending the items of each workout element in document order. Header fields default to
     * empty strings, and if a tag repeats, the last value wins. Items from several workout
     * elements are concatenated. Throws a plain Exception for an unsupported sport type, otherwise
     * builds and returns a Program.
     */
    private Program readWorkoutFile(XmlPullParser parser, ProgramTyp typ) throws Exception {
        int event = parser.getEventType();

        Program program = null;
        String name = "";
        String author = "";
        String notice = "";
        String sportType = "";

        ArrayList<ProgramExtProgramItem> programItems = new ArrayList<>();

        while (event!=XmlPullParser.END_DOCUMENT){

            String tag = parser.getName();

            if (tag != null) {

                // Matching is by exact, case-sensitive name at any depth. Each reader consumes its
                // element at least up to its end tag, so the loop's next() lands after it.
                if (tag.equals("name")){
                    name = readName(parser);
                }

                if (tag.equals("author")){
                    author = readAuthor(parser);
                }

                if (tag.equals("description")){
                    // readNotice returns with the parser already one event past the description
                    // end tag, so the next() below advances one event further.
                    notice = readNotice(parser);
                }

                if (tag.equals("sportType")){
                    sportType = readSportType(parser);
                }

                if (tag.equals("workout")){
                    // addAll keeps segment order; a workout element without recognised children
                    // adds nothing.
                    programItems.addAll(readworkout(parser));
                }
             }
            event = parser.next();
        }

        // Checked only after the whole document has been read. The comparison ignores case, so
        // bike, Bike and RIDE pass; a missing sportType keeps its empty default and is rejected as
        // well.
        if (!sportType.equalsIgnoreCase("bike") && !sportType.equalsIgnoreCase("ride")) {
            throw new Exception("Not supported Sport Type");
        }

        // Takes the first non-zero FTP test type in item order: items with 0, 2, 3 give 2, and if
        // all are zero the program keeps 0. Only readSteadyState and readFreeRide call
        // setFtpTestTyp with a value parsed from the file.
        int testTyp = 0;
        for (ProgramExtProgramItem item : programItems) {
            if (item.getFtpTestTyp() != 0) {
                testTyp = item.getFtpTestTyp();
                break;
            }
        }
        program = new Program();
        program.setTyp(typ);
        program.setName(name);
        program.setAuthor(author);;
        program.setNotice(notice);
        // Set to true for every program built here, whatever the file contains.
        program.setHasLevel(true);
        program.setTestTyp(testTyp);
        program.setProgramExtItems(programItems);

        return program;
    }

    /**
     * Requires the parser on the workout START_TAG and returns the items of its direct children in
     * document order, leaving the parser on the workout END_TAG.
     */
    private ArrayList<ProgramExtProgramItem> readworkout(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "workout");
        ArrayList<ProgramExtProgramItem> programVorlage = new ArrayList<>();

        // The loop ends on the first END_TAG met at this level. Every handler below must therefore
        // leave the parser on its own child's END_TAG, or this loop would stop at the wrong place.
        while (parser.next() != XmlPullParser.END_TAG ){
            // Text, whitespace and other non-start events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                // Names are case-sensitive: only these six spellings are read.
                switch (name) {
                    case "Warmup":
                        programVorlage.addAll(readWarmup(parser));
                        break;
                    case "FreeRide":
                        programVorlage.addAll(readFreeRide(parser));
                        break;
                    case "IntervalsT":
                        programVorlage.addAll(readIntervalsT(parser));
                        break;
                    case "Cooldown":
                        programVorlage.addAll(readCooldown(parser));
                        break;
                    case "Ramp":
                        programVorlage.addAll(readRamp(parser));
                        break;
                    case "SteadyState":
                        programVorlage.addAll(readSteadyState(parser));
                        break;
                    // Unknown children, including all their nested content, are consumed by skip
                    // and contribute no item.
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        return programVorlage;
    }

    /**
     * Builds one item from a SteadyState element. When Power is absent or 0 and PowerLow or
     * PowerHigh is positive, it becomes an FTP_RAMP from low to high; otherwise it is an FTP_FIX
     * at Power. The ftptest attribute is stored on the item. Nested text events are collected and
     * attached, and other children are skipped.
     */
    private ArrayList<ProgramExtProgramItem> readSteadyState(XmlPullParser parser) throws XmlPullParserException, IOException{

        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "SteadyState");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        // getAttributeValue returns null for an absent attribute. Each value below is parsed only
        // when present and non-empty; otherwise its zero default stays.
        String xmlDuration = parser.getAttributeValue(null, "Duration");
        String xmlPower = parser.getAttributeValue(null, "Power");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlPowerLow = parser.getAttributeValue(null, "PowerLow");
        String xmlPowerHigh = parser.getAttributeValue(null, "PowerHigh");
        String xmlFtpTest = parser.getAttributeValue(null, "ftptest");

        // Umrechnungen
        float fPower = 0.0f;
        float fPowerLow = 0.0f;
        float fPowerHigh = 0.0f;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;
        int iDuration = 0;
        int ftpTestTyp = 0;

        // Fractional values are rounded: Duration 299.6 gives 300 and 12.5 gives 13. Text that is
        // not a number makes Float.parseFloat throw NumberFormatException, which ends the whole
        // parse.
        if (xmlDuration != null && !xmlDuration.isEmpty()) {
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        if (xmlPower != null && !xmlPower.isEmpty()) {
            // Power is read as a fraction and stored times 100, so 0.75 becomes 75.0; PowerLow and
            // PowerHigh are scaled the same way.
            fPower = Float.parseFloat(xmlPower) * (float)100.0;
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }
        if (xmlPowerLow != null && !xmlPowerLow.isEmpty()) {
            fPowerLow = Float.parseFloat(xmlPowerLow) * (float)100.0;
        }
        if (xmlPowerHigh != null && !xmlPowerHigh.isEmpty()) {
            fPowerHigh = Float.parseFloat(xmlPowerHigh) * (float)100.0;
        }
        if (xmlFtpTest != null && !xmlFtpTest.isEmpty()) {
            ftpTestTyp = Math.round(Float.parseFloat(xmlFtpTest));
        }

        // The low-cadence monitor becomes RPM when Cadence or CadenceLow is positive. A zero or
        // negative Cadence is reset to 0 so that the fallback below never passes a negative value
        // on.
        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            // Without a positive CadenceLow, the low bound takes Cadence. Cadence 90 alone gives
            // low 90 with RPM. Cadence 90 with CadenceLow 80 gives low 80, and Cadence itself is
            // then not passed on.
            fCadenceLow = fCadence;
        }

        // The upper bound is independent of Cadence: without a positive CadenceHigh it is 0 and
        // stays Undefiniert, even when the low side is monitored.
        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        ProgramExtProgramItem programItem;
        // PowerLow 0.5 and PowerHigh 0.75 without Power give FTP_RAMP from 50 to 75. Power 0.75
        // gives FTP_FIX at 75 for both bounds, even when PowerLow is also set. With no power
        // attribute at all, the item is FTP_FIX at 0.
        if (fPower == 0.0f && ( (fPowerLow > 0.0f) || (fPowerHigh > 0.0f) ) ) {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_RAMP, fPowerLow, 0.0f, fPowerHigh, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        } else {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_FIX, fPower, 0.0f, fPower, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        }
        // Stored after rounding; readWorkoutFile later scans the items for the first non-zero
        // value.
        programItem.setFtpTestTyp(ftpTestTyp);

        // Consumes the element's children. The loop stops on the SteadyState END_TAG because
        // readTextEvents and skip each leave the parser on their child's END_TAG.
        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    // Three spellings of the text event tag are accepted with identical handling;
                    // the list is created on the first one met.
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        // Stays null when the element had no text events.
        programItem.setProgramTextEvents(programTextEvents);
        extPrgItems.add(programItem);
        return  extPrgItems;
    }

    /**
     * Builds one item from a Ramp element with the same attribute handling and item choice as
     * readSteadyState, except that no ftptest attribute is read and no test type is set.
     */
    private ArrayList<ProgramExtProgramItem> readRamp(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "Ramp");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        String xmlDuration = parser.getAttributeValue(null, "Duration");
        String xmlPower = parser.getAttributeValue(null, "Power");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlPowerLow = parser.getAttributeValue(null, "PowerLow");
        String xmlPowerHigh = parser.getAttributeValue(null, "PowerHigh");

        // Umrechnungen
        float fPower = 0.0f;
        float fPowerLow = 0.0f;
        float fPowerHigh = 0.0f;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;
        int iDuration = 0;

        if (xmlDuration != null && !xmlDuration.isEmpty()) {
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        if (xmlPower != null && !xmlPower.isEmpty()) {
            fPower = Float.parseFloat(xmlPower) * (float)100.0;
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }
        if (xmlPowerLow != null && !xmlPowerLow.isEmpty()) {
            fPowerLow = Float.parseFloat(xmlPowerLow) * (float)100.0;
        }
        if (xmlPowerHigh != null && !xmlPowerHigh.isEmpty()) {
            fPowerHigh = Float.parseFloat(xmlPowerHigh) * (float)100.0;
        }

        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            fCadenceLow = fCadence;
        }

        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        ProgramExtProgramItem programItem;
        // A Ramp element carrying a non-zero Power still yields FTP_FIX; only the
        // PowerLow/PowerHigh form without Power gives FTP_RAMP.
        if (fPower == 0.0f && ( (fPowerLow > 0.0f) || (fPowerHigh > 0.0f) ) ) {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_RAMP, fPowerLow, 0.0f, fPowerHigh, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        } else {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_FIX, fPower, 0.0f, fPower, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        }

        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        programItem.setProgramTextEvents(programTextEvents);
        extPrgItems.add(programItem);
        return  extPrgItems;
    }

    /**
     * Expands an IntervalsT element into Repeat pairs of FTP_FIX items, an on step followed by an
     * off step, all sharing the same cadence settings. Text events nested in the element are timed
     * from the start of the whole block and are afterwards split across the generated items. No
     * test type is set on these items.
     */
    private ArrayList<ProgramExtProgramItem> readIntervalsT(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "IntervalsT");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        String xmlRepeat = parser.getAttributeValue(null, "Repeat");
        String xmlOnDuration = parser.getAttributeValue(null, "OnDuration");
        String xmlOffDuration = parser.getAttributeValue(null, "OffDuration");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlOnPower = parser.getAttributeValue(null, "OnPower");
        String xmlOffPower = parser.getAttributeValue(null, "OffPower");

        // Umrechnungen
        int iRepeat = 0;
        int iOnDuration = 0;
        int iOffDuration = 0;
        float fOnPower = 0.0f;
        float fOffPower = 0.0f;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;

        // A missing, zero or negative Repeat produces no items at all; text events are still read
        // but have nothing to attach to.
        if (xmlRepeat != null && !xmlRepeat.isEmpty()) {
            iRepeat = Math.round(Float.parseFloat(xmlRepeat));
        }
        if (xmlOnDuration != null && !xmlOnDuration.isEmpty()) {
            iOnDuration = Math.round(Float.parseFloat(xmlOnDuration));
        }
        if (xmlOffDuration != null && !xmlOffDuration.isEmpty()) {
            iOffDuration = Math.round(Float.parseFloat(xmlOffDuration));
        }
        if (xmlOnPower != null && !xmlOnPower.isEmpty()) {
            fOnPower = Float.parseFloat(xmlOnPower) * (float)100.0;
        }
        if (xmlOffPower != null && !xmlOffPower.isEmpty()) {
            fOffPower = Float.parseFloat(xmlOffPower) * (float)100.0;
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }

        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            fCadenceLow = fCadence;
        }

        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        // Repeat 2, OnDuration 30, OffDuration 60, OnPower 1.25 and OffPower 0.5 give four items
        // in order, with durations 30, 60, 30, 60 and targets 125, 50, 125, 50.
        for (int i = 0; i < iRepeat; i++) {
            extPrgItems.add(new ProgramExtProgramItem(ProgramBereichTyp.Time,
                    iOnDuration,
                    ProgramZielTyp.FTP_FIX,
                    fOnPower,
                    0.0f,
                    fOnPower,
                    0.0f,
                    tRPMMw,
                    fCadenceLow,
                    tRPMMAX,
                    fCadenceHigh));
            extPrgItems.add(new ProgramExtProgramItem(ProgramBereichTyp.Time,
                    iOffDuration,
                    ProgramZielTyp.FTP_FIX,
                    fOffPower,
                    0.0f,
                    fOffPower,
                    0.0f,
                    tRPMMw,
                    fCadenceLow,
                    tRPMMAX,
                    fCadenceHigh));
        }
        // Text events are only collected here; their offsets still count from the start of the
        // IntervalsT element.
        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        // Walks the items in order with xCnt as the running start offset, the sum of
        // getBereichWert over the earlier items. Each item gets copies of the events whose offset
        // falls in its half-open window.
        if (programTextEvents != null) {
            int xCnt = 0;
            for (ProgramExtProgramItem item : extPrgItems) {
                ArrayList<ProgramTextEvent> intervalProgramTextEvents = null;
                for (ProgramTextEvent iEvent : programTextEvents) {
                    // If the items' getBereichWert values are 30, 60, 30, 60, the windows are
                    // [0,30), [30,90), [90,120) and [120,180). An offset of 100 lands in the third
                    // item, and an offset of 180 or more lands in none and is dropped.
                    if (iEvent.getTimeOffset() >= xCnt && iEvent.getTimeOffset() < xCnt + item.getBereichWert()) {
                        if (intervalProgramTextEvents == null) {
                            intervalProgramTextEvents = new ArrayList<>();
                        }
                        // The copy is rebased onto the item's start, so offset 100 in the third
                        // window becomes 10. Offset 90 becomes 0, even though readTextEvents never
                        // yields 0 itself.
                        ProgramTextEvent programTextEvent = new ProgramTextEvent(iEvent.getTimeOffset() - xCnt, iEvent.getTimeDuration(), iEvent.getTextEvent());
                        intervalProgramTextEvents.add(programTextEvent);
                    }
                }
                // Advanced only after the inner loop, so the current item's window is tested
                // against its own start.
                xCnt += item.getBereichWert();
                // Items with no event in their window get null, the same value the single-item
                // readers store when there are no text events.
                item.setProgramTextEvents(intervalProgramTextEvents);
            }
        }
        return  extPrgItems;
    }

    /**
     * Builds one FTP_FREE item from a FreeRide element. FlatRoad is rounded to a whole number and
     * used as both target bounds, cadence is handled as in the other readers, and the ftptest
     * attribute is stored on the item.
     */
    private ArrayList<ProgramExtProgramItem> readFreeRide(XmlPullParser parser) throws XmlPullParserException, IOException{

        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "FreeRide");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        String xmlDuration = parser.getAttributeValue(null, "Duration");
        String xmlFlatRoad = parser.getAttributeValue(null, "FlatRoad");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlFtpTest = parser.getAttributeValue(null, "ftptest");

        // Umrechnungen
        int iDuration = 0;
        int iFlatRoad = 0;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;
        int ftpTestTyp = 0;
        if (xmlDuration != null && !xmlDuration.isEmpty()) {
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        if (xmlFlatRoad != null && !xmlFlatRoad.isEmpty()) {
            // Rounded before use: 0.6 becomes 1, 1 stays 1, and a missing value gives 0.
            iFlatRoad = Math.round(Float.parseFloat(xmlFlatRoad));
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }
        if (xmlFtpTest != null && !xmlFtpTest.isEmpty()) {
            ftpTestTyp = Math.round(Float.parseFloat(xmlFtpTest));
        }

        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            fCadenceLow = fCadence;
        }

        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        // FlatRoad is turned back into a float unscaled, unlike power values, which are multiplied
        // by 100.
        ProgramExtProgramItem programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_FREE, (float)iFlatRoad, 0.0f, (float)iFlatRoad, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        programItem.setFtpTestTyp(ftpTestTyp);

        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        programItem.setProgramTextEvents(programTextEvents);
        extPrgItems.add(programItem);
        return  extPrgItems;
    }

    /**
     * Builds one FTP_WARMUP item from a Warmup element. The target type does not depend on the
     * power attributes; they only choose the bounds. PowerLow to PowerHigh is used when Power is
     * absent or 0 and one of them is positive; otherwise Power is used for both.
     */
    private ArrayList<ProgramExtProgramItem> readWarmup(XmlPullParser parser) throws IOException, XmlPullParserException {

        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "Warmup");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        String xmlDuration = parser.getAttributeValue(null, "Duration");
        String xmlPower = parser.getAttributeValue(null, "Power");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlPowerLow = parser.getAttributeValue(null, "PowerLow");
        String xmlPowerHigh = parser.getAttributeValue(null, "PowerHigh");

        // Umrechnungen
        float fPower = 0.0f;
        float fPowerLow = 0.0f;
        float fPowerHigh = 0.0f;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;
        int iDuration = 0;

        if (xmlDuration != null && !xmlDuration.isEmpty()) {
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        if (xmlPower != null && !xmlPower.isEmpty()) {
            fPower = Float.parseFloat(xmlPower) * (float)100.0;
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }
        if (xmlPowerLow != null && !xmlPowerLow.isEmpty()) {
            fPowerLow = Float.parseFloat(xmlPowerLow) * (float)100.0;
        }
        if (xmlPowerHigh != null && !xmlPowerHigh.isEmpty()) {
            fPowerHigh = Float.parseFloat(xmlPowerHigh) * (float)100.0;
        }

        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            fCadenceLow = fCadence;
        }

        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        ProgramExtProgramItem programItem;
        // Both branches use FTP_WARMUP. PowerLow 0.5 and PowerHigh 0.75 give bounds 50 and 75,
        // while Power 0.5 gives 50 and 50.
        if (fPower == 0.0f && ( (fPowerLow > 0.0f) || (fPowerHigh > 0.0f) ) ) {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_WARMUP, fPowerLow, 0.0f, fPowerHigh, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        } else {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_WARMUP, fPower, 0.0f, fPower, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        }

        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        programItem.setProgramTextEvents(programTextEvents);
        extPrgItems.add(programItem);
        return  extPrgItems;
    }

    /**
     * Builds one FTP_COOLDOWN item from a Cooldown element, following readWarmup step by step
     * except for the target type. The bounds come from PowerLow and PowerHigh or from Power under
     * the same rule.
     */
    private ArrayList<ProgramExtProgramItem> readCooldown(XmlPullParser parser) throws IOException, XmlPullParserException {

        ArrayList<ProgramExtProgramItem> extPrgItems = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "Cooldown");
        ArrayList<ProgramTextEvent> programTextEvents = null;
        String xmlDuration = parser.getAttributeValue(null, "Duration");
        String xmlPower = parser.getAttributeValue(null, "Power");
        String xmlPace = parser.getAttributeValue(null, "pace");
        String xmlCadence = parser.getAttributeValue(null, "Cadence");
        String xmlCadenceLow = parser.getAttributeValue(null, "CadenceLow");
        String xmlCadenceHigh = parser.getAttributeValue(null, "CadenceHigh");
        String xmlPowerLow = parser.getAttributeValue(null, "PowerLow");
        String xmlPowerHigh = parser.getAttributeValue(null, "PowerHigh");

        // Umrechnungen
        float fPower = 0.0f;
        float fPowerLow = 0.0f;
        float fPowerHigh = 0.0f;
        float fPace = 0.0f;
        float fCadence = 0.0f;
        float fCadenceLow = 0.0f;
        float fCadenceHigh = 0.0f;
        int iDuration = 0;

        if (xmlDuration != null && !xmlDuration.isEmpty()) {
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        if (xmlPower != null && !xmlPower.isEmpty()) {
            fPower = Float.parseFloat(xmlPower) * (float)100.0;
        }
        if (xmlPace != null && !xmlPace.isEmpty()) {
            fPace = Float.parseFloat(xmlPace);
        }
        if (xmlCadence != null && !xmlCadence.isEmpty()) {
            fCadence = Float.parseFloat(xmlCadence);
        }
        if (xmlCadenceLow != null && !xmlCadenceLow.isEmpty()) {
            fCadenceLow = Float.parseFloat(xmlCadenceLow);
        }
        if (xmlCadenceHigh != null && !xmlCadenceHigh.isEmpty()) {
            fCadenceHigh = Float.parseFloat(xmlCadenceHigh);
        }
        if (xmlPowerLow != null && !xmlPowerLow.isEmpty()) {
            fPowerLow = Float.parseFloat(xmlPowerLow) * (float)100.0;
        }
        if (xmlPowerHigh != null && !xmlPowerHigh.isEmpty()) {
            fPowerHigh = Float.parseFloat(xmlPowerHigh) * (float)100.0;
        }

        ProgramMonitoringTyp tRPMMw = ProgramMonitoringTyp.Undefiniert;
        if (fCadence > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;
        } else {
            fCadence = 0;
        }
        if (fCadenceLow > 0.0f) {
            tRPMMw = ProgramMonitoringTyp.RPM;

        } else {
            fCadenceLow = fCadence;
        }

        ProgramMonitoringTyp tRPMMAX = ProgramMonitoringTyp.Undefiniert;
        if (fCadenceHigh > 0.0f) {
            tRPMMAX = ProgramMonitoringTyp.RPM;
        } else {
            fCadenceHigh = 0;
        }

        ProgramExtProgramItem programItem;
        // Bounds are passed in attribute order, PowerLow first, whichever is larger: PowerLow 0.75
        // and PowerHigh 0.5 give 75 and then 50.
        if (fPower == 0.0f && ( (fPowerLow > 0.0f) || (fPowerHigh > 0.0f) ) ) {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_COOLDOWN, fPowerLow, 0.0f, fPowerHigh, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        } else {
            programItem = new ProgramExtProgramItem(ProgramBereichTyp.Time, iDuration, ProgramZielTyp.FTP_COOLDOWN, fPower, 0.0f, fPower, 0.0f, tRPMMw, fCadenceLow, tRPMMAX, fCadenceHigh);
        }

        while (parser.next() != XmlPullParser.END_TAG ) {
            if ((parser.getEventType() != XmlPullParser.START_TAG)){
                continue;
            }

            String name = parser.getName();
            if (name != null) {
                switch (name) {
                    case "TextEvent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "Textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    case "textevent":
                        if (programTextEvents == null) {programTextEvents = new ArrayList<>(); }
                        programTextEvents.add(readTextEvents(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        programItem.setProgramTextEvents(programTextEvents);
        extPrgItems.add(programItem);
        return  extPrgItems;
    }

    /**
     * Reads one text event from the attributes of the current START_TAG, trying several attribute
     * spellings in turn for each value. A missing or zero time offset becomes 1, and a missing
     * duration becomes 0. A missing message leaves the text null.
     */
    private ProgramTextEvent readTextEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        String xmlTimeOffset = parser.getAttributeValue(null, "timeoffset");
        if (xmlTimeOffset == null) {
            xmlTimeOffset = parser.getAttributeValue(null, "timeOffset");
        }
        if (xmlTimeOffset == null) {
            xmlTimeOffset = parser.getAttributeValue(null, "TimeOffset");
        }
        int iTimeOffset = 0;
        if (xmlTimeOffset != null) {
            iTimeOffset = Math.round(Float.parseFloat(xmlTimeOffset));
        }
        // Applied after rounding, so offset 0.4 also becomes 1, while 0.6 rounds to 1 directly.
        if (iTimeOffset == 0) { iTimeOffset = 1; }
        String xmlDuration = parser.getAttributeValue(null, "duration");
        if (xmlDuration == null) {
            xmlDuration = parser.getAttributeValue(null, "Duration");
        }
        int iDuration = 0;
        if (xmlDuration != null) {
            // Rounded like the segment durations, so 4.5 gives 5.
            iDuration = Math.round(Float.parseFloat(xmlDuration));
        }
        String xmlMessage = parser.getAttributeValue(null, "message");
        if (xmlMessage == null) {
            xmlMessage =  parser.getAttributeValue(null, "mssage");
        }
        if (xmlMessage == null) {
            xmlMessage =  parser.getAttributeValue(null, "Message");
        }
        // A single next() leaves the parser on the END_TAG only when the element has no content,
        // as with a self-closing tag; the calling loop relies on that position.
        parser.next();
        return new ProgramTextEvent(iTimeOffset, iDuration, xmlMessage);
    }

    /**
     * Returns the text of a summary element and leaves the parser on its END_TAG. Each require
     * throws if the parser is not on the matching start or end tag.
     */
    private String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "summary");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "summary");
        return summary;
    }

    /**
     * Advances one event. When that event is text, it is returned and nextTag moves past any
     * whitespace to the next tag. For an element with no content, the first next() already lands
     * on the END_TAG and the result is the empty string.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Without this step, the caller's END_TAG check would see the text event instead of
            // the closing tag.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Same pattern as readSummary for the name element; an empty name element yields the empty
     * string.
     */
    private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        return summary;
    }

    /**
     * Same pattern for author; the caller stores the result as the program author.
     */
    private String readAuthor(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "author");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "author");
        return summary;
    }

    /**
     * Same pattern for sportType. The text is compared later without trimming, so surrounding
     * whitespace inside the element makes the bike/ride check reject it.
     */
    private String readSportType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "sportType");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "sportType");
        return summary;
    }

    /**
     * Reads a description element's text. Instead of requiring the END_TAG, it calls next(), so it
     * returns one event past the closing tag rather than on it.
     */
    private String readNotice(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "description");
        String summary = readText(parser);
        parser.next();
        return summary;
    }

    /**
     * Returns the href of a link element whose rel is alternate, moving to the closing tag with
     * nextTag. Any other rel leaves the parser on the START_TAG, so the final require throws; a
     * link without rel throws NullPointerException at the comparison.
     */
    private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        String link = "";
        parser.require(XmlPullParser.START_TAG, ns, "link");
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "rel");
        if (tag.equals("link")) {
            if (relType.equals("alternate")){
                link = parser.getAttributeValue(null, "href");
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "link");
        return link;
    }

    /**
     * Consumes the element whose START_TAG the parser is on, together with all nested content, and
     * returns with the parser on that element's matching END_TAG. Called on any other event, it
     * throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements. For <a><b/></a>, starting on a, it goes 1, then 2 at b's
        // start, 1 at b's end and 0 at a's end, where the loop stops; text events leave it
        // unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
