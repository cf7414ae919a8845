/*
 * Models one sample reading, built from a database row by an Anorm parser and written to JSON; the
 * constructor zeroes the time of day in sampleDate, so only sampleHour keeps the time.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Writes
import anorm.SqlParser.get
import anorm._

case class SampleMeasure(var sampleDate : DateTime, var sampleHour : DateTime, value : Double,
                         usage : Option[String], sampler : Option[Double])
{
    // Runs on every construction, including each parsed row, so sampleDate always holds midnight
    // before equality or JSON output.
    sampleDate = sampleDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
}

object SampleMeasure {
    implicit val sampleMeasureWrites: Writes[SampleMeasure] = Jsonx.formatCaseClass[SampleMeasure]

    val parser: RowParser[SampleMeasure] = {
        // Only usage and preleveur may be null; a null in the other three columns fails the row.
        get[DateTime]("dateprelevement") ~
          get[DateTime]("heureprelevement") ~
          get[Double]("valeur") ~
          get[Option[String]]("usage") ~
          get[Option[Double]]("preleveur") map {
            case sampleDate ~ sampleHour ~ value ~ usage ~ sampler =>
                SampleMeasure(sampleDate, sampleHour, value, usage, sampler)
        }
    }
}
