/*
 * Checks that with bearer-token-type set to ID_TOKEN only ID tokens are accepted as bearer
 * credentials, and only live ones issued for this client. All tokens are signed by
 * KeycloakTestRealm, whose properties point the app at its loopback server and public key.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import kr.ixdavex.framework.autoconfigure.TestApplication;

import org.junit.jupiter.api.Test;
import org.keycloak.util.TokenUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = "msp.security.keycloak.bearer-token-type=ID_TOKEN")
@AutoConfigureMockMvc
class KeycloakIdTokenBearerTest {

  @Autowired
  private MockMvc mvc;

  /**
   * Registers the realm name, server URL, client and public key before the context starts, so the
   * adapter validates against the test key pair.
   */
  @DynamicPropertySource
  static void realm(DynamicPropertyRegistry registry) {
    KeycloakTestRealm.properties(registry);
  }

  @Test
  void idTokenOfThisClientIsAcceptedAndOthersRefused() throws Exception {
    // An ID token valid for 60 seconds reaches /me, and the name comes from preferred_username
    // ("user"), not the subject.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, "Bearer " + KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_ID, 60)))
        .andExpect(jsonPath("$.name").value("user"));
    // An access token is refused once ID tokens are the configured bearer type.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, "Bearer " + KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_BEARER, 60)))
        .andExpect(status().isUnauthorized());
    // expiresIn of -60 puts exp one minute in the past, so the token is expired and refused.
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, "Bearer " + KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_ID, -60)))
        .andExpect(status().isUnauthorized());
    // A token whose audience and issued-for are "other-app" is refused because the configured
    // resource is "test-app".
    mvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, "Bearer " + KeycloakTestRealm.token(TokenUtil.TOKEN_TYPE_ID, 60, "other-app")))
        .andExpect(status().isUnauthorized());
  }
}
