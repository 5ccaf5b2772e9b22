/*
 * Turns each GraphiteEvent into a Cypher statement that records a keyspace metric value under its
 * cluster. Two map stages run in order. The first requires non-empty cluster, keyspace, metric
 * type and metric value and throws MissingValueException otherwise. The second URI-encodes those
 * fields, builds a MERGE/SET query, logs it at debug level and emits it.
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

class KeyspaceMetricsQueryBuilder(actorSystem: ActorSystem) {

  implicit val system: ActorSystem = actorSystem
  implicit val materializer: ActorMaterializer = ActorMaterializer.create(system)

  private val log: LoggingAdapter = Logging.getLogger(system, this)

  /**
   * Loaded from config when the instance is built, and a missing key makes getStringList throw.
   */
  val keyspaceMetricsMessageTypes: java.util.List[String] = system.settings.config.getStringList("hubble.reader.event.graphite.message.types.keyspace")

  /**
   * Passes the event through when the field is non-empty; otherwise it logs the event on one line
   * and throws MissingValueException naming the field.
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
        val keyspaceName: String = event.keyspaceName
        val metricType: String = event.metricType
        val metricValue: String = event.metricValue
        // Order matters for reporting, so an event lacking both keyspaceName and metricType fails
        // on keyspaceName. The last call's returned event is what the next stage receives.
        validate(clusterName, "clusterName", event)
        validate(keyspaceName, "keyspaceName", event)
        validate(metricType, "metricType", event)
        validate(metricValue, "metricValue", event)
      case event => throw new RuntimeException(s"GraphiteEvent expected. received $event")
    }
    .map {
      case event: GraphiteEvent =>
        val clusterName: String = Encode.forUriComponent(event.clusterName)
        val keyspaceName: String = Encode.forUriComponent(event.keyspaceName)
        val metricType: String = Encode.forUriComponent(event.metricType)
        val metricValue: String = Encode.forUriComponent(event.metricValue)
        // Encoded values keep quotes out of the literals, so a keyspace named o'k is stored as
        // o%27k. MERGE reuses existing nodes, and SET replaces the metric value on every event.
        val query: String = s"""MERGE (km:keyspaceMetric {name: '$metricType'})
             |MERGE (kms:keyspaceMetrics {name: '$keyspaceName'})
             |MERGE (kms)-[:HAS_METRIC]->(km)
             |MERGE (c:cluster {name: '$clusterName'})
             |MERGE (c)-[:HAS_METRICS]->(kms)
             |SET km.value = '$metricValue'""".stripMargin
        log.debug(s"create query - $query")
        query
      case event => throw new RuntimeException(s"GraphiteEvent expected. received $event")
    }

}

object KeyspaceMetricsQueryBuilder {
  def apply(system: ActorSystem): KeyspaceMetricsQueryBuilder = new KeyspaceMetricsQueryBuilder(system)
}
