/*
 * Holds one timestamped location fix with optional coordinates, accuracy, id and name, and carries
 * it between components as an Android Parcel or as query parameters on a URL. The parcel
 * constructor reads fields in the same order that writeToParcel writes them, and CREATOR lets the
 * platform rebuild instances from a Parcel.
 */
package su.selralia.forestplaces.fb

import android.location.Location
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

data class TrackedPoint(var id: String? = "", var locTime: Long = System.currentTimeMillis(),
                        var latitude: Double? = null, var longitude: Double? = null, var accuracy: Int? = null,
                        var name: String? = "") : Parcelable
{
    // Accuracy is truncated from float metres to Int, so 7.9 becomes 7, and name keeps its
    // default.
    constructor(id: String, loc: Location, time: Long) : this(id, time, loc.latitude, loc.longitude, loc.accuracy.toInt())
    // Reads must follow writeToParcel's order exactly, and nullable numbers use readValue so that
    // a written null comes back as null.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readLong(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    ) {
    }

    fun getLatLng() : LatLng? {
        // Returns null unless both latitude and longitude are set.
        return latitude?.let { longitude?.let{it1 -> LatLng(it, it1 ) } }
    }

    fun toUri(base_url : String): Uri {
        // Null coordinates or accuracy are rendered as the text "null", giving for example
        // "null,null" for the location.
        return Uri.parse(base_url).buildUpon()
            .appendQueryParameter(PARAM_LOCATION, "${latitude},${longitude}")
            .appendQueryParameter(PARAM_TIME, locTime.toString())
            .appendQueryParameter(PARAM_ACCURACY, accuracy.toString())
            .appendQueryParameter(PARAM_ID, id)
            .appendQueryParameter(PARAM_NAME, name).build()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeLong(locTime)
        // writeValue is used rather than writeDouble so that null values survive the round trip.
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeValue(accuracy)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TrackedPoint> {
        override fun createFromParcel(parcel: Parcel): TrackedPoint {
            return TrackedPoint(parcel)
        }

        override fun newArray(size: Int): Array<TrackedPoint?> {
            return arrayOfNulls(size)
        }
        const val PARAM_LOCATION = "q"
        const val PARAM_TIME = "t"
        const val PARAM_ACCURACY = "s"
        const val PARAM_ID = "id"
        const val PARAM_NAME = "n"
    }
}
