package dao.itf

import com.google.inject.ImplementedBy
import domain._
import domain.input.EventInterventionInput
import java.sql.Connection

/**
  * DAO managing Piezometer diagnostic
  */
@ImplementedBy(classOf[dao.AnormPiezometerDiagnosticDao])
trait PiezometerDiagnosticDao {

  /**
    * @return every diagnostics
    */
  def getAllDiagnostic(): Seq[EventDiagnostic]

  /**
    * @return every links between diagnostics and materiels
    */
  def getAllLinkMateriel(): Seq[EventDiagnosticLinkMateriel]

  /**
    * @return every links between diagnostics and events types
    */
  def getAllLinkEventType(): Seq[EventDiagnosticLinkEventType]

  /**
    * @return every solutions
    */
  def getAllSolution(): Seq[EventSolution]

  /**
    * Create solutions
    */
  def createSolutions(solutions: Seq[EventSolution]): Int

  /**
    * @return every problems solutions
    */
  def getAllProblemSolution(): Seq[EventProblemSolution]

  /**
    * Get the actions linked to an event
    * @param codePiezometer the piezometer code
    * @param codeEvent the evnet code
    * @return a list of the actions linked to the event
    */
  def getActions(codePiezometer: Int, codeEvent: Int): Seq[EventIntervention]

  /**
    * Get the actions linked to an event
    * @param id the piezometer campagne code
    * @return a list of the actions linked to the event
    */
  def getAllActions(id: Int): Seq[EventIntervention]

  /**
    * Get every events with the associated action
    * @return a list of the actions linked to the event
    */
  def getAllEventsAction(): Seq[EventIntervention]

  /**
    * Create many actions from the events
    */
  def createActions(piezoId: Int, eventId: Int,
                    intervention: EventInterventionInput,
                    eventType: Option[String], module: String)(implicit c: Connection)
  : Unit
}
