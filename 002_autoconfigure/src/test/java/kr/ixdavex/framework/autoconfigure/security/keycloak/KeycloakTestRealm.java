/*
 * Stands in for a Keycloak realm in tests. Static initialisation first generates an RSA key pair
 * and then starts a loopback HTTP server; both live for the whole JVM and are shared by every test
 * class. properties() points the provider settings at that server and publishes the public key as
 * the realm key. token() signs tokens with the private key, and the server's token endpoint also
 * calls token() for each request it serves. KEYS is declared before AUTH_SERVER_URL, so the key
 * pair exists before the server can hand out tokens.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.keycloak.common.util.Time;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.util.TokenUtil;
import org.springframework.test.context.DynamicPropertyRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A realm key pair that signs test tokens, and a loopback server in the Keycloak server's place:
 * it serves the realm's discovery document, answers any code with fresh tokens and counts logout requests.
 */
final class KeycloakTestRealm {

  /**
   * Never reset, so callers read it before and after an action and compare the difference.
   */
  static final AtomicInteger LOGOUT_REQUESTS = new AtomicInteger();

  /**
   * A new pair is generated for each JVM run, so tokens from one run never verify in another.
   */
  private static final KeyPair KEYS = generateKeys();

  /**
   * Holds the base URL with the port the OS picked; token() reads it for the issuer, so requests
   * must not arrive before it is set.
   */
  private static final String AUTH_SERVER_URL = startServer();

  private KeycloakTestRealm() {
  }

  /**
   * Sets the provider to KEYCLOAK, a public client "test-app" in realm "test", and
   * preferred_username as the principal attribute, so principals are named "user" rather than
   * "user-id".
   */
  static void properties(DynamicPropertyRegistry registry) {
    registry.add("msp.security.provider", () -> "KEYCLOAK");
    registry.add("msp.security.keycloak.realm", () -> "test");
    registry.add("msp.security.keycloak.auth-server-url", () -> AUTH_SERVER_URL);
    registry.add("msp.security.keycloak.resource", () -> "test-app");
    registry.add("msp.security.keycloak.public-client", () -> "true");
    registry.add("msp.security.keycloak.principal-attribute", () -> "preferred_username");
    // getEncoded on an RSA public key yields its X.509 SubjectPublicKeyInfo bytes, which are
    // Base64-encoded as the realm key the adapter verifies signatures with.
    registry.add("msp.security.keycloak.realm-key",
        () -> Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
  }

  /**
   * Defaults the client to "test-app", the configured resource, so the token is addressed to the
   * app under test.
   */
  static String token(String type, int expiresIn) {
    return token(type, expiresIn, "test-app");
  }

  /**
   * Both audience and issued-for are set to the client, so passing another name such as
   * "other-app" makes a token the app rejects.
   */
  static String token(String type, int expiresIn, String client) {
    AccessToken token = new AccessToken();
    token.type(type);
    token.audience(client);
    token.issuedFor(client);
    token.subject("user-id");
    // The issuer matches the discovery document's issuer, so only type, expiry, client and
    // signature vary between test tokens.
    token.issuer(AUTH_SERVER_URL + "/realms/test");
    token.setPreferredUsername("user");
    token.issuedNow();
    // Time.currentTime() is in seconds, so expiresIn 60 gives a token valid for a minute and -60
    // gives one that expired a minute ago.
    token.exp((long) Time.currentTime() + expiresIn);
    // Signs the JSON claims with RS256 using the private half of KEYS.
    return new JWSBuilder().jsonContent(token).rsa256(KEYS.getPrivate());
  }

  /**
   * Sends a 200 JSON response with the exact byte length of the UTF-8 body, then closes the
   * exchange to finish the response.
   */
  private static void json(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static KeyPair generateKeys() {
    try {
      return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      // Wrapped unchecked because the method runs from a static initializer, where a checked
      // exception cannot be thrown.
      throw new IllegalStateException(e);
    }
  }

  private static String startServer() {
    try {
      // Port 0 lets the OS choose a free port, and backlog 0 leaves the queue length to the system
      // default.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      String realm = url + "/realms/test";
      // Every endpoint in the discovery document lives under the realm path of this same server.
      String discovery = "{\"issuer\":\"" + realm + "\",\"authorization_endpoint\":\"" + realm + "/auth\","
          + "\"token_endpoint\":\"" + realm + "/token\",\"end_session_endpoint\":\"" + realm + "/logout\","
          + "\"jwks_uri\":\"" + realm + "/certs\"}";
      server.createContext("/realms/test/.well-known/openid-configuration", exchange -> json(exchange, discovery));
      // Ignores the request body, so any authorization code is exchanged for a new 60-second
      // access token and ID token.
      server.createContext("/realms/test/token", exchange -> json(exchange, "{\"access_token\":\""
          + token(TokenUtil.TOKEN_TYPE_BEARER, 60) + "\",\"id_token\":\"" + token(TokenUtil.TOKEN_TYPE_ID, 60) + "\"}"));
      server.createContext("/realms/test/logout", exchange -> {
        // Counts each logout call; 204 with length -1 sends a response with no body.
        LOGOUT_REQUESTS.incrementAndGet();
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
      });
      server.start();
      return url;
    } catch (IOException e) {
      // An IOException from binding surfaces as an unchecked error, which fails class
      // initialisation.
      throw new UncheckedIOException(e);
    }
  }
}
