/*
 * Sends Cypher statements to a Neo4j transactional endpoint over HTTPS. At construction it reads
 * the host, port, credentials, context path and pool size from the actor system config, and builds
 * a TLS context from a JKS keystore on the classpath. A missing setting or keystore fails
 * construction. The flow wraps each statement in a JSON body and posts it with basic auth through
 * a cached host connection pool. Each Try[HttpResponse] comes back paired with the JSON that was
 * sent.
 */
package team.supernova.graphite.reader.event.stream.flow

import java.security.{KeyStore, SecureRandom}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import akka.NotUsed
import akka.actor.ActorSystem
import akka.event.{Logging, LoggingAdapter}
import akka.http.scaladsl.model._
import akka.http.scaladsl.{ConnectionContext, Http, HttpsConnectionContext}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Flow
import com.typesafe.sslconfig.akka.AkkaSSLConfig

import scala.concurrent.Future
import scala.util.Try
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

class StorageFlow(actorSystem: ActorSystem) {

  implicit val system: ActorSystem = actorSystem
  implicit val dispatcher = system.dispatcher
  implicit val materializer = ActorMaterializer.create(system)

  private val log: LoggingAdapter = Logging.getLogger(system, this)

  // Get the application configuration from the config file
  val neo4jHost: String = system.settings.config.getString("hubble.reader.event.graphite.neo4j.host")

  /**
   * The port is read as a string and then converted, so a non-numeric value throws
   * NumberFormatException here.
   */
  val neo4jPort: Int = system.settings.config.getString("hubble.reader.event.graphite.neo4j.port").toInt

  val username: String = system.settings.config.getString("hubble.reader.event.graphite.neo4j.username")

  val userPassword: String = system.settings.config.getString("hubble.reader.event.graphite.neo4j.password")

  val contextPath: String = system.settings.config.getString("hubble.reader.event.graphite.neo4j.context.path")

  val parallel: Int = system.settings.config.getString("akka.http.host-connection-pool.max-connections").toInt

  /**
   * For a context path of db/data this is /db/data/transaction/commit; the pool supplies the host
   * and port.
   */
  val partialUrl = s"/$contextPath/transaction/commit"

  // Get the SSL configuration from the config file
  val keystorePath: String = system.settings.config.getObjectList("akka.ssl-config.ssl.keyManager.stores").get(0)
    .toConfig.getString("path")

  val keystorePassword: String = system.settings.config.getObjectList("akka.ssl-config.ssl.keyManager.stores").get(0)
    .toConfig.getString("password")

  val sslConfig: AkkaSSLConfig = AkkaSSLConfig(actorSystem)

  // Create custom SSL context
  val ks: KeyStore = KeyStore.getInstance("JKS")

  /**
   * The path is resolved on the classpath, not the file system. Only the first configured
   * keyManager store is used, and an empty list makes get(0) throw.
   */
  val keystore = getClass.getClassLoader.getResourceAsStream(keystorePath)

  require(keystore != null, "Keystore required!")

  val password: Array[Char] = keystorePassword.toCharArray

  ks.load(keystore, password)
  keystore.close()

  val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance("SunX509")
  keyManagerFactory.init(ks, password)

  val tmf: TrustManagerFactory = TrustManagerFactory.getInstance("SunX509")
  // The same keystore also serves as the trust store, so the server certificate must chain to an
  // entry in it.
  tmf.init(ks)

  val sslContext: SSLContext = SSLContext.getInstance("TLS")
  sslContext.init(keyManagerFactory.getKeyManagers, tmf.getTrustManagers, new SecureRandom)
  val connectionContext: HttpsConnectionContext = ConnectionContext.https(sslContext)

  // Create a pool client flow with the context defined above
  val poolClientFlow: Flow[(HttpRequest, String), (Try[HttpResponse], String), Http.HostConnectionPool] =
    // The String type parameter is the per-request context, carried through the pool so each
    // response comes back beside the query that caused it.
    Http().cachedHostConnectionPoolHttps[String](neo4jHost, neo4jPort, connectionContext)

  val flow: Flow[String, (Try[HttpResponse], String), NotUsed] = Flow[String]
    .mapAsync(parallel){ cypher =>
      // Generate the Json for each cypher query...
      val json = compact(render("statements" -> List("statement" -> cypher)))
      log.info(s"sending Neo4J request - '$json'")

      // The Future is already completed, so mapAsync keeps input order and the parallel limit adds
      // no real concurrency here.
      Future.successful(json)
    }.map( query =>
    HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(partialUrl),
      headers = List(headers.Authorization(headers.BasicHttpCredentials(username, userPassword))),
      entity = HttpEntity(ContentTypes.`application/json`, query)) -> query
  ).via(poolClientFlow)

}

object StorageFlow {

  def apply(system: ActorSystem): StorageFlow = new StorageFlow(system)

}
