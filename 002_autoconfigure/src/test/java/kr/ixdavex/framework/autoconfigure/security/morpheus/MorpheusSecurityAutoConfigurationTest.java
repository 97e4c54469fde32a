/*
 * Covers the Morpheus provider's default type, named here in mixed case, against the single
 * in-memory user set by the spring.security.user properties. Form login redirects and leaves a
 * session that reaches /me. JSON login answers 200 with no redirect. Logout at the custom URL ends
 * the session and only follows local rd targets, and CORS preflight gets the app's headers.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import kr.ixdavex.framework.autoconfigure.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(classes = TestApplication.class, properties = {
    "msp.security.provider=Morpheus",
    "spring.security.user.name=user",
    "spring.security.user.password=password",
    "msp.security.logout-url=/sign-out"})
@AutoConfigureMockMvc
class MorpheusSecurityAutoConfigurationTest {

    @Autowired
    private MockMvc mvc;

    // Starts a form login for "user"; each caller adds the password it wants to try.
    static MockHttpServletRequestBuilder form() {
        return post("/login").contentType(MediaType.APPLICATION_FORM_URLENCODED).param("username", "user");
    }

    // A good form login must redirect to "/"; the session is read from the request because the
    // redirect response carries none to follow.
    private MockHttpSession formLogin() throws Exception {
        return (MockHttpSession) mvc.perform(form().param("password", "password"))
                .andExpect(redirectedUrl("/"))
                .andReturn().getRequest().getSession(false);
    }

    @Test
    void formLoginMakesSessionThatReachesProtectedMethod() throws Exception {
        // An unauthenticated HTML request is redirected to the absolute login page URL.
        mvc.perform(get("/me").accept(MediaType.TEXT_HTML)).andExpect(redirectedUrl("http://localhost/login"));
        mvc.perform(get("/me").session(formLogin())).andExpect(jsonPath("$.name").value("user"));
        // A wrong password redirects back to the login page with the error flag.
        mvc.perform(form().param("password", "wrong"))
                .andExpect(redirectedUrl("/login?error"));
    }

    @Test
    void jsonLoginAnswersWithoutRedirect() throws Exception {
        // A JSON body with an Accept of JSON is answered 200 with no Location header, so the
        // client stays on the same response.
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON)
                        .accept(MediaType.APPLICATION_JSON).content("{\"username\":\"user\",\"password\":\"password\"}"))
                .andExpect(status().isOk())
                .andExpect(header().doesNotExist(HttpHeaders.LOCATION))
                .andReturn().getRequest().getSession(false);
        mvc.perform(get("/me").session(session)).andExpect(jsonPath("$.name").value("user"));
        mvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"user\",\"password\":\"wrong\"}")).andExpect(status().isUnauthorized());
        // An unauthenticated JSON request gets 401 rather than the login redirect that HTML
        // requests get.
        mvc.perform(get("/me").accept(MediaType.APPLICATION_JSON)).andExpect(status().isUnauthorized());
    }

    @Test
    void logoutEndsSession() throws Exception {
        MockHttpSession session = formLogin();
        // Logout through the configured URL invalidates the session and then redirects to "/".
        mvc.perform(get("/sign-out").session(session)).andExpect(redirectedUrl("/"));
        assertThat(session.isInvalid()).isTrue();
        // A relative rd path is followed after logout.
        mvc.perform(get("/sign-out").param("rd", "/me")).andExpect(redirectedUrl("/me"));
        // An absolute URL to another host is ignored and the redirect falls back to "/".
        mvc.perform(get("/sign-out").param("rd", "http://outside.example/")).andExpect(redirectedUrl("/"));
        // A protocol-relative "//" target also points to another host, so it falls back to "/" as
        // well.
        mvc.perform(get("/sign-out").param("rd", "//outside.example/")).andExpect(redirectedUrl("/"));
    }

    @Test
    void preflightGetsAppCorsHeaders() throws Exception {
        // A preflight from an outside origin is expected to get that origin back in
        // Access-Control-Allow-Origin.
        mvc.perform(options("/me").header(HttpHeaders.ORIGIN, "http://client.example")
                        .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
                .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "http://client.example"));
    }
}
