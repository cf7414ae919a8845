/*
 * Describes the request for a calculation on one station: the station and data type are required,
 * while the display code, grouping, date windows, qualification and status filters and code point
 * are optional. The companion converts it to and from Play JSON.
 */
package caldeZo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only displayCote and groupFunc lack defaults among the optional fields. distinctByCodePoint
 * defaults to Some(true) rather than None.
 */
case class CaldeZoInput (stationId: Int, dataType: Int, displayCote : Option[Int], groupFunc: Option[String],
                               startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None,
                               qualifications: Option[List[Int]] = None, status: Option[List[Int]] = None, calculationStartDate: Option[DateTime] = None,
                               calculationEndDate: Option[DateTime] = None, startEnveloppe: Option[DateTime] = None, endEnveloppe: Option[DateTime] = None,
                               codepoint: Option[Int] = None, distinctByCodePoint: Option[Boolean] = Some(true))

object CaldeZoInput {
  import fr.aquasys.utils.DateTimeFormatUtil._
  /**
   * The format is built by Jsonx after the DateTimeFormatUtil wildcard import, so DateTime fields
   * use whatever formats that import brings into scope.
   */
  implicit val format: Format[CaldeZoInput] = Jsonx.formatCaseClass[CaldeZoInput]
}
