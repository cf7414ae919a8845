/*
 * Converts IdentPbV6Output to and from a JSON object with three fields, passing keys through the
 * ai.x Encoders key encoder on both sides so read lookups match written keys. Reading validates
 * each field on its own, gathers every field error together, and only then builds the case class.
 * Writing serialises the fields and drops any null values.
 */
package nortara

import java.io.{PrintWriter, StringWriter}

import play.api.libs.json._
import ai.x.play.json.Encoders
import ai.x.play.json.Encoders._
import ai.x.play.json.JsLookupResultExtensions

case class IdentPbV6Output(nbStationsAvec2Reperes: Int, nbStationsCheckees: Int, stations: Seq[Seq[Int]])
object IdentPbV6Output{
	implicit val format: Format[IdentPbV6Output] =
	new OFormat[IdentPbV6Output] {
		override def reads(json: JsValue): JsResult[IdentPbV6Output] = {
			/* A missing field reports the path error, a present one the value's validation result */
			val avec2Reperes: JsResult[Int] = {
				// The looked-up key goes through the encoder, while the error path keeps the plain
				// field name, so failures are reported under the declared name.
				val lookup = json \ Encoders.encoder.encode("nbStationsAvec2Reperes")
				val path = new JsPath() \ "nbStationsAvec2Reperes"
				val resolved = path.asSingleJsResult(json)
				val result = lookup match {
					case _: JsDefined => lookup.validateAuto[Int].repath(path)
					case _ => lookup.validateAuto[Int].repath(path)
				}
				result match {
					case _: JsSuccess[_] => result
					case _ => resolved.flatMap(_ => result)
				}
			}
			val checkees: JsResult[Int] = {
				val lookup = json \ Encoders.encoder.encode("nbStationsCheckees")
				val path = new JsPath() \ "nbStationsCheckees"
				val resolved = path.asSingleJsResult(json)
				val result = lookup match {
					case _: JsDefined => lookup.validateAuto[Int].repath(path)
					case _ => lookup.validateAuto[Int].repath(path)
				}
				result match {
					case _: JsSuccess[_] => result
					case _ => resolved.flatMap(_ => result)
				}
			}
			val stationsResult: JsResult[Seq[Seq[Int]]] = {
				val lookup = json \ Encoders.encoder.encode("stations")
				val path = new JsPath() \ "stations"
				val resolved = path.asSingleJsResult(json)
				val result = lookup match {
					case _: JsDefined => lookup.validateAuto[Seq[Seq[Int]]].repath(path)
					case _ => lookup.validateAuto[Seq[Seq[Int]]].repath(path)
				}
				result match {
					case _: JsSuccess[_] => result
					case _ => resolved.flatMap(_ => result)
				}
			}

			// Errors from all three fields are merged rather than stopping at the first, so a
			// payload missing two fields yields two errors.
			Seq(avec2Reperes, checkees, stationsResult).collect{case err: JsError => err}.flatMap(_.errors) match {
				case Seq() => {
					try {
						// Each .get is reached only after all three results succeeded.
						JsSuccess(
							new IdentPbV6Output(
							avec2Reperes.get,
							checkees.get,
							stationsResult.get
							)
						)
					} catch {
						// An IllegalArgumentException thrown while constructing becomes a JsError
						// carrying the full stack trace text and the exception itself.
						case e: IllegalArgumentException =>
							/* No other way to sneak the exception message into JsError */
							val sw = new StringWriter
							val pw = new PrintWriter(sw)
							e.printStackTrace(pw)
							JsError(JsonValidationError(sw.toString, e))
					}
				}
				case errors =>
					JsError(errors)
			}
		}

		// A pair whose value is JsNull is removed before keys are encoded, so it is absent from
		// the output rather than written as null.
		override def writes(identpbv6output: IdentPbV6Output) = JsObject(Seq[(String, JsValue)](
			"nbStationsAvec2Reperes" -> Json.toJson(identpbv6output.nbStationsAvec2Reperes),
			"nbStationsCheckees" -> Json.toJson(identpbv6output.nbStationsCheckees),
			"stations" -> Json.toJson(identpbv6output.stations)
		).filterNot(_._2 match { case JsNull => true case _ => false}).map(t => Encoders.encoder.encode(t._1) -> t._2))
	}
}
