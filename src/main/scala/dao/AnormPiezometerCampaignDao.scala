/*
 * Reads and writes piezometer campaigns, meaning rows of campagnes with typecampagne = 1, together
 * with their stations (campagnes_sites), events (evenements) and planned visit counts
 * (piezometres), using Anorm over the injected Play Database. Each public method opens its own
 * connection with withConnection. getOutputCampaignStation instead takes the caller's implicit
 * Connection, so the two "with stations" methods run their per-station queries on the same
 * connection. Those queries mark each station as validated. The current and completed listings use
 * the same "stations with events versus all stations" count test, one with NOT IN and the other
 * with IN. Creation picks the next id from the table's maximum.
 */
package dao

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.itf.PiezometerCampaignDao
import domain.{CampaignStation, _}
import javax.inject.Inject
import model.output.CampaignStationOutput
import play.api.db.Database

class AnormPiezometerCampaignDao @Inject()(implicit database: Database) extends PiezometerCampaignDao {

  /**
   * Get only piezometer campaigns
   * @return Seq[PiezometerCampaign]
   */
  override def getPiezometerCampaigns() : Seq[PiezometerCampaign] = {
    database.withConnection { implicit c =>
      // parser.* yields an empty Seq when no campaign of this type exists.
      SQL"select * from campagnes where typecampagne = 1".as(PiezometerCampaign.parser.*)
    }
  }

  /**
   * Get one piezometer campaign with his stations and his events
   * @param id - Campaign id
   * @return Option[PiezometerCampaignWithStationsAndEvents]
   */
  override def getPiezometerCampaign(id: Double) : Option[PiezometerCampaignWithStationsAndEvents] = {
    database.withConnection { implicit c =>
      // singleOpt gives None when no row matches, and the parse fails if more than one row carries
      // this id.
      val campaign = SQL"select * from campagnes where typecampagne = 1 and codecampagne = $id".as(PiezometerCampaign.parser.singleOpt)
      campaign match {
        case Some(piezometercampaign) =>
          // The campaign type is not rechecked here because the match has already confirmed the
          // campaign.
          val stations = SQL"select * from campagnes_sites where codecampagne = $id".as(CampaignStation.parser.*)
          val listCampaignStation = stations map { station =>
            // Each station costs two more queries on connection c, so a campaign with 10 stations
            // runs 20 extra statements.
            getOutputCampaignStation(station)
          }

          // The stored beginning date is text parsed as DD/MM/YYYY. For example, "01/03/2020"
          // keeps events of any campaign station dated on or after 1 March 2020.
          val events = piezometercampaign.beginningApplication match {
            case Some(beginningDate) => SQL"""select * from evenements e where e.codepiezometre in (select codesite from campagnes_sites where codecampagne = $id)
                   and e.dateevenement >= to_date($beginningDate, 'DD/MM/YYYY')""".as(PiezometerEvent.parser.*)
            // Without a beginning date no events are loaded, though the campaign and its stations
            // are still returned.
            case None => Seq.empty
          }

          Some(new PiezometerCampaignWithStationsAndEvents(piezometercampaign, listCampaignStation, events))
        case None => None
      }
    }
  }

  /**
   * Get all piezometer campaigns with their stations
   */
  override def getPiezometerCampaignsWithStationsAndEvents () : PiezometerCampaignsWithStationsAndEvents = {
    database.withConnection { implicit c =>
      val campaigns = SQL"select * from campagnes where typecampagne = 1".as(PiezometerCampaign.parser.*)
      // Stations of all piezometer campaigns come back as one flat list, and each output keeps its
      // own campaign id to tell them apart.
      val stations = SQL"select * from campagnes_sites where codecampagne in (select codecampagne from campagnes where typecampagne = 1)".as(CampaignStation.parser.*)
      val listCampaignStation = stations map { station =>
        getOutputCampaignStation(station)
      }
      // The correlated subquery keeps an event when its piezometer belongs to any piezometer
      // campaign that began on or before the event date. Events are not grouped by campaign, and a
      // null beginning date matches nothing.
      val events = SQL"""select * from evenements e where e.codepiezometre in (
                   select codesite from campagnes_sites where codecampagne in (
                       select codecampagne from campagnes where typecampagne = 1 and e.dateevenement >= to_date(datedebutapplication, 'DD/MM/YYYY')
                   )
                )""".as(PiezometerEvent.parser.*)
      new PiezometerCampaignsWithStationsAndEvents(campaigns, listCampaignStation, events)
    }
  }

  /**
   * A station counts as validated when the visits done since the campaign start reach the planned
   * number, and at least one visit exists.
   */
  override def getOutputCampaignStation(station: CampaignStation)(implicit c: Connection) : CampaignStationOutput = {
    // Ids are Doubles and are truncated with toInt before binding. singleOpt yields None when the
    // piezometer row is absent.
    val previsionalVisitNumber = SQL"select codepiezometre, nbtournees from piezometres where codepiezometre = ${station.stationId.toInt}"
      .as(PrevisionalVisitNumber.parser.singleOpt)

    // This counts the station's events that have no campaign or belong to this one, dated from the
    // campaign start, and whose type equals the codes_sandre mnemonic (field EVENEMENTS) matching
    // the campaign's typedemande. GROUP BY gives at most one row, and no row when nothing matches.
    val visitNumberInProgress = SQL"""SELECT count(codepiezometre) as visitNumber, codepiezometre FROM evenements WHERE
                    (codecampagne ISNULL OR codecampagne = ${station.campaignId.toInt}) AND codepiezometre = ${station.stationId.toInt}
                    AND dateevenement >= (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = ${station.campaignId.toInt})
                    AND type = (SELECT cs.mnemonique FROM codes_sandre cs, campagnes ca
                    WHERE cs.code = CAST(ca.typedemande AS INT)
                    AND cs.champ = 'EVENEMENTS' AND cs.code = CAST(ca.typedemande AS INT)
                    AND codecampagne = ${station.campaignId.toInt})
                    GROUP BY codepiezometre"""
      .as(VisitNumberInProgress.parser.singleOpt)

    // A missing piezometer row or a null nbtournees both count as 0 planned visits.
    val prevVisitNum = previsionalVisitNumber.map(_.previsionalVisitNumber.getOrElse(0)).getOrElse(0)
    val visitNum = visitNumberInProgress.map(_.visitNumber.getOrElse(0)).getOrElse(0)
    // Planned 3 with done 3 gives true, and done 2 gives false. With nothing planned, done 1 gives
    // true, and done 0 is always false.
    val validated = if (visitNum >= prevVisitNum && visitNum != 0) true else false

    CampaignStationOutput.toCampaignStationOutput(station.campaignId, station.stationId, station, validated)
  }

  /**
   * get Current Piezometer Campaigns - Ongoing
   */
  override def getCurrentPiezometerCampaigns() : Seq[PiezometerCampaign] = {
    database.withConnection { implicit c =>
      // A campaign is listed as current unless it appears in the inner set. That set holds the
      // campaigns whose count of stations having an event on or after the outer campaign's start
      // equals their total station count. A campaign without stations is never in that set, so it
      // stays current.
      SQL"""SELECT * FROM campagnes ca WHERE typecampagne = 1
              AND codecampagne NOT IN
                (
                  SELECT codecampagne FROM campagnes_sites c
                  WHERE (
                  SELECT COUNT(*)
                    FROM campagnes_sites cs
                    WHERE codesite IN (SELECT codepiezometre FROM evenements e
                                 INNER JOIN campagnes_sites cs ON e.codepiezometre = cs.codesite
                                 INNER JOIN campagnes c ON c.codecampagne=cs.codecampagne
                                 WHERE CAST(e.dateevenement AS DATE) >= CAST(ca.datedebutapplication AS DATE)
                                 ) AND c.codecampagne = cs.codecampagne
                    GROUP BY codecampagne
                  ) = (
                  SELECT COUNT(*) AS nbr_station_campagne
                    FROM campagnes_sites ci
                    WHERE c.codecampagne = ci.codecampagne
                  GROUP BY codecampagne
                )
                GROUP BY codecampagne)""".as(PiezometerCampaign.parser.*)
    }
  }

  /**
   * Get completed piezometer campaigns
   */
  override def getCompletedPiezometerCampaigns() : Seq[PiezometerCampaign] = {
    database.withConnection { implicit c =>
      // This keeps the campaigns whose every station has an event since the outer campaign's
      // start, by the same count comparison. A campaign with no stations is never returned.
      SQL"""SELECT * FROM campagnes ca WHERE typecampagne = 1
              AND codecampagne IN
                (
                  SELECT codecampagne FROM campagnes_sites c
                  WHERE (
                  SELECT COUNT(*)
                    FROM campagnes_sites cs
                    WHERE codesite IN (SELECT codepiezometre FROM evenements e
                                 WHERE CAST(e.dateevenement AS DATE) >= CAST(ca.datedebutapplication AS DATE)
                                ) AND c.codecampagne = cs.codecampagne
                    GROUP BY codecampagne
                  ) = (
                  SELECT COUNT(*) AS nbr_station_campagne
                    FROM campagnes_sites ci
                    WHERE c.codecampagne = ci.codecampagne
                  GROUP BY codecampagne
                )
                GROUP BY codecampagne)""".as(PiezometerCampaign.parser.*)
    }
  }

  /**
   * Get piezometer campaigns by station id
   * @param id - Station id
   * @return Seq[PiezometerCampaign]
   */
  override def getPiezometerCampaignsByStation(id: Double) : Seq[PiezometerCampaign] = {
    database.withConnection { implicit c =>
      // This matches campaigns containing the station that have no end date or end strictly after
      // today. Formatting now() as DD/MM/YYYY text drops the time, so a campaign ending today is
      // excluded.
      SQL"""select * from campagnes where codecampagne in (select codecampagne from campagnes_sites
                 where codesite = $id) and typecampagne = 1 and (datefinapplication is null
                 or to_date(datefinapplication, 'DD/MM/YYYY')  > to_date(to_char(now(), 'DD/MM/YYYY'), 'DD/MM/YYYY'))""".as(PiezometerCampaign.parser.*)
    }
  }

  /**
   * Get stations in campaign
   * @param id - Campaign id
   * @return Seq[CampaignStation]
   */
  override def getCampaignStations(id: Double) : Seq[CampaignStation] = {
    database.withConnection { implicit c =>
      // This returns stations for any campaign type, since typecampagne is not filtered.
      SQL"select * from campagnes_sites where codecampagne = $id".as(CampaignStation.parser.*)
    }
  }

  /**
   * Create a piezometer campaign
   */
  override def createPiezometerCampaign(piezometerCampaign: PiezometerCampaign) = {
    database.withConnection { implicit c =>
      // The next id is the maximum plus one, so an empty table gives id 1. The parser reads the
      // column by the name "coalesce" because the expression has no alias.
      val id: Double = SQL"select coalesce(max(codecampagne),0) from campagnes".as(double("coalesce").single) + 1
      // The computed id is inserted, not any id carried by the campaign argument. The result pairs
      // that id with the number of rows executeUpdate reports.
      val result : Int = SQL"""INSERT INTO campagnes (codecampagne, typedemande, contextecodification, libelle,
                                  datedebutapplication, datefinapplication, referencemarche, commentaire, codeintervenant, nomcontact,
                                  codeprestataire, codepayeur, codesupport, codelisteparametres, typecampagne, bancarisationautorise, codecontact,
                                  loginmaj, statut, datemaj, codegestionnaire) VALUES (
                                  $id,
                                  ${piezometerCampaign.requestType},
                                  ${piezometerCampaign.codificationContext},
                                  ${piezometerCampaign.name},
                                  ${piezometerCampaign.beginningApplication},
                                  ${piezometerCampaign.endingApplication},
                                  ${piezometerCampaign.marketRef},
                                  ${piezometerCampaign.comment},
                                  ${piezometerCampaign.contributorCode},
                                  ${piezometerCampaign.contactName},
                                  ${piezometerCampaign.recipientCode},
                                  ${piezometerCampaign.payerCode},
                                  ${piezometerCampaign.supportCode},
                                  ${piezometerCampaign.parameterListCode},
                                  ${piezometerCampaign.campaignType},
                                  ${piezometerCampaign.authorizedBancarisation},
                                  ${piezometerCampaign.contactCode},
                                  ${piezometerCampaign.updateLogin},
                                  ${piezometerCampaign.statut},
                                  ${piezometerCampaign.updateDate.map(_.toDate)},
                                  ${piezometerCampaign.administratorCode}
                                  )""".executeUpdate()
      (id, result)
    }
  }
}
