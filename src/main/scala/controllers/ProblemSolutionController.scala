/*
 * Serves piezometer diagnostic data as JSON strings from handlers that all take a JSON message,
 * headers, a module and a user. Two handlers, getActions and getAllActions, first validate the
 * message with a Reads from domain.EventIntervention; on failure they log the validation errors
 * and return an error body instead of throwing. The remaining handlers ignore their arguments and
 * serialize a full listing from the DAO. The only state is the injected log utility and DAO.
 */
package controllers

import javax.inject.Inject

import dao.itf.PiezometerDiagnosticDao
import domain.EventIntervention._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

class ProblemSolutionController @Inject()(logUtil: LogUtil, piezometerDiagnosticDao: PiezometerDiagnosticDao) {
  def getActions(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The validated value is a pair whose first element is passed to the DAO as the piezometer
    // code and second as the event code.
    message.validate(piezometerEventReads).fold(
      error => {
        logUtil.error("Error validate Json to get actions :\n" + JsError.toJson(error).toString())
        // A failure still returns a string, so the only sign of the error is the "error" key set
        // to 400 in the body.
        Json.obj("error" -> 400).toString()
      },
      piezometerEvent => {
        val piezometerCode = piezometerEvent._1
        val eventCode = piezometerEvent._2
        Json.toJson(piezometerDiagnosticDao.getActions(piezometerCode, eventCode)).toString()
      }
    )
  }

  def getAllDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllDiagnostic()).toString()
  }

  def getAllLinkMateriel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllLinkMateriel()).toString()
  }

  def getAllLinkEventType(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllLinkEventType()).toString()
  }

  def getAllSolution(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllSolution()).toString()
  }

  def getAllProblemSolution(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllProblemSolution()).toString()
  }

  def getAllEventsAction(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(piezometerDiagnosticDao.getAllEventsAction()).toString()
  }

  def getAllActions(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Here the message must decode to a single id, which goes unchanged to the DAO's
    // getAllActions.
    message.validate(piezometerReads).fold(
      error => {
        logUtil.error("Error validate Json to get actions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => {
        Json.toJson(piezometerDiagnosticDao.getAllActions(id)).toString()
      }
    )
  }
}
