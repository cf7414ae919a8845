/*
 * Exercises the piezometer event RPC endpoints against data in the 2000–2999 range: listing,
 * filtering, single reads, create, update and delete, the diagnostic variants, cause
 * interventions, replacement actions, social publication and mail sending. seed clears that range
 * in eleven tables, then inserts stations, events, interventions, contributors, sensors and their
 * situations, plus the application parameters that mail rendering reads. The helpers wrap
 * TestApp.rpc with a default user and module, run one-column SQL checks, build event bodies, and
 * capture the messages a broker topic receives while an action runs. All tests share the seeded
 * rows and some of them change those rows, so a few assertions set aside the event that the delete
 * test removes.
 */
package areas

import java.nio.charset.StandardCharsets.UTF_8

import anorm.SQL
import anorm.SqlParser.scalar
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.api.constant.{CmsRouting, MailRouting}
import fr.aquasys.rabbitmq.api.{Rabbit, RoutingStore}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.Json.{arr, obj}
import play.api.libs.json.{JsObject, JsValue, Json}
import standins.ReferentialStandIn
import support.TestApp

/** Station 2001 events: 2001 S (facebook), 2002 C (mail), 2003 P (deleted), 2004 (update, causes), 2005, 2006 (diagnostics). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EventsTest {
  /**
   * Codes are read as Double and then truncated, so both 2001 and 2001.0 are accepted. Only rows
   * whose station code divides to 2 are kept (2999 / 1000 = 2, 1001 / 1000 = 1). A Set makes the
   * comparison independent of order and duplicates.
   */
  private def numbers(js: JsValue, station: String = "code", number: String = "number"): Set[(Int, Int)] = js.as[Seq[JsObject]]
    .map(o => ((o \ station).as[Double].toInt, (o \ number).as[Double].toInt)).filter(_._1 / 1000 == 2).toSet
  /**
   * By default the call runs as admin in module PIEZO. The diagnostic tests pass module QAPTYS
   * instead.
   */
  private def rpc(key: String, body: JsValue, user: String = "admin", module: String = "PIEZO") = TestApp.rpc(key, body, user, module)
  /**
   * Runs raw SQL on the test database and parses a single scalar column per row, decoding it as T
   * through the implicit anorm Column.
   */
  private def query[T](sql: String)(implicit p: anorm.Column[T]): List[T] =
    TestApp.database.withConnection(implicit c => SQL(sql).as(scalar[T].*))
  /**
   * Builds an update body for station 2001, event n, sent by the given user. The extra fields are
   * merged after the defaults, so with Play's ++ a repeated key such as date takes the extra
   * value.
   */
  private def ev(n: Int, extra: (String, Json.JsValueWrapper)*) =
    obj("event" -> (obj("code" -> 2001, "number" -> n, "date" -> "2021-03-03T00:00:00Z") ++ obj(extra: _*)), "user" -> "bob")

  /** The messages published on a topic while `action` runs. */
  private def onTopic(key: String)(action: => Unit): Seq[JsValue] = {
    // Each capture opens its own channel and closes it in finally, even when the action's
    // assertion fails.
    val channel = Rabbit.connect().createChannel()
    try {
      // A server-named queue is declared and bound before the action runs. Messages published
      // earlier would never reach it.
      val queue = channel.queueDeclare().getQueue
      channel.queueBind(queue, RoutingStore.TOPIC_EXCHANGE, key)
      action
      // Publishing is asynchronous, so the test waits half a second. Messages that arrive later
      // than that are not collected.
      Thread.sleep(500)
      // With autoAck set, basicGet returns null once the queue is empty, which ends takeWhile.
      // toList drains the queue before the channel closes.
      Iterator.continually(channel.basicGet(queue, true)).takeWhile(_ != null).map(r => Json.parse(new String(r.getBody, UTF_8))).toList
    } finally channel.close()
  }

  @BeforeAll def seed(): Unit = {
    // Each "table column" pair becomes a delete over 2000–2999, run in list order with piezometres
    // last. Event 2999 is seeded under station 2999, which has no piezometres row; the error tests
    // use this. The intervention id is max + 1 so it cannot clash with existing ids. The
    // parameters use on conflict update, so reruns overwrite them. Event 2002's comment and
    // station 2001's name contain HTML-special characters for the escaping checks.
    TestApp.sql(
      Seq("evenements codepiezometre", "evt_interventions codepiezometre", "evt_lien_intervention idstation", "evt_solutions codesolution",
        "evt_interventions_diagnostic codediagnostic", "mat_capteurs_situations codesite", "mat_capteurs idcapteur", "intervenants codeintervenant",
        "lien_piezo_intervenants codepiezometre", "lien_piezo_reseaux codepiezometre", "piezometres codepiezometre").map(_.split(' '))
        .map(t => s"delete from ${t(0)} where ${t(1)} between 2000 and 2999;\n").mkString +
      """insert into piezometres (codepiezometre, codebss, nom) values (2001, 'BSS2001', 'Puits <A&B>'), (2002, 'BSS2002', null),
        | (2003, 'BSS2003', null), (2004, 'BSS2004', null), (2005, 'BSS2005', null);
        |insert into evenements (codepiezometre, numero, dateevenement, heureevenement, type, commentaires, codecampagne, loginmaj) values
        | (2001, 2001, '2021-03-03', null, 'S', 'Pump changed', 2001, null), (2001, 2002, '2021-06-01 08:30:00', null, 'C',
        | '<b>"Tom" & ''Jerry''</b>', null, 'bob'), (2001, 2003, '2021-01-10', '1970-01-01 14:05:30', 'P', null, null, null),
        | (2001, 2004, '2021-02-01', null, 'C', 'old', null, null), (2001, 2005, '2021-04-01', '1970-01-01 10:00:00', 'G', null, null, null),
        | (2001, 2006, '2021-05-01', null, 'M', null, null, null), (2002, 2001, '2021-03-03', null, 'S', 'x', null, null),
        | (2003, 2001, '2021-03-03', null, 'S', 'y', null, null),
        | (2999, 2001, '2021-03-03', null, 'C', null, null, null);
        |insert into evt_interventions select 2001, 2001, coalesce(max(idintervention), 0) + 1, 2001, 2001 from evt_interventions;
        |insert into intervenants values (2001, 'FaceBook'), (2002, 'Other');
        |insert into lien_piezo_intervenants (codepiezometre, codeintervenant, referenceinterne, typeintervenant) values (2001, 2002, 'r', 2001),
        | (2001, 2001, 'loc-2001', null), (2002, 2001, null, null), (2003, 2002, 'r', null);
        |insert into lien_piezo_reseaux values (2001, 2001, null, null);
        |insert into evt_interventions_diagnostic values (2001, 'PREVENTIF', 2001), (2002, 'PREVENTIF', 2001), (2003, 'CURATIF', 2001);
        |insert into evt_solutions (codesolution, regledegestion) values (2001, 'REMPLACEMENT_PILES_CAPTEUR'), (2002, 'AUTRE');
        |insert into evt_lien_intervention values (2001, 'PREVENTIF', 2001, 2001);
        |insert into mat_capteurs values (2001, 2001, 2002, 2003);
        |insert into mat_capteurs_situations values (2001, 2001, 1, 2001, null), (2001, 2001, 1, 2002, '2021-01-10 14:05:30'),
        | (2002, 2001, 1, 2003, null), (2003, 2002, 1, 2001, '2021-01-10 14:05:30');
        |insert into parametres values ('applicationName', 'Piezo'), ('supportMailAddress', 'help@example.org'), ('companyAddress', 'Here'),
        | ('supportPhoneNumber', '0102'), ('contributorTypeAdministrator', '2001') on conflict (identifiant) do update set valeur = excluded.valeur""".stripMargin)
    ReferentialStandIn.start(TestApp.database)
  }

  @Test def allEventsByType(): Unit = {
    // Filtering on type S returns one seeded event on each of stations 2001–2003. stationCode is
    // the codebss of the station row.
    val res = rpc(PIEZOMETER_EVENTS_ALL_READ, obj("eventTypes" -> Seq("S"))).as[Seq[JsObject]]
    assertEquals(Set((2001, 2001, "BSS2001"), (2002, 2001, "BSS2002"), (2003, 2001, "BSS2003")), res.map(o => ((o \ "code").as[Int],
      (o \ "number").as[Int], (o \ "stationCode").as[String])).filter(_._1 / 1000 == 2).toSet)
    // Without eventTypes, the list also includes type C events such as 2002.
    assertTrue(numbers(rpc(PIEZOMETER_EVENTS_ALL_READ, obj())).contains((2001, 2002)))
  }

  @Test def interventionEventsFiltered(): Unit = {
    // The stations are fixed to 2001 and 2002, and each call merges its own filters onto that
    // body. This endpoint names its fields piezometer and id.
    def ids(filters: (String, Json.JsValueWrapper)*) = numbers(rpc(PIEZOMETER_INTERVENTION_EVENTS_ALL_READ,
      obj("stations" -> Seq(2001, 2002)) ++ obj(filters: _*)), "piezometer", "id")
    // Only event 2001 has a seeded cause-intervention link (PREVENTIF, 2001).
    assertEquals(Set((2001, 2001)), ids("causeInterventions" -> arr(obj("type" -> "PREVENTIF", "code" -> 2001))))
    // Event 2001 is the only one with campaign 2001 and also carries the seeded intervention with
    // diagnostic 2001.
    assertEquals(Set((2001, 2001)), ids("diagnostics" -> Seq(2001), "campaigns" -> Seq(2001)))
    // Events 2001 and 2002 are the ones tied to sensor situations on station 2001, so material
    // filters return exactly those two.
    assertEquals(Set((2001, 2001), (2001, 2002)), ids("materialType" -> obj("type" -> "SENSOR", "code" -> 2001), "manufacturer" -> 2002))
    assertEquals(Set((2001, 2001), (2001, 2002)), ids("networks" -> Seq(2001), "administrators" -> Seq(2002), "provider" -> 2003))
    // Only events 2002, 2005 and 2006 of station 2001 fall between the start and end dates.
    assertEquals(Set((2001, 2002), (2001, 2005), (2001, 2006)), ids("startDate" -> "2021-04-01T00:00:00Z", "endDate" -> "2021-06-30T00:00:00Z"))
    val first = rpc(PIEZOMETER_INTERVENTION_EVENTS_ALL_READ, obj("stations" -> Seq(2001), "eventTypes" -> Seq("S"))).as[Seq[JsObject]]
    // Interventions come back as "type:code" strings and diagnostics as "code:code" strings, one
    // list per event.
    assertEquals(Seq((Seq("PREVENTIF:2001"), Seq("2001:2001"))), first.map(o => ((o \ "interventions").as[Seq[String]], (o \ "diagnostics").as[Seq[String]])))
  }

  @Test def eventsOfStation(): Unit =
    // Event 2003 is subtracted because the delete test may already have removed it, and both
    // outcomes must pass.
    assertEquals(Set(2001, 2002, 2004, 2005, 2006).map((2001, _)), numbers(rpc(PIEZOMETER_EVENT_ALL_READ, obj("id" -> 2001))) - ((2001, 2003)))

  @Test def oneEvent(): Unit =
    assertEquals("Pump changed", (rpc(PIEZOMETER_EVENT_READ, obj("piezometerId" -> 2001, "eventId" -> 2001)) \ "comment").as[String])

  @Test def createEvent(): Unit = {
    // The date is epoch milliseconds here, while ev uses an ISO string. eventId comes back as the
    // next number for station 2004, which had no events, so it is 1. loginmaj takes the body's
    // user, not the call's user.
    val res = rpc(PIEZOMETER_EVENT_CREATE, obj("event" -> obj("code" -> 2004, "date" -> 1614729600000L,
      "eventType" -> "C", "comment" -> "new"), "user" -> "alice"), user = "header")
    assertEquals(1, (res \ "eventId").as[Double].toInt)
    assertEquals(List("new alice"), query[String]("select commentaires || ' ' || loginmaj from evenements where codepiezometre = 2004"))
  }

  @Test def updateEvent(): Unit = {
    // The update reply reports success as 200 under the key error.
    assertEquals(200, (rpc(PIEZOMETER_EVENT_UPDATE, ev(2004, "comment" -> "new", "eventType" -> "C")) \ "error").as[Int])
    assertEquals(List("new bob"), query[String]("select commentaires || ' ' || loginmaj from evenements where codepiezometre = 2001 and numero = 2004"))
  }

  @Test def deleteEventRollsBackSituations(): Unit = {
    // The reply counts one deleted row. The checks cover both the station whose event is removed
    // and another site with a situation ending at the same time, so a rollback applied to every
    // situation with that end time would fail.
    val res = rpc(PIEZOMETER_EVENT_DELETE, obj("piezometerId" -> 2001, "eventId" -> 2003))
    assertEquals(obj("update" -> 0, "insert" -> 0, "delete" -> 1), res)
    assertEquals(List("2001 null", "2002 null"), query[String](
      "select codeevenement || ' ' || coalesce(datefinsituation::text, 'null') from mat_capteurs_situations where codesite = 2001 order by 1"))
    assertEquals(List("2021-01-10 14:05:30"), query[String]("select coalesce(datefinsituation::text, 'null') from mat_capteurs_situations where codesite = 2002"))
  }

  @Test def createWithDiagnosticLinksPreventiveInterventions(): Unit = {
    // The diagnostic create body nests the event under event.event. Linking diagnostic 2001 leaves
    // two intervention links, 2001 and 2002, on station 2005, and the stored intervention keeps
    // solution 2002.
    val res = rpc(PIEZOMETER_EVENT_DIAGNOSTIC_CREATE, obj("user" -> "bob", "event" -> obj(
      "event" -> obj("code" -> 2005, "date" -> 1614729600000L, "eventType" -> "G"),
      "diagnostics" -> arr(obj("diagnosticCode" -> 2001, "solutionCode" -> 2002, "value" -> 1.5)))), module = "QAPTYS")
    assertEquals(1, (res \ "eventId").as[Double].toInt)
    assertEquals(List(2001, 2002), query[Int]("select codeintervention from evt_lien_intervention where idstation = 2005 order by 1"))
    assertEquals(List(2002), query[Int]("select codesolution from evt_interventions where codepiezometre = 2005"))
  }

  @Test def updateWithDiagnosticReplacesInterventions(): Unit = {
    // The inner event is taken from ev so the update body has the same shape as a plain update.
    // eventId comes back as an integer here, and the link set is replaced by the single code 2003.
    val res = rpc(PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE, obj("eventId" -> 2006, "user" -> "bob", "event" -> obj(
      "event" -> (ev(2006, "eventType" -> "M", "date" -> "2021-05-01T00:00:00Z") \ "event").get, "diagnostics" -> arr(obj("diagnosticCode" -> 2001, "solutionCode" -> 2002)))),
      module = "QAPTYS")
    assertEquals(2006, (res \ "eventId").as[Int])
    assertEquals(List(2003), query[Int]("select codeintervention from evt_lien_intervention where idstation = 2001 and idevenement = 2006"))
    assertEquals(List("2021-05-01 00:00:00 M"), query[String]("select dateevenement || ' ' || type from evenements where codepiezometre = 2001 and numero = 2006"))
  }

  @Test def replacementActionsBeforeDate(): Unit = {
    // Event 2001 carries the intervention with solution 2001, whose management rule is
    // REMPLACEMENT_PILES_CAPTEUR. Reading a day after that event returns the rule, and reading a
    // day before it returns nothing.
    val read = (date: String) => rpc(PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ,
      obj("piezometerId" -> 2001, "date" -> org.joda.time.DateTime.parse(date).getMillis)).as[Seq[JsObject]]
    assertEquals(Seq("REMPLACEMENT_PILES_CAPTEUR"), read("2021-03-04T00:00:00Z").map(a => (a \ "action").as[String]))
    assertEquals(Nil, read("2021-03-02T00:00:00Z"))
  }

  @Test def eventsToClose(): Unit =
    // Event 2003 is removed from the result for the same reason as in eventsOfStation.
    assertEquals(Set((2001, 2001), (2002, 2001), (2003, 2001)), numbers(rpc(PIEZOMETER_EVENT_TO_CLOSE, obj())) -- Set((2001, 2003)))

  @Test def eventsOfCampaign(): Unit =
    // Campaign 2001 is set only on event 2001. This endpoint reports the station as idStation.
    assertEquals(Set((2001, 2001)), numbers(rpc(PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ, obj("id" -> 2001, "user" -> "bob")), "idStation", "id"))

  @Test def publishOnFacebook(): Unit = {
    // The captured messages are filtered to station 2001's locationId so that posts from other
    // runs are ignored. The post content is the formatted event date, a newline, then the comment.
    val posts = onTopic(CmsRouting.FACEBOOK_PUBLISH) {
      assertEquals("Content sent", (rpc(PIEZOMETER_EVENT_FACEBOOK_PUBLISH, obj("user" -> "bob", "code" -> 2001, "number" -> 2001)) \ "message").as[String])
    }.filter(p => (p \ "locationId").as[String] == "loc-2001")
    assertEquals(Seq(obj("user" -> "bob", "content" -> "03/03/2021\nPump changed", "locationId" -> "loc-2001")), posts)
    def publish(code: Int, number: Int) = rpc(PIEZOMETER_EVENT_FACEBOOK_PUBLISH, obj("user" -> "bob", "code" -> code, "number" -> number))
    // Station 2002 has the named contributor linked but with no internal reference. Station 2003
    // has only contributor 2002, so the lookup by name fails. Event 2999 does not exist on station
    // 2001, so the reply is a bare 404.
    assertEquals(obj("error" -> 404, "message" -> "No internalReference defined on contributor 2001 linked to qualito 2002.0"), publish(2002, 2001))
    assertEquals(obj("error" -> 404, "message" -> "No contributor found with name facebook"), publish(2003, 2001))
    assertEquals(obj("error" -> 404), publish(2001, 2999))
  }

  @Test def sendByMailOnePerAddress(): Unit = {
    // One mail is published per address. The filter keeps only this test's recipients.
    val mails = onTopic(MailRouting.MAIL_SEND) {
      assertEquals(200, (rpc(PIEZOMETRY_EVENT_SEND_BY_MAIL, obj("eventId" -> 2002, "stationId" -> 2001,
        "emails" -> Seq("a2001@example.org", "b2001@example.org"))) \ "success").as[Int])
    }.filter(m => (m \ "to").as[String].endsWith("2001@example.org"))
    assertEquals(Seq("a2001@example.org", "b2001@example.org"), mails.map(m => (m \ "to").as[String]).sorted)
    // The subject shows the station name unescaped, while the HTML body below must escape it.
    assertEquals("[Evenement] Commentaire sur la station [BSS2001] Puits <A&B>", (mails.head \ "subject").as[String])
    val html = (mails.head \ "message").as[String]
    Seq("<b>BSS2001</b> - Puits &lt;A&amp;B&gt;", "2021/06/01", "08:30:00", "Commentaire",
      "&lt;b&gt;&quot;Tom&quot; &amp; &#39;Jerry&#39;&lt;/b&gt;", "Auteur :</td><td>bob", ">Piezo</a>", "help@example.org", "Here", "0102")
      .foreach(s => assertTrue(html.contains(s), s))
    // No brace may remain, which catches any template placeholder left unreplaced.
    assertFalse(html.contains("{"), html)
  }

  @Test def causeInterventionsInsertReadDelete(): Unit = {
    val ids = obj("piezoId" -> 2001, "eventId" -> 2004)
    // The eventId and stationId inside each cause are 0, yet the read shows 2004 and 2001, so the
    // ids at the top level of the body are what get stored.
    val cause = (id: Int) => obj("interventionId" -> id, "interventionType" -> "CURATIF", "eventId" -> 0, "stationId" -> 0)
    assertEquals(2, (rpc(PIEZOMETER_CAUSE_INTERVENTION_INSERT, ids ++ obj("causeInterventions" -> Seq(cause(2010), cause(2011)))) \ "insert").as[Int])
    val read = rpc(PIEZOMETER_CAUSE_INTERVENTION_READ, ids).as[Seq[JsObject]]
    assertEquals(Set((2010, 2004, 2001), (2011, 2004, 2001)), read.map(o => ((o \ "interventionId").as[Int], (o \ "eventId").as[Int], (o \ "stationId").as[Int])).toSet)
    assertEquals(2, (rpc(PIEZOMETER_CAUSE_INTERVENTION_DELETE, ids) \ "delete").as[Int])
    assertEquals(Nil, rpc(PIEZOMETER_CAUSE_INTERVENTION_READ, ids).as[Seq[JsObject]])
  }

  @Test def badRequestsAndMissingItems(): Unit = {
    // eventTypes as a number and stations as a string make each of these bodies invalid, so every
    // key must answer 400.
    Seq(PIEZOMETER_EVENT_ALL_READ, PIEZOMETER_EVENT_READ, PIEZOMETER_EVENT_CREATE, PIEZOMETER_EVENT_UPDATE, PIEZOMETER_EVENT_DIAGNOSTIC_CREATE,
      PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE, PIEZOMETER_EVENT_DELETE, PIEZOMETER_EVENT_FACEBOOK_PUBLISH, PIEZOMETRY_EVENT_SEND_BY_MAIL,
      PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ, PIEZOMETER_CAUSE_INTERVENTION_READ, PIEZOMETER_CAUSE_INTERVENTION_INSERT,
      PIEZOMETER_CAUSE_INTERVENTION_DELETE, PIEZOMETER_EVENTS_ALL_READ, PIEZOMETER_INTERVENTION_EVENTS_ALL_READ)
      .foreach(key => assertEquals(400, (rpc(key, obj("eventTypes" -> 1, "stations" -> "x")) \ "error").as[Int], key))
    // The campaign read answers 500 for an empty body, while the other keys answer 400.
    assertEquals(500, (rpc(PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ, obj()) \ "error").as[Int])
    assertEquals(404, (rpc(PIEZOMETER_EVENT_UPDATE, ev(2999)) \ "error").as[Int])
    // Event 2999 does not exist on station 2001, so the diagnostic update answers 404 even with an
    // empty diagnostics list.
    assertEquals(404, (rpc(PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE, obj("eventId" -> 2999, "user" -> "bob",
      "event" -> obj("event" -> (ev(2999) \ "event").get, "diagnostics" -> arr()))) \ "error").as[Int])
    val mail = (event: Int, station: Int) => rpc(PIEZOMETRY_EVENT_SEND_BY_MAIL, obj("eventId" -> event, "stationId" -> station, "emails" -> Seq("x")))
    // Mailing fails with 404 both for an unknown event on a real station and for an unknown
    // station.
    assertEquals(Seq(404, 404), Seq(mail(2999, 2001), mail(2001, 2999)).map(r => (r \ "error").as[Int]))
  }
}
