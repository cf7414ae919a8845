/*
 * Checks the piezometer diagnostic and solution RPC endpoints against rows kept in the 1000–1999
 * code range. With one test instance per class, seed runs once before all tests. It clears that
 * range in every table it touches, then inserts diagnostics, their material and event-type links,
 * a solution, problem-solution pairs and three interventions. Each test calls TestApp.rpc with a
 * routing key and narrows the JSON answer to the seeded codes, so rows written by other test
 * classes do not change the result. The last test instead drives the startup default-solution
 * seeding through the DAO, copying evt_solutions aside and restoring it afterwards.
 */
package areas

import controllers.OnStartupModule
import dao.itf.PiezometerDiagnosticDao
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiagnosticsTest {
  /**
   * Reads the given keys of each object as Ints, in the order given, and keeps only rows whose
   * first key is in 1000–1999 by integer division (1002 / 1000 = 1, but 2001 / 1000 = 2 and 999 /
   * 1000 = 0). It then sorts by the comma-joined string so the expected Seq has a fixed order.
   * That string order matches numeric order here only because every first key has four digits.
   */
  private def mine(js: JsValue, keys: String*): Seq[Seq[Int]] =
    js.as[Seq[JsObject]].map(o => keys.map(k => (o \ k).as[Int])).filter(_.head / 1000 == 1).sortBy(_.mkString(","))

  /**
   * The deletes come before the inserts so a rerun on a used database meets no duplicate keys.
   * Diagnostic 1002 is inactive ('0'). Station 1001 has interventions on events 1 and 2, and
   * station 1002 on event 1 only.
   */
  @BeforeAll def seed(): Unit = TestApp.sql(
    """delete from evt_diagnostic_piezo where codediagnostic between 1000 and 1999;
      |delete from evt_lien_diag_materiel_piezo where codediagnostic between 1000 and 1999;
      |delete from evt_lien_diag_typeevt_piezo where codediagnostic between 1000 and 1999;
      |delete from evt_problemes_solutions where codeprobleme between 1000 and 1999;
      |delete from evt_solutions where codesolution between 1000 and 1999;
      |delete from evt_interventions where idintervention between 1000 and 1999 or codepiezometre between 1000 and 1999;
      |insert into evt_diagnostic_piezo (codediagnostic, description, actif) values (1001, 'Capteur HS', '1'), (1002, 'Pile faible', '0');
      |insert into evt_lien_diag_materiel_piezo values (1001, 3), (1002, 4);
      |insert into evt_lien_diag_typeevt_piezo values (1001, 7);
      |insert into evt_solutions (codesolution, description, actif, regledegestion) values (1001, 'Changer capteur', '1', 'R1');
      |insert into evt_problemes_solutions values (1001, 1001), (1002, 1001);
      |insert into evt_interventions (codepiezometre, numero, idintervention, codediagnostic, codesolution, valeur, idmateriel) values
      | (1001, 1, 1001, 1001, 1001, 2.5, 9), (1001, 2, 1002, 1002, 1001, null, null), (1002, 1, 1003, 1001, 1001, null, null)""".stripMargin)

  @Test def diagnostics(): Unit = {
    // The endpoint returns every diagnostic, so the test keeps only code 1001. The active flag
    // comes back as the string "1", not as a boolean.
    val res = TestApp.rpc(PIEZOMETER_DIAGNOSTIC_ALL_READ, Json.obj()).as[Seq[JsObject]].filter(d => (d \ "codeDiagnostic").as[Int] == 1001)
    assertEquals(Seq(("Capteur HS", "1")), res.map(d => ((d \ "description").as[String], (d \ "active").as[String])))
  }

  @Test def linksToMaterialAndEventType(): Unit = {
    assertEquals(Seq(Seq(1001, 3), Seq(1002, 4)),
      mine(TestApp.rpc(PIEZOMETER_DIAGNOSTIC_LINK_MATERIAL_ALL_READ, Json.obj()), "codeDiagnostic", "materialType"))
    assertEquals(Seq(Seq(1001, 7)),
      mine(TestApp.rpc(PIEZOMETER_DIAGNOSTIC_LINK_EVENT_TYPE_ALL_READ, Json.obj()), "codeDiagnostic", "eventType"))
  }

  @Test def solutionsAndProblemSolutions(): Unit = {
    // managementRule carries the regledegestion column, seeded as R1.
    val sol = TestApp.rpc(PIEZOMETER_SOLUTION_ALL_READ, Json.obj()).as[Seq[JsObject]].filter(s => (s \ "codeSolution").as[Int] == 1001)
    assertEquals(Seq(("Changer capteur", "R1")), sol.map(s => ((s \ "description").as[String], (s \ "managementRule").as[String])))
    assertEquals(Seq(Seq(1001, 1001), Seq(1002, 1001)),
      mine(TestApp.rpc(PIEZOMETER_PROBLEM_SOLUTION_ALL_READ, Json.obj()), "codeProblem", "codeSolution"))
  }

  @Test def actionsOfOneEvent(): Unit = {
    // Station 1001, event 2 holds only intervention 1002, and that intervention was seeded with
    // diagnostic 1002.
    val res = TestApp.rpc(PIEZOMETER_SOLUTION_READ, Json.obj("piezometerId" -> 1001, "eventId" -> 2)).as[Seq[JsObject]]
    assertEquals(Seq((1002, 1002)), res.map(a => ((a \ "actionId").as[Int], (a \ "diagnosticCode").as[Int])))
  }

  @Test def actionsOfOnePiezometer(): Unit = {
    // This reads all of station 1001's interventions across its events, so 1003, which is on
    // station 1002, is excluded. Only 1001 was seeded with a value; asOpt gives None for the null
    // one.
    val res = TestApp.rpc(PIEZOMETER_ACTION_ALL_READ, Json.obj("id" -> 1001)).as[Seq[JsObject]]
    assertEquals(Set(1001, 1002), res.map(a => (a \ "actionId").as[Int]).toSet)
    assertEquals(Some(2.5), res.find(a => (a \ "actionId").as[Int] == 1001).flatMap(a => (a \ "value").asOpt[Double]))
  }

  @Test def actionsOfAllEvents(): Unit =
    // The triples are (intervention, station, event): 1003 sits on station 1002, event 1, and the
    // others on station 1001.
    assertEquals(Seq(Seq(1001, 1001, 1), Seq(1002, 1001, 2), Seq(1003, 1002, 1)),
      mine(TestApp.rpc(PIEZOMETER_EVENTS_ACTION_ALL_READ, Json.obj()), "actionId", "piezometerCode", "eventCode"))

  @Test def badRequests(): Unit = {
    // A body without eventId, or with a string id, yields an {error: 400} object rather than a
    // thrown failure.
    assertEquals(Json.obj("error" -> 400), TestApp.rpc(PIEZOMETER_SOLUTION_READ, Json.obj("piezometerId" -> 1001)))
    assertEquals(Json.obj("error" -> 400), TestApp.rpc(PIEZOMETER_ACTION_ALL_READ, Json.obj("id" -> "x")))
  }

  @Test def defaultSolutionsSeededAtStart(): Unit = {
    // There are 3 + 19 = 22 default codes. Once -114 to -111 are excluded, 18 remain, which the
    // later assertions rely on.
    val defaults = (1 to 3) ++ (-118 to -100)
    val dao = TestApp.app.injector.instanceOf[PiezometerDiagnosticDao]
    // codes is a def, so each use queries the DAO again and sees the latest table state.
    def codes = dao.getAllSolution().map(_.codeSolution).sorted
    // This copies the whole table aside first, because the test empties evt_solutions and the
    // finally block restores it from this copy.
    TestApp.sql("drop table if exists evt_solutions_campdiag;\ncreate table evt_solutions_campdiag as select * from evt_solutions")
    try {
      TestApp.sql("delete from evt_solutions")
      new OnStartupModule()(dao)
      assertEquals(defaults.sorted, codes)
      assertEquals("MESURE_TENSION_TELETRANSMISSION", dao.getAllSolution().find(_.codeSolution == -100).get.managementRule.get)
      // Only -110 is left before seeding again. The next assertion shows that the codes -114 to
      // -111 are then not recreated.
      TestApp.sql("delete from evt_solutions where codesolution <> -110")
      new OnStartupModule()(dao)
      assertEquals(defaults.filterNot(c => c >= -114 && c <= -111).sorted, codes)
      // A third run with the 18 codes already present keeps the count at 18, so seeding adds no
      // duplicates.
      new OnStartupModule()(dao)
      assertEquals(18, codes.size)
    } finally TestApp.sql("delete from evt_solutions;\ninsert into evt_solutions select * from evt_solutions_campdiag;\n" +
      "drop table evt_solutions_campdiag")
  }
}
