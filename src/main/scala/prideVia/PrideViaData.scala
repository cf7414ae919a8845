package prideVia

import play.api.libs.json.{Format, Json}

/**
 * One line of a station's follow-up: its text and its colour.
 */
case class PrideViaData(label: String, color: String)

object PrideViaData {
  implicit val format: Format[PrideViaData] = Json.format[PrideViaData]
}
