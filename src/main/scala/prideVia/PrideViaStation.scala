/*
 * Holds a station record and converts it to and from JSON and from SQL result rows. The companion
 * object supplies a derived JSON format and an Anorm parser that reads thirteen positional columns
 * into the case class.
 */
package prideVia

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Json, _}
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import anorm.{RowParser, ~}

/**
 * Only id and code are required; every other field is an Option, and cote defaults to None so it
 * can be left out when constructing.
 */
case class PrideViaStation (
                                     id: Int
                                     ,code: String
                                     ,designation: Option[String]
                                     ,name: Option[String]
                                     ,city: Option[String]
                                     ,aquiferId: Option[Double]
                                     ,aquifer: Option[String]
                                     ,nature: Option[String]
                                     ,fieldMode: Option[String]
                                     ,x: Option[Double]
                                     ,y: Option[Double]
                                     ,projection: Option[Int]
                                     ,cote: Option[Double] = None
                                    )

object PrideViaStation {
  implicit val format: Format[PrideViaStation] = Jsonx.formatCaseClass[PrideViaStation]

  // Columns are read by position, in the order of the case class fields
  val parser: RowParser[PrideViaStation] = {
    import anorm.SqlParser.get
    // Anorm column indices start at 1, so column 1 must hold id and column 13 cote; a select list
    // in another order fails type conversion or fills the wrong fields.
    get[Int](1) ~
      get[String](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[Double]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[Double]](10) ~
      get[Option[Double]](11) ~
      get[Option[Int]](12) ~
      get[Option[Double]](13) map {
      case id ~ code ~ designation ~ name ~ city ~ aquifer_id ~ aquifer ~ nature ~ field_mode ~ x ~ y ~ projection ~ cote =>
        // Arguments are passed positionally in field order, so aquifer_id lands in aquiferId.
        PrideViaStation(id, code, designation, name, city, aquifer_id, aquifer, nature, field_mode, x, y, projection, cote)
    }
  }
}
