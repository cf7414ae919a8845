/*
 * Reads a piezometer situation history row from a SQL result into a case class through an anorm
 * row parser, and gives the same class a Play JSON format so parsed rows can be sent as JSON.
 */
package prideVia

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import org.joda.time.DateTime
import play.api.libs.json.Format
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

case class PiezoSituationHistoSql(piezometerId: Int,
                                  typeId: Int,
                                  startDate: Option[DateTime],
                                  lastMeasureDate: Option[DateTime])

object PiezoSituationHistoSql {
  /**
   * Both date columns are read as Option, so a NULL in the database becomes None rather than
   * failing the row.
   */
  val parser: RowParser[PiezoSituationHistoSql] = {
    // Column labels must match the query's aliases.
    get[Int]("piezometerId") ~
      get[Int]("typeid") ~
      get[Option[DateTime]]("startDate") ~
      get[Option[DateTime]]("lastmeasuredate") map {
      // The ~ pattern unpacks the chained column values in the order they are read above.
      case piezometerId ~ typeId ~ startDate ~ lastMeasureDate =>
        PiezoSituationHistoSql(piezometerId, typeId, startDate, lastMeasureDate)
    }
  }

  /**
   * Relies on the imported DateTime formats being in scope for both date fields.
   */
  implicit val format: Format[PiezoSituationHistoSql] = Jsonx.formatCaseClass[PiezoSituationHistoSql]
}
