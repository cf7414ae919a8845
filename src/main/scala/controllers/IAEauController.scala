package controllers

import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.iaeau.dao.{IAEauModelDao, PredMeasuresDao}
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil, RabbitMQUtil}
import fr.aquasys.utils.CommonReadUtil._
import fr.aquasys.utils.DateTimeFormatUtil._
import fr.aquasys.utils.StationTypeUtil._
import org.joda.time
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

class IAEauController @Inject()(implicit logUtil : LogUtil, iaEauModelDao: IAEauModelDao,
                                predMeasuresDao: PredMeasuresDao, rabbitMQUtil: RabbitMQUtil,
                                ws : WSClient, sieauParametersDao: SieauParametersDao,
                                piezometerDaeau: PiezometerDaeau) {

  /**
    * Get IAEau models for a station
    * @apiName getModels
    * @apiGroup IAEauModel
    *
    * @apiParam {Number} id Station id
    *
    * @apiSuccess {JsArray} models List of models
    */
  def getModels(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    // The message must be a bare JSON number, not an object.
    message.validate[Int].fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      id => Json.toJson(iaEauModelDao.getModels(id, PIEZOMETRY)).toString()
    )
  }

  /**
   * All three fields are required; a missing one sends the whole message to the error branch.
   */
  val setReads : Reads[(String, Int, Seq[IAEauModel])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "models").read[Seq[IAEauModel]]).tupled

  /**
    * Update all models for a station
    * @apiName setModels
    * @apiGroup IAEauModel
    *
    * @apiParam {Object[]} models List of models
    * @apiParam {Number} id Station id
    * @apiParam {String} user User that made the request
    *
    * @apiSuccess {Number} update Number of models updated
    */
  def setModels(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, Int, Seq[IAEauModel])](setReads).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      input => {
        // The "user" field from the body is read but ignored. The user argument is what gets
        // recorded.
        val (_, id, models) = input
        Json.obj("update" -> Json.toJson(iaEauModelDao.setModels(id, PIEZOMETRY, models, user))).toString()
      }
    )
  }

  val modelReads : Reads[(String, Int, IAEauModel)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "model").read[IAEauModel]).tupled

  /**
    * Add a model to a station
    * @apiName createModel
    * @apiGroup IAEauModel
    *
    */
  def createModel(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      input => {
        val (_, stationId, model) = input
        Json.obj(
          "id" -> Json.toJson(iaEauModelDao.insert(stationId, PIEZOMETRY, model, user)),
          "insert" -> Json.toJson(1)
        ).toString()
      }
    )
  }

  /**
    * Update a model
    * @apiName updateModel
    * @apiGroup IAEauModel
    *
    */
  def updateModel(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      input => {
        val (_, stationId, model) = input
        Json.obj("update" -> Json.toJson(iaEauModelDao.update(stationId, PIEZOMETRY, model, user))).toString()
      }
    )
  }

  /**
    * Launch the calculation for a model
    * @apiName launchModel
    * @apiGroup IAEauModel
    *
    */
  def launchModel(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      read => {
        val (_, stationId, model) = read
        // The model is stored with status 7 before the job is requested. An RPC failure or timeout
        // afterwards does not undo that update.
        val modelUpdated = model.copy(status = Some(7))

        iaEauModelDao.update(stationId, PIEZOMETRY, modelUpdated, user)

        val jobinput = Json.obj(
          "id" -> Json.toJson(-13),
          "user" -> Json.toJson(user)
        ).toString()

        // Blocks until the RPC reply arrives. After five minutes Await throws a TimeoutException,
        // which propagates to the caller.
        val res = Await.result(rabbitMQUtil.sendRPC[JsValue](JobRouting.JOB_EXECUTE_RPC, jobinput), 5 minutes)

        // Only a string "error" field counts as failure. An error given as another JSON type is
        // treated as success.
        if ((res \ "error").asOpt[String].isDefined) {
          throw new Exception("Error while launching models calculation job : " +  (res \ "error").asOpt[String].getOrElse(""))
        }

        // Reached only when the job was accepted without a string error.
        Json.obj("update" -> Json.toJson(1)).toString()
      }
    )
  }

  /**
    * Delete a model for a station
    * @apiName deleteModel
    * @apiGroup IAEauModel
    *
    */
  def deleteModel(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      input => {
        val (_, stationId, model) = input
        Json.obj("update" -> Json.toJson(iaEauModelDao.delete(stationId, PIEZOMETRY, model))).toString()
      }
    )
  }

  val resultDatesRead : Reads[(Int, Option[Int], Option[String], Option[DateTime], Option[Boolean], Option[DateTime])] = (
    (JsPath \ "piezoId").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "month").readNullable[org.joda.time.DateTime](datetimeFormat) and
      (JsPath \ "prevSuccMode").readNullable[Boolean] and
      (JsPath \ "currentDate").readNullable[org.joda.time.DateTime](datetimeFormat)).tupled

  /**
    * Get dates of results for a given month, previous date and next date of a specific date
    * @apiName getModelResultDates
    * @apiGroup IAEauController
    *
    * @apiParam {Number} piezoId Id of the piezometer
    * @apiParam {Number} modelId Id of the model
    * @apiParam {String} source Source of the calculation
    * @apiParam {Datetime} month Month of the results
    * @apiParam {Boolean} prevSuccMode Determine which api is called
    * @apiParam {Datetime} currentDate Date used to find the previous and the next date
    *
    * @apiSuccess {Datetime} dates Dates that satisfy the input filter
    */
  def getModelResultDates(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate(resultDatesRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error"),
      input => {
        val (piezoId, modelId, source, month, prevSuccMode, currentDate) = input
        // Both conditions are needed for the prev/next lookup. With prevSuccMode true but no
        // currentDate, the month listing is returned instead.
        if (prevSuccMode.contains(true) && currentDate.isDefined) {
          Json.toJson(predMeasuresDao.getPrevAndSuccDates(piezoId, modelId, source, PIEZOMETRY, currentDate.get)).toString()
        } else {
          Json.toJson(predMeasuresDao.getResultDates(piezoId, modelId, source, PIEZOMETRY, month)).toString()
        }
      }
    )
  }

  val modelResultsRead: Reads[(Int, Option[Int], Option[String], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "simulationDate").readNullable[org.joda.time.DateTime](datetimeFormat)).tupled

  /**
    * Get calculated measures for a station
    * @apiName getCalculatedMeasures
    * @apiGroup IAEauController
    *
    * @apiParam {Number} id Id of the station
    * @apiParam {Number} modelId Id of the model
    * @apiParam {String} source Source of the calculation
    * @apiParam {Datetime} simulationDate Date of the simulation
    *
    * @apiSuccess {PredMeasure[]} preds List of calculated measures
    */
  def getCalculatedMeasures(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate(modelResultsRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input $error"),
      input => {
        val (id, modelId, source, simulationDate) = input

        Json.toJson(predMeasuresDao.getMeasures(id, PIEZOMETRY, simulationDate = simulationDate, modelId = modelId, source = source)).toString()
      }
    )
  }

  /**
    * Get the "Meteo nappes" model id for a station
    * @apiName getMeteoNappesModelId
    * @apiGroup IAEauController
    *
    * @apiParam {Number} id Id of the station
    *
    * @apiSuccess {Number} modelId Id of the "Meteo nappes" model
    */
  def getMeteoNappesModelId(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[Int].fold(
      error => ErrorUtil.jsonError(s"Error in json input $error"),
      id => {
        (sieauParametersDao.getString("MeteoNappesEmail"), sieauParametersDao.getString("MeteoNappesPassword")) match {
          case (Some(email), Some(password)) => {
            val json = Json.obj(
              "email" -> email,
              "password" -> password
            )

            // Posts the stored credentials and reads "token" from the reply. A reply without a
            // token throws rather than returning a null modelId, and the call blocks this thread
            // for up to five minutes.
            val token = (Await.result(ws.url(sys.env.getOrElse("METEO_NAPPES_URL", "https://api.meteeaunappes.brgm.fr") + "/Authorize/authenticate")
              .withRequestTimeout(5 minutes)
              .post(json), 5 minutes).json \ "token").toOption
              .getOrElse(throw new Exception("Error while getting auth token"))
              .as[String]

            val authorization = ("Authorization", "Bearer " + token)

            // One station can map to several codes (old and new), so each one is tried in turn.
            val codes = piezometerDaeau.getAllOldOrNewBssCodes.filter(_.id.toInt == id)

            // Once a code has matched, the fold keeps passing the result along and makes no more
            // requests. Each code that fails to match costs one full GET of the model list. With
            // no codes the result is None, which is sent as a null modelId.
            val modelId = codes.foldLeft[Option[Int]](None)((acc, codeBss) => {
              if (acc.isDefined) {
                acc
              } else {
                val results = (Await
                  .result(ws.url(sys.env.getOrElse("METEO_NAPPES_URL", "https://api.meteeaunappes.brgm.fr") + "/Model")
                    .withRequestTimeout(5 minutes)
                    .withHeaders(authorization)
                    .get(), 5 minutes)
                    .json \\ "donneeModele")
                  .flatMap(js => js.as[JsArray].value
                    .find(dataModel => (dataModel \ "capteur" \ "identifier")
                      .get.as[String].contains(codeBss.code.split("/")(0)))
                  )

                // The first matching entry wins. A match without "modeleId" throws instead of
                // trying the next code.
                results.headOption.map(r => (r \ "modeleId").get.as[Int])
              }
            })

            Json.obj(
              "modelId" -> Json.toJson(modelId)
            ).toString()
          }
          // If either parameter is missing, no remote call is made and modelId is null.
          case _ => Json.obj("modelId" -> JsNull).toString()
        }
      }
    )
  }

  /**
    * Get prediction statistics for a station
    * @apiName getPredMeasuresStats
    * @apiGroup IAEauController
    *
    * @apiParam {Number} id Id of the station
    *
    * @apiSuccess {JsObject[]} stats Prediction statistics for a station
    */
  def getPredMeasuresStats(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[Int].fold(
      error => ErrorUtil.jsonError(s"Error in json input $error"),
      id => {
        // Stations without predictions get "[]" straight away, skipping the per-stat queries.
        if (predMeasuresDao.hasPredMeasures(id, PIEZOMETRY)) {
          val models = iaEauModelDao.getModels(id, PIEZOMETRY)
          Json.toJson(predMeasuresDao.getPredStats(id, PIEZOMETRY)
            .map(stat => {
              val dates = predMeasuresDao.getResultDates(id, stat.idModel, Some(stat.source), PIEZOMETRY,
                Some(stat.maxSimulationDate))
              val previous = predMeasuresDao.getPrevAndSuccDates(id, stat.idModel, Some(stat.source), PIEZOMETRY,
                stat.maxSimulationDate)
              // A stat without idModel gets a null model. One with an id missing from the
              // station's models gets null too.
              val model = stat.idModel.flatMap(m => models.find(_.idModel == m))
              val predPerfs = predMeasuresDao.getPredPerfs(id, stat.typeId, PIEZOMETRY, stat.idModel, Some(stat.source))

              // Assumes a stat serializes to a JSON object; any other shape would fail the cast at
              // runtime.
              Json.toJson(stat).asInstanceOf[JsObject] ++ Json.obj(
                "dates" -> Json.toJson(dates),
                "previousDate" -> Json.toJson(previous.headOption.flatten.map(date => date.getMillis)),
                "model" -> Json.toJson(model),
                "globalNote" -> Json.toJson(predPerfs.find(perf => perf.perfName == "globalNote")
                  .map(perf => perf.perfValue)),
                "predPerfs" -> Json.toJson(predPerfs))
            }))
            .toString()
        } else {
          "[]"
        }
      }
    )
  }

  /**
   * Unlike modelId and source, horizon is required.
   */
  val predWithHorizonRead: Reads[(Int, Option[Int], Option[String], Int, Option[time.DateTime], Option[time.DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "modelId").readNullable[Int] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "horizon").read[Int] and
      (JsPath \ "startDate").readNullable[org.joda.time.DateTime](datetimeFormat) and
      (JsPath \ "endDate").readNullable[org.joda.time.DateTime](datetimeFormat)).tupled

  def getPredMeasuresWithHorizon(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(Int, Option[Int], Option[String], Int, Option[time.DateTime], Option[time.DateTime])](predWithHorizonRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input ${error.toString}"),
      input => {
        val (id, modelId, source, horizon, startDate, endDate) = input
        Json.toJson(predMeasuresDao.getMeasuresWithHorizon(id, modelId, source, PIEZOMETRY, horizon, startDate, endDate)).toString()
      }
    )
  }
}
