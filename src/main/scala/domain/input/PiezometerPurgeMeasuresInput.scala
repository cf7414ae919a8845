/*
 * Holds an id, start and end dates, a data type, a ValidationSelectFilter and a codepoint, with a
 * Play JSON format derived from these fields.
 */
package domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.piezometry.domain.ValidationSelectFilter
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PiezometerPurgeMeasuresInput (id: Int, startDate: DateTime,
                                         endDate: DateTime, dataType: Int, selectFilters: ValidationSelectFilter, codepoint: Int)

object PiezometerPurgeMeasuresInput {
  import fr.aquasys.utils.DateTimeFormatUtil._
  implicit val piezometerPurgeMeasuresFormat: Format[PiezometerPurgeMeasuresInput] = Jsonx.formatCaseClass[PiezometerPurgeMeasuresInput]
}
