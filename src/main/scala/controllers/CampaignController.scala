/*
 * Answers piezometer campaign requests by reading and writing campaigns through the campaign DAO
 * and counting visits and events through the event DAO, returning every result as a JSON string.
 * Requests that carry an identifier are first validated with the campaign reads. A failed parse is
 * logged and answered with {"error":400}, a missing campaign gives 404, and a failed insert gives
 * 500. Both the single-campaign and the all-campaigns progress handlers build their figures
 * through getOutputs, once per campaign.
 */
package controllers

import dao.itf.{PiezometerCampaignDao, PiezometerEventDao}
import domain.output.{PiezometerCampaignOutput, ProgressCampaignOutput}
import domain.PiezometerCampaign.piezometerCampaignsReads
import domain.PiezometerCampaignInput.piezometerCampaignCreateInputRead
import domain.PiezometerCampaignInput
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

import javax.inject.{Inject, Singleton}

@Singleton
class CampaignController @Inject()(logUtil: LogUtil, piezometerCampaignDao: PiezometerCampaignDao,
                                   piezometerEventDao: PiezometerEventDao){


  /**
   * Returns the station's campaigns, each with its event count added. This runs one count query
   * per campaign, with the campaign id truncated to Int for that query.
   */
  def getPiezometerCampaignsByStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerCampaignsReads).fold(
      valid = { id =>
        val result = piezometerCampaignDao.getPiezometerCampaignsByStation(id)
        val resultOutput = result.map {
          pc =>
            val countEvent = piezometerEventDao.countEvent(pc.id.toInt)
            PiezometerCampaignOutput.toPiezometerCampaignOutput(pc,Some(countEvent))
        }
        Json.toJson(resultOutput).toString()
      },
      invalid = { error =>
        logUtil.error(s"Error validate Json to get Campaigns \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      })
  }

  def getAllProgressCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    val listCampaigns = piezometerCampaignDao.getPiezometerCampaigns()

    val listCampaignsProgress = listCampaigns.map(
      campaign => {
        getOutputs(campaign.id)
      }
    )
    Json.toJson(listCampaignsProgress).toString()
  }

  /**
   * Compares planned visit numbers with visits in progress, station code by station code. It then
   * gives the validated stations as a percentage of the campaign's stations.
   */
  def getOutputs(id: Double): ProgressCampaignOutput = {
    val previsionalVisitNumber = piezometerEventDao.countPrevisionalVisitNumber(id)

    val visitNumberInProgress = piezometerEventDao.countVisitNumberInProgress(id)

    // a station counts as validated once its visits in progress reach the previsional number
    val nbValidate = previsionalVisitNumber.foldLeft(0)((acc,validate) => {
      val numberInProgress = visitNumberInProgress.find(x => x.code.equals(validate.code))
      numberInProgress match {
        case Some(num) =>
          if(num.visitNumber.getOrElse(0) >= validate.previsionalVisitNumber.getOrElse(0)){acc+1}else{acc}
        case _ => acc
      }
    })

    val totalStation = piezometerCampaignDao.getCampaignStations(id).length

    // With 3 validated out of 4 stations, this gives 3.0/4*100 = 75.0. With none validated it is
    // 0, whatever the station count.
    val progress = if (nbValidate>0) {
      nbValidate.toFloat/totalStation*100
    } else 0

    ProgressCampaignOutput.toProgressCampaignOutput(id,nbValidate,progress)
  }

  def getProgressCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerCampaignsReads) match {
      case e: JsError =>
        logUtil.error(s"Error validate Json to get Campaigns progress \n" +
          s"${JsError.toJson(e).toString()}")
        Json.obj("error" -> 400).toString()

      case s: JsSuccess[Double] =>
        val id = s.get

        val progressOutput = getOutputs(id)

        Json.toJson(progressOutput).toString()
    }
  }

  def createPiezometerCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message must hold a pair of campaign input and login. That login, not the method's user
    // parameter, is stamped as updateLogin together with the current time.
    message.validate[(PiezometerCampaignInput, String)].fold(
      valid = {
        case(piezometerCampaignInput, user) =>
          val piezometerCampaign = PiezometerCampaignInput
            .toPiezometerCampaign(0, piezometerCampaignInput).copy(updateDate = Some(DateTime.now()), updateLogin = Some(user)
          )

          // The reply takes its id from the first element of the tuple this returns.
          val created = piezometerCampaignDao.createPiezometerCampaign(piezometerCampaign)

          // A null result from the DAO yields a 500. Otherwise the reply echoes the locally built
          // campaign carrying the returned id as Int, not a row read back.
          if (created != null) {
            val id = created._1
            logUtil.info(s"Create piezometerCampaign $id")
            Json.toJson(piezometerCampaign.copy(id = id.toInt)).toString()
          }
          else {
            logUtil.error(s"Error to insert piezometerCampaign ")
            Json.obj("error" -> 500).toString()
          }
      },
      invalid = { error =>
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  def getCurrentPiezometerCampaigns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(piezometerCampaignDao.getCurrentPiezometerCampaigns()).toString()
  }

  def getCompletedPiezometerCampaigns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(piezometerCampaignDao.getCompletedPiezometerCampaigns()).toString()
  }

  def getPiezometerCampaigns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Returns campaigns with their stations and events as the DAO assembles them.
    Json.toJson(piezometerCampaignDao.getPiezometerCampaignsWithStationsAndEvents()).toString()
  }

  def getPiezometerCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerCampaignsReads).fold(
      valid = { id =>
        piezometerCampaignDao.getPiezometerCampaign(id) match {
          case Some(campaign) => Json.toJson(campaign).toString()
          case _ => logUtil.error(s"Can't find campaign with Id : $id")
            Json.obj("error" -> 404).toString()
        }

      },
      invalid = { error =>
        logUtil.error(s"Error validate Json to get Campaigns \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      })
  }
}
