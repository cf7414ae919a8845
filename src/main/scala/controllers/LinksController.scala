/*
 * Returns piezometry station measure method links as a JSON string, limited to the stations the
 * user may access in the given module. The message only has to validate as a pair of strings.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.links.measureMethod.StationMeasureMethodDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.{getAllowedStations, userModuleReads}
import play.api.libs.json.{JsError, JsValue, Json}

class LinksController @Inject() (implicit stationMeasureMethodDao: StationMeasureMethodDao,
                                 userDao: UserDao,
                                 logUtil: LogUtil) {

  def getAllContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The pair's values are never used. A body that fails validation is logged and returns
    // {"error":400} as a string rather than throwing.
    message.validate[(String, String)].fold(
      error => {
        logUtil.error("Error validate Json to get all piezometers contributor links:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      _ => {
        val allowStations = userDao.getAvailableStation(user, TYPE_STATION_PIEZO, module)
        val allowedStations = getAllowedStations(allowStations)
        val result = allowedStations match {
          case FORBIDEN => List()
          case ALL => stationMeasureMethodDao.getAll("piezometry")
          // For partial access, each available station id is parsed as an integer and kept only
          // where it matches a link's idStation.
          case _ =>
            val ids = allowStations.map(_.toInt)
            stationMeasureMethodDao.getAll("piezometry").filter({p => ids.contains(p.idStation)})
        }
        Json.toJson(result).toString()
      }
    )
  }
}
