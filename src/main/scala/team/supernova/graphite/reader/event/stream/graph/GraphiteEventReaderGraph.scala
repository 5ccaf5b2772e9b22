/*
 * Builds an Akka Streams graph that consumes Graphite events paired with Kafka offsets, routes
 * each event by metric type to a cluster or keyspace query builder, stores the queries and sorts
 * each storage response into an error or success handler. Unzip splits every event from its offset
 * at the start. The offset waits in a Zip until a Done arrives from the response side, and Zip
 * pairs them in arrival order. Offsets are therefore committed only as results come back, and the
 * commit flow's output feeds the caller's sink. The class builds its flows and materializer from
 * the actor system, and the companion only constructs it.
 */
package team.supernova.graphite.reader.event.stream.graph

import akka.actor.ActorSystem
import akka.event.Logging
import akka.kafka.ConsumerMessage.CommittableOffset
import akka.stream._
import akka.stream.scaladsl._
import akka.stream.scaladsl.Merge
import akka.{Done, NotUsed}
import team.supernova.graphite.reader.event.stream.flow.{ClusterMetricsQueryBuilder, KeyspaceMetricsQueryBuilder, ResponseProcessorFlow, StorageFlow}
import com.trueaccord.scalapb.TextFormat
import team.supernova.graph.messages.GraphiteEvent
import team.supernova.graphite.reader.event.stream.source.EventConsumer
import team.supernova.graphite.reader.stream.{MissingValueException, UnknownMessageType}
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.concurrent.Future

class GraphiteEventReaderGraph(actorSystem: ActorSystem) {
  implicit val system: ActorSystem = actorSystem
  implicit val materializer: ActorMaterializer = ActorMaterializer.create(system)
  val log = Logging.getLogger(system, this)

  /**
   * The source and the offset-commit flow both come from this one EventConsumer instance.
   */
  private val eventConsumer = EventConsumer(system)
  private val src = eventConsumer.kafkaConsumerSource
  private val commitKafkaOffset = eventConsumer.commitKafkaOffset

  private val clusterMetricsQueryBuilder = ClusterMetricsQueryBuilder(system)
  private val buildClusterMetricsQuery: Flow[GraphiteEvent, String, NotUsed] = clusterMetricsQueryBuilder.flow

  private val keyspaceMetricsQueryBuilder = KeyspaceMetricsQueryBuilder(system)
  private val buildKeyspaceMetricsQuery: Flow[GraphiteEvent, String, NotUsed] = keyspaceMetricsQueryBuilder.flow

  private val storeResult = StorageFlow(system).flow

  private val responseProcessor = ResponseProcessorFlow(system)
  private val processResponse = responseProcessor.flow
  private val processSuccessResponse = responseProcessor.success
  private val processErrorResponse = responseProcessor.error

  // wraps a flow so that each element runs through it in its own sub-stream
  def perElement[In, Out](flow: Flow[In, Out, _]) = Flow[In].flatMapConcat(in => Source.single(in).via(flow))

  /**
   * Returns a blueprint whose materialized value is resultSink's Future. Nothing consumes from
   * Kafka until the caller runs it with the implicit materializer.
   */
  def flow(resultSink:Sink[akka.Done, Future[Done]]): RunnableGraph[Future[Done]] = {
    RunnableGraph.fromGraph(GraphDSL.create(resultSink) { implicit b =>
      (sink) =>
        import GraphDSL.Implicits._

        val PROCESSOR_COUNT = 2
        val merge = b.add(Merge[String](PROCESSOR_COUNT))
        val responseMerge = b.add(Merge[Done](2))

        val CLUSTER_METRIC = 0
        val KEYSPACE_METRIC = 1
        // The cluster types are tested first, so a metric type present in both sets goes to
        // CLUSTER_METRIC. Any other type is logged and throws UnknownMessageType inside the
        // partitioner, which fails the graph.
        val decideOnQueryBuilder = b.add(Partition[GraphiteEvent](PROCESSOR_COUNT, event => {
          event match {
            case valid: GraphiteEvent if clusterMetricsQueryBuilder.clusterMetricsMessageTypes.contains(valid.metricType) =>
              CLUSTER_METRIC
            case valid: GraphiteEvent if keyspaceMetricsQueryBuilder.keyspaceMetricsMessageTypes.contains(valid.metricType) =>
              KEYSPACE_METRIC
            case _ =>
              log.error(s"unknown message type - '$event'")
              throw new UnknownMessageType
          }
        }))

        val ERROR = 0
        val SUCCESS = 1
        val decideOnResponse = b.add(Partition[Product with Serializable](2 , _ match {
          // Parses the storage response as JSON and checks its "errors" array. For example,
          // {"errors":[{"message":"x"}]} yields ERROR, while {"errors":[]} falls through to
          // SUCCESS.
          case (response: String, query: String) if (parse(response) \ "errors").asInstanceOf[JArray].arr.nonEmpty => ERROR
          case (response: String, query: String)  => SUCCESS
          case any => throw new RuntimeException(s"unexpected message type ${any}")
        }))

        // Partition outputs are typed Product with Serializable, so this narrows elements back to
        // (response, query) tuples before the response handlers.
        val toPair =  Flow[Product with Serializable].map(_ match {
          case (response: String, query: String) => (response, query)
          case any => throw new RuntimeException(s"unexpected message type ${any}")
        })

        val unzip = b.add(Unzip[GraphiteEvent, CommittableOffset]())
        val zip = b.add(Zip[Done, CommittableOffset]())
        // Only MissingValueException is recovered. It is replaced by a single Done so its offset
        // can still be zipped, after which this stage completes. Any other failure propagates.
        val recoverFlow = b.add(Flow[Done].recover{
          case e:MissingValueException =>
            log.warning(s"recovering from failing of graphite event (by just logging). un valid graphite event message - ${TextFormat.printToSingleLineUnicodeString(e.ge)}")
            Done
        })

        // format: off
        src                      ~>  unzip.in
                                     unzip.out0     ~>    decideOnQueryBuilder.in
        decideOnQueryBuilder.out(CLUSTER_METRIC)    ~>    buildClusterMetricsQuery      ~> merge
        decideOnQueryBuilder.out(KEYSPACE_METRIC)   ~>    buildKeyspaceMetricsQuery     ~> merge
                                     unzip.out1     ~>                                       zip.in1

                         merge                      ~>    storeResult                   ~>  processResponse    ~>    decideOnResponse.in

                                                          // Both branches run toPair per element through
                                                          // perElement, and their Done outputs are merged in
                                                          // whichever order they finish.
                                                          decideOnResponse.out(ERROR)    ~> perElement(toPair) ~> processErrorResponse      ~> responseMerge.in(ERROR)
                                                          decideOnResponse.out(SUCCESS)  ~> perElement(toPair) ~> processSuccessResponse    ~> responseMerge.in(SUCCESS)

                                                                                                        responseMerge.out       ~> recoverFlow  ~>  zip.in0

                                                                                                                                                    // Zip emits only when it holds both a Done and an
                                                                                                                                                    // offset, so a branch that emits nothing holds back
                                                                                                                                                    // every later commit.
                                                                                                                                                    zip.out              ~> commitKafkaOffset    ~>  sink.in
        // format: on

        ClosedShape
    })
  }
}

object GraphiteEventReaderGraph {
  def apply(system: ActorSystem) = new GraphiteEventReaderGraph(system)
}
