// Stand-in for the outside library fr.aquasys (daeau IAEau prediction DAOs), written from its callers.
package fr.aquasys.daeau.iaeau.dao

import javax.inject.Inject

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.{IAEauModel, PredMeasure, PredPerf, PredStat}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def getModels(stationId: Int, stationType: String): Seq[IAEauModel]
  def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int
  def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int
  def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int
  def delete(stationId: Int, stationType: String, model: IAEauModel): Int
}

class AnormIAEauModelDao @Inject()(database: Database) extends IAEauModelDao {
  override def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = throw new NotImplementedError("area: prediction-models")
  override def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int =
    throw new NotImplementedError("area: prediction-models")
  override def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    throw new NotImplementedError("area: prediction-models")
  override def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    throw new NotImplementedError("area: prediction-models")
  override def delete(stationId: Int, stationType: String, model: IAEauModel): Int = throw new NotImplementedError("area: prediction-models")
}

@ImplementedBy(classOf[AnormPredMeasuresDao])
trait PredMeasuresDao {
  def getPrevAndSuccDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, date: DateTime): Seq[Option[DateTime]]
  def getResultDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, month: Option[DateTime]): Seq[DateTime]
  def getMeasures(stationId: Int, stationType: String, simulationDate: Option[DateTime] = None, modelId: Option[Int] = None,
                  source: Option[String] = None): Seq[PredMeasure]
  def hasPredMeasures(stationId: Int, stationType: String): Boolean
  def getPredStats(stationId: Int, stationType: String): Seq[PredStat]
  def getPredPerfs(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int], source: Option[String]): Seq[PredPerf]
  def getMeasuresWithHorizon(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, horizon: Int,
                             startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PredMeasure]
}

class AnormPredMeasuresDao @Inject()(database: Database) extends PredMeasuresDao {
  override def getPrevAndSuccDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                                   date: DateTime): Seq[Option[DateTime]] = throw new NotImplementedError("area: prediction-models")
  override def getResultDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                              month: Option[DateTime]): Seq[DateTime] = throw new NotImplementedError("area: prediction-models")
  override def getMeasures(stationId: Int, stationType: String, simulationDate: Option[DateTime], modelId: Option[Int],
                           source: Option[String]): Seq[PredMeasure] = throw new NotImplementedError("area: prediction-models")
  override def hasPredMeasures(stationId: Int, stationType: String): Boolean = throw new NotImplementedError("area: prediction-models")
  override def getPredStats(stationId: Int, stationType: String): Seq[PredStat] = throw new NotImplementedError("area: prediction-models")
  override def getPredPerfs(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int],
                            source: Option[String]): Seq[PredPerf] = throw new NotImplementedError("area: prediction-models")
  override def getMeasuresWithHorizon(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, horizon: Int,
                                      startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PredMeasure] =
    throw new NotImplementedError("area: prediction-models")
}
