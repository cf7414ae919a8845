/*
 * Loads observatory piezometers by id, then builds their situation from those same stations, which
 * getObservatorySituation takes as its input.
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import prideVia.{PrideViaStation, PiezoSituationObservatory}
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormObservatoryDao])
trait ObservatoryDao {

  def getObservatoryPiezos(ids: Seq[Int]): Seq[PrideViaStation]

  /**
   * Takes the stations from getObservatoryPiezos, along with a date window given by endDate and
   * nbDays, thresholds and data type ids.
   */
  def getObservatorySituation(piezometers: Seq[PrideViaStation], endDate: DateTime,
                              nbDays: Int, thresholds: Seq[StationThreshold],
                              dataTypes: Seq[Int]): Seq[PiezoSituationObservatory]
}
