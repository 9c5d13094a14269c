package util

import java.io.IOException
import java.math.BigDecimal
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.Pattern

object Parsing {
  // xs:dateTime: date, time, optional fraction of a second, optional zone (Z or +hh:mm).
  private val DATE_TIME = Pattern.compile(
    "(\\d{4})-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)([.,](\\d+))?([Zz]|([+-])(\\d\\d):?(\\d\\d))?")

  /** Parses an xs:dateTime value into milliseconds since the epoch; no zone means UTC. */
  @JvmStatic
  @Throws(IOException::class)
  fun parseValue(value: String?): Any? {
    val m = DATE_TIME.matcher(value ?: "")
    if (!m.matches()) throw IOException("Invalid date/time format: $value")
    val calendar = GregorianCalendar(TimeZone.getTimeZone("GMT"))
    calendar.clear()
    calendar.set(m.group(1).toInt(), m.group(2).toInt() - 1, m.group(3).toInt(),
      m.group(4).toInt(), m.group(5).toInt(), m.group(6).toInt())
    m.group(8)?.let { calendar.set(Calendar.MILLISECOND, BigDecimal("0.$it").movePointRight(3).toInt()) }
    var offsetMinutes = 0
    if (m.group(10) != null) {
      offsetMinutes = m.group(11).toInt() * 60 + m.group(12).toInt()
      if (m.group(10) == "-") offsetMinutes = -offsetMinutes
    }
    return calendar.timeInMillis - offsetMinutes * 60_000L
  }
}
