/*
 * Holds one dated entry with optional label, codes, colour, raw piezometer measures and a flag,
 * and its JSON format.
 */
package situation

import org.joda.time.DateTime
import play.api.libs.json.Format
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

/**
 * Measures defaults to Some(Nil), not None like the other optional fields.
 */
case class SituationDay(day: DateTime, label: Option[String] = None, rgCode: Option[Int] = None,
                        color: Option[String] = None, warningCode: Option[Int] = None,
                        measures: Option[Seq[PiezometerChronicRawMeasure]] = Some(Nil),
                        initialPoint: Option[Boolean] = None)

object SituationDay {
  /**
   * Derived from the field names; the day field uses the imported date-time format.
   */
  implicit val format: Format[SituationDay] = Jsonx.formatCaseClass[SituationDay]
}
