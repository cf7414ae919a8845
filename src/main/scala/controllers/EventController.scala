/*
 * Serves piezometer event requests. Each public method receives a JSON message plus headers,
 * module and user, and validates the message with a Play JSON Reads. It then calls one or more
 * injected DAOs and returns the answer serialised as a JSON string. Validation failures mostly
 * produce {"error":400} and missing records {"error":404}, so callers must inspect the returned
 * object rather than rely on exceptions. No mutable state is kept; methods only share the injected
 * DAOs and the Reads values declared as fields.
 */
package controllers

import javax.inject.Inject

import dao.itf.{PiezometerContributorDao, PiezometerEventDao}
import dao.rpc.dao.{CmsDao, ContributorDao, MailDao}
import domain.input.EventWithDiagnosticInput.piezometerEventDiagnosticRead
import domain.input.EventWithDiagnosticInput.piezometerIdEventDiagnosticRead
import domain.input.{Contributor, PiezometerEventInput}
import domain.links.PiezometerContributorLink
import domain.output.EventReplacementAction._
import domain._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometryEventDao}
import fr.aquasys.daeau.piezometry.model.PiezometryEvent
import fr.aquasys.rabbitmq.util.{LogUtil, ErrorUtil => RabbitmqErrorUtil}
import fr.aquasys.utils.EventUtil
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import utils.{DateUtil, ErrorUtil}

import fr.aquasys.rabbitmq.util.DateUtil.format

import scala.collection.parallel.CollectionConverters._
import fr.aquasys.daeau.campaign.domain.input.CampaignInput.idAndUserRead

/**
 * All constructor dependencies are implicit, so any call in this class needing an implicit of one
 * of these types gets the injected instance. The Reads fields are initialised at construction and
 * used only when a method runs, which is why some are declared below their users.
 */
class EventController @Inject()(implicit logUtil: LogUtil,
                                contributorDao: ContributorDao,
                                cmsDao: CmsDao,
                                mailDao: MailDao,
                                sieauParametersDao: SieauParametersDao,
                                piezometerContributorLinkDao: PiezometerContributorDao,
                                piezometerEventDao: PiezometerEventDao,
                                piezometryEventDao: PiezometryEventDao,
                                piezometerDaeau: PiezometerDaeau) {

  /**
   * Reads the station "id" as a Double. getEvents uses it and passes the value straight to find as
   * the piezometer code.
   */
  val piezometerReads : Reads[Double] = (JsPath \ "id").read[Double]
  /**
   * Reads {"piezometerId":12,"eventId":3} into (12.0, 3.0), station first. getEvent and
   * deleteEvent both depend on that order.
   */
  val piezometerEventReads : Reads[(Double, Double)] =
    ((JsPath \ "piezometerId").read[Double] and
     (JsPath \ "eventId").read[Double]).tupled

  def createEventWithDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // A successful read yields the login and an object carrying both the event and its
    // diagnostics. Both go to a single DAO insert together with the module, and the new id is
    // returned as {"eventId": id}.
    message.validate(piezometerEventDiagnosticRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { case (login, event) =>
        val id = piezometerEventDao.insertWithDiagnostic(event.event, event.diagnostics, login, module)
        logUtil.info("Insert new event for piezometer : " + event.event.code)
        Json.obj("eventId" -> id).toString()
      }
    )
  }

  def updateEventWithDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(piezometerIdEventDiagnosticRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { case (eventId, login, event) =>
        // The event must already exist under the code in the body and the eventId from the
        // message. Otherwise nothing is written and 404 is returned. On success the response
        // echoes the requested eventId.
        piezometerEventDao.find(event.event.code, eventId) match {
          case Some(_) =>
            piezometerEventDao.updateWithDiagnostic(eventId, event.event, event.diagnostics, login, module)

            logUtil.info("Update event " + eventId + " for piezometer : " + event.event.code)
            Json.obj("eventId" -> eventId).toString()
          case _ =>
            logUtil.error("Can't update event cause not found event " + eventId + " on piezometer " +
              event.event.code)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  /**
   * An absent or null "eventTypes" field reads as None rather than failing. getAll then receives
   * the Option unchanged.
   */
  val eventTypeReads: Reads[Option[Seq[String]]] = (JsPath \ "eventTypes").readNullable[Seq[String]]

  def getAllEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(eventTypeReads).fold(
      invalid = { error =>
        // This error goes through the rabbitmq jsonError helper with status 400, so its shape
        // differs from the plain {"error":400} used elsewhere.
        RabbitmqErrorUtil.jsonError("Can't validate eventType : " + error.toString(), 400)
      },
      valid = { eventTypeOpt => Json.toJson(piezometerEventDao.getAll(eventTypeOpt)).toString()}
    )
  }

  def getInterventionEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // Relies on an implicit Reads for EventInterventionFields being in scope. The validated fields
    // go to the DAO as a whole.
    message.validate[domain.input.EventInterventionFields].fold(
      invalid = { error =>
        RabbitmqErrorUtil.jsonError("Can't validate eventType : " + error.toString(), 400)
      },
      valid = { fields => Json.toJson(piezometerEventDao.getInterventionEvents(fields)).toString()}
    )
  }

  def getEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(piezometerReads).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to get Events :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },

      valid = { code =>
        logUtil.info("Get Events for piezometer " + code)
        Json.toJson(piezometerEventDao.find(code)).toString()
      }
    )
  }

  def getEventsByCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // Invalid input here returns 500, not 400. The user passed to the DAO comes from the message
    // and shadows the method parameter.
    message.validate(idAndUserRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to get campaign event :\n" + error)
        Json.obj("error" -> 500).toString()
      },
      valid = { case (id, user) =>
        Json.toJson(piezometryEventDao.getCampaignEvent(id, user)).toString()
      }
    )
  }

  def getEventsToClose(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is ignored. The list comes entirely from the DAO.
    Json.toJson(piezometerEventDao.findEventsToClose()).toString()
  }

  def getEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(piezometerEventReads).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to get Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { codes =>
        logUtil.info("Get event " + codes._2 +" for piezometer " + codes._1)
        Json.toJson(piezometerEventDao.find(codes._1, codes._2)).toString()
      }
    )
  }

  def addEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // The Reads yields (event input, user). The user from the message shadows the method's user
    // parameter, and that one is stored.
    message.validate(PiezometerEventInput.piezometerEventReads).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { params =>
        val eventInput = params._1
        val user = params._2
        val id = piezometerEventDao.insert(eventInput, user)
        logUtil.info("Insert new event for piezometer : " + eventInput.code)
        Json.obj("eventId" -> id).toString()
      }
    )
  }

  def updateEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(PiezometerEvent.piezometerEventUserReads).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to add Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { params =>
        val event = params._1
        val user = params._2

        // Existence is checked by the event's code and number before the update. An unknown pair
        // gets 404 and nothing is written.
        piezometerEventDao.find(event.code, event.number) match {
          case Some(_) =>
            piezometerEventDao.update(event, user)
            logUtil.info("Update event " + event.number + " for piezometer : " + event.code)
            // Success is reported under the "error" key with value 200, so callers must test the
            // value, not the key.
            Json.obj("error" -> 200).toString()
          case _ =>
            logUtil.error("Can't update event cause not found event " + event.number + " on piezometer " + event.code)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def deleteEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(piezometerEventReads).fold(
      invalid = { _ =>
        ErrorUtil.getJsonError(logUtil, "Can't get installation id or event id")
      },
      valid = { case(stationId, eventId) =>

        // Whatever the DAO returns is reported under "delete". The fixed zero "update" and
        // "insert" counts keep the same response shape as other write operations.
        val deleted = piezometerEventDao.delete(stationId, eventId)

        Json.obj(
          "update" -> 0,
          "insert" -> 0,
          "delete" -> deleted
        ).toString()
      }
    )
  }

  /**
   * The steps are ordered: find the event, load the station's contributor links, resolve each link
   * to a contributor, and pick the one named facebook. That link's internalReference is the
   * location the event text is published to.
   */
  def publishEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(domain.input.EventInput.userRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to publish Event :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = { case (user: String, eventInput: domain.input.EventInput) =>

        piezometerEventDao.find(eventInput.code, eventInput.number) match {
          case Some(event) =>

            // Links without idContributor are dropped before lookup, and links whose contributor
            // lookup returns None are skipped. The result is turned back into a sequential
            // collection with seq.
            val contributors = piezometerContributorLinkDao.find(event.code)
              .filter(_.idContributor.isDefined)
              .par
              .foldLeft(Seq[(PiezometerContributorLink, Contributor)]())((a, link) =>
                contributorDao.getContributor(link.idContributor.get.toInt) match {
                  case Some(contributor) => a :+ (link, contributor)
                  case None => a
                }
              )
              .seq

            // The name comparison ignores case. A contributor with no name is compared as an empty
            // string and never matches.
            contributors.find(_._2.name.getOrElse("").toLowerCase() == "facebook") match {

              case Some((fbLink, fbContributor)) =>

                fbLink.internalReference match {

                  case Some(locationId) =>
                    // With a date the text is the date as dd/MM/yyyy, a newline, then the comment.
                    // Without a date it is the comment alone. A missing comment adds nothing.
                    val content = (event.date match {
                      case Some(date) => format("dd/MM/yyyy", date) + "\n"
                      case _ => ""
                    }) + event.comment.getOrElse("")

                    cmsDao.facebookPublish(user, content, locationId)
                    Json.obj("message" -> "Content sent").toString()

                  // The facebook contributor exists but its link has no internalReference, so
                  // there is no location to publish to and 404 is returned with the reason.
                  case _ =>
                    val msg = "No internalReference defined on contributor " + fbContributor.id + " linked to " +
                      "qualito " + event.code

                    logUtil.error(msg)
                    Json.obj("error" -> 404, "message" -> msg).toString()
                }

              case _ =>

                logUtil.error("No contributor found with name facebook")
                Json.obj("error" -> 404, "message" -> "No contributor found with name facebook").toString()
            }

          case _ =>

            logUtil.error("Cannot find qualito event for code " + eventInput.code + " and number " +
              eventInput.number)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def getEventLastReplacementActions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // remplacementActionsRead comes from the EventReplacementAction import and yields (date,
    // piezometerId) in that order.
    message.validate(remplacementActionsRead).fold(
      invalid = { error =>
        ErrorUtil.getJsonError(logUtil, "Error parsing date and piezometer id : " + error, 400)
      },
      valid = { case (date, piezometerId) =>
        val actions = piezometerEventDao
          .getReplacementActions(piezometerId)

        // An action is kept only when its date and hour combine into a full date strictly before
        // the requested one. An action at exactly that instant is excluded, as is one for which
        // getFullDate gives None.
        val filteredActions = actions
          .filter(a => DateUtil.getFullDate(Some(a.date), a.hour) match {
            case Some(actionDate) => actionDate.isBefore(date)
            case _ => false
          })

        Json.toJson(filteredActions).toString()
      }
    )
  }

  def sendByMail(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(EventUtil.eventIdAndStationIdAndEmailRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to send Event by mail :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },

      valid = { case (eventId, stationId, emails) =>

        // The event is looked up by station and event id, then the piezometer by station id.
        // Either miss returns 404 and is logged only at debug level.
        val event: Option[PiezometryEvent] = piezometryEventDao.get(stationId, eventId)
        event match {
          case Some(event) =>
            val piezo = piezometerDaeau.find(stationId)
            piezo match {
              case Some(piezo) =>
                // Parameters are loaded once and reused for every recipient. One mail is sent per
                // address, and an empty list sends nothing yet still answers 200.
                val parameters = sieauParametersDao.getAll()
                emails.foreach(email =>
                  mailDao.sendMail(email, event, piezo, parameters)
                )
                Json.obj("success" -> 200).toString()
              case _ =>
                logUtil.debug("Error piezo: " + stationId + " not found")
                Json.obj("error" -> 404).toString()
            }
          case _ =>
            logUtil.debug("Error event: " + eventId + " not found for piezo: " + stationId)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def getCauseInterventions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // causeInterventionRead is declared further down. It is already initialised here because this
    // method only runs after construction.
    message.validate(causeInterventionRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to get cause interventions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },

      valid = { case (piezoId, eventId) =>
        Json.toJson(piezometerEventDao.getCauseInterventions(piezoId, eventId)).toString()
      }
    )
  }

  /**
   * Reads integer piezoId and eventId. getCauseInterventions and deleteCauseInterventions share
   * it, so a change affects both.
   */
  val causeInterventionRead: Reads[(Int, Int)] = (
    (JsPath \ "piezoId").read[Int] and
    (JsPath \ "eventId").read[Int]
    ).tupled

  /**
   * Extends the pair with the list of cause interventions to insert. Each element needs an
   * implicit Reads for CauseIntervention.
   */
  val causeInterventionInsertRead: Reads[(Int, Int, Seq[CauseIntervention])] = (
    (JsPath \ "piezoId").read[Int] and
    (JsPath \ "eventId").read[Int] and
    (JsPath \ "causeInterventions").read[Seq[CauseIntervention]]
    ).tupled

  def insertCauseInterventions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(causeInterventionInsertRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to insert cause interventions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },

      valid = { case (piezoId, eventId, causeInterventions) =>
        // The DAO result is returned under "insert" without interpretation.
        Json.obj("insert" -> piezometerEventDao.insertCauseInterventions(piezoId, eventId, causeInterventions))
          .toString()
      }
    )
  }

  def deleteCauseInterventions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(causeInterventionRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to delete cause interventions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },

      valid = { case (piezoId, eventId) =>
        // The DAO result is returned under "delete" without interpretation.
        Json.obj("delete" -> piezometerEventDao.deleteCauseInterventions(piezoId, eventId)).toString()
      }
    )
  }
}
