/*
 * Reads sample measures by BSS code within an optional date range, the latest raw chronic measures
 * for the given station ids, and whether a station stores more than one value per day.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.SampleMeasure
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import org.joda.time.DateTime

/**
  * DAO managing sample measures
  */
@ImplementedBy(classOf[dao.AnormSampleMeasureDao])
trait SampleMeasureDao {

  /**
    * @return every sample measure of the station
    */
  def getAllSampleMeasure(bssCode: String, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[SampleMeasure]

  /**
   * Takes integer station ids, unlike getAllSampleMeasure, which is keyed by BSS code.
   */
  def getLastMeasures(ids: Seq[Int]): Seq[PiezometerChronicRawMeasure]

  def hasSeveralDataPerDay(stationId: Int, typeId: Int): Boolean
}
