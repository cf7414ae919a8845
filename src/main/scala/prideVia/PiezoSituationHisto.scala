package prideVia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * PiezoSituationHisto domain
 *
  * @param piezometerId piezometer Id
  * @param piezometerCode piezometer Code
  * @param typeid  type of situation
  * @param startDate start mesure date
  * @param lastMeasureDate last mesure date
  * @param min value min of mesure
  * @param max value max of mesure
  * @param measuresCount number of mesure
  * @param adesExportDate ADES export date
  */
case class PiezoSituationHisto(
    piezometerId    : Int,
    piezometerCode    : Option[String],
    typeid    : Int,
    startDate    : Option[DateTime],
    lastMeasureDate    : Option[DateTime],
    min    : Option[Double],
    max    : Option[Double],
    measuresCount    : Int,
    adesExportDate    : Option[DateTime])

/**
  * PiezoSituationHisto compagnion object
  */
object PiezoSituationHisto{
  val parser: RowParser[PiezoSituationHisto] = {
    // Column names differ from field names: "codebss" fills piezometerCode and "adesexport" fills
    // adesExportDate. Int columns are not optional, so a null piezometerId, typeid or
    // measurescount fails the row.
    SqlParser.get[Int]("piezometerId") ~
    SqlParser.get[Option[String]]("codebss") ~
    SqlParser.get[Int]("typeid") ~
    SqlParser.get[Option[DateTime]]("startDate") ~
    SqlParser.get[Option[DateTime]]("lastmeasuredate") ~
    SqlParser.get[Option[Double]]("min") ~
    SqlParser.get[Option[Double]]("max") ~
    SqlParser.get[Int]("measurescount") ~
    SqlParser.get[Option[DateTime]]("adesexport") map {
      // Bindings are positional and must follow the parser chain order; min and max share a type
      // and would swap silently.
      case piezometerId ~ piezometerCode ~ typeid ~ startDate ~ lastMeasureDate ~ min ~  max ~ measuresCount ~ adesExportDate =>
        PiezoSituationHisto(piezometerId, piezometerCode, typeid, startDate, lastMeasureDate, min, max, measuresCount, adesExportDate)
    }
  }

  /**
   * JSON keys follow the field names, not the SQL column names.
   */
  implicit val format: Format[PiezoSituationHisto] = Jsonx.formatCaseClass[PiezoSituationHisto]
}
