package controllers

import javax.inject.Inject

import dao.itf.PiezometerNetworkLinkDao
import domain.links.{PiezometerNetworkLink, PiezometerNetworkLinkCodes}
import fr.aquasys.constants.StationTypeConstants.{ALL, FORBIDEN, TYPE_STATION_PIEZO}
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.userModuleReads
import play.api.libs.json._
import play.api.libs.json.Reads._

class NetworkController @Inject()(implicit piezometerNetworkLinkDao: PiezometerNetworkLinkDao,
                                  logUtil: LogUtil, userStationDao: UserStationDao) {

  def getLinks(message: JsValue, headers: Map[String, Any], module : String, user : String): String = {
    message.validate[(String, String)].fold(
      error => {
        logUtil.error(s"Can't validate json for read user:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      _ => {
        val (authorization, ids)  = userStationDao.getAvailableStation(user, TYPE_STATION_PIEZO, module)
        val result = authorization match {
          case FORBIDEN => List()
          case ALL => piezometerNetworkLinkDao.getAll()
          case _ => piezometerNetworkLinkDao.getAll(ids)
        }
        Json.toJson(result).toString()
      })
  }

  /**
    * Get piezometer network link
    *
    * @param message piezometer id
    * @param headers Headers of the request
    * @param user user who request the piezometer network link
    * @return All piezometer network link from the piezometer
    * */
  def getPiezometerNetworkLinks(message : JsValue, headers : Map[String, Any], module : String, user : String) : String= {
    message.validate(PiezometerNetworkLink.piezometerRead).fold(
      error => {
        logUtil.error(s"Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      idPiezometer => {
        val result = piezometerNetworkLinkDao.getByStation(idPiezometer)
        logUtil.info(s"Found " + result.size + " piezometer network link for piezometer id " + idPiezometer)
        Json.toJson(result).toString
      }
    )
  }

  /**
    * Get network link
    *
    * @param message network id
    * @param headers Headers of the request
    * @param user user who request the network link
    * @return All network link from the network
    * */
  def getNetworkLinks(message : JsValue, headers : Map[String, Any], module : String, user : String) : String= {
    message.validate(PiezometerNetworkLink.networkRead).fold(
      error => {
        logUtil.error(s"Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      idNetwork => {
        val result = piezometerNetworkLinkDao.getByNetwork(idNetwork)
        logUtil.info(s"Found " + result.size + " piezometer network link for network code " + idNetwork)
        Json.toJson(result).toString
      }
    )
  }

}
