/*
 * Message handlers for piezometer measures. Each public method takes a JSON message, validates it
 * against one of the `Reads` fields declared here, and calls the piezometer, measure or event DAO.
 * It then returns the answer as a JSON string. A validation failure logs the JSON errors and
 * returns `{"error":400}`. An unknown piezometer id returns `{"error":404}`. Write handlers answer
 * with `update`, `insert` and `delete` counts and put 0 for any kind they don't perform. The
 * `headers` and `module` arguments are not read by any handler body, and the `Reads` are immutable
 * vals shared by every call.
 */
package controllers

import javax.inject.Inject

import domain.input.PiezometerPurgeMeasuresInput
import fr.aquasys.daeau.piezometry.domain.{PiezometryMeasures, PiezometryPrel}
import fr.aquasys.daeau.piezometry.domain.input.PiezometerChronicMeasureInput
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerEventDao, PiezometerMeasureDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

class MeasureController @Inject() (logUtil: LogUtil, piezometerDao: PiezometerDaeau,
                                          piezometerMeasureDao: PiezometerMeasureDao, piezometerEventDao: PiezometerEventDao) {

  val formatDate = "YYYY-MM-DD'T'HH:mm:ssss"
  val formatteurYear: String = "YYYY"
  val formatteur: DateTimeFormatter = DateTimeFormat.forPattern("DD/MM/YYYY")
  /**
   * Parses `{id, startDate?, endDate?}`. A missing or null date becomes None and is handed to the
   * DAO unchanged after day alignment.
   */
  val piezometerDatesRead: Reads[(Int, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]).tupled

  /**
   * Shared by the typed and raw update handlers. Both `measures` and `user` must be present, or
   * validation fails with 400.
   */
  val updateMeasureInputRead: Reads[(Seq[PiezometerChronicMeasureInput], String)] = (
    (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]] and
      (JsPath \ "user").read[String]).tupled

  /**
   * Unlike the update reader, `start` and `end` are mandatory here. A message missing either one
   * is answered with 400 before the DAO is touched.
   */
  val replaceMeasureInputRead: Reads[(Seq[PiezometerChronicMeasureInput], String, DateTime, DateTime)] = (
    (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]] and
      (JsPath \ "user").read[String] and
      (JsPath \ "start").read[DateTime] and
      (JsPath \ "end").read[DateTime]).tupled

  /**
   * Reads only the array under `measures`; any other keys in the message are ignored.
   */
  val measuresInputRead: Reads[Seq[PiezometerChronicMeasureInput]] = (
      (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]])

  /**
   * All seven fields are required, so a reset request without `selectFilters` or `codepoint` is
   * rejected with 400.
   */
  val piezometerDatesUserRead: Reads[(Int, DateTime, DateTime, String, Int,
    fr.aquasys.daeau.piezometry.domain.ValidationSelectFilter, Int)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime] and
      (JsPath \ "user").read[String] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "selectFilters").read[fr.aquasys.daeau.piezometry.domain.ValidationSelectFilter] and
      (JsPath \ "codepoint").read[Int]).tupled

  /**
   * Returns raw measures for one piezometer, sorted by time, or a 400/404 error object.
   */
  def getBruteMeasures(message : JsValue,  headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, Option[DateTime], Option[DateTime])](piezometerDatesRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val id = read._1
        // The start is moved to 00:00:00.000 and the end to 23:59:59.999 of their own days, so
        // whole days are queried. For example, a start of 14:30 becomes midnight of that day, and
        // an end of 08:00 becomes the last millisecond of its day.
        val startDate = read._2
          .map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
        val endDate = read._3
          .map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
        // The id is first resolved through `piezometerDao`. The measure query then uses the id of
        // the found record, so a missing piezometer yields 404 rather than an empty list.
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            val measures = piezometerMeasureDao
              .getPiezometerBruteMeasures(piezometer.id, startDate, endDate)
            logUtil.info(s"Found ${measures.size} piezometer measure brute for code ${piezometer.code}")
            // Sorting by epoch milliseconds puts the output in ascending time order, whatever
            // order the DAO returns.
            Json.toJson(measures.sortBy(_.date.getMillis)).toString()
          case None =>
            logUtil.error(s"Piezometer $id not found")
            Json.obj("error" -> 404).toString
        }
      })
  }

  /**
   * The imported implicits supply the JSON writer for the data-type list; no input is validated.
   */
  def getPiezometryDataTypes(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    import fr.aquasys.daeau.piezometry.model.measure.PiezometryDataType._
    Json.toJson(piezometerMeasureDao.getPiezometryDataTypes()).toString()
  }

  /**
   * Only `id` and `dataType` are required. The remaining six fields are optional, and a missing
   * one reaches the DAO as None.
   */
  val typeRead: Reads[(Int, Int, Option[DateTime], Option[DateTime],
    Option[Int], Option[Boolean], Option[List[Int]], Option[List[Int]])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "codepoint").readNullable[Int] and
      (JsPath \ "validOnly").readNullable[Boolean] and
      (JsPath \ "qualifications").readNullable[List[Int]] and
      (JsPath \ "status").readNullable[List[Int]]).tupled

  /**
   * Returns measures of one data type for a piezometer, with the same day-aligned date bounds as
   * `getBruteMeasures`, sorted ascending by time.
   */
  def getPiezometerMeasuresWithType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, Int, Option[DateTime], Option[DateTime], Option[Int], Option[Boolean],
      Option[List[Int]], Option[List[Int]])](typeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer bss or type :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val id = read._1
        val dataType = read._2
        val startDate = read._3
          .map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
        val endDate = read._4
          .map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
        val codepoint = read._5
        val validOnly = read._6
        val qualifications = read._7
        val status = read._8

        // `codepoint` is passed by name because it follows the other arguments out of the DAO's
        // positional order.
        piezometerDao.find(id) match {
          case Some(bss) =>
            Json.toJson(piezometerMeasureDao.getPiezometerMeasuresFromType(bss.id,
              dataType, startDate, endDate, validOnly, qualifications, status, codepoint = codepoint).sortBy(_.date.getMillis)).toString()
          case None =>
            logUtil.error(s"Piezometer $id not found")
            Json.obj("error" -> 404).toString
        }
      })
  }

  /**
   * The `user` taken from the message shadows the method's `user` parameter, so the DAO records
   * the message's user.
   */
  def updatePiezometerTypedMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Seq[PiezometerChronicMeasureInput], String)](updateMeasureInputRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer bss or input measures :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val measures = read._1
        val user = read._2
        // The DAO returns `(insert, update)` in that order. The JSON keys are named explicitly, so
        // their order in the output object does not depend on the tuple.
        val (insert, update) = piezometerMeasureDao
          .updatePiezometerTypedMeasures(measures, user = user)
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString
      })
  }

  /**
   * Deletes the given typed measures. Only the `delete` count is non-zero in the answer.
   */
  def deletePiezometerTypedMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Seq[PiezometerChronicMeasureInput]](measuresInputRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer bss or input measures :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      measures => {
        Json.obj("update" -> 0, "insert" -> 0, "delete" ->
          piezometerMeasureDao
            .deletePiezometerTypedMeasures(measures)).toString
      })
  }

  /**
   * Same flow as `updatePiezometerTypedMeasures`, but against raw measures. The DAO's `(insert,
   * update)` pair is mapped to the named keys, and `delete` is fixed at 0.
   */
  def updatePiezometerRawMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Seq[PiezometerChronicMeasureInput], String)](updateMeasureInputRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer bss or input measures :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val measures = read._1
        val user = read._2
        val (insert, update) = piezometerMeasureDao
          .updatePiezometerRawMeasures(measures, user = user)
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString
      })
  }

  /**
   * Replaces raw measures between `start` and `end` with the given ones. The DAO returns `(insert,
   * delete)`, so `update` is reported as 0.
   */
  def replacePiezometerRawMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Seq[PiezometerChronicMeasureInput], String, DateTime, DateTime)](replaceMeasureInputRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer bss or input measures :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val measures = read._1
        val user = read._2
        val start = read._3
        val end = read._4
        // Among these handlers, only this one catches exceptions from the DAO. Any Throwable is
        // logged and turned into `{"error":500,"message":...}` instead of propagating to the
        // caller.
        try{
          val (insert, delete) = piezometerMeasureDao
            .replacePiezometerRawMeasures(measures, start, end, user = user)
          Json.obj("update" -> 0, "insert" -> insert, "delete" -> delete).toString
        } catch {
          case e: Throwable => logUtil.printError(e)
            Json.obj("error" -> 500, "message" -> e.getMessage).toString
        }
      })
  }

  /**
   * Validation uses the format defined on `PiezometerPurgeMeasuresInput`. The purge's returned
   * count is reported as `delete`.
   */
  def purgePiezometerAllMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[PiezometerPurgeMeasuresInput](PiezometerPurgeMeasuresInput.piezometerPurgeMeasuresFormat).fold(
      error => {
        logUtil.error(s"Error validate Json to get bss or dates input for raw measures purge :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      input => {
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerMeasureDao
          .purgePiezometerAllMeasures(input.id, input.startDate, input.endDate, input.dataType,
            input.selectFilters, input.codepoint)).toString
      })
  }

  /**
   * Expects a message accepted by `CommonReadUtil.idReads`. The imported statistics implicits
   * serialise the DAO result.
   */
  def getMeasuresStats(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    import fr.aquasys.daeau.piezometry.model.measure.DataTypeStatistics._
    message.validate[Int](CommonReadUtil.idReads).fold(
    error => {
      logUtil.error(s"Error validate Json to get id :\n${JsError.toJson(error).toString}")
      Json.obj("error" -> 400).toString
    },
    id => {
      Json.toJson(piezometerMeasureDao.getPiezometerMeasureStats(id)).toString()
    })
  }

  /**
   * Resets typed measures and technical events over the same piezometer and range. The message's
   * `user` shadows the parameter of the same name.
   */
  def resetPiezometerMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, DateTime, DateTime, String, Int, fr.aquasys.daeau.piezometry.domain.ValidationSelectFilter, Int)](piezometerDatesUserRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get bss or dates input for raw measures purge :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val id = read._1
        val start = read._2
        val end = read._3
        val user = read._4
        val dataType = read._5
        val selectFilters = read._6
        val codepoint = read._7
        val measuresUpdates = piezometerMeasureDao
          .resetPiezometerTypedMeasures(id, start, end, dataType, user, selectFilters, codepoint)
        // The event reset receives only id, start and end, so data type, filters and codepoint do
        // not narrow it.
        val eventsUpdates = piezometerEventDao.resetTechnicalEvents(id, start, end)
        // The two counts are added into one `update` figure. For example, 12 measures and 3 events
        // reset give `"update":15`.
        Json.obj("update" -> (measuresUpdates+eventsUpdates), "insert" -> 0, "delete" -> 0).toString
      })
  }

  /**
   * `occurence` is read as a string and `nbOccurence` as an int. Both are passed to the DAO
   * unchanged.
   */
  val piezoIdOccurenceRead: Reads[(Int, String, Int)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "occurence").read[String] and
      (JsPath \ "nbOccurence").read[Int]).tupled

  /**
   * Returns linked measures for a single piezometer id as a JSON array. No existence check is
   * made, unlike the measure-by-type queries.
   */
  def getPiezoLinkedMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, String, Int)](piezoIdOccurenceRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get id or occurence or nb occurence :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val id = read._1
        val occurence = read._2
        val nbOccurence = read._3
        val result : Seq[PiezometryMeasures] =
          piezometerMeasureDao.getPiezoLinkedMeasures(id, occurence, nbOccurence)
        Json.toJson(result).toString()
      })
  }

  /**
   * Same shape as `piezoIdOccurenceRead`, but with an `ids` array in place of a single `id`.
   */
  val piezoIdsOccurenceRead: Reads[(Seq[Int], String, Int)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "occurence").read[String] and
      (JsPath \ "nbOccurence").read[Int]).tupled

  /**
   * Linked withdrawals for several piezometers at once. The ids are passed straight to the DAO
   * without a per-id lookup.
   */
  def getPiezoLinkedPrel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Seq[Int], String, Int)](piezoIdsOccurenceRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get id or occurence or nb occurence :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val ids = read._1
        val occurence = read._2
        val nbOccurence = read._3
        val result : Seq[PiezometryPrel] =
          piezometerMeasureDao.getPiezoLinkedPrel(ids, occurence, nbOccurence)
        Json.toJson(result).toString()
      })
  }

  /**
   * The ids come from `CommonReadUtil.idsRead`.
   */
  def getPiezosLinkedPrel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Seq[Int]](CommonReadUtil.idsRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get ids :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      ids => {
        // Each `(date, value)` pair from the DAO becomes an object `{"date", "value"}`, and the
        // objects are emitted in the DAO's order.
        Json.toJson(piezometerMeasureDao.getProdPrel(ids).map(data =>
          Json.obj("date" -> data._1, "value" -> data._2))).toString()
      })
  }

}
