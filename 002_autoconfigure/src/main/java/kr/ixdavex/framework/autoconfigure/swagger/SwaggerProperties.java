package kr.ixdavex.framework.autoconfigure.swagger;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties under msp.swagger.
 */
@ConfigurationProperties(prefix = "msp.swagger")
public class SwaggerProperties {

  /**
   * Whether the Swagger document and UI are served; only "true" enables them.
   */
  private boolean enable;

  /**
   * Path prefix of the Swagger UI.
   */
  private String baseUrl;

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }
}
