/*
 * Runs the Morpheus provider with the JSON security type while the app supplies its own password
 * encoder, user store, authentication handler and request processor. The test proves that each
 * supplied part replaces the framework's choice. Logins are read from X-Username and X-Password
 * headers. The handler marks success with a header and answers failure with 401, and the stored
 * password is in the app encoder's format. Under the JSON type, unauthenticated requests get 401
 * whatever they accept.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.ixdavex.framework.autoconfigure.TestApplication;
import kr.ixdavex.framework.security.morpheus.AuthenticationProcessor;
import kr.ixdavex.framework.security.morpheus.DefaultAuthenticationHandler;
import kr.ixdavex.framework.security.morpheus.Sha256PasswordEncoder;
import kr.ixdavex.framework.security.morpheus.UsernamePassword;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = {TestApplication.class, AppAuthenticationPartsTest.AppParts.class},
        properties = {"msp.security.provider=morpheus", "msp.security.security-type=JSON"})
@AutoConfigureMockMvc
class AppAuthenticationPartsTest {

    @TestConfiguration
    static class AppParts {
        @Bean
        PasswordEncoder passwordEncoder() {
            return new Sha256PasswordEncoder();
        }

        @Bean
        UserDetailsService users(PasswordEncoder passwordEncoder) {
            // The single user "user" has role USER, and the password is stored already encoded by
            // the app's encoder.
            return new InMemoryUserDetailsManager(User.withUsername("user").password(passwordEncoder.encode("password")).roles("USER").build());
        }

        @Bean
        DefaultAuthenticationHandler appHandler() {
            // Success writes the principal name to X-Login, and failure answers 401 directly
            // through sendError.
            return new DefaultAuthenticationHandler() {
                @Override
                public void onAuthenticationSuccessPostProcess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
                    response.setHeader("X-Login", authentication.getName());
                }

                @Override
                public void onAuthenticationFailurePostProcess(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws java.io.IOException {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            };
        }

        @Bean
        AuthenticationProcessor headerProcessor() {
            return new AuthenticationProcessor() {
                @Override
                public boolean support(HttpServletRequest request) {
                    return request.getHeader("X-Username") != null;
                }

                @Override
                public UsernamePassword prepareAuthentication(HttpServletRequest request, String usernameParameter, String passwordParameter) {
                    // A missing X-Password header yields a null password here.
                    return new UsernamePassword(request.getHeader("X-Username"), request.getHeader("X-Password"));
                }
            };
        }
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private UserDetailsService users;

    @Test
    void appProcessorHandlerAndEncoderAreUsed() throws Exception {
        // The stored password is expected to be 96 lowercase hex characters, 32 followed by 64,
        // which only the app's encoder produces here.
        assertThat(users.loadUserByUsername("user").getPassword()).matches("[0-9a-f]{32}[0-9a-f]{64}");

        // No body or form parameters are sent, so the login succeeds only through the header
        // processor. The JSON type answers 200 instead of redirecting, and the session comes from
        // the request because the response carries no Location.
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/login").accept(MediaType.APPLICATION_JSON)
                        .header("X-Username", "user").header("X-Password", "password"))
                .andExpect(status().isOk())
                .andExpect(header().string("X-Login", "user"))
                .andReturn().getRequest().getSession(false);
        // Reusing the login session reaches the protected method as "user".
        mvc.perform(get("/me").session(session)).andExpect(jsonPath("$.name").value("user"));

        // A wrong password in the header runs the app's failure hook, which sends 401.
        mvc.perform(post("/login").header("X-Username", "user").header("X-Password", "wrong"))
                .andExpect(status().isUnauthorized());
        // Without the X-Username header the app processor does not apply, and the test expects a
        // JSON body alone to create no session.
        assertThat(mvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"user\",\"password\":\"password\"}"))
                .andReturn().getRequest().getSession(false)).isNull();
    }

    @Test
    void jsonTypeSendsEveryUnauthenticatedRequestToRestEntryPoint() throws Exception {
        mvc.perform(get("/me").accept(MediaType.APPLICATION_JSON)).andExpect(status().isUnauthorized());
        mvc.perform(get("/me").accept(MediaType.TEXT_HTML)).andExpect(status().isUnauthorized());
    }
}
