/*
 * Handles piezometer requests that arrive as JSON messages: each public method validates the
 * message with its own Reads and returns a JSON string. On a validation failure it returns a JSON
 * error; otherwise it runs DAO or SQL work. Station data is filtered by the stations the user may
 * see, and chart landmarks are looked up by ids. NGF recalculation walks the links of every
 * piezometer, and volume recalculation rewrites derived rows of chroniques_brutes in one
 * transaction.
 */
package controllers

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.PiezometerEventDao
import domain.output.PiezometerStationsWithCampaignsAndEventsOutput
import domain.output.PiezometerStationsWithCampaignsAndEventsOutput._
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerLandmarkChange}
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.landmark.StationChartLandmarks._
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}

class PiezometerController @Inject() (implicit piezometerEventDao: PiezometerEventDao,
                                      piezometerDao: PiezometerDaeau, landmarkDao: StationLandmarkDao,
                                      piezometerLandmarkChange: PiezometerLandmarkChange,
                                      userDao: UserDao, database: Database, dataTypeDao: DataTypeDao, logUtil: LogUtil) {


  /**
   * Validation succeeds only when the message has a string "user" field; both tuple slots read
   * that same field.
   */
  val piezometerParamsUserReads: Reads[(String, String)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "user").read[String]
  ).tupled

  def getPiezometerStationDataWithCampaignsAndEvents(message: JsValue, headers: Map[String, Any], module: String, user: String) =
    message.validate(piezometerParamsUserReads).fold(
      error => {
        logUtil.error("Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error"-> 400).toString
      },
      {input => input match {
        // The parsed tuple is matched by a wildcard, so the user method parameter, not the message
        // field, drives the station lookup.
        case _ =>
          val allowStations = userDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_PIEZO, module)
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

          // Besides the FORBIDEN and ALL markers, the allowed value is treated as a list of ids;
          // toInt throws if any entry is not numeric.
          if (StationTypeConstants.FORBIDEN == allowedStations) {
            Json.toJson(Seq.empty[PiezometerStationsWithCampaignsAndEventsOutput]).toString
          } else if (StationTypeConstants.ALL == allowedStations) {
            Json.toJson(piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(Nil)).toString

          } else
            Json.toJson(piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(allowStations.map(_.toInt))).toString
      }
    })

  val chartLandmarksRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]

  def getPiezometerChartLandmarks(message: JsValue, headers: Map[String, Any], module: String, user: String) =
    message.validate(chartLandmarksRead).fold(
      error => ErrorUtil.jsonError("Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString(), 400)(logUtil),
      ids => Json.toJson(landmarkDao.getChartLandmarks(ids)).toString
    )

  /**
   * recalculateLandmarksOnly may be absent; contains(true) below makes absent and false behave
   * alike.
   */
  val recalculateNGFReads: Reads[(String, Int, Option[Boolean])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "recalculateLandmarksOnly").readNullable[Boolean]
    ).tupled

  def dataTypeRecalculateNGF(message: JsValue, headers: Map[String, Any], module: String, user: String) =
    message.validate(recalculateNGFReads).fold(
      error => ErrorUtil.jsonError("Error validate Json to get typeid to recalculate :\n" + JsError.toJson(error).toString(), 400)(logUtil),
      input => input match {
        // This user comes from the message and shadows the method parameter.
        case (user, typeId, recalculateLandmarksOnly) =>
          // One connection serves every piezometer; flatMap drops ids for which getWithLinksWC
          // yields nothing.
          database.withConnection {
            implicit c =>
              piezometerDao
                .getIds
                .flatMap(id => piezometerDao.getWithLinksWC(id))
                .foreach(piezo =>
                  piezometerLandmarkChange.changeLandmarkForPiezo(piezo.getLinks, user, typeId, recalculateLandmarksOnly.contains(true))
                )
          }
          // The reply is fixed at 1 whatever the number of piezometers processed.
          Json.obj("update" -> 1).toString
      }
    )

  /**
   * Column 1 is the measure date and column 2 the value, matching the select order used below.
   */
  val measureParser = get[DateTime](1) ~ get[Double](2)

  def dataTypeRecalculateVolumes(message: JsValue, headers: Map[String, Any], module: String, user: String) =
    message.validate(CommonReadUtil.idAndUserReads).fold(
      error => ErrorUtil.jsonError("Error validate Json to get typeid to recalculate :\n" + JsError.toJson(error).toString(), 400)(logUtil),
      input => input match {
        case (user, typeId) =>
          // An unknown typeId throws instead of returning a JSON error.
          val dt = dataTypeDao.getPiezoDataTypes.find(_.id.toInt == typeId).getOrElse(throw new Exception("Datatype not found !"))
          // A threshold of zero or none falls back to 10000.0.
          val vSeuil = dt.razThreshold.filter(_ != 0).getOrElse(10000.0)
          // Inside one transaction, a failure for any piezometer undoes the deletes and inserts of
          // all of them.
          val updates = database.withTransaction {
            implicit c =>
              SQL"""select distinct codepiezometre from chroniques_brutes where typeid=$typeId and valeurmesure is not null""".as(scalar[Long].*).map {
                piezoId =>
                  val indexes = {
                    SQL"""select datemesure, valeurmesure from chroniques_brutes where codepiezometre = $piezoId and typeid = $typeId and valeurmesure is not null order by datemesure"""
                  }.as(measureParser.*)
                  // indexes has at least one row, because the piezometer was selected for having
                  // non-null values of this type.
                  val start = indexes.head._1.toDate
                  val end = indexes.last._1.toDate
                  // computed volumes are stored under typeid -2
                  SQL"""delete from chroniques_brutes where codepiezometre = $piezoId and typeid = -2 and datemesure >= $start and datemesure <= $end""".executeUpdate()
                  // The fold carries the previous reading. With readings 100, 150, 140 and 20150
                  // and a threshold of 10000, the stored volumes are 0 (first reading), 50, 0
                  // (decrease) and 0 (a rise of 20010 is not below the threshold).
                  indexes.foldLeft(Option.empty[Double]) {
                    case (previousIndex, ~(currentDate, currentIndex)) =>
                      val calculated = previousIndex match {
                        case None => 0.0
                        case Some(previous) => if (previous < currentIndex) {
                          if(currentIndex - previous < vSeuil) currentIndex - previous else 0.0
                        } else 0.0
                      }
                      // Creation and update dates are both the current time, and the login is the
                      // message user.
                      SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,datecreation,datemaj,loginmaj)
                            VALUES (
                             $piezoId,
                             -2,
                             ${currentDate.toDate},
                             $calculated,
                             ${new DateTime().toDate},
                             ${new DateTime().toDate},
                             $user
                            )""".executeUpdate()

                      // The current reading becomes the previous one even when its computed volume
                      // was 0.
                      Some(currentIndex)
                      }
                  // Each piezometer counts its inserted rows, and the sum becomes the update count
                  // in the reply.
                  indexes.length
              }.sum
          }
          Json.obj("update" -> updates).toString
      }
    )

}
