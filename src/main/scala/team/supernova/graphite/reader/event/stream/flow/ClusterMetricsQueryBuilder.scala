/*
 * Turns each GraphiteEvent into a Cypher statement that records a cluster-level metric value in a
 * graph. The flow runs two map stages in order. The first requires server, data center, cluster,
 * metric type and metric value to be non-empty and throws MissingValueException otherwise, which
 * fails the stream unless a supervision strategy decides differently. The second URI-encodes those
 * five fields and interpolates them into a MERGE/SET query string.
 */
package team.supernova.graphite.reader.event.stream.flow

import akka.NotUsed
import akka.actor.ActorSystem
import akka.event.{Logging, LoggingAdapter}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Flow
import com.trueaccord.scalapb.TextFormat.printToSingleLineUnicodeString
import org.owasp.encoder.Encode
import team.supernova.graph.messages.GraphiteEvent
import team.supernova.graphite.reader.stream.MissingValueException

class ClusterMetricsQueryBuilder(actorSystem: ActorSystem) {

  implicit val system: ActorSystem = actorSystem
  implicit val materializer: ActorMaterializer = ActorMaterializer.create(system)

  private val log: LoggingAdapter = Logging.getLogger(system, this)

  /**
   * Read from config at construction, and getStringList throws if the key is absent, so building
   * this class fails without it.
   */
  val clusterMetricsMessageTypes: java.util.List[String] = system.settings.config.getStringList("hubble.reader.event.graphite.message.types.cluster")

  /**
   * Returns the event unchanged when the field is non-empty, so a chain of calls passes the event
   * through. An empty field is logged together with the whole event on one line, and then
   * MissingValueException is raised.
   */
  private def validate(field: String, fieldName: String, ge: GraphiteEvent) = {
    Encode.forUriComponent(field)
    if (field.nonEmpty) ge
    else {
      log.error(s"discarding GraphiteEvent, since mandatory '$fieldName' field is missing - ${printToSingleLineUnicodeString(ge)} ")
      throw MissingValueException(fieldName, ge)
    }
  }

  val flow: Flow[GraphiteEvent, String, NotUsed] = Flow[GraphiteEvent]
    .map {
      case event: GraphiteEvent =>
        val clusterName: String = event.clusterName
        val dataCenterName: String = event.dataCenterName

        val serverName: String = event.serverName
        val metricType: String = event.metricType
        val metricValue: String = event.metricValue
        // The checks run in this order, so an event missing several fields reports only the first;
        // for example, an empty serverName and clusterName reports serverName. The result of the
        // last validate becomes the stage output.
        validate(serverName, "serverName", event)
        validate(dataCenterName, "dataCenterName", event)
        validate(clusterName, "clusterName", event)
        validate(metricType, "metricType", event)
        validate(metricValue, "metricValue", event)
      case event => throw new RuntimeException(s"GraphiteEvent expected. received $event")
    }
    .map {
      case event: GraphiteEvent =>
        // Encoding turns characters outside the unreserved URI set into percent escapes, so a
        // quote cannot end the Cypher string literal; for example, it's becomes it%27s and a space
        // becomes %20.
        val clusterName: String = Encode.forUriComponent(event.clusterName)
        val dataCenterName: String = Encode.forUriComponent(event.dataCenterName)

        val serverName: String = Encode.forUriComponent(event.serverName)
        val metricType: String = Encode.forUriComponent(event.metricType)
        val metricValue: String = Encode.forUriComponent(event.metricValue)
        // MERGE creates each node and relationship only if absent, so repeated events reuse the
        // graph and SET overwrites the metric with the latest value. clusterName names both the
        // cluster node and its clusterMetrics node.
        s"""MERGE (cm:clusterMetric {name: '$metricType'})
             |MERGE (cms:clusterMetrics {name: '$clusterName'})
             |MERGE (cms)-[:HAS_CLMETRIC]->(cm)
             |MERGE (c:cluster {name: '$clusterName'})
             |MERGE (c)-[:HAS_CLMETRICS]->(cms)
             |MERGE (n:node {name: '$serverName'})
             |MERGE (c)-[:HAS_HOST]->(n)
             |MERGE (dc:dc {name: '$dataCenterName'})
             |MERGE (n)-[:IS_HOSTED_IN]->(dc)
             |SET cm.value = '$metricValue'""".stripMargin
      case event => throw new RuntimeException(s"GraphiteEvent expected. received $event")
    }
}

object ClusterMetricsQueryBuilder {
  def apply(system: ActorSystem): ClusterMetricsQueryBuilder = new ClusterMetricsQueryBuilder(system)
}
