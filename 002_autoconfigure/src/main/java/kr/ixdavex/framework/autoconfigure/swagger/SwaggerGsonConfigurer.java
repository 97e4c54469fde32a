package kr.ixdavex.framework.autoconfigure.swagger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.gson.GsonBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import springfox.documentation.spring.web.json.Json;

/**
 * Makes Gson write springfox's {@link Json} as the raw document it holds, not as a wrapper object.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(Gson.class)
public class SwaggerGsonConfigurer {

  @Bean
  public GsonBuilderCustomizer swaggerJsonGsonBuilderCustomizer() {
    return builder -> builder.registerTypeAdapter(Json.class,
        (JsonSerializer<Json>) (json, type, context) -> JsonParser.parseString(json.value()));
  }
}
