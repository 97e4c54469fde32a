/*
 * Starts the test application without a web server and finds the first message converter that can
 * write a Map as JSON. By default that converter is Gson's, and msp.swagger.enable=yes still
 * registers no Docket bean. Choosing jackson as the preferred JSON mapper puts Jackson's converter
 * first.
 */
package kr.ixdavex.framework.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

import springfox.documentation.spring.web.plugins.Docket;

class GsonJsonMapperTest {

  private static HttpMessageConverter<?> jsonWriter(ConfigurableApplicationContext context) {
    // Throws IllegalStateException when no converter writes JSON, so the test fails instead of
    // getting null.
    return context.getBean(HttpMessageConverters.class).getConverters().stream()
        .filter(converter -> converter.canWrite(Map.class, MediaType.APPLICATION_JSON))
        .findFirst().orElseThrow(IllegalStateException::new);
  }

  private static ConfigurableApplicationContext run(String... args) {
    return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE).run(args);
  }

  @Test
  void gsonWritesJsonUnlessAppChoseMapper() {
    // The value "yes" does not enable Swagger, so no Docket bean is registered.
    try (ConfigurableApplicationContext context = run("--msp.swagger.enable=yes")) {
      assertThat(jsonWriter(context)).isInstanceOf(GsonHttpMessageConverter.class);
      assertThat(context.getBeanNamesForType(Docket.class)).isEmpty();
    }
    try (ConfigurableApplicationContext context = run("--spring.mvc.converters.preferred-json-mapper=jackson")) {
      assertThat(jsonWriter(context)).isInstanceOf(MappingJackson2HttpMessageConverter.class);
    }
  }
}
