/*
 * Wires the msp storage protocol into the application when msp.storage.path is set. The nested
 * Registrar registers a MorpheusStorageProtocolResolverConfigurer bean, passing it a resolver
 * definition built from the raw msp.storage path, url and forceHttps properties. The outer class,
 * as a WebMvcConfigurer, maps each static location under the configured url prefix to an msp:
 * resource location, so those requests are served through that protocol.
 */
package kr.ixdavex.framework.autoconfigure.core.io;

import kr.ixdavex.framework.core.io.MorpheusStorageProtocolResolver;
import kr.ixdavex.framework.supports.io.MorpheusStorageProtocolResolverConfigurer;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.core.io
 * MorpheusStorageProtocolAutoConfiguration.java
 * </pre>
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "msp.storage", name = "path")
@EnableConfigurationProperties(MorpheusStorageProtocolProperties.class)
@Import({MorpheusStorageProtocolAutoConfiguration.Registrar.class})
public class MorpheusStorageProtocolAutoConfiguration implements WebMvcConfigurer {

  // Bound msp.storage properties; only addResourceHandlers reads them.
  private final MorpheusStorageProtocolProperties properties;

  public MorpheusStorageProtocolAutoConfiguration(MorpheusStorageProtocolProperties properties) {
    this.properties = properties;
  }

  /**
   * resource location handler 등록
   *
   * @param registry ResourceHandlerRegistry
   */
  @Override
  public void addResourceHandlers(@NonNull ResourceHandlerRegistry registry) {
    if (StringUtils.hasText(properties.getUrl()) && !properties.getUrl().matches("(http|https):\\/\\/(.+)")) {
      properties.getStaticLocations().forEach(path -> {
        String uri = String.format(
            "%s%s/**",
            StringUtils.trimTrailingCharacter(properties.getUrl(), '/'),
            StringUtils.trimTrailingCharacter(path, '/')
        );
        // Each pattern points to the same path with the msp: prefix, so the location is loaded
        // through the protocol resolver; the resource chain runs without caching.
        registry.addResourceHandler(uri)
                .addResourceLocations("msp:" + StringUtils.trimTrailingCharacter(path, '/'))
                .resourceChain(false)
                .addResolver(new PathResourceResolver());
      });
    }
  }

  /**
   * MorpheusStorageProtocolResolverConfigurer 등록
   */
  public static class Registrar implements EnvironmentAware, ImportBeanDefinitionRegistrar {

    protected Environment environment;

    @Override
    public void setEnvironment(@NonNull Environment environment) {
      this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
      // The configurer receives the resolver as an inner bean definition in its constructor rather
      // than as a named bean; a generated name avoids clashes with other registrations.
      BeanDefinitionBuilder configurer = BeanDefinitionBuilder
          .genericBeanDefinition(MorpheusStorageProtocolResolverConfigurer.class);
      configurer.addConstructorArgValue(getProtocolResolver());
      BeanDefinitionReaderUtils.registerWithGeneratedName(configurer.getBeanDefinition(), registry);
    }

    protected BeanDefinition getProtocolResolver() {
      BeanDefinitionBuilder resolver = BeanDefinitionBuilder.rootBeanDefinition(MorpheusStorageProtocolResolver.class);
      // Values come straight from the environment rather than the bound properties object, because
      // bean definitions are registered before that bean exists; forceHttps defaults to false.
      resolver.addConstructorArgValue(environment.getProperty("msp.storage.path"));
      resolver.addConstructorArgValue(environment.getProperty("msp.storage.url"));
      resolver.addConstructorArgValue(environment.getProperty("msp.storage.forceHttps", Boolean.class, false));
      return resolver.getBeanDefinition();
    }

  }
}
