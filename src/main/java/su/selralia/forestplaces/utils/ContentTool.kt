package su.selralia.forestplaces.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentTool(val context: Context) {

    /**
     * Методы получения разных параметров файла по его Uri
     */
    fun getFileDisplayName(uri: Uri): String {
        // A null cursor from the provider gives an empty name instead of an exception.
        val cursor = context.contentResolver.query(uri, null, null,
            null, null)
                ?: return ""
        cursor.use { cursor ->
            // An empty cursor or one without a display-name column gives an empty name too.
            if (!cursor.moveToFirst()) return ""
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            return if (nameIndex < 0) "" else cursor.getString(nameIndex) ?: ""
        }
    }

    @Throws(IOException::class)
    fun getExifDateTime(uri: Uri): Long {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val exif = ExifInterface(inputStream)
            // EXIF keeps dates as "yyyy:MM:dd HH:mm:ss" with no zone, so the value is read in the
            // device's default time zone.
            val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
            // Prefers the capture time and falls back to the general DateTime tag.
            var timestamp = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (timestamp == null)
                timestamp = exif.getAttribute(ExifInterface.TAG_DATETIME)
            if (timestamp != null) {
                // A blank or malformed date gives null here instead of a ParseException.
                val date: Date? = formatter.parse(timestamp, ParsePosition(0))
                if (date != null) {
                    return date.time
                }
            }
        }
        // 0 means there was no stream or no readable date tag.
        return 0
    }



}
