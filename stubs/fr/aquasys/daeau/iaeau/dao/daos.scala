// Stand-in for the outside library fr.aquasys (daeau IAEau prediction DAOs), written from its callers.
package fr.aquasys.daeau.iaeau.dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.{get, scalar}
import anorm.{NamedParameter, SQL, SqlStringInterpolation, ~}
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
  override def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"select * from iaeau_modeles where idstation = $stationId and typestation = $stationType order by idmodele".as(IAEauModel.parser.*)
  }

  /** The given models become the station's models: others are deleted, known ones updated, unknown ones inserted. */
  override def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int = database.withTransaction { implicit c =>
    SQL"select idmodele from iaeau_modeles where idstation = $stationId and typestation = $stationType".as(scalar[Int].*)
      .filterNot(models.map(_.idModel).contains).foreach(id => SQL"delete from iaeau_modeles where idmodele = $id".executeUpdate())
    models.foreach(model => if (updateWC(stationId, stationType, model, user) == 0) insertWC(stationId, stationType, model, user))
    models.size
  }

  /** Returns the id given to the new model (the model's own idModel is not used). */
  override def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    database.withConnection { implicit c => insertWC(stationId, stationType, model, user) }

  override def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    database.withConnection { implicit c => updateWC(stationId, stationType, model, user) }

  override def delete(stationId: Int, stationType: String, model: IAEauModel): Int = database.withConnection { implicit c =>
    SQL"delete from iaeau_modeles where idmodele = ${model.idModel} and idstation = $stationId and typestation = $stationType".executeUpdate()
  }

  private def insertWC(stationId: Int, stationType: String, model: IAEauModel, user: String)(implicit c: Connection): Int =
    SQL"""insert into iaeau_modeles (idstation, typestation, nom, typemodele, horizon, statut, loginmaj, datemaj) values ($stationId,
          $stationType, ${model.name}, ${model.typeModel}, ${model.horizon}, ${model.status}, $user, now()) returning idmodele""".as(scalar[Int].single)

  private def updateWC(stationId: Int, stationType: String, model: IAEauModel, user: String)(implicit c: Connection): Int =
    SQL"""update iaeau_modeles set nom = ${model.name}, typemodele = ${model.typeModel}, horizon = ${model.horizon}, statut = ${model.status},
          loginmaj = $user, datemaj = now() where idmodele = ${model.idModel} and idstation = $stationId and typestation = $stationType""".executeUpdate()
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

/** A model id or a source left empty selects every model or source. Result dates are the simulation dates. */
class AnormPredMeasuresDao @Inject()(database: Database) extends PredMeasuresDao {
  private val filter = """idstation = {id} and typestation = {type} and (cast({model} as integer) is null or idmodele = {model})
    and (cast({source} as text) is null or source = {source})"""

  private def params(stationId: Int, stationType: String, modelId: Option[Int], source: Option[String])(more: NamedParameter*) =
    Seq[NamedParameter]("id" -> stationId, "type" -> stationType, "model" -> modelId, "source" -> source) ++ more

  override def getPrevAndSuccDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                                   date: DateTime): Seq[Option[DateTime]] = database.withConnection { implicit c =>
    SQL(s"""with d as (select distinct datesimulation ds from iaeau_mesures_predites where $filter)
           select (select max(ds) from d where ds < {date}) prev, (select min(ds) from d where ds > {date}) succ""")
      .on(params(stationId, stationType, modelId, source)("date" -> date.toDate): _*)
      .as((get[Option[DateTime]]("prev") ~ get[Option[DateTime]]("succ")).map { case prev ~ succ => Seq(prev, succ) }.single)
  }

  override def getResultDates(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String,
                              month: Option[DateTime]): Seq[DateTime] = database.withConnection { implicit c =>
    SQL(s"""select distinct datesimulation from iaeau_mesures_predites where $filter and (cast({month} as timestamp) is null
           or date_trunc('month', datesimulation) = date_trunc('month', cast({month} as timestamp))) order by datesimulation""")
      .on(params(stationId, stationType, modelId, source)("month" -> month.map(_.toDate)): _*).as(scalar[DateTime].*)
  }

  override def getMeasures(stationId: Int, stationType: String, simulationDate: Option[DateTime], modelId: Option[Int],
                           source: Option[String]): Seq[PredMeasure] = database.withConnection { implicit c =>
    SQL(s"""select * from iaeau_mesures_predites where $filter and (cast({sim} as timestamp) is null or datesimulation = {sim})
           order by datesimulation, datemesure""").on(params(stationId, stationType, modelId, source)("sim" -> simulationDate.map(_.toDate)): _*)
      .as(PredMeasure.parser.*)
  }

  override def hasPredMeasures(stationId: Int, stationType: String): Boolean = database.withConnection { implicit c =>
    SQL"select exists (select 1 from iaeau_mesures_predites where idstation = $stationId and typestation = $stationType)".as(scalar[Boolean].single)
  }

  override def getPredStats(stationId: Int, stationType: String): Seq[PredStat] = database.withConnection { implicit c =>
    SQL"""select typedonnee, idmodele, source, max(datesimulation) maxdate from iaeau_mesures_predites
          where idstation = $stationId and typestation = $stationType group by 1, 2, 3 order by 1, 2, 3""".as(PredStat.parser.*)
  }

  override def getPredPerfs(stationId: Int, typeId: Int, stationType: String, modelId: Option[Int],
                            source: Option[String]): Seq[PredPerf] = database.withConnection { implicit c =>
    SQL(s"select nom, valeur from iaeau_performances where $filter and typedonnee = {typeId} order by nom")
      .on(params(stationId, stationType, modelId, source)("typeId" -> typeId): _*).as(PredPerf.parser.*)
  }

  override def getMeasuresWithHorizon(stationId: Int, modelId: Option[Int], source: Option[String], stationType: String, horizon: Int,
                                      startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PredMeasure] = database.withConnection { implicit c =>
    SQL(s"""select * from iaeau_mesures_predites where $filter and horizon = {horizon}
           and (cast({start} as timestamp) is null or datemesure >= {start}) and (cast({end} as timestamp) is null or datemesure <= {end})
           order by datemesure, datesimulation""")
      .on(params(stationId, stationType, modelId, source)("horizon" -> horizon, "start" -> startDate.map(_.toDate), "end" -> endDate.map(_.toDate)): _*)
      .as(PredMeasure.parser.*)
  }
}
