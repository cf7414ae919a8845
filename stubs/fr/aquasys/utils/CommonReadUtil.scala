// Stand-in for the outside library fr.aquasys (common reads and user rights), written from its callers.
package fr.aquasys.utils

import fr.aquasys.constants.StationTypeConstants.{ALL, FORBIDEN, TYPE_STATION_PIEZO}
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.itf.UserDao
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]
  implicit val userModuleReads: Reads[(String, String)] = ((JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled
  val idAndUserReads: Reads[(String, Int)] = ((JsPath \ "user").read[String] and (JsPath \ "id").read[Int]).tupled

  /** ALL or FORBIDEN when the available stations say so, otherwise the station ids joined by commas. */
  def getAllowedStations(allowStations: Seq[String]): String =
    if (allowStations.contains(ALL)) ALL else if (allowStations.isEmpty) FORBIDEN else allowStations.mkString(",")

  def getAllowedPiezoIds(user: String, ids: Seq[Int], module: String)(implicit userDao: UserDao): Seq[Int] = {
    val allowStations = userDao.getAvailableStation(user, TYPE_STATION_PIEZO, module)
    getAllowedStations(allowStations) match {
      case ALL => ids
      case FORBIDEN => Nil
      case _ => ids.filter(id => allowStations.contains(id.toString))
    }
  }

  def getAllowedProductionUnitIds(user: String, module: String)(implicit productionUnitDao: ProductionUnitDao, userDao: UserDao): Seq[Int] = {
    val allowStations = userDao.getAvailableStation(user, StationTypeUtil.PRODUCTION, module)
    getAllowedStations(allowStations) match {
      case ALL => productionUnitDao.getIds
      case FORBIDEN => Nil
      case _ => productionUnitDao.getIds.filter(id => allowStations.contains(id.toString))
    }
  }
}
