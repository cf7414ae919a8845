/*
 * Holds one row linking a campaign to a station with its visit details, and a parser mapping the
 * database columns onto it.
 */
package domain

import anorm.{RowParser, ~, SqlParser}
import org.joda.time.DateTime

case class CampaignStation(campaignId : Double,
                           stationId : Double,
                           visitOrder : Option[Double],
                           visitDate : Option[DateTime],
                           access : Option[String],
                           contactPhone : Option[String],
                           todo : Option[String])

object CampaignStation {
  val parser: RowParser[CampaignStation] = {
    // The two id columns are read as plain Double, so a null there fails the row. The other
    // columns are read as Option, so null gives None.
    SqlParser.get[Double]("codecampagne") ~ SqlParser.get[Double]("codesite") ~ SqlParser.get[Option[Double]]("ordrepassage") ~
      SqlParser.get[Option[DateTime]]("datepassage") ~ SqlParser.get[Option[String]]("acces") ~ SqlParser.get[Option[String]]("telcontact") ~
      SqlParser.get[Option[String]]("afaire") map {
      // The parts come out in the same order the columns are chained above.
      case campaignId ~ stationId ~ visitOrder ~ visitDate ~ access ~ contactPhone ~ todo =>
        CampaignStation(campaignId, stationId, visitOrder, visitDate, access, contactPhone, todo)
    }
  }
}
