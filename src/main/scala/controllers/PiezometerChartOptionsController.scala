/*
 * Handles two JSON messages about a piezometer's chart options and answers each with a JSON
 * string. Both decode a numeric id, look the piezometer up with piezometerDao, and call the
 * options DAO with the piezometer code upper-cased. A failed decode logs the error and answers
 * {"error": 400}, and an unknown id answers {"error": 404}.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.chartOptions.{
  PiezometerChartOptions,
  PiezometerChartOptionsDao
}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class PiezometerChartOptionsController @Inject()(
    implicit piezometerDao: PiezometerDaeau,
    piezometerChartOptionsDao: PiezometerChartOptionsDao,
    logUtil: LogUtil) {

  def getPiezometerChartOptions(message: JsValue,
                                headers: Map[String, Any],
                                module: String,
                                user: String): String =
    // The id is decoded with the piezometerChartOptionsRead reader, not the default Int reader.
    message
      .validate[Int](PiezometerChartOptions.piezometerChartOptionsRead)
      .fold(
        valid = id => {
          // Options are keyed by the piezometer code upper-cased, so reads and updates match
          // regardless of the stored case. An unknown piezometer answers {"error": 404}.
          piezometerDao.find(id).map(piezometer => Json.toJson(
            piezometerChartOptionsDao.getOptions(piezometer.code.toUpperCase)).toString())
            .getOrElse(Json.obj("error" -> 404).toString())
        },
        invalid = e => {
          // Validation errors are logged as JSON before the 400 reply, since the caller only sees
          // the code.
          logUtil.error(
            "Can't validate piezometer id :\n" + JsError.toJson(e).toString())
          Json.obj("error" -> 400).toString()
        }
      )

  /**
   * Expects an object such as {"id": 5, "options": [...]}; a missing or mistyped field fails
   * validation, which the update handler turns into a 400.
   */
  val chartOptionsInputRead: Reads[(Int, Seq[PiezometerChartOptions])] =
    ((JsPath \ "id").read[Int] and (JsPath \ "options")
      .read[Seq[PiezometerChartOptions]]).tupled

  def updatePiezometerChartOptions(message: JsValue,
                                   headers: Map[String, Any],
                                   module: String,
                                   user: String): String =
    message
      .validate[(Int, Seq[PiezometerChartOptions])](chartOptionsInputRead)
      .fold(
        valid = {
          case (id, options) =>
            // The DAO's update result goes under "update", while "insert" and "delete" are always
            // reported as 0.
            piezometerDao.find(id).map(piezometer => Json.obj(
              "update" -> piezometerChartOptionsDao
                .update(piezometer.code.toUpperCase, options),
              "insert" -> 0,
              "delete" -> 0).toString())
              .getOrElse(Json.obj("error" -> 404).toString())
        },
        invalid = e => {
          logUtil.error(
            "Can't validate piezometer id or options :\n" + JsError
              .toJson(e)
              .toString())
          Json.obj("error" -> 400).toString()
        }
      )
}
