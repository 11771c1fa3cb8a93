/*
 * Date and data helpers. adjustBirthDay, with parseAndAddYears, picks a future anniversary of a
 * yyMMdd birth date. formatToShortDate turns ddMMyyyy into yyMMdd, and normalizeDate completes
 * partial dd/MM/yyyy dates through parseDate and formatDate. The remaining functions check a
 * string for JSON or decode a base64 image. Bad input is handled differently in each: some throw,
 * some return a fixed value, and some return the input.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import vng.com.vn.trueid.utils.Helpers

// Next of the 25th, 40th or 60th birthdays as yyMMdd, or 991231 past the 60th
fun adjustBirthDay(birthDay: String): String {
    val formatDate = "yyMMdd"
    // The current time in the default zone, compared with anniversaries parsed at midnight in the
    // default zone.
    val c = Calendar.getInstance(TimeZone.getDefault())
    val formatterDate = SimpleDateFormat(formatDate, Locale.getDefault())
    // The log line parses the date one extra time, so a malformed birthDay already throws here.
    Helpers.logError("currdate  ${c.time} nextBirthDay ${parseAndAddYears(birthDay, formatDate, 25).time}")
    val date25 = parseAndAddYears(birthDay, formatDate, 25)
    val date40 = parseAndAddYears(birthDay, formatDate, 40)
    val date60 = parseAndAddYears(birthDay, formatDate, 60)
    var result = ""
    // Someone aged 30 is past the 25th birthday but before the 40th, so the 40th is returned. At
    // the exact anniversary instant, before() is false and the next bracket is chosen.
    if (c.before(date25)) {
        Helpers.logError("date : add 25")
        result = formatterDate.format(date25.time)
    } else if (c.before(date40)) {
        Helpers.logError("date : add 40")
        result = formatterDate.format(date40.time)
    } else if (c.before(date60)) {
        Helpers.logError("date : add 60")
        result = formatterDate.format(date60.time)
    } else {
        Helpers.logError("date : > 60")
        result = "991231"
    }
    return result
}

fun parseAndAddYears(date: String, formatDate: String, year: Int): Calendar {
    val calendar = Calendar.getInstance()
    // Two-digit years resolve to the hundred years before now, as a birth date lies in the past.
    // Input not matching the pattern throws ParseException, which adjustBirthDay does not catch.
    val formatter = SimpleDateFormat(formatDate)
    formatter.set2DigitYearStart(Calendar.getInstance().apply { add(Calendar.YEAR, -100) }.time)
    calendar.time = formatter.parse(date)
    // Adding years to 29 February lands on 28 February in a non-leap year, since Calendar pins the
    // day to the month's length.
    calendar.add(Calendar.YEAR, year)
    return calendar
}
fun formatToShortDate(dateString: String): String {
    var result = "991231"
    // The ddMMyyyy input is written back as yyMMdd, which keeps only the last two digits of the
    // year.
    val DATE_FORMAT = "ddMMyyyy"
    // This literal, in any case, yields the same 991231 as an unparsable date.
    if (dateString.equals("Không Thời Hạn", true)){
        return result
    }
    try {
        val formatter = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        // Parsing is lenient by default, so out-of-range days or months roll over into the next
        // period instead of failing.
        val date: Date = formatter.parse(dateString) ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        val format = "yyMMdd"
        val shortFormatter = SimpleDateFormat(format, Locale.getDefault())
        result = shortFormatter.format(calendar.time)
    } catch (e: ParseException) {
    }
    return result
}
fun normalizeDate(dateStr: String): String {

    // Empty input returns empty without reaching the parse path.
    if (dateStr.isEmpty()){
        return ""
    }
    val splitData = dateStr.split("/")
    val newDate = when (splitData.size) {
        3 -> dateStr
        // "MM/yyyy" gets day 01 and a bare four-digit year gets 01/01. Any other shape becomes "",
        // fails to parse, and the input is returned unchanged.
        2 -> "01/$dateStr"
        else -> {
            if (dateStr.length == 4) {
                "01/01/$dateStr"
            } else ""
        }
    }
    return try {
        // Parsing and formatting with the same pattern pads a single-digit day or month with a
        // leading zero, and a day past the month's end rolls into the next month.
        formatDate(parseDate(newDate), "dd/MM/yyyy")

    } catch (e: Exception) {
        e.printStackTrace()
        dateStr
    }
}
/**
 * True for any text that parses as a JSON object or array. Empty text is false without parsing,
 * and a bare string or number is false.
 */
fun String.isJsonValid() : Boolean{
    if (this.isEmpty()) return false
    return try {
        JSONObject(this)
        true
    }catch (ex : JSONException){
        try {
            JSONArray(this)
            true
        }catch (err : JSONException){
            false
        }
    }
}

fun parseDate(date: String, dateFormat: String = "dd/MM/yyyy" ): Date {
    val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
    // The UTC calendar does not change the instant, so parsing and formatDate both work in the
    // default time zone and the day is kept.
    val dateEl = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val realDate = sdf.parse(date) ?: Date()
    dateEl.time = realDate
    return dateEl.time
}

fun formatDate(date: Date, dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
    val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
    sdf.timeZone = timeZone
    return sdf.format(date)
}
fun decodeBase64Image(txtBase64Image: String): Bitmap {
    // Drops a data-URI header up to the first comma; with no comma, indexOf is -1 and the whole
    // string is kept.
    val base64Image = txtBase64Image.substring(txtBase64Image.indexOf(",") + 1)
    // Base64.DEFAULT ignores line breaks, and malformed base64 throws IllegalArgumentException.
    val decodedString = Base64.decode(base64Image, Base64.DEFAULT)

    // decodeByteArray gives null for bytes that are not an image, and the non-null Bitmap return
    // type then makes this throw NullPointerException.
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
}
