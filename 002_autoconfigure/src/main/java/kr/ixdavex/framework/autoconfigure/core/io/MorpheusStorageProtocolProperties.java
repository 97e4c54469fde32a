package kr.ixdavex.framework.autoconfigure.core.io;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.core.io
 * MorpheusStorageProtocolProperties.java
 * </pre>
 */
@ConfigurationProperties(prefix = "msp.storage")
public class MorpheusStorageProtocolProperties {

  /**
   * Folder that "msp:" locations resolve under.
   */
  private String path;

  /**
   * Public base URL of the stored files: absolute, or relative to the context path.
   */
  private String url;

  /**
   * Whether public URLs use https.
   */
  private boolean forceHttps;

  /**
   * Folders under the storage path that are served below a relative url.
   */
  private List<String> staticLocations = new ArrayList<>();

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean isForceHttps() {
    return forceHttps;
  }

  public void setForceHttps(boolean forceHttps) {
    this.forceHttps = forceHttps;
  }

  public List<String> getStaticLocations() {
    return staticLocations;
  }

  public void setStaticLocations(List<String> staticLocations) {
    this.staticLocations = staticLocations;
  }
}
