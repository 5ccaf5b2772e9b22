/*
 * Unit tests that push one value at a time through the stream stages and check their output,
 * failures and log lines. The run helper wraps the value in a single-element Source, sends it
 * through the given Flow and waits up to ten seconds for the first output, so a stage failure
 * comes back as the exception thrown by Await. All tests share the implicit ActorSystem and
 * materializer from the companion object. The query-builder tests expect names and values
 * percent-encoded in the Cypher text, and the response tests read log events from the system's
 * event stream.
 */
package team.supernova.graphite.reader.event.stream.flow

import akka.Done
import akka.actor.ActorSystem
import akka.event.Logging
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.stream.{ActorMaterializer, Supervision}
import akka.stream.scaladsl.{Flow, Sink, Source}
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test
import team.supernova.graph.messages.GraphiteEvent
import team.supernova.graphite.reader.event.neo4j.model.response.{Data, Results, Row, Rows}
import team.supernova.graphite.reader.stream.{MissingValueException, Neo4JRequestFailed, UnknownMessageType, globalDecider}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class StreamRulesTest {
  import StreamRulesTest._

  private def run[In, Out](in: In, flow: Flow[In, Out, _]): Out = Await.result(Source.single(in).via(flow).runWith(Sink.head), 10.seconds)

  @Test def clusterQueryMergesEncodedNames(): Unit = {
    // The space and apostrophe make the encoding visible: 'a b' becomes 'a%20b' and "dc'1" becomes
    // 'dc%271', while 's1' and '0.5' pass unchanged.
    val event = GraphiteEvent(clusterName = "a b", dataCenterName = "dc'1", serverName = "s1", metricType = "cpuLoad", metricValue = "0.5")
    assertEquals(
      """MERGE (cm:clusterMetric {name: 'cpuLoad'})
        |MERGE (cms:clusterMetrics {name: 'a%20b'})
        |MERGE (cms)-[:HAS_CLMETRIC]->(cm)
        |MERGE (c:cluster {name: 'a%20b'})
        |MERGE (c)-[:HAS_CLMETRICS]->(cms)
        |MERGE (n:node {name: 's1'})
        |MERGE (c)-[:HAS_HOST]->(n)
        |MERGE (dc:dc {name: 'dc%271'})
        |MERGE (n)-[:IS_HOSTED_IN]->(dc)
        |SET cm.value = '0.5'""".stripMargin, run(event, ClusterMetricsQueryBuilder(system).flow))
  }

  @Test def keyspaceQueryMergesEncodedNames(): Unit = {
    // A keyspace event needs no data center or server, and the value is encoded too, so '1 ms' is
    // set as '1%20ms'.
    val event = GraphiteEvent(clusterName = "a b", keyspaceName = "ks", metricType = "readLatency", metricValue = "1 ms")
    assertEquals(
      """MERGE (km:keyspaceMetric {name: 'readLatency'})
        |MERGE (kms:keyspaceMetrics {name: 'ks'})
        |MERGE (kms)-[:HAS_METRIC]->(km)
        |MERGE (c:cluster {name: 'a%20b'})
        |MERGE (c)-[:HAS_METRICS]->(kms)
        |SET km.value = '1%20ms'""".stripMargin, run(event, KeyspaceMetricsQueryBuilder(system).flow))
  }

  @Test def buildersReportTheFirstEmptyMandatoryField(): Unit = {
    // dataCenterName, keyspaceName and metricValue stay empty, so each builder fails on the first
    // empty field it needs: the cluster builder reports dataCenterName before metricValue.
    val event = GraphiteEvent(clusterName = "c", serverName = "s", metricType = "cpuLoad")
    def missing(flow: Flow[GraphiteEvent, String, _]) = Try(run(event, flow)) match {
      // The backquoted pattern requires the exception to carry an event equal to the input; any
      // other outcome becomes its toString so the failed assertion shows it.
      case Failure(MissingValueException(field, `event`)) => field
      case other => other.toString
    }
    assertEquals("dataCenterName", missing(ClusterMetricsQueryBuilder(system).flow))
    assertEquals("keyspaceName", missing(KeyspaceMetricsQueryBuilder(system).flow))
  }

  @Test def resultsFlattenEveryRow(): Unit = {
    val (a, b, c) = (Row("a", "1"), Row("b", "2"), Row("c", "3"))
    // Data(Nil) adds nothing, and rows keep Data order, then Rows order within each Data.
    assertEquals(List(a, b, c), Results(List(Data(List(Rows(List(a, b)))), Data(Nil), Data(List(Rows(List(c)))))).rows)
    assertEquals(Nil, Results(Nil).rows)
  }

  @Test def globalDeciderResumesOnlyUnknownMessageTypes(): Unit = {
    // Resume drops the failing element and keeps the stream running, while a plain
    // RuntimeException stops it.
    assertEquals(Supervision.Resume, globalDecider(UnknownMessageType()))
    assertEquals(Supervision.Stop, globalDecider(new RuntimeException))
  }

  @Test def responseBodiesAreLoggedLineByLine(): Unit = {
    val logs = TestProbe()(system)
    // Subscribing before any flow runs means no log event is missed.
    system.eventStream.subscribe(logs.ref, classOf[Logging.LogEvent])
    val processor = ResponseProcessorFlow(system)
    // The newline inside the first message is gone from the logged text, as the expected
    // 'badstatement' shows, and the two errors are logged in array order.
    val errors = """{"results":[],"errors":[{"code":"A","message":"bad\nstatement"},{"code":"B","message":"again"}]}"""
    assertEquals(Done, run(errors -> "q", processor.error))
    val rows = """{"results":[{"columns":["m"],"data":[{"row":[{"name":"cpuLoad","value":"0.5"}]}]}],"errors":[]}"""
    assertEquals(Done, run(rows -> "q", processor.success))
    // fishForMessage consumes events until one has the requested level, so the two ErrorLevel
    // calls read the errors in order and the info line is then found among the rest.
    def logged(level: Logging.LogLevel) = logs.fishForMessage() { case e: Logging.LogEvent => e.level == level }.asInstanceOf[Logging.LogEvent].message
    assertEquals("failed query with the following error - 'badstatement'. query = 'q'", logged(Logging.ErrorLevel))
    assertEquals("failed query with the following error - 'again'. query = 'q'", logged(Logging.ErrorLevel))
    assertEquals("updated value of metric 'cpuLoad' to value '0.5'", logged(Logging.InfoLevel))
  }

  @Test def failedRequestsBecomeNeo4JRequestFailed(): Unit = {
    val processor = ResponseProcessorFlow(system)
    // A completed response with a non-success status is emitted as a Neo4JRequestFailed value
    // carrying the code; a failed request instead fails the flow with Neo4JRequestFailed holding
    // the cause and no status.
    assertEquals(Neo4JRequestFailed(Some(404), "q"), run((Success(HttpResponse(StatusCodes.NotFound)), "q"), processor.flow))
    val refused = new RuntimeException("connection refused")
    assertEquals(Failure(Neo4JRequestFailed(query = "q", ex = Some(refused))), Try(run((Failure(refused), "q"), processor.flow)))
  }
}

object StreamRulesTest {
  /**
   * ActorMaterializer() takes this implicit system, so system must be initialised before
   * materializer.
   */
  implicit val system: ActorSystem = ActorSystem("stream-rules-test")
  implicit val materializer: ActorMaterializer = ActorMaterializer()
}
