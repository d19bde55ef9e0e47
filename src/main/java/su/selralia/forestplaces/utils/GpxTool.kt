/*
 * Converts tracks between the app database and GPX XML. shareTracks runs on the disk IO executor
 * and loads each picked track's header and points from AppDatabase. writeTracksToGpxFile then
 * writes them into one file in the external cache, and shareTracks hands that file to a chooser.
 * loadTracksFromGpxFile goes the other way: GPXParser reads the stream, every segment of a GPX
 * track is joined into one point list, and PlaceTools builds the header from those points. Toasts
 * and error dialogs are posted to the main looper because the sharing side runs off the main
 * thread.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import org.xmlpull.v1.XmlPullParserException
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.ErrorTrap
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.gpx_parser.GPXParser
import su.selralia.forestplaces.gpx_parser.domain.Gpx
import timber.log.Timber
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Класс реализует взаимодействие с внешним миром - чтение и запись GPX-файлов
 */
class GpxTool(val context: Context) {

    /**
     * Returns at once, and the chooser opens later from the executor thread. Ids are read in list
     * order, so a duplicate id puts the same track in the file twice.
     */
    fun shareTracks(pickedTrackIds: List<Long>) {
        val shareExecutor = AppExecutors.getInstance().diskIO()
        shareExecutor.execute(Runnable {
            val db = AppDatabase.getInstance(context)
            val tracks: MutableList<Track> = ArrayList()
            for (trackId in pickedTrackIds) {
                // Points and header are read by the same id and paired into one Track.
                val pointsList = db.trackDao().getTrackById(trackId)
                val trackHeader = db.trackHeaderDao().getTrackHeaderById(trackId)
                tracks.add(Track(trackHeader, pointsList))
            }
            // An empty id list leaves tracks empty, which ends in the toast below instead of a
            // share.
            if (tracks.size > 0) {
                // The name is fixed, so each share overwrites the file written by the previous
                // one.
                val path = context.externalCacheDir.toString() + "/track.gpx"
                // A file that could not be written is not shared.
                if (!writeTracksToGpxFile(path, tracks)) return@Runnable
                // From Android 7.0 the file is exposed through the FileProvider. getUriForFile
                // throws if no provider is declared with this authority. Older versions pass a
                // plain file Uri.
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context,
                        "su.selralia.forestplaces.full.fileprovider",
                        File(path))
                } else {
                    Uri.fromFile(File(path))
                }
                // One file holds all tracks, so the multiple-send list always has exactly one Uri.
                val uris: MutableList<Uri> = ArrayList()
                uris.add(uri)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris as java.util.ArrayList<out Parcelable>)
                shareIntent.type = "application/vnd.foresttracks"
                shareIntent.putExtra(Intent.EXTRA_TITLE,
                    context.resources.getString(R.string.app_name))
                // With several tracks the subject is a generic title and the text lists each track
                // as "name: start - finish". With one track, its name is the subject and no text
                // is added.
                if (tracks.size > 1) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        context.resources.getString(R.string.desc_list_of_tracks))
                    val allTracksDescription: StringBuilder = StringBuilder()
                    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
                        Locale.getDefault())
                    for (track in tracks) {
                        allTracksDescription.append(track.trackHeader.name + ": " +
                                format.format(track.trackHeader.startTime) + " - " +
                                format.format(track.trackHeader.finishTime) + " \n\n")
                    }
                    allTracksDescription.append("\n\n")
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                        allTracksDescription.toString())
                } else {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        tracks[0].trackHeader.name)
                }
                val chooser = Intent.createChooser(shareIntent,
                    context.getString(R.string.title_share_track_by))
                // The check is made on the plain intent, not the chooser. If no app accepts this
                // type, nothing is started and the user gets no message.
                if (shareIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(chooser)
                }
            } else {
                val message = "No data for this track."
                // A toast must be shown from the main thread, so it is posted to the main looper.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            }
        })
    }

    /**
     * Сохранить трек(и) в GPX файл.
     * @param path файл, в который сохранить трек в виде GPX.
     * @param tracks Тропы для сохранения в файл.
     * @return false, if the file could not be written.
     */
    private fun writeTracksToGpxFile(path: String, tracks: List<Track>): Boolean {
        // The Z pattern writes the offset of the device's default zone as a sign and four digits
        // with no colon.
        val gpxDateTimeFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.getDefault())
        // The body is built in memory before the file is opened. The XML declaration and the
        // closing gpx tag are added around it when writing.
        val xmlText = StringBuilder()
        xmlText.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"Forest Navigator\" " +
                "version=\"2.3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
        for (track in tracks) {
            xmlText.append("<trk>\n")
            // Track name is user text, escape it for XML
            xmlText.append("<name>").append(track.trackHeader.name?.let { TextUtils.htmlEncode(it) } ?: "")
                .append("</name><trkseg>\n")
            // Each track becomes a single trkseg. Sigma is written as a Double in the pdop
            // element, and loading truncates pdop to Int, so a pdop of 3.7 comes back as 3.
            for (point in track.listOfPoints) {
                xmlText.append("<trkpt lat=\"").append(point.latitude).append("\"")
                    .append(" lon=\"").append(point.longitude).append("\"><time>")
                    .append(gpxDateTimeFormat.format(Date(point.pointTime)))
                    .append("</time><pdop>").append(point.sigma.toDouble())
                    .append("</pdop></trkpt>\n")
            }
            xmlText.append("</trkseg></trk>\n")
        }
        // Write errors are logged and shown, not thrown, and the result tells shareTracks.
        try {
            // use closes the writer even when an append throws. An IOException from opening the
            // file lands in the same catch.
            FileWriter(path).use { writer ->
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
                writer.append(xmlText)
                writer.append("</gpx>")
                writer.flush()
            }
            Timber.i("Saved " + tracks.size + " tracks.")
            return true
        } catch (e: IOException) {
            Timber.e("Error writing GPX file")
            Timber.e(e)
            // The error dialog is posted to the main looper because this runs on the disk IO
            // thread.
            Handler(Looper.getMainLooper()).post { ErrorTrap.showErrorMsg(context, e) }
            return false
        }
    }

    /**
     * Загрузка трека из GPX файла.
     * @param sourceUri uri исходного файла в виде GPX.
     */
    fun loadTracksFromGpxFile(sourceUri: Uri): List<Track> {
        // Read and parse errors are only printed and leave gpx null, so the caller gets an empty
        // list rather than an exception.
        val parser = GPXParser()
        var gpx: Gpx? = null
        val resultTracks: MutableList<Track> = ArrayList()
        try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(sourceUri)
            gpx = parser.parse(inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        }
        if (gpx != null) {
            for ((i, track) in gpx.tracks.withIndex()) {
                Timber.d("track $i:")
                // All segments of one GPX track are joined into this single list, so segment
                // boundaries are not kept.
                var pointsList = mutableListOf<TrackPoint>()
                for ((i2, trkseg) in track.trackSegments.withIndex()) {
                    Timber.d("  segment $i2:")
                    for (trkpt in trkseg.trackPoints) {
                        Timber.d("    point: lat " + trkpt.latitude + ", lon " + trkpt.longitude)
                        // A point with no time gets 0 and one with no pdop gets 0. A missing
                        // latitude or longitude throws NullPointerException from the non-null
                        // assertions, which the catches above do not cover.
                        val point = TrackPoint(0L, trkpt.time?.millis ?: 0L,
                            trkpt.latitude!!, trkpt.longitude!!,
                            trkpt.pdop?.toInt() ?: 0)
                        pointsList.add(point)
                    }
                }
                // PlaceTools derives the header fields from the joined points, and the name is
                // then replaced by the GPX track name.
                val trackHeader: TrackHeader =  PlaceTools.getTrackHeaderFromPoints(pointsList)
                trackHeader.name = track.trackName
                resultTracks.add(Track(trackHeader, pointsList))
            }
        } else {
            Timber.e("Error parsing gpx track!")
        }
        return resultTracks
    }

}
