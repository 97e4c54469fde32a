/*
 * A Spring Boot application with full auto-configuration for the tests. It exposes GET /me, which
 * is annotated to require an authenticated user and returns the principal's name. It also provides
 * a CORS source that allows GET from one origin on every path.
 */
package kr.ixdavex.framework.autoconfigure;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * An app as the framework's users write it: one protected endpoint and a CORS configuration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@RestController
public class TestApplication {

  @GetMapping("/me")
  @PreAuthorize("isAuthenticated()")
  public Map<String, String> me(Principal principal) {
    // The response map holds a single entry, "name", set to the principal's name.
    return Collections.singletonMap("name", principal.getName());
  }

  @Bean
  CorsConfigurationSource corsConfigurationSource() {
    CorsConfiguration configuration = new CorsConfiguration();
    configuration.addAllowedOrigin("http://client.example");
    configuration.addAllowedMethod("GET");
    UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
    source.registerCorsConfiguration("/**", configuration);
    return source;
  }
}
