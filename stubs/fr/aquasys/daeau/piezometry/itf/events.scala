// Stand-in for the outside library fr.aquasys (daeau piezometry event DAOs), written from its callers.
package fr.aquasys.daeau.piezometry.itf

import javax.inject.Inject

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometryEvent
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometryEventDao])
trait PiezometryEventDao {
  def get(stationId: Int, eventId: Int): Option[PiezometryEvent]
  def getCampaignEvent(id: Int, user: String): Seq[PiezometryEvent]
}

class AnormPiezometryEventDao @Inject()(database: Database) extends PiezometryEventDao {
  override def get(stationId: Int, eventId: Int): Option[PiezometryEvent] = database.withConnection { implicit c =>
    SQL"select * from evenements where codepiezometre = $stationId and numero = $eventId".as(PiezometryEvent.parser.singleOpt)
  }

  /** Events recorded for the campaign. */
  override def getCampaignEvent(id: Int, user: String): Seq[PiezometryEvent] = database.withConnection { implicit c =>
    SQL"select * from evenements where codecampagne = $id order by codepiezometre, numero".as(PiezometryEvent.parser.*)
  }
}

@ImplementedBy(classOf[AnormPiezometerEventDao])
trait PiezometerEventDao {
  def resetTechnicalEvents(stationId: Int, startDate: DateTime, endDate: DateTime): Int
}

class AnormPiezometerEventDao @Inject()(database: Database) extends PiezometerEventDao {
  /** Technical events are those carrying a calibration value (valeurcalee) for the measures; reset clears it. */
  override def resetTechnicalEvents(stationId: Int, startDate: DateTime, endDate: DateTime): Int = database.withConnection { implicit c =>
    SQL"""update evenements set valeurcalee = null, datemaj = now() where codepiezometre = $stationId and valeurcalee is not null
          and dateevenement >= ${startDate.toDate} and dateevenement <= ${endDate.toDate}""".executeUpdate()
  }
}
