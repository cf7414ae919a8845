package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain._
import domain.input.{EventInterventionFields, EventInterventionInput, PiezometerEventInput}
import domain.output.{EventReplacementAction, InterventionEvent, PiezometerEventOutput, PiezometerStationsWithCampaignsAndEventsOutput}

/**
  * DAO managing Piezometer events
  */
@ImplementedBy(classOf[dao.AnormPiezometerEventDao])
trait PiezometerEventDao {

  /**
    * @return every events
    */
  def getAll(eventType: Option[Seq[String]]): Seq[PiezometerEventOutput]

  /**
    * Get the intervention events matching the given fields
    * @return a list of InterventionEvent
    */
  def getInterventionEvents(eventInterventionFields: EventInterventionFields): Seq[InterventionEvent]

  /**
    * @param idStation id of the station
    * @return every events of the station
    */
  def find(idStation: Double): Seq[PiezometerEvent]

  /**
    * @param idCampaign id of the campaign
    * @return every events of the campaign
    */
  def findByCampaign(idCampaign: Int): Seq[PiezometerEvent]

  /**
    * Find events to automatically close
    * @return all these events
    */
  def findEventsToClose(): Seq[PiezometerEvent]

  /**
    * @param idCampaign id of the campaign
    * @return the number of events of the campaign
    */
  def countEvent(idCampaign: Int): Int

  /**
    * @param idStation id of the station
    * @param eventId id of the event
    * @return the event corresponding to this id station and this id event
    */
  def find(idStation: Double, eventId: Double): Option[PiezometerEvent]

  /**
    * @return Every events order by stations & campagnes
    */
  def getPiezometerStationDataWithCampaignsAndEvents(allowedPiezometers: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput]

  /**
    * Create an event in the data base
    * @param piezometerEventInput the event to create in the data base
    * @param user the id user who realize that action
    * @param c implicit connection
    * @return the new id of the event
    */
  def insertEvent(piezometerEventInput: PiezometerEventInput, user: String)(implicit c: Connection): Double

  /**
    * Create an event in the data base
    * @param piezometerEventInput the event to create in the data base
    * @param user the id user who realize that action
    * @return the new id of the event
    */
  def insert(piezometerEventInput: PiezometerEventInput, user: String): Double

  /**
    * Create an event and its actions
    */
  def insertWithDiagnostic(piezometerEventInput: PiezometerEventInput,
                           diagnostics: Seq[EventInterventionInput], user: String, module: String): Double

  /**
    * Update an event in the data base
    * @param piezometerEvent the event to update in the data base
    * @param user the id user who realize that action
    */
  def update(piezometerEvent: PiezometerEvent, user: String): Unit

  /**
    * Update an event and its diagnostics
    */
  def updateWithDiagnostic(eventId: Double, piezometerEvent: PiezometerEventInput,
                            diagnostics: Seq[EventInterventionInput], user: String, module: String): Unit

  /**
    * Rollback the SITUATION of a materiel to the old one (before the current event)
    * @param tableName the module submodulCode
    * @param idStation the piezometer where the materiel is
    * @param eventId the event code use to modify the materiel
    * @param c implicit connection
    */
  def rollBackMaterielSituation(tableName: String, idStation: Double,
                                eventId: Double)(implicit c: Connection): Unit

  /**
    * Delete an event from the data base
    * @param idStation the id station of the event to delete
    * @param eventId the id event of the event to delete
    * @return the number of deleted rows
    */
  def delete(idStation: Double, eventId: Double): Int

  /**
   *
   * @param idCampaign the id of the campaign link to the computed event
   * @return prevision visit number associated to events
   */
  def countPrevisionalVisitNumber(idCampaign: Double) : Seq[PrevisionalVisitNumber]

  /**
   *
   * @param idCampaign the id of the campaign link to the computed event
   * @return visit number in progress associated to events
   */
  def countVisitNumberInProgress(idCampaign: Double): Seq[VisitNumberInProgress]

  /**
   * This takes the piezometer id as Int, whereas find, delete and rollBackMaterielSituation take
   * station ids as Double, so callers holding a Double must convert.
   */
  def getReplacementActions(piezometerId: Int): Seq[EventReplacementAction]

  /**
   * Cause interventions belong to one event, which is selected by the piezometer id and the event
   * id together. An event id alone does not identify them.
   */
  def getCauseInterventions(piezoId : Int, eventId : Int) : Seq[CauseIntervention]
  /**
   * Unlike insertEvent and rollBackMaterielSituation, this takes no Connection. A transaction the
   * caller already holds cannot be passed in, so running it after deleteCauseInterventions is not
   * made atomic through this interface.
   */
  def insertCauseInterventions(piezoId : Int, eventId : Int, causeInterventions: Seq[CauseIntervention]): Int
  /**
   * This takes only the event key, so it cannot target a single cause intervention of that event.
   */
  def deleteCauseInterventions(piezoId : Int, eventId : Int) :Int

}
