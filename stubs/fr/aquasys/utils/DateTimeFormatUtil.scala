// Stand-in for the outside library fr.aquasys (JSON format of joda dates), written from its callers.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

object DateTimeFormatUtil {
  /** Reads epoch milliseconds or an ISO-8601 string; writes epoch milliseconds. */
  implicit val datetimeFormat: Format[DateTime] = Format(Reads {
    case JsNumber(ms) => JsSuccess(new DateTime(ms.toLong))
    case JsString(s) => Try(JsSuccess(DateTime.parse(s))).getOrElse(JsError("error.expected.date.isoformat"))
    case _ => JsError("error.expected.date")
  }, Writes(date => JsNumber(date.getMillis)))

  val datetimeFormatOpt: Format[Option[DateTime]] = Format.optionWithNull(datetimeFormat)
}
