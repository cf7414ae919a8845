// Stand-in for the outside library fr.aquasys (daeau piezometry measure inputs), written from its callers.
package fr.aquasys.daeau.piezometry.domain.input

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{JsPath, Json, OFormat, Reads}

case class PiezometerChronicMeasureInput(piezoId: Int, dataType: Int, date: DateTime, value: Option[Double], NGF: Option[Double],
                                         cote: Option[Int], measureMode: Option[Int], status: Option[Int], qualification: Option[Int],
                                         nature: Option[Int], initialPoint: Option[Int], codepoint: Option[Int])

object PiezometerChronicMeasureInput {
  implicit val format: OFormat[PiezometerChronicMeasureInput] = Json.format[PiezometerChronicMeasureInput]
}

object PiezometerMeasureInput {
  val piezometerMeasureInputRead: Reads[PiezometerChronicMeasureInput] = PiezometerChronicMeasureInput.format
  val piezometerTypedMeasureInputRead: Reads[Seq[PiezometerChronicMeasureInput]] = (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]]
}
