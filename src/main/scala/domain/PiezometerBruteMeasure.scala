/*
 * Holds one raw piezometer measurement row, with both its original fields and their modified
 * counterparts. Anorm reads a row through the parser, which passes the fourteen columns in order
 * to the constructor. The constructor then truncates the creation date to midnight. The
 * companion's Writes turns the same instances into JSON.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Writes

/**
 * creationDate is a var only so the constructor body can reassign it. Truncation runs for every
 * instance, including parsed rows and copies; for example, 14:35:12.250 becomes 00:00:00.000 on
 * the same day.
 */
case class PiezometerBruteMeasure(var creationDate: DateTime, var hour: DateTime, value: Double, continuity: Option[Int],
                                  obtainingMode: Option[String], precision: Option[Double], validity: Option[String],
                                  qualification: Option[String], deletion: Option[String],
                                  modifiedValue: Option[Double], modifiedContinuity: Option[Int], modifiedValidity: Option[String],
                                   modifiedQualification: Option[String], modifiedObtentionMode: Option[String]) {
  // Keep only the day part of the creation date
  this.creationDate = creationDate
    .withHourOfDay(0)
    .withMinuteOfHour(0)
    .withSecondOfMinute(0)
    .withMillisOfSecond(0)
}

object PiezometerBruteMeasure {
  /**
   * Derived from the case class fields, so renaming a field renames its JSON key.
   */
  implicit val piezometerBruteMeasureWrites: Writes[PiezometerBruteMeasure] = Jsonx.formatCaseClass[PiezometerBruteMeasure]

  val parser: RowParser[PiezometerBruteMeasure] = {
    // Columns are read by name. A NULL in datecreation, heure or valeur makes the row fail to
    // parse, while NULLs in the Option columns become None.
    SqlParser.get[DateTime]("datecreation") ~
    SqlParser.get[DateTime]("heure") ~
      SqlParser.get[Double]("valeur") ~
      SqlParser.get[Option[Int]]("continuite") ~
      SqlParser.get[Option[String]]("modeobtention") ~
      SqlParser.get[Option[Double]]("precision") ~
      SqlParser.get[Option[String]]("validite") ~
      SqlParser.get[Option[String]]("qualification") ~
      SqlParser.get[Option[String]]("suppression") ~
      SqlParser.get[Option[Double]]("modifiedvalue") ~
      SqlParser.get[Option[Int]]("modifiedcontinuity") ~
      SqlParser.get[Option[String]]("modifiedvalidity") ~
      SqlParser.get[Option[String]]("modifiedqualification") ~
      SqlParser.get[Option[String]]("modifiedobtentionMode") map {
      // The pattern must list values in the chain's order; swapping two same-typed columns would
      // silently misassign them.
      case datecreation~heure~valeur~continuite~modeobtention~precision~validite~qualification~suppression
        ~modifiedvalue~modifiedcontinuity~modifiedvalidity~modifiedqualification~modifiedobtentionMode =>
        PiezometerBruteMeasure(datecreation, heure, valeur, continuite, modeobtention, precision, validite, qualification, suppression,
          modifiedvalue, modifiedcontinuity, modifiedvalidity, modifiedqualification, modifiedobtentionMode)
    }
  }
}
