/*
 * Turns on when Springfox's EnableSwagger2 is on the classpath and the property msp.swagger.enable
 * is exactly "true". It then registers three beans: a Swagger 2 Docket describing which handlers
 * to document, the display settings for Swagger UI, and a Spring MVC configurer that serves the UI
 * under the base URL from SwaggerProperties.
 */
package kr.ixdavex.framework.autoconfigure.swagger;

import java.util.Optional;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.DocExpansion;
import springfox.documentation.swagger.web.TagsSorter;
import springfox.documentation.swagger.web.UiConfiguration;
import springfox.documentation.swagger.web.UiConfigurationBuilder;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * {@link AutoConfiguration Auto Configuration} for Swagger.
 */
@AutoConfiguration
@ConditionalOnClass(EnableSwagger2.class)
@ConditionalOnProperty(name = "msp.swagger.enable", havingValue = "true")
@EnableConfigurationProperties(SwaggerProperties.class)
@EnableSwagger2
@Import(SwaggerGsonConfigurer.class)
public class SwaggerAutoConfiguration {

  @Bean
  public Docket apiReference(final SwaggerProperties properties) {
    ApiInfo apiInfo = new ApiInfoBuilder()
        .title("API Documentation")
        .build();

    // A handler is documented only if its class carries @Controller or a @RestController
    // annotation is found for it. It must also pass the exclusion check below. For example, a
    // @RestController handler is kept, while BasicErrorController's handlers are dropped even
    // though that class is itself a controller.
    return new Docket(DocumentationType.SWAGGER_2)
        .select()
        .apis(RequestHandlerSelectors.withClassAnnotation(Controller.class)
            .or(requestHandler -> requestHandler.findControllerAnnotation(RestController.class)
                .isPresent())
            // excludes Spring Boot's error controller and handlers without a declaring class
            .and(requestHandler ->
                !Optional.ofNullable(requestHandler.declaringClass())
                    .map(clazz -> clazz.getName()
                        .equals("org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController"))
                    .orElse(true))
        )
        .build()
        .apiInfo(apiInfo);
  }

  /**
   * Swagger UI opens with every operation collapsed and tags sorted alphabetically. Each tried
   * request shows its duration, and the tag filter box is hidden.
   */
  @Bean
  UiConfiguration uiConfiguration() {
    return UiConfigurationBuilder.builder()
        .deepLinking(true)
        .displayOperationId(false)
        .displayRequestDuration(true)
        .docExpansion(DocExpansion.NONE)
        .filter(false)
        .maxDisplayedTags(null)
        .showExtensions(false)
        .showCommonExtensions(false)
        .tagsSorter(TagsSorter.ALPHA)
        .validatorUrl(null)
        .build();
  }

  @Bean
  public SwaggerUiConfigurer swaggerUiConfigurer(final SwaggerProperties properties) {
    // The configurer normalises the base URL itself, so the value from SwaggerProperties can be
    // null or end in slashes.
    return new SwaggerUiConfigurer(properties.getBaseUrl());
  }
}
