/*
 * Builds an HTML notification about a piezometry event on a station and publishes it as a JSON
 * message on a mail-sending topic. sendMail sets the subject, sender, recipient and HTML flag, and
 * takes the message from getMailContent. getMailContent fills a classpath HTML template with
 * station, event and parameter values. Station and event text is HTML-escaped first, while dates,
 * the URL and parameter values go in as they are.
 */
package dao.rpc.dao

import javax.inject.Inject

import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometryEvent}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.utils.EventUtil
import play.api.libs.json.Json

import scala.io.Source
import fr.aquasys.rabbitmq.api.constant.MailRouting._

class MailDao @Inject() extends Producer {
  def sendMail(email : String, event : PiezometryEvent, piezo : Piezometer, parameters : Seq[SieauParameters]) {
    val body = Json.obj(
      "message" -> getMailContent(event, piezo, parameters),
      "subject" -> ("[Evenement] " + EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse("")) + " sur la station [" + piezo.code + "] " + piezo.name.getOrElse("")),
      "from" -> "contact@sender.example",
      "to" -> email,
      "isHtml" -> true
    )

    // The JSON is serialised to a string and published through the inherited producer under the
    // MAIL_SEND routing.
    sendTopic(MAIL_SEND, body.toString())
  }

  def getMailContent(event : PiezometryEvent, piezo : Piezometer, parameters : Seq[SieauParameters]) : String = {
    val buffer = Source.fromURL(getClass.getResource("/eventMail.html"))

    val mailContent =
      // Template lines are joined with no separator, so its line breaks are dropped.
      // String.replace replaces every occurrence of a placeholder, and any absent optional value
      // becomes an empty string.
      buffer.getLines.mkString("")
        .replace("{stationCode}", escapeHtml(piezo.code))
        .replace("{stationName}", escapeHtml(piezo.name.getOrElse("")))
        .replace("{date}", event.date.map(_.toString("yyyy/MM/dd")).getOrElse(""))
        .replace("{hour}", event.date.map(_.toString("HH:mm:ss")).getOrElse(""))
        .replace("{eventType}", escapeHtml(EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse(""))))
        .replace("{comment}", escapeHtml(event.comment.getOrElse("")))
        .replace("{author}", escapeHtml(event.updateLogin.getOrElse("")))
        .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
        .replace("{applicationName}", parameters.find(p => p.parameter == "applicationName").flatMap(p => p.value).getOrElse(""))
        .replace("{supportEmail}", parameters.find(p => p.parameter == "supportMailAddress").flatMap(p => p.value).getOrElse(""))
        .replace("{supportAddress}", parameters.find(p => p.parameter == "companyAddress").flatMap(p => p.value).getOrElse(""))
        .replace("{supportPhone}", parameters.find(p => p.parameter == "supportPhoneNumber").flatMap(p => p.value).getOrElse(""))

    // The source is closed only after mkString has read the whole template.
    buffer.close

    mailContent
  }

  /**
   * Ampersand goes first so entities added by later steps stay intact: "<" becomes "&lt;", not
   * "&amp;lt;".
   */
  private def escapeHtml(value : String) : String =
    // With this order, "a<b" becomes "a&lt;b".
    value.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&#39;")
}
