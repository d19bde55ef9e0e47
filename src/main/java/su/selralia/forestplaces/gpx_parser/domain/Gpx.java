package su.selralia.forestplaces.gpx_parser.domain;

import java.util.List;

/**
 * The tracks read from one GPX file.
 */
public class Gpx {

    private final List<Track> tracks;

    public Gpx(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
