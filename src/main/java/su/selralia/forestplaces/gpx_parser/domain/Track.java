package su.selralia.forestplaces.gpx_parser.domain;

import java.util.List;

/**
 * A GPX track (trk): its name, "" when the file has none, and its segments.
 */
public class Track {

    private final String trackName;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackSegments = trackSegments;
    }

    public String getTrackName() {
        return trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
