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
                       SieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] =
    throw new NotImplementedError("area: charts")

  def getLandmarkSysAlti(l: Landmark, altis: Seq[AltimetrySystem]): Option[AltimetrySystem] =
    throw new NotImplementedError("area: landmark-corrections")

  def getMeasureLandmarkAndRefAlti(m: PiezometerChronicRawMeasure, landmarks: Seq[Landmark],
                                   altis: Seq[AltimetrySystem]): Option[(Landmark, AltimetrySystem)] =
    throw new NotImplementedError("area: landmark-corrections")
}
