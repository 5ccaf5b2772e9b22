/*
 * Reads GraphiteEvent messages from the Kafka topic and consumer group set under
 * hubble.reader.event.graphite.kafka, and pairs each decoded event with its committable offset. A
 * separate flow takes (Done, offset) pairs and commits their offsets back to Kafka in batches.
 * Both share the implicit system and materializer built in the constructor.
 */
package team.supernova.graphite.reader.event.stream.source

import akka.{Done, NotUsed}
import akka.actor.ActorSystem
import akka.event.Logging
import akka.kafka.scaladsl.Consumer
import akka.kafka.{ConsumerMessage, ConsumerSettings, Subscriptions}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Source}
import com.trueaccord.scalapb.TextFormat
import org.apache.kafka.common.serialization.StringDeserializer
import team.supernova.graph.messages.{GraphiteEvent, RawEvent}
import team.supernova.messages.deserializers.RawEventDeserializer

import scala.concurrent.Future

final class EventConsumer(actorSystem: ActorSystem) {
  implicit val system: ActorSystem = actorSystem

  implicit val materializer: ActorMaterializer = ActorMaterializer.create(system)

  private val log = Logging.getLogger(system, this)

  val conf = system.settings.config

  val kafkaHost: String = conf.getString("hubble.reader.event.graphite.kafka.host")
  val kafkaPort: String = conf.getString("hubble.reader.event.graphite.kafka.port")
  val groupId: String = conf.getString("hubble.reader.event.graphite.kafka.group.id")
  val topic: String = conf.getString("hubble.reader.event.graphite.kafka.topic")

  /**
   * The mapAsync parallelism reuses the HTTP pool's max-connections setting, and a non-numeric
   * value throws when the class is built.
   */
  val parallel = system.settings.config.getString("akka.http.host-connection-pool.max-connections").toInt

  val consumerSettings: ConsumerSettings[String, RawEvent] =
    ConsumerSettings(system, new StringDeserializer, new RawEventDeserializer)
      .withBootstrapServers(s"$kafkaHost:$kafkaPort")
      .withProperty("auto.offset.reset", "earliest")
      .withProperty("exclude.internal.topics", false.toString)
      .withGroupId(groupId)

  val kafkaConsumerSource: Source[(GraphiteEvent, ConsumerMessage.CommittableOffset), Consumer.Control] =
    Consumer.committableSource(consumerSettings, Subscriptions.topics(topic))
      .mapAsync(parallel) { msg =>
        // The RawEvent's bytes are parsed as a GraphiteEvent, so a parse error fails this stage.
        val graphiteEvent: GraphiteEvent = GraphiteEvent.parseFrom(msg.record.value.value.toByteArray)
        log.info(s"received GraphiteEvent message {offset = ${msg.committableOffset.partitionOffset.offset}} -" +
          s" ${TextFormat.printToSingleLineUnicodeString(graphiteEvent)}")
        // The future is already complete, so mapAsync adds no real concurrency here and keeps
        // element order.
        Future.successful(graphiteEvent, msg.committableOffset)
      }

  val commitKafkaOffset: Flow[(Done, ConsumerMessage.CommittableOffset), Done, NotUsed] =
    Flow[(Done, ConsumerMessage.CommittableOffset)]
      .batch(max = 20L, first => ConsumerMessage.CommittableOffsetBatch.empty.updated(first._2))((batch, elem) => batch.updated(elem._2))
      .mapAsync(3) { offset =>
        log.info(s"committing offsets '${offset.getOffsets().values()}' to kafka")
        offset.commitScaladsl()
      }
}

object EventConsumer {
  def apply(system: ActorSystem): EventConsumer = new EventConsumer(system)
}
