/*
 * Checks the Swagger setup when enabled with base URL /docs/ and Ant path matching for the whole
 * context. The API document is a Swagger 2.0 document that lists the app's /me endpoint but not
 * /error, and the UI is served under the base URL.
 */
package kr.ixdavex.framework.autoconfigure.swagger;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import kr.ixdavex.framework.autoconfigure.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = {
    "msp.security.provider=morpheus",
    "msp.swagger.enable=true",
    "msp.swagger.base-url=/docs/",
    "spring.mvc.pathmatch.matching-strategy=ant_path_matcher"})
@AutoConfigureMockMvc
class SwaggerAutoConfigurationTest {

  @Autowired
  private MockMvc mvc;

  @Test
  void apiDocsAreTheSwaggerDocumentOfAppControllersUnderGson() throws Exception {
    // /me must appear as a GET path and the framework's /error endpoint must be left out of the
    // document.
    mvc.perform(get("/v2/api-docs"))
        .andExpect(jsonPath("$.swagger").value("2.0"))
        .andExpect(jsonPath("$.paths./me.get").exists())
        .andExpect(jsonPath("$.paths./error").doesNotExist());
  }

  @Test
  void uiIsServedUnderBaseUrl() throws Exception {
    // The UI folder under the base URL forwards to its index page.
    mvc.perform(get("/docs/swagger-ui/")).andExpect(forwardedUrl("/docs/swagger-ui/index.html"));
  }
}
