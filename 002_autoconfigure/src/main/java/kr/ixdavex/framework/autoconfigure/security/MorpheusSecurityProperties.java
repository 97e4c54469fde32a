/*
 * Holds the msp.security settings for the Morpheus login. These are the accepted login request
 * format, the form parameter names, and the URLs for login processing, login page, success,
 * failure, logout and logout success. Only the format and the parameter names have defaults; each
 * URL stays null unless it is configured.
 */
package kr.ixdavex.framework.autoconfigure.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.security
 * MorpheusSecurityProperties.java
 * </pre>
 */
@ConfigurationProperties(prefix = "msp.security")
public class MorpheusSecurityProperties {

  /**
   * Request formats accepted by the login process URL.
   */
  public enum SecurityType {
    POST,
    JSON,
    ALL
  }

  /**
   * Defaults to ALL when msp.security.security-type is not set.
   */
  private SecurityType securityType = SecurityType.ALL;

  /**
   * These name the request fields read as username and password, and the defaults match Spring
   * Security's form login.
   */
  private String usernameParameter = "username";

  private String passwordParameter = "password";

  /**
   * Null when unset. No default is given here, so what null means is left to the code that reads
   * these properties.
   */
  private String loginProcessUrl;

  private String loginPage;

  private String loginSuccessUrl;

  private String loginFailureUrl;

  private String logoutUrl;

  private String logoutSuccessUrl;

  public SecurityType getSecurityType() {
    return securityType;
  }

  public void setSecurityType(SecurityType securityType) {
    this.securityType = securityType;
  }

  public String getUsernameParameter() {
    return usernameParameter;
  }

  public void setUsernameParameter(String usernameParameter) {
    this.usernameParameter = usernameParameter;
  }

  public String getPasswordParameter() {
    return passwordParameter;
  }

  public void setPasswordParameter(String passwordParameter) {
    this.passwordParameter = passwordParameter;
  }

  public String getLoginProcessUrl() {
    return loginProcessUrl;
  }

  public void setLoginProcessUrl(String loginProcessUrl) {
    this.loginProcessUrl = loginProcessUrl;
  }

  public String getLoginPage() {
    return loginPage;
  }

  public void setLoginPage(String loginPage) {
    this.loginPage = loginPage;
  }

  public String getLoginSuccessUrl() {
    return loginSuccessUrl;
  }

  public void setLoginSuccessUrl(String loginSuccessUrl) {
    this.loginSuccessUrl = loginSuccessUrl;
  }

  public String getLoginFailureUrl() {
    return loginFailureUrl;
  }

  public void setLoginFailureUrl(String loginFailureUrl) {
    this.loginFailureUrl = loginFailureUrl;
  }

  public String getLogoutUrl() {
    return logoutUrl;
  }

  public void setLogoutUrl(String logoutUrl) {
    this.logoutUrl = logoutUrl;
  }

  public String getLogoutSuccessUrl() {
    return logoutSuccessUrl;
  }

  public void setLogoutSuccessUrl(String logoutSuccessUrl) {
    this.logoutSuccessUrl = logoutSuccessUrl;
  }
}
