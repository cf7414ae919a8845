/*
 * Returns the sample measures of one piezometer as a JSON array. The message is validated into an
 * id with optional start and end dates, the piezometer is looked up by that id, and the dates are
 * widened to whole days before the DAO query. Invalid input yields an error body with 400 and an
 * unknown id one with 404.
 */
package controllers

import javax.inject.Inject

import dao.itf.SampleMeasureDao
import domain.Piezometer._
import domain.output.SampleMeasureOutput._
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

class SampleMeasureController @Inject()(logUtil: LogUtil, piezometerDao: PiezometerDaeau, sampleMeasureDao: SampleMeasureDao) {

  def getSampleMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(piezometerDatesRead).fold(
      error => {
        logUtil.error("Error validate Json to get Piezometer :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      data => {
        val id = data._1
        val startDate = data._2
        val endDate = data._3
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            // widen the requested range to cover whole days
            val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
            // An end at 14:30 becomes 23:59:59.999 of that day; an absent date stays None and
            // passes through as is.
            val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
            // The query uses the piezometer's code, not the requested id.
            val measures = sampleMeasureDao.getAllSampleMeasure(piezometer.code, start, end)

            logUtil.info("Found " + measures.size + " sample measure for piezometer with code " + piezometer.code)

            // Each output carries the piezometer's id, and sorting by sample date in milliseconds
            // puts the oldest first whatever order the DAO returns.
            val result = measures.map(sampleMeasure => toSampleMeasureOutput(sampleMeasure, piezometer.id))
              .sortBy(_.sampleDate.getMillis)

            Json.toJson(result).toString()

          case None =>
            // This text is only logged; the response carries just the 404 code.
            val errorMessage = "Piezometer " + id + " not found"
            logUtil.error(errorMessage)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

}
