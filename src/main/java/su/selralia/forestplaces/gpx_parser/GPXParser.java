package su.selralia.forestplaces.gpx_parser;

import android.util.Xml;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import su.selralia.forestplaces.gpx_parser.domain.Gpx;
import su.selralia.forestplaces.gpx_parser.domain.Track;
import su.selralia.forestplaces.gpx_parser.domain.TrackPoint;
import su.selralia.forestplaces.gpx_parser.domain.TrackSegment;

/**
 * Reads the tracks of a GPX file: each trk with its name, its trkseg and their trkpt with lat,
 * lon, time and pdop. Other elements are skipped. Elements are matched by their local name, so
 * GPX 1.0 and 1.1 files are read alike.
 */
public class GPXParser {

    private static final String TAG_GPX = "gpx";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_NAME = "name";
    private static final String TAG_SEGMENT = "trkseg";
    private static final String TAG_POINT = "trkpt";
    private static final String TAG_TIME = "time";
    private static final String TAG_PDOP = "pdop";
    private static final String ATTR_LAT = "lat";
    private static final String ATTR_LON = "lon";

    /**
     * Malformed XML, a root other than gpx, or a number or time that cannot be read throws
     * XmlPullParserException. The stream is closed at the end.
     */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, TAG_GPX);
            List<Track> tracks = new ArrayList<>();
            while (nextChild(parser)) {
                if (TAG_TRACK.equals(parser.getName())) {
                    tracks.add(readTrack(parser));
                } else {
                    skip(parser);
                }
            }
            return new Gpx(tracks);
        } finally {
            in.close();
        }
    }

    // A track without a name element gets "", the app's empty name.
    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = "";
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            if (TAG_NAME.equals(parser.getName())) {
                name = parser.nextText();
            } else if (TAG_SEGMENT.equals(parser.getName())) {
                segments.add(readSegment(parser));
            } else {
                skip(parser);
            }
        }
        return new Track(name, segments);
    }

    private TrackSegment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<TrackPoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            if (TAG_POINT.equals(parser.getName())) {
                points.add(readPoint(parser));
            } else {
                skip(parser);
            }
        }
        return new TrackSegment(points);
    }

    private TrackPoint readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        Double latitude = readDouble(parser, parser.getAttributeValue(null, ATTR_LAT));
        Double longitude = readDouble(parser, parser.getAttributeValue(null, ATTR_LON));
        DateTime time = null;
        Double pdop = null;
        while (nextChild(parser)) {
            if (TAG_TIME.equals(parser.getName())) {
                time = readTime(parser, parser.nextText());
            } else if (TAG_PDOP.equals(parser.getName())) {
                pdop = readDouble(parser, parser.nextText());
            } else {
                skip(parser);
            }
        }
        return new TrackPoint(latitude, longitude, time, pdop);
    }

    /**
     * Moves to the next child element of the current one and returns true, or to the current
     * element's end tag and returns false.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
        return event == XmlPullParser.START_TAG;
    }

    // Skips the current element with everything inside it.
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            skip(parser);
        }
    }

    private static Double readDouble(XmlPullParser parser, String text) throws XmlPullParserException {
        if (text == null) return null;
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a number: " + text, parser, e);
        }
    }

    // ISO 8601, e.g. 2020-05-01T10:15:00Z or 2020-05-01T10:15:00+0300.
    private static DateTime readTime(XmlPullParser parser, String text) throws XmlPullParserException {
        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(text.trim());
        } catch (IllegalArgumentException e) {
            throw new XmlPullParserException("Not a time: " + text, parser, e);
        }
    }
}
