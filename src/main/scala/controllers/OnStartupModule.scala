/*
 * Seeds default event solutions through the piezometer diagnostic DAO when the class is
 * constructed. It loads all existing solutions once, then checks four groups in turn, each guarded
 * by one sentinel code (1, -100, -110, -115). A group whose sentinel is absent is inserted whole
 * with createSolutions. Every check reads the same snapshot taken before any insert, so the order
 * of the groups does not matter, and a rerun on an already seeded store inserts nothing.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.PiezometerDiagnosticDao
import domain.EventSolution

/**
 * Singleton scope means the seeding below runs once per injector, not once per injection point.
 */
@Singleton
class OnStartupModule @Inject()(implicit piezometerDiagnosticDao: PiezometerDiagnosticDao) {

  /**
   * Read once and never refreshed, so the four checks below use this list rather than the store as
   * it stands after the inserts.
   */
  val solutions: Seq[EventSolution] = piezometerDiagnosticDao.getAllSolution()

  // Only the sentinel is checked: if code 1 exists but 2 or 3 is missing, the missing ones are not
  // added. Codes 1 to 3 have no value in the last argument, unlike the negative codes.
  if(!solutions.exists(p => p.codeSolution == 1)){
    piezometerDiagnosticDao.createSolutions(Seq(
      new EventSolution(1, Some("Initialisation de la station"), Some("0"), None, Some("ADMIN"), None, None, None, None),
      new EventSolution(2, Some("Remplacement de matériel"), Some("0"), None, Some("ADMIN"), None, None, None, None),
      new EventSolution(3, Some("Enlèvement de matériel"), Some("0"), None, Some("ADMIN"), None, None, None, None)
    ))
  }
  // Codes -100 to -109 each carry an upper-case key in the last argument, and the group is skipped
  // only when -100 is present.
  if(!solutions.exists(p => p.codeSolution == -100)){
    piezometerDiagnosticDao.createSolutions(Seq(
      new EventSolution(-100, Some("Mesure tension télétransmission"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some("MESURE_TENSION_TELETRANSMISSION")),
      new EventSolution(-101, Some("Remplacement piles télétransmission"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("REMPLACEMENT_PILES_TELETRANSMISSION")),
      new EventSolution(-102, Some("Test signal Orange"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("TEST_SIGNAL_ORANGE")),
      new EventSolution(-103, Some("Test signal Bouyges"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("TEST_SIGNAL_BOUYGUES")),
      new EventSolution(-104, Some("Test signal SFR"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("TEST_SIGNAL_SFR")),
      new EventSolution(-105, Some("Recalibration capteur"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("RECALIBRATION_CAPTEUR")),
      new EventSolution(-106, Some("Remplacement piles capteur"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("REMPLACEMENT_PILES_CAPTEUR")),
      new EventSolution(-107, Some("Mesure tension centrale"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some("MESURE_TENSION_CENTRALE")),
      new EventSolution(-108, Some("Remplacement piles centrale"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("REMPLACEMENT_PILES_CENTRALE")),
      new EventSolution(-109, Some("Mesure profondeur station"), Some("0"), None, Some("ADMIN"), None,
        None, None, Some("MESURE_PROFONDEUR_STATION"))
    ))
  }
  // Same pattern for -110 to -114, guarded by -110 alone.
  if(!solutions.exists(p => p.codeSolution == -110)){
    piezometerDiagnosticDao.createSolutions(Seq(
      new EventSolution(-110, Some("Test transmission"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("TEST_TRANSMISSION"))),
      new EventSolution(-111, Some("Tension piles capteur"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("TENSION_PILES_CAPTEUR"))),
      new EventSolution(-112, Some("Dessicant remplacé"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("DESSICANT_REMPLACE"))),
      new EventSolution(-113, Some("Réinitialisation station"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("REINITIALISATION_STATION"))),
      new EventSolution(-114, Some("Firmware mis à jour"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("FIRMWARE_MIS_A_JOUR")))
    ))
  }
  // Last group, -115 to -118, guarded by -115 alone.
  if(!solutions.exists(p => p.codeSolution == -115)){
    piezometerDiagnosticDao.createSolutions(Seq(
      new EventSolution(-115, Some("Récupération des données"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("RECUPERATION_DES_DONNEES"))),
      new EventSolution(-116, Some("Remplacement mesure niveau"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("REMPLACEMENT_MESURE_NIVEAU"))),
      new EventSolution(-117, Some("Joints toriques graissés"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("JOINTS_TORIQUES_GRAISSES"))),
      new EventSolution(-118, Some("Date et heure recalibrées"), Some("0"), None, Some("ADMIN"), None, None,
        None, Some(("DATE_HEURE_RECALIBREES")))
    ))
  }

}
