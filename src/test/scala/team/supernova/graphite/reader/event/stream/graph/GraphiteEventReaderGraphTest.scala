/*
 * Integration tests that write serialized GraphiteEvents to Kafka, run the reader graph or the
 * whole app, and then check the Neo4j graph through Cypher and the group's committed offset.
 * newSystem builds an ActorSystem whose config points the reader at the test's topic and group and
 * records it for the @After method to terminate; run materializes GraphiteEventReaderGraph with
 * globalDecider as supervision and the given sink on its Done output. produce wraps each event in
 * a RawEvent and waits for each send, committed reads partition 0's offset for the group, and
 * cypher in the companion queries Neo4j with the program's own connection settings. Names built
 * from the nanoTime id keep data from separate runs apart in the shared database.
 */
package team.supernova.graphite.reader.event.stream.graph

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.{Base64, Properties}

import akka.Done
import akka.actor.ActorSystem
import akka.event.Logging
import akka.stream.{ActorMaterializer, ActorMaterializerSettings}
import akka.stream.scaladsl.{Flow, Keep, Sink}
import akka.testkit.TestProbe
import com.typesafe.config.ConfigFactory
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._
import org.junit.Assert._
import org.junit.{After, Test}
import team.supernova.graph.messages.{GraphiteEvent, RawEvent}
import team.supernova.graphite.reader.event.GraphiteEventReaderApp
import team.supernova.graphite.reader.event.stream.flow.StorageFlow
import team.supernova.graphite.reader.stream.{UnknownMessageType, globalDecider}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Try

/**
 * Runs the graph as GraphiteEventReaderApp does, or the app itself, against the Kafka and Neo4j that
 * stubs/start-servers.sh starts; each test has its own topic and consumer group.
 */
class GraphiteEventReaderGraphTest {
  import GraphiteEventReaderGraphTest._

  /**
   * Also put into cluster, server and data-center names and metric values, so queries match only
   * this test's nodes.
   */
  private val id = System.nanoTime.toString
  private val topic = s"graphite-events-$id"
  /**
   * Every ActorSystem a test starts, the app's included, newest first, so stop can terminate them
   * all.
   */
  private var systems = List.empty[ActorSystem]

  private def newSystem(settings: String = ""): ActorSystem = {
    // Extra settings come after the topic and group and can override any key, as
    // neo4jErrorStatusFailsTheStream does with the context path.
    systems ::= ActorSystem("graph-test", ConfigFactory.parseString(
      s"""hubble.reader.event.graphite.kafka { topic = "$topic", group.id = "$topic" }
         |$settings""".stripMargin).withFallback(config))
    systems.head
  }

  /**
   * The returned Future is the sink's materialized value, so it completes when the sink finishes
   * and fails when the stream fails.
   */
  private def run(sink: Sink[Done, Future[Done]], system: ActorSystem = newSystem()): Future[Done] =
    GraphiteEventReaderGraph(system).flow(sink)
      .run()(ActorMaterializer(ActorMaterializerSettings(system).withSupervisionStrategy(globalDecider))(system))

  /**
   * Await.ready waits up to the timeout for each system but does not fail the test if termination
   * fails.
   */
  @After def stop(): Unit = systems.foreach(system => Await.ready(system.terminate(), timeout))

  /**
   * Completes on the first Done the graph emits and then cancels the stream, so a run ends after
   * one processed event.
   */
  private val firstCommit = Flow[Done].take(1).toMat(Sink.ignore)(Keep.right)

  private def produce(events: GraphiteEvent*): Unit = {
    val producer = new KafkaProducer[Array[Byte], Array[Byte]](kafkaProperties, new ByteArraySerializer, new ByteArraySerializer)
    // get() blocks on each send, so all events are in the topic, in order, before the graph
    // starts; records carry no key.
    events.foreach(e => producer.send(new ProducerRecord(topic, RawEvent(e.toByteString).toByteArray)).get())
    producer.close()
  }

  private def committed(): Long = {
    val admin = AdminClient.create(kafkaProperties)
    // Only partition 0 is read; -1 means the group has no offset there. The committed offset is
    // the next one to read, so 1 means the first record is committed.
    try Option(admin.listConsumerGroupOffsets(topic).partitionsToOffsetAndMetadata.get.get(new TopicPartition(topic, 0))).fold(-1L)(_.offset)
    finally admin.close()
  }

  private def clusterEvent(cluster: String) =
    GraphiteEvent(clusterName = cluster, dataCenterName = s"dc$id", serverName = s"s$id", metricType = "cpuLoad", metricValue = id)

  /**
   * Gives one row of server name, data-center name and metric value per matching path; the cluster
   * name is also the clusterMetrics name, as the builder merges both with the same name.
   */
  private def clusterMetrics(cluster: String) = cypher(
    """MATCH (c:cluster {name: $c})-[:HAS_HOST]->(n:node)-[:IS_HOSTED_IN]->(dc:dc),
      |(c)-[:HAS_CLMETRICS]->(:clusterMetrics {name: $c})-[:HAS_CLMETRIC]->(cm:clusterMetric {name: $m})
      |RETURN n.name, dc.name, cm.value""".stripMargin, "c" -> cluster, "m" -> "cpuLoad")

  @Test def clusterMetricIsMergedAndCommitted(): Unit = {
    produce(clusterEvent(s"c$id"))
    // Neo4j and the commit are checked only after the first event has come through the graph.
    assertEquals(Done, Await.result(run(firstCommit), timeout))
    assertEquals(List(List(s"s$id", s"dc$id", id)), clusterMetrics(s"c$id"))
    assertEquals(1L, committed())
  }

  @Test def keyspaceMetricIsMergedAndCommitted(): Unit = {
    produce(GraphiteEvent(clusterName = s"c$id", keyspaceName = s"k$id", metricType = "readLatency", metricValue = id))
    assertEquals(Done, Await.result(run(firstCommit), timeout))
    assertEquals(List(List(id)), cypher(
      """MATCH (:cluster {name: $c})-[:HAS_METRICS]->(:keyspaceMetrics {name: $k})-[:HAS_METRIC]->(km:keyspaceMetric {name: $m})
        |RETURN km.value""".stripMargin, "c" -> s"c$id", "k" -> s"k$id", "m" -> "readLatency"))
    assertEquals(1L, committed())
  }

  /**
   * Polls every 200 ms until the offset reaches the target or the timeout runs out, then asserts
   * the exact value, so overshooting also fails.
   */
  private def awaitCommitted(offset: Long): Unit = {
    val deadline = timeout.fromNow
    // a new broker answers "not the coordinator" until its offsets topic is ready
    while (Try(committed()).getOrElse(-1L) < offset && deadline.hasTimeLeft) Thread.sleep(200)
    assertEquals(offset, committed())
  }

  @Test def eventWithEmptyFieldIsCommittedAndTheAppGoesOn(): Unit = {
    produce(clusterEvent(s"good$id"))
    // The app loads its own config, so topic and group go in as system properties, which
    // ConfigFactory.load ranks above application config; invalidateCaches makes the next load see
    // them.
    sys.props ++= Seq("hubble.reader.event.graphite.kafka.topic" -> topic, "hubble.reader.event.graphite.kafka.group.id" -> topic)
    ConfigFactory.invalidateCaches()
    // main returns while the app keeps running in its own actor system, which is added to systems
    // so stop terminates it.
    GraphiteEventReaderApp.main(Array.empty)
    systems ::= GraphiteEventReaderApp.actorSystem
    awaitCommitted(1)
    // Offsets run good 0, bad 1, next 2, so reaching 3 shows the bad event was committed anyway
    // and the one after it was still processed.
    produce(clusterEvent(s"bad$id").withServerName(""), clusterEvent(s"next$id"))
    awaitCommitted(3)
    assertEquals(1, clusterMetrics(s"good$id").size)
    // No node exists for the bad cluster, so nothing of its query was written.
    assertEquals(Nil, cypher("MATCH (c:cluster {name: $c}) RETURN c.name", "c" -> s"bad$id"))
    assertEquals(1, clusterMetrics(s"next$id").size)
  }

  @Test def unknownMetricTypeFailsTheStream(): Unit = {
    // The graph is expected to reject this metric type and fail the run with UnknownMessageType.
    produce(clusterEvent(s"c$id").withMetricType("noSuchMetric"))
    assertThrows(classOf[UnknownMessageType], () => Await.result(run(Sink.ignore), timeout))
  }

  @Test def statementErrorsAreLoggedAndCommitted(): Unit = {
    // an indexed value that is too long for its index makes Neo4j answer 200 with an error
    cypher("CREATE INDEX ON :keyspaceMetrics(name)")
    // The finally drops the index even if an assertion fails, so it does not affect later tests
    // sharing the database.
    try {
      // Waits for the index to be online so the long value actually hits it.
      cypher("CALL db.awaitIndexes()")
      // The 4040-character keyspace name becomes the indexed keyspaceMetrics name.
      produce(GraphiteEvent(clusterName = s"c$id", keyspaceName = "k" * 4040, metricType = "readLatency", metricValue = id))
      val system = newSystem()
      val errors = TestProbe()(system)
      // Subscribed before run so the error is not missed; only Logging.Error events reach the
      // probe.
      system.eventStream.subscribe(errors.ref, classOf[Logging.Error])
      assertEquals(Done, Await.result(run(firstCommit, system), timeout))
      assertTrue(errors.expectMsgType[Logging.Error].message.toString.startsWith("failed query with the following error - 'Property value size"))
      // Despite the statement error the offset still moves to 1.
      assertEquals(1L, committed())
    } finally cypher("DROP INDEX ON :keyspaceMetrics(name)")
  }

  @Test def neo4jErrorStatusFailsTheStream(): Unit = {
    produce(clusterEvent(s"c$id"))
    val failed = assertThrows(classOf[RuntimeException], () =>
      Await.result(run(Sink.ignore, newSystem("hubble.reader.event.graphite.neo4j.context.path = no/such/path")), timeout))
    assertTrue(failed.getMessage, failed.getMessage.endsWith("Neo4JRequestFailed"))
  }
}

object GraphiteEventReaderGraphTest {
  /**
   * Needed by extract in cypher.
   */
  implicit val formats: Formats = DefaultFormats
  val timeout: FiniteDuration = 60.seconds
  /**
   * Base config for every test system; newSystem layers each test's topic and group over it.
   */
  val config = ConfigFactory.load()
  private val settings = config.getConfig("hubble.reader.event.graphite")

  /**
   * Only bootstrap.servers is set, enough for both the producer and AdminClient here since the
   * serializers go to the producer directly.
   */
  val kafkaProperties = new Properties()
  kafkaProperties.put("bootstrap.servers", s"${settings.getString("kafka.host")}:${settings.getString("kafka.port")}")

  /** Neo4j's address, credentials and keystore, as the program reads them */
  private lazy val storage = StorageFlow(ActorSystem("neo4j-client"))
  /**
   * Lazy, so the extra actor system and HTTP client start only when cypher is first called.
   */
  private lazy val neo4j = HttpClient.newBuilder.sslContext(storage.sslContext).build

  /** Runs one statement with its parameters over Neo4j's HTTP API and gives the rows. */
  def cypher(statement: String, parameters: (String, String)*): List[List[String]] = {
    // One statement in the statements array, parameters as a string map, e.g.
    // {"statements":[{"statement":"...","parameters":{"c":"c1"}}]}.
    val body = compact(render("statements" -> List(("statement" -> statement) ~ ("parameters" -> parameters.toMap))))
    val credentials = s"${storage.username}:${storage.userPassword}"
    // Basic authentication with the program's username and password; the body is parsed as JSON.
    val response = parse(neo4j.send(HttpRequest.newBuilder(URI.create(
      s"https://${storage.neo4jHost}:${storage.neo4jPort}${storage.partialUrl}"))
      .header("Authorization", "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build, HttpResponse.BodyHandlers.ofString).body)
    // Any reported error fails the test here, so callers only get rows from a successful
    // statement.
    assertEquals(JArray(Nil), response \ "errors")
    (response \ "results" \ "data" \ "row").extract[List[List[String]]]
  }
}
