/*
 * Serves two message-driven requests, each validating a JSON body and returning a JSON string, or
 * a 400 error JSON when validation fails. The chart path reads a station's piezometer measures
 * through PiezometryUtils and fetches the station's chart landmark once. It then converts each
 * measure into the requested reference with getMeasureValue, sorts by date and joins the light
 * forms into a JSON array. The second path asks the sample measure DAO whether a station and type
 * hold several data per day.
 */
package caldeZo

import javax.inject.Inject

import dao.itf.SampleMeasureDao
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{MathUtil, PiezometryUtils, StringUtil}
import play.api.libs.json._
import play.api.libs.functional.syntax._

class ChartMeasureController @Inject() (implicit logUtil: LogUtil, piezometerMeasureDao: PiezometerMeasureDao,
                                        landmarkDao: StationLandmarkDao,
                                        sieauParametersDao: SieauParametersDao, sampleMeasureDao: SampleMeasureDao) {
  /**
   * Invalid input yields an error string rather than an exception. Because the array is assembled
   * by hand from stringified light measures, an empty measure list gives "[]".
   */
  def getCaldeZo(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[CaldeZoInput](CaldeZoInput.format).fold(
      error => ErrorUtil.jsonError("Error while reading chart measures input : " + error.toString, 400),
      input => {
        val mesures = PiezometryUtils.getPiezoMeasures(input.stationId, input.dataType,
          input.startDate, input.endDate, input.validOnly, input.qualifications, input.status, input.groupFunc, input.displayCote,
          calculationStartDate = input.calculationStartDate, calculationEndDate = input.calculationEndDate,
          startEnveloppe = input.startEnveloppe, endEnveloppe = input.endEnveloppe, codepoint = input.codepoint,
          distinctByCodePoint = input.distinctByCodePoint,
          PiezometerMeasureDao = piezometerMeasureDao, SieauParametersDao = sieauParametersDao
        )
        // A station with no landmark row, such as an unknown one, has neither landmark nor ground altitude.
        val piezoLandmark = landmarkDao.getChartLandmarks(Seq(input.stationId)).headOption
        // Sorting on epoch milliseconds after conversion fixes the output order whatever order the
        // measures arrived in.
        val caldeZo = mesures
          .map(toPiezoChartMeasure(_, input.displayCote, piezoLandmark.flatMap(_.lastlandmark), piezoLandmark.flatMap(_.groundRefAlti)))
          .sortBy(_.date.getMillis)
        s"[${caldeZo.map(m => StringUtil.stringify(m.toLight)).mkString(",")}]"
      }
    )
  }

  private def toPiezoChartMeasure(measure: PiezometerChronicRawMeasure, displayCote: Option[Int], landmark: Option[Double],
                                  groundAlti: Option[Double]) =
    PiezoChartMeasure(measure.date, getMeasureValue(measure, displayCote, landmark, groundAlti),
      measure.codepoint, measure.status, measure.qualification, measure.initialPoint)

  /**
   * displayCote picks the reference. None or an unmatched code returns the raw value, and every
   * result is rounded to three decimals. For example, code 2 with a station landmark of 120.5 and
   * an NGF of 118.25 gives 2.25.
   */
  def getMeasureValue(measure: PiezometerChronicRawMeasure, displayCote: Option[Int], landmark: Option[Double],
                      groundAlti: Option[Double]): Option[Double] = {
    val measureCote = measure.cote.map(_.toInt)
    val res = displayCote match {
      case None => measure.value
      // When NGF is absent and the measure's cote is 2, the value is read as a depth and turned
      // into a level as landmark minus value.
      case Some(1) =>
        if(measure.NGF.isDefined) measure.NGF
        else if(measureCote.contains(1)) measure.NGF
        else if(measureCote.contains(2)
          && landmark.isDefined && measure.value.isDefined) Some(landmark.get - measure.value.get)
        else None
      case Some(2) =>
        // The station landmark passed in wins over the measure's own landmark plus refAlti.
        if(landmark.isDefined && measure.NGF.isDefined) Some(landmark.get - measure.NGF.get)
        else if(measure.landmark.isDefined && measure.refAlti.isDefined && measure.NGF.isDefined)
          Some(measure.landmark.get + measure.refAlti.get - measure.NGF.get)
        else if(measureCote.contains(2) && measure.value.isDefined) measure.value
        else if(measureCote.contains(1) && landmark.isDefined
          && measure.NGF.isDefined) Some(landmark.get - measure.NGF.get)
        else None
      case Some(3) =>
        // Code 3 measures from ground altitude and needs both the station ground altitude and NGF;
        // otherwise it returns None.
        if (groundAlti.isDefined && measure.NGF.isDefined) Some(groundAlti.get - measure.NGF.get)
        else None
      case Some(4) =>
        // The fallback calls code 2, which never recurses, so recursion stops after one level.
        if (measure.NGF.isDefined && (measure.landmark.isDefined && measure.refAlti.isDefined)) Some(measure.refAlti.get + measure.landmark.get - measure.NGF.get)
        else getMeasureValue(measure, Some(2), landmark, groundAlti)
      case _ => measure.value
    }
    res.map(MathUtil.roundAt(3))
  }

  /**
   * Both stationId and typeId must be integers. A missing or non-integer field fails validation
   * and produces the 400 error.
   */
  val hasSeveralDataPerDayReads: Reads[(Int, Int)] = (
    (JsPath \ "stationId").read[Int] and
      (JsPath \ "typeId").read[Int]
    ).tupled

  def hasSeveralDataPerDay(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, Int)](hasSeveralDataPerDayReads).fold(
      error => ErrorUtil.jsonError("Error while reading has several data per day input : " + error.toString, 400),
      input => Json.toJson(sampleMeasureDao.hasSeveralDataPerDay(input._1, input._2)).toString()
    )
  }

}
