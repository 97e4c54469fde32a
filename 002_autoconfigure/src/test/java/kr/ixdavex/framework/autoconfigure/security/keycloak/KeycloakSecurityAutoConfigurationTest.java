/*
 * Exercises the Keycloak provider with its default bearer type, which is the access token, and
 * with custom login-success, logout and logout-success URLs. AppHandler contributes a handler that
 * marks successful logins with an X-Login header. Access tokens signed by KeycloakTestRealm reach
 * /me. A request without credentials is sent to /sso/login, and that callback runs the app handler
 * and goes to the login-success URL. Bearer logout ends only the local login, and CORS preflight
 * gets the app's headers.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.ixdavex.framework.autoconfigure.TestApplication;
import kr.ixdavex.framework.security.keycloak.DefaultKeycloakAuthenticationHandler;

import org.junit.jupiter.api.Test;
import org.keycloak.util.TokenUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * AppHandler is listed among the context classes so that its handler bean joins the context used
 * by every test here.
 */
@SpringBootTest(classes = {TestApplication.class, KeycloakSecurityAutoConfigurationTest.AppHandler.class}, properties = {
    "msp.security.login-success-url=/welcome",
    "msp.security.logout-url=/sign-out",
    "msp.security.logout-success-url=/bye"})
@AutoConfigureMockMvc
class KeycloakSecurityAutoConfigurationTest {

  @Autowired
  private MockMvc mvc;

  @TestConfiguration
  static class AppHandler {

    /**
     * Overrides only the success post-process hook; everything else keeps
     * DefaultKeycloakAuthenticationHandler behaviour.
     */
    @Bean
    DefaultKeycloakAuthenticationHandler loginHeaderHandler() {
      return new DefaultKeycloakAuthenticationHandler() {
        @Override
        public void onAuthenticationSuccessPostProcess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) {
          // Writes the authenticated name to X-Login, which the callback test reads to prove this
          // handler ran.
          response.setHeader("X-Login", authentication.getName());
        }
      };
    }
  }

  @DynamicPropertySource
  static void realm(DynamicPropertyRegistry registry) {
    KeycloakTestRealm.properties(registry);
  }

  // Builds the Authorization header value; the token is sent exactly as given.
  private static String bearer(String token) {
    return "Bearer " + token;
  }

  @Test
  void realmSignedAccessTokenReachesProtectedMethod() throws Exception {
    String token = KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_BEARER, 60);
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer(token)))
        .andExpect(jsonPath("$.name").value("user"));

    // With no Authorization header the request is treated as a browser request and redirected to
    // the SSO login entry.
    mvc.perform(get("/me")).andExpect(redirectedUrl("/sso/login"));
    // Replacing the last four characters changes the signature segment of the JWT, so RS256
    // verification fails and the request gets 401 instead of a redirect.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer(token.substring(0, token.length() - 4) + "AAAA")))
        .andExpect(status().isUnauthorized());
    // An access token whose exp is 60 seconds in the past is refused.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer(KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_BEARER, -60))))
        .andExpect(status().isUnauthorized());
    // An ID token is refused here because the default bearer type expects access tokens.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer(KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_ID, 60))))
        .andExpect(status().isUnauthorized());
  }

  @Test
  void browserLoginCallbackRunsAppHandlerAndGoesToLoginSuccessUrl() throws Exception {
    // The state parameter must equal the OAuth_Token_Request_State cookie. The code is then
    // exchanged at the loopback token endpoint, which answers any code with fresh tokens for
    // "user". The app handler sets X-Login, and the request is redirected to login-success-url.
    mvc.perform(get("/sso/login").param("code", "code").param("state", "state")
            .cookie(new Cookie("OAuth_Token_Request_State", "state")))
        .andExpect(header().string("X-Login", "user"))
        .andExpect(redirectedUrl("/welcome"));
  }

  @Test
  void bearerLogoutClearsLocalLoginWithoutCallingServer() throws Exception {
    // The counter is static and shared by every test in the JVM, so the test compares against a
    // snapshot rather than zero.
    int requests = KeycloakTestRealm.LOGOUT_REQUESTS.get();
    mvc.perform(get("/sign-out").header(HttpHeaders.AUTHORIZATION, bearer(KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_BEARER, 60))))
        .andExpect(redirectedUrl("/bye"));
    // An unchanged count shows that no request reached the realm's logout endpoint while the
    // redirect still went to logout-success-url.
    assertThat(KeycloakTestRealm.LOGOUT_REQUESTS.get()).isEqualTo(requests);
  }

  @Test
  void preflightGetsAppCorsHeaders() throws Exception {
    // A preflight from an outside origin is expected to get that origin echoed back in
    // Access-Control-Allow-Origin.
    mvc.perform(options("/me").header(HttpHeaders.ORIGIN, "http://client.example")
            .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
        .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "http://client.example"));
  }
}
