// Stand-in for the outside library fr.aquasys (daeau piezometry measure models), written from its callers.
package fr.aquasys.daeau.piezometry.model.measure

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Json, OWrites, Reads}

case class PiezometerChronicRawMeasure(id: Int, typeId: Int, date: DateTime, initialValue: Option[Double], initialNGF: Option[Double],
                                       cote: Option[Int], value: Option[Double], NGF: Option[Double], measureMode: Option[Int],
                                       status: Option[Int], qualification: Option[Int], nature: Option[Int], initialPoint: Option[Int],
                                       refAlti: Option[Double], landmark: Option[Double], validator: Option[Int], manager: Option[Int],
                                       producer: Option[Int], jobExecutionId: Option[Int], updateDate: Option[DateTime],
                                       updateLogin: Option[String], codepoint: Option[Int])

object PiezometerChronicRawMeasure {
  implicit val format: Format[PiezometerChronicRawMeasure] = Json.format[PiezometerChronicRawMeasure]
  /** Reads the chroniques_brutes columns, with valeur and ngf given as aliases (corrected value first). */
  val parser: RowParser[PiezometerChronicRawMeasure] = (get[Int]("codepiezometre") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~
    get[Option[Double]]("valeurmesure") ~ get[Option[Double]]("valeurngf") ~ get[Option[Int]]("cotechronique") ~
    get[Option[Double]]("valeur") ~ get[Option[Double]]("ngf") ~ get[Option[Int]]("modemesure") ~ get[Option[Int]]("statutmesure") ~
    get[Option[Int]]("qualificationmesure") ~ get[Option[Int]]("naturemesure") ~ get[Option[Int]]("pointinitial") ~
    get[Option[Double]]("referencealtimetrique") ~ get[Option[Double]]("repere") ~ get[Option[Int]]("coderesponsablevalidation") ~
    get[Option[Int]]("codegestionnaire") ~ get[Option[Int]]("codeproducteur") ~ get[Option[Int]]("jobexecutionid") ~
    get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") ~ get[Option[Int]]("codepoint")).map {
    case id ~ typeId ~ date ~ initialValue ~ initialNGF ~ cote ~ value ~ ngf ~ mode ~ status ~ qualification ~ nature ~ initialPoint ~
      refAlti ~ landmark ~ validator ~ manager ~ producer ~ job ~ updateDate ~ login ~ codepoint =>
      PiezometerChronicRawMeasure(id, typeId, date, initialValue, initialNGF, cote, value, ngf, mode, status, qualification, nature,
        initialPoint, refAlti, landmark, validator, manager, producer, job, updateDate, login, codepoint)
  }
}

case class PiezometryDataType(id: Int, label: Option[String], unit: Option[String])

object PiezometryDataType {
  implicit val piezometryDataTypeWrites: OWrites[PiezometryDataType] = Json.writes[PiezometryDataType]
}

case class DataTypeStatistics(typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime], countTotal: Int)

object DataTypeStatistics {
  implicit val dataTypeStatisticsWrites: OWrites[DataTypeStatistics] = Json.writes[DataTypeStatistics]
}

object PiezometerMeasureData {
  /** Station id and data type of a typed-measures request. */
  val piezometerTypeRead: Reads[(Int, Int)] = ((JsPath \ "id").read[Int] and (JsPath \ "dataType").read[Int]).tupled
}
