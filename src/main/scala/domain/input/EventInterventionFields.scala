/*
 * Parses a set of event and intervention filter criteria from JSON, where any field may be absent.
 * The companion's reads combines one readNullable per field and passes the results, by position,
 * to the constructor. The pair reader is implicit so that the tuple-typed fields can find it.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

case class EventInterventionFields(
                                    eventTypes: Option[Seq[String]],
                                    causeInterventions : Option[Seq[(String, Int)]],
                                    diagnostics: Option[Seq[Int]],
                                    networks: Option[Seq[Int]],
                                    campaigns: Option[Seq[Int]],
                                    administrators: Option[Seq[Int]],
                                    stations: Option[Seq[Int]],
                                    startDate: Option[DateTime],
                                    endDate: Option[DateTime],
                                    materialType: Option[(String, Int)],
                                    manufacturer: Option[Int],
                                    provider: Option[Int]
                                  )

object EventInterventionFields {

  import fr.aquasys.utils.DateTimeFormatUtil._

  /**
   * Reads an object such as {"type":"X","code":3} as ("X", 3). Both keys are required, so if
   * either is missing, the field holding the tuple fails to read.
   */
  implicit val readTuple: Reads[(String, Int)] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "code").read[Int]
    ).tupled

  /**
   * A missing or null key yields None, but a present value of the wrong shape fails the whole
   * read. The readers must stay in the constructor's parameter order.
   */
  implicit val reads: Reads[EventInterventionFields] = (
    (JsPath \ "eventTypes").readNullable[Seq[String]] and
      (JsPath \ "causeInterventions").readNullable[Seq[(String, Int)]] and
      (JsPath \ "diagnostics").readNullable[Seq[Int]] and
      (JsPath \ "networks").readNullable[Seq[Int]] and
      (JsPath \ "campaigns").readNullable[Seq[Int]] and
      (JsPath \ "administrators").readNullable[Seq[Int]] and
      (JsPath \ "stations").readNullable[Seq[Int]] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "materialType").readNullable[(String, Int)] and
      (JsPath \ "manufacturer").readNullable[Int] and
      (JsPath \ "provider").readNullable[Int]
    ) (EventInterventionFields.apply _)
}
