/*
 * Kafka deserializer that turns each record's bytes into a RawEvent with RawEvent.parseFrom;
 * configure and close do nothing.
 */
package team.supernova.messages.deserializers

import java.util

import org.apache.kafka.common.serialization.Deserializer
import team.supernova.graph.messages.RawEvent

class RawEventDeserializer extends Deserializer[RawEvent] {
  override def configure(configs: util.Map[String, _], isKey: Boolean): Unit = ()

  override def deserialize(topic: String, data: Array[Byte]): RawEvent = RawEvent.parseFrom(data)

  override def close(): Unit = ()
}
