// Stand-in for the outside library fr.aquasys (piezometry measure helpers), written from its callers.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import org.joda.time.DateTime

object PiezometryUtils {
  def getPiezoMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       validOnly: Option[Boolean], qualifications: Option[List[Int]], status: Option[List[Int]],
                       groupFunc: Option[String], displayCote: Option[Int], calculationStartDate: Option[DateTime] = None,
                       calculationEndDate: Option[DateTime] = None, startEnveloppe: Option[DateTime] = None,
                       endEnveloppe: Option[DateTime] = None, codepoint: Option[Int] = None,
                       distinctByCodePoint: Option[Boolean] = None, PiezometerMeasureDao: PiezometerMeasureDao,
                       SieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    // groupFunc keeps one measure per day (and code point).
    val measures = PiezometerMeasureDao.getPiezometerMeasuresFromType(stationId, dataType, startDate, endDate, validOnly, qualifications,
      status, codepoint)
    def keyed(day: Seq[PiezometerChronicRawMeasure]) = day.flatMap(m => (if (displayCote.contains(1)) m.NGF else m.value).map(_ -> m))
    def avg(values: Seq[Option[Double]]) = Some(values.flatten).filter(_.nonEmpty).map(v => v.sum / v.size)
    def perDay(pick: Seq[PiezometerChronicRawMeasure] => PiezometerChronicRawMeasure) = measures
      .groupBy(m => (m.date.withTimeAtStartOfDay.getMillis, m.codepoint.filter(_ => distinctByCodePoint.contains(true))))
      .values.map(pick).toSeq.sortBy(_.date.getMillis)
    groupFunc match {
      case Some("MAXIMUM") => perDay(day => keyed(day).maxByOption(_._1).fold(day.head)(_._2))
      case Some("MINIMUM") => perDay(day => keyed(day).minByOption(_._1).fold(day.head)(_._2))
      case Some("AVERAGE") => perDay(day => day.head.copy(value = avg(day.map(_.value)), NGF = avg(day.map(_.NGF))))
      case _ => measures
    }
  }

  /** The altimetric system a landmark refers to: the one starting on the landmark's altimetrySystemDate. */
  def getLandmarkSysAlti(l: Landmark, altis: Seq[AltimetrySystem]): Option[AltimetrySystem] =
    l.altimetrySystemDate.flatMap(d => altis.find(a => a.idStation == l.idStation && a.startDate.exists(_.getMillis == d.getMillis)))

  /** The landmark in force on the measure date (latest start on or before it) with its altimetric system. */
  def getMeasureLandmarkAndRefAlti(m: PiezometerChronicRawMeasure, landmarks: Seq[Landmark],
                                   altis: Seq[AltimetrySystem]): Option[(Landmark, AltimetrySystem)] =
    landmarks.filter(_.startDate.exists(!_.isAfter(m.date))).maxByOption(_.startDate.get.getMillis)
      .flatMap(l => getLandmarkSysAlti(l, altis).map((l, _)))
}
