/*
 * Serves piezometer threshold requests that arrive as JSON messages and answers them as JSON
 * strings: one station's thresholds, every piezometry threshold, or a replacement of one station's
 * thresholds. On reads, stored values are turned into display values through
 * ChartMeasureController.getMeasureValue, using the station's chart landmark and the requested
 * displayCote, which defaults to 2. On update, values go through the same converter asking for
 * cote 1 before being saved. A missing or empty threshold data type is normalised to "-1" and
 * handled like a chronicle-monitored type. Bad input or an unknown piezometer yields a JSON object
 * carrying 400 or 404 instead of an exception.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.output.PiezoThreshold
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import caldeZo.ChartMeasureController

@Singleton
class PiezometerThresholdController @Inject()(implicit piezometerDao: PiezometerDaeau,
                                              stationThresholdDao: StationThresholdDao,
                                              landmarkDao: StationLandmarkDao,
                                              dataTypeDao: DataTypeDao,
                                              logUtil: LogUtil,
                                              chartMeasureController: ChartMeasureController) {

  /**
   * Requires an integer "id"; a missing or null "displayCote" becomes None, so callers can apply
   * their default.
   */
  val idAndDisplayCoteReads: Reads[(Int, Option[Int])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "displayCote").readNullable[Int]
    ).tupled
  val displayCoteRead: Reads[Option[Int]] = (JsPath \ "displayCote").readNullable[Int]

  /**
   * Tuple order is id, thresholds, displayCote, typeId; typeId is required and decides conversion
   * for the whole batch, not per threshold.
   */
  val thresholdInputRead: Reads[(Int, Seq[StationThreshold], Option[Int], Int)] = (
      (JsPath \ "id").read[Int] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]] and
      (JsPath \ "displayCote").readNullable[Int] and
      (JsPath \ "typeId").read[Int]
    ).tupled

  def getPiezometerThreshold(message: JsValue, headers:  Map[String, Any], module: String, user: String): String ={
    message.validate(idAndDisplayCoteReads).fold(error => {
      logUtil.error(s"Can't validate id for having piezometer threshold :\n${JsError.toJson(error).toString()}")
      Json.obj("error" -> 400).toString()
    }, read  => {
      val (id, displayCote) = read
      piezometerDao.find(id) match {
        case Some(piezo) =>
          // Cote 1 means values are returned as stored; anything else triggers conversion.
          val cote = displayCote.getOrElse(2)
          // Normalising empty types to "-1" lets every later getOrElse("-1") and toInt see one
          // uniform marker.
          val preFiltered = stationThresholdDao.get(piezo.code.toUpperCase, "piezometry")
            .map(threshold => threshold.copy(dataType = Some(threshold.dataType.filter(_.nonEmpty).getOrElse("-1"))))
          // Data types are loaded only when they can matter. If every threshold is "-1" with cote
          // 2, the list stays empty, yet each threshold still converts because the "-1" test comes
          // first.
          val dataTypes = if (preFiltered.exists(threshold => !threshold.dataType.getOrElse("-1").equals("-1")) && cote != 1) {
            dataTypeDao.getPiezoDataTypes
          } else {
            Seq[DataType]()
          }
          // Only the first landmark is used; with none, the landmark and ground altitude reach the
          // converter as None.
          val piezoLandmark = landmarkDao.getChartLandmarks(Seq(id)).headOption
          val corrected = if (cote == 1) {
            // With cote 1 the stored value fills both value slots and no converted depth is given.
            preFiltered.map(threshold => PiezoThreshold.fromStationThreshold(threshold, threshold.value, None))
          } else {
            preFiltered.map(threshold => {
              val dt = dataTypes.find(dataType => dataType.id == threshold.dataType.getOrElse("-1").toInt)
              // Types that are neither "-1" nor chronicle-monitored get None for both extra
              // arguments and are left unconverted.
              if (threshold.dataType.contains("-1") || dt.exists(_.monitoringChronicle.contains(true))) {
                // The threshold value is wrapped in a throwaway raw measure timed now so the chart
                // measure conversion can be reused unchanged.
                val rawMeasure = PiezometerChronicRawMeasure(id, -1, new DateTime(), None, None, Some(1), None,
                  threshold.value, None, None, None, None, None, None, None, None, None, None, None, None, None,
                  None)
                val depth = chartMeasureController.getMeasureValue(rawMeasure, Some(cote),
                  piezoLandmark.flatMap(_.lastlandmark), piezoLandmark.flatMap(_.groundRefAlti))
                // The converted depth replaces value, while the stored value travels as the second
                // argument.
                PiezoThreshold.fromStationThreshold(threshold.copy(value = depth), threshold.value, depth)
              } else {
                PiezoThreshold.fromStationThreshold(threshold, None, None)
              }}
            )
          }
          Json.toJson(corrected).toString()
        case _ =>
          logUtil.error(s"Can't find piezometer with id :\n$id")
          Json.obj("error" -> 404).toString()
      }
    })
  }

  def getAllPiezometerThresholds(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A missing displayCote is accepted; only a non-integer one fails, with a 400 JSON error.
    message.validate(displayCoteRead).fold(
      _ => ErrorUtil.jsonError(s"displayCote is not an Integer", 400),
      displayCoteOpt => {
        val allThresholds = stationThresholdDao.getAllStationThresholds("piezometry")
          .map(threshold => threshold.copy(dataType = Some(threshold.dataType.filter(_.nonEmpty).getOrElse("-1"))))
        val cote = displayCoteOpt.getOrElse(2)
        val dataTypes = dataTypeDao.getPiezoDataTypes
        val allCodes = piezometerDao.getAllCodes()

        // groupBy never yields empty groups, so head below always exists.
        val groupByStation = allThresholds.groupBy(_.code).values.toSeq
        // Ids of matched stations are gathered first so landmarks come from a single call.
        val ids = groupByStation.flatMap(thresholds => {
          allCodes.find(station => thresholds.head.code.contains(station.code)) match {
            case Some(a: PiezometerCode) => Seq(a.id)
            case _ => Seq()
          }
        })
        val landmarks = landmarkDao.getChartLandmarks(ids)
        val newThresholds = groupByStation.map(thresholds => {
          allCodes.find(station => thresholds.head.code.contains(station.code)) match {
            // Groups with no matching piezometer, or with no landmark, keep their stored values
            // unconverted whatever the cote.
            case None => thresholds.map(t => PiezoThreshold.fromStationThreshold(t, t.value, None))
            case Some(a: PiezometerCode) =>
              landmarks.find(station => a.id == station.id) match {
                case None => thresholds.map(t => PiezoThreshold.fromStationThreshold(t, t.value, None))
                case Some(stationLandmark) =>
                  thresholds.map(t => {
                    val dt = dataTypes.find(dataType => dataType.id == t.dataType.getOrElse("-1").toInt)
                    if (t.dataType.contains("-1") || dt.exists(_.monitoringChronicle.contains(true))) {
                      // Unlike the single-station read, cote 1 still passes through the converter
                      // here.
                      val value = chartMeasureController.getMeasureValue(PiezometerChronicRawMeasure(stationLandmark.id, -1,
                        new DateTime(), None, None, Some(1), None, t.value, None, None, None, None, None, None, None,
                        None, None, None, None, None, None, None), Some(cote), stationLandmark.lastlandmark, stationLandmark.groundRefAlti)
                      PiezoThreshold.fromStationThreshold(t.copy(value = value), t.value, value)
                    } else {
                      PiezoThreshold.fromStationThreshold(t, None, None)
                    }
                })}}})
        // Per-station lists are flattened into one JSON array.
        Json.toJson(newThresholds.flatten).toString()
      })}

  def updatePiezometerThresholds(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(thresholdInputRead).fold(error => {
      logUtil.error(s"Can't validate id for having piezometer threshold :\n${JsError.toJson(error).toString()}")
      Json.obj("error" -> 400).toString()
    }, read => {
        val (id, t, displayCote, typeId) = read
        val thresholds = t.map(threshold =>
          threshold.copy(dataType = Some(threshold.dataType.filter(_.nonEmpty).getOrElse("-1"))))
        val cote = displayCote.getOrElse(2)
        val dataTypes = dataTypeDao.getPiezoDataTypes
        val dt = dataTypes.find(dataType => dataType.id == typeId)
        // typeId -1, or a type flagged for chronicle monitoring, marks the batch as piezometric.
        val isPiezo = typeId == -1 || dt.exists(_.monitoringChronicle.contains(true))
        piezometerDao.find(id) match {
        case Some(piezo) =>
          // The request's cote only decides whether to convert; the converter itself is always
          // asked for cote 1, turning displayed values back into stored ones.
          val corrected = if(isPiezo && cote != 1) {
            // A station without a landmark still converts, with None for the landmark and ground
            // altitude.
            val piezoLandmark = landmarkDao.getChartLandmarks(Seq(id)).headOption
            thresholds.map(threshold => {
              val rawMeasure = PiezometerChronicRawMeasure(id, -1, new DateTime(), None, None,  Some(2), threshold.value,
                None, None, None, None, None, None, None, None, None, None, None, None, None, None, None)
              val measured = chartMeasureController.getMeasureValue(rawMeasure, Some(1),
                piezoLandmark.flatMap(_.lastlandmark), piezoLandmark.flatMap(_.groundRefAlti))
              threshold.copy(value = measured)
          })} else { thresholds }
          // Only the update count comes from the store; insert and delete are always reported as
          // 0.
          Json.obj(
            "update" ->  stationThresholdDao.updateWithDataType(piezo.code.toUpperCase, "piezometry", typeId,  corrected),
            "insert" -> 0,
            "delete" -> 0
          ).toString()
        case _ =>
          logUtil.error(s"Can't find piezometer with id :\n$id")
          Json.obj("error" -> 404).toString()
      }
    })
  }
}
