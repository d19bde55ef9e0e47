/*
 * Immutable result of parsing one trkpt; boxed Double and a nullable DateTime let a missing value
 * stay null instead of 0, so callers must check before unboxing.
 */
package su.selralia.forestplaces.gpx_parser.domain;

import org.joda.time.DateTime;

/**
 * A GPX track point (trkpt). A value the file leaves out is null.
 */
public class TrackPoint {

    private final Double latitude;
    private final Double longitude;
    private final DateTime time;
    private final Double pdop;

    public TrackPoint(Double latitude, Double longitude, DateTime time, Double pdop) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.pdop = pdop;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public DateTime getTime() {
        return time;
    }

    public Double getPdop() {
        return pdop;
    }
}
