/*
 * Immutable coordinates and accuracy of a place; PlaceEntity embeds it, so Room stores latitude,
 * longitude and sigma as columns of the places table and builds it through its constructor.
 */
package su.selralia.forestplaces.db;

/**
 * The coordinates of a place and their accuracy (sigma) in metres.
 */
public class PlaceLocation {

    private final double latitude;
    private final double longitude;
    private final int sigma;

    public PlaceLocation(double latitude, double longitude, int sigma) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.sigma = sigma;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSigma() {
        return sigma;
    }
}
