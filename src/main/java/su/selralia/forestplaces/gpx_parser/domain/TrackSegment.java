package su.selralia.forestplaces.gpx_parser.domain;

import java.util.List;

/**
 * A GPX track segment (trkseg) and its points.
 */
public class TrackSegment {

    private final List<TrackPoint> trackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
