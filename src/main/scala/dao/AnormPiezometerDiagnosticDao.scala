/*
 * Reads and writes the piezometer event tables through Anorm. Each read runs one select on its own
 * connection from the injected Database and maps every row with the matching domain parser.
 * createSolutions inserts a batch inside one transaction. createActions instead uses the caller's
 * implicit Connection, so the caller sets the transaction boundary.
 */
package dao

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser._
import anorm._
import dao.itf.PiezometerDiagnosticDao
import domain.{EventDiagnostic, _}
import org.joda.time.DateTime
import play.api.db.Database

class AnormPiezometerDiagnosticDao @Inject()(implicit database: Database)
    extends PiezometerDiagnosticDao {

  override def getAllDiagnostic(): Seq[EventDiagnostic] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_diagnostic_piezo".as(EventDiagnostic.parser.*)
    }
  }

  override def getAllLinkMateriel(): Seq[EventDiagnosticLinkMateriel] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_lien_diag_materiel_piezo"
        .as(EventDiagnosticLinkMateriel.parser.*)
    }
  }

  override def getAllLinkEventType(): Seq[EventDiagnosticLinkEventType] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_lien_diag_typeevt_piezo"
        .as(EventDiagnosticLinkEventType.parser.*)
    }
  }

  override def getAllSolution(): Seq[EventSolution] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_solutions".as(EventSolution.parser.*)
    }
  }

  /**
   * Inserts one row per solution and returns the summed update counts, so an empty sequence
   * returns 0. datemaj is stamped with the current time, loginmaj is fixed to ADMIN, and an absent
   * endDate is bound as null.
   */
  override def createSolutions(solutions: Seq[EventSolution]): Int =
    database.withTransaction { implicit c =>
      solutions.map { s =>
        SQL"""insert into evt_solutions (codesolution, description, actif, datemaj, loginmaj, changementmateriel, degradation, datefin, regledegestion) values
       (
       ${s.codeSolution},
       ${s.description},
       ${s.active},
       ${new DateTime().toDate},
       'ADMIN',
       ${s.materialChange},
       ${s.degradation},
       ${s.endDate.map(_.toDate)},
       ${s.managementRule}
       )
     """.executeUpdate()

      }.sum
    }

  override def getAllProblemSolution(): Seq[EventProblemSolution] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_problemes_solutions"
        .as(EventProblemSolution.parser.*)
    }
  }

  /**
   * Filters on both the piezometer code and the event number column numero.
   */
  override def getActions(codePiezometer: Int,
                 codeEvent: Int): Seq[EventIntervention] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_interventions where codepiezometre=$codePiezometer and numero=$codeEvent"
        .as(EventIntervention.parser.*)
    }
  }

  override def getAllActions(id: Int): Seq[EventIntervention] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_interventions where codepiezometre=$id"
        .as(EventIntervention.parser.*)
    }
  }

  override def getAllEventsAction(): Seq[EventIntervention] = {
    database.withConnection { implicit c =>
      SQL"select * from evt_interventions".as(EventIntervention.parser.*)
    }
  }

  /**
   * The new intervention id is the table maximum plus one, read as a Double: an empty table
   * coalesces to 0, giving 1, and a maximum of 41 gives 42.
   */
  override def createActions(piezoId: Int,
                    eventId: Int,
                    intervention: input.EventInterventionInput,
                    eventType: Option[String],
                    module: String)(implicit c: Connection): Unit = {
    // next intervention id
    val nb: Double = SQL"select coalesce(max(idintervention),0) from evt_interventions"
      .as(scalar[Double].single) + 1

    // Only the QAPTYS module with an event type adds link rows. G maps to PREVENTIF, M maps to
    // CURATIF, and any other type adds none.
    if (module == "QAPTYS" && eventType.isDefined) {
      val interventionType =
        if (eventType.get == "G") Some("PREVENTIF")
        else if (eventType.get == "M") Some("CURATIF")
        else None

      if (interventionType.isDefined) {
        val interventions =
          SQL"select * from evt_interventions_diagnostic where typeintervention = $interventionType and codediagnostic = ${intervention.diagnosticCode}"
            .as(EventDiagnosticIntervention.parser.*)
        // Writes one evt_lien_intervention row per diagnostic intervention matching the type and
        // the input's diagnostic code, so no match writes nothing.
        interventions.foreach { diagnosticIntervention =>
          SQL"""insert into evt_lien_intervention (codeintervention, typeintervention, idevenement, idstation) values
                          (${diagnosticIntervention.codeIntervention}, ${diagnosticIntervention.typeIntervention}, $eventId, $piezoId)""".executeInsert()
        }
      }
    }

    // The intervention row is inserted in every case, after any link rows, using the id computed
    // at the start.
    SQL"""insert into evt_interventions (codepiezometre, numero, idintervention, codediagnostic, codesolution, valeur, idmateriel) values
       ($piezoId, $eventId, $nb, ${intervention.diagnosticCode}, ${intervention.solutionCode}, ${intervention.value}, ${intervention.materielId})
     """.executeInsert()
  }

}
