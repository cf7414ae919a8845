/*
 * Holds one piezometer's situation: dates, a value, and an optional threshold label and colour,
 * with a JSON format. The secondary constructor merges a history row with a last-measure row,
 * taking ids and dates from the history row.
 */
package prideVia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import fr.aquasys.utils.MathUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PiezoSituationObservatory(piezometerId: Int, typeid: Int, startDate: Option[DateTime],
                                      lastMeasureDate: Option[DateTime], value: Option[Double],
                                      threshold: Option[String] = None, thresholdColor: Option[String] = None) {

  // For type -1 the value is the depth below the reference height: cote - ngf
  def this(sHisto: PiezoSituationHistoSql, sLast: PiezoSituationLastSql, threshold: Option[String], color: Option[String], cote: Option[Double]) =
    this (
      sHisto.piezometerId,
      sHisto.typeId,
      sHisto.startDate,
      sHisto.lastMeasureDate,
      if (sHisto.typeId == -1)
        sLast.ngf.flatMap(ngf => cote.map(c => MathUtil.roundAt2(c - ngf)))
      else
        sLast.value,
      threshold,
      color
    )

}

object PiezoSituationObservatory {
  /**
   * The format is derived from the case class fields through Jsonx.
   */
  implicit val format: Format[PiezoSituationObservatory] = Jsonx.formatCaseClass[PiezoSituationObservatory]
}
