/*
 * Maps one database row to an EventSolution and gives that value a JSON format. The anorm parser
 * reads ten columns, reading nullable ones as Option, and builds the case class from them.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only codeSolution is required, and comment defaults to None so callers can omit it.
 */
case class EventSolution(codeSolution: Int,
                         description: Option[String],
                         active: Option[String],
                         updateDate: Option[DateTime],
                         updateLogin: Option[String],
                         materialChange: Option[String],
                         degradation: Option[String],
                         endDate: Option[DateTime],
                         managementRule: Option[String],
                         comment:Option[String] = None)

object EventSolution {
  def parser: RowParser[EventSolution] = {
    // The columns are chained with ~ in the same order the pattern below takes them apart.
    // Reordering one side without the other would silently swap fields of the same type.
    get[Int]("codesolution")~
    get[Option[String]]("description")~
    get[Option[String]]("actif")~
    get[Option[DateTime]]("datemaj")~
    get[Option[String]]("loginmaj")~
    get[Option[String]]("changementmateriel")~
    get[Option[String]]("degradation")~
    get[Option[DateTime]]("datefin")~
    get[Option[String]]("regledegestion")~
    get[Option[String]]("commentaire") map {
      case codeSolution ~ description ~ active ~ updateDate ~ updateLogin ~ materialChange ~
      degradation ~ endDate ~ managementRule ~ comment =>
        EventSolution(codeSolution, description, active, updateDate, updateLogin, materialChange,
          degradation, endDate, managementRule, comment)
    }
  }

  /**
   * JSON keys follow the case class field names, not the database column names.
   */
  implicit val eventSolutionFormat: Format[EventSolution] = Jsonx.formatCaseClass[EventSolution]
}
