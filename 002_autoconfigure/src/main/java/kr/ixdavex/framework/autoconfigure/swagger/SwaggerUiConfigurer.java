package kr.ixdavex.framework.autoconfigure.swagger;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import springfox.documentation.builders.BuilderDefaults;

public class SwaggerUiConfigurer implements WebMvcConfigurer {

  private final String documentationUrl;

  @Override
  public void addResourceHandlers(final ResourceHandlerRegistry registry) {
    registry.addResourceHandler(this.documentationUrl + "/swagger-ui/**")
        .addResourceLocations("classpath:/META-INF/resources/webjars/springfox-swagger-ui/")
        .resourceChain(false);
  }

  @Override
  public void addViewControllers(final ViewControllerRegistry registry) {
    // A forward, not a redirect, so the browser keeps the .../swagger-ui/ address.
    registry.addViewController(this.documentationUrl + "/swagger-ui/")
        .setViewName("forward:" + this.documentationUrl + "/swagger-ui/index.html");
  }

  public SwaggerUiConfigurer(final String documentationUrl) {
    this.documentationUrl = StringUtils.trimTrailingCharacter(BuilderDefaults.nullToEmpty(documentationUrl), '/');
  }
}
