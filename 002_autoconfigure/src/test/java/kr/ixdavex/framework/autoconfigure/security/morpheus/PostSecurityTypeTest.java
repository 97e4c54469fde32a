/*
 * Checks the Morpheus POST security type with custom login page, processing, success and failure
 * URLs. An unauthenticated request goes to the login page even when it asks for JSON. Form results
 * are forwarded, not redirected, to the configured success and failure URLs, and a JSON body does
 * not log in.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import kr.ixdavex.framework.autoconfigure.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = {
    "msp.security.provider=morpheus",
    "msp.security.security-type=POST",
    "spring.security.user.name=user",
    "spring.security.user.password=password",
    "msp.security.login-page=/sign-in",
    "msp.security.login-process-url=/authenticate",
    "msp.security.login-success-url=/welcome",
    "msp.security.login-failure-url=/failed"})
@AutoConfigureMockMvc
class PostSecurityTypeTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void formLoginUsesConfiguredUrlsAndJsonIsNotAccepted() throws Exception {
        // Unlike the JSON type, even an Accept of JSON is redirected to the configured login page.
        mvc.perform(get("/me").accept(MediaType.APPLICATION_JSON)).andExpect(redirectedUrl("http://localhost/sign-in"));
        // A successful form post is forwarded server-side to login-success-url, so no redirect is
        // sent.
        mvc.perform(post("/authenticate").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("username", "user").param("password", "password")).andExpect(forwardedUrl("/welcome"));
        // A failed form post is forwarded to login-failure-url.
        mvc.perform(post("/authenticate").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("username", "user").param("password", "wrong")).andExpect(forwardedUrl("/failed"));
        // The same credentials as a JSON body are not read under this type, so no session is
        // created.
        assertThat(mvc.perform(post("/authenticate").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"user\",\"password\":\"password\"}"))
                .andReturn().getRequest().getSession(false)).isNull();
    }
}
