package situation

import javax.inject.Inject

import play.api.libs.json.{JsPath, JsValue, Reads}

class SituationController @Inject()() {

  val longIdsRead: Reads[Seq[Long]] = (JsPath \ "ids").read[Seq[Long]]

  def getSituationLastMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    throw new NotImplementedError("area: situation")

  def getPiezometerTypeSituations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    throw new NotImplementedError("area: situation")

  def getPiezometersSituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    throw new NotImplementedError("area: situation")

  def getPiezometerDaysSituations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    throw new NotImplementedError("area: situation")
}
