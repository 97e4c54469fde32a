/*
 * Runs when a configuration class carries EnableLicense. Spring injects the environment and
 * resource loader first; `registerBeanDefinitions` then reads the key and certificate locations,
 * loads the license at once and registers a LicenseManager definition with that License as its
 * constructor argument. Because loading happens during registration, a missing, expired or
 * malformed license stops context startup before any bean is created.
 */
package kr.ixdavex.framework.core.license;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

class LicenseConfigRegistrar implements EnvironmentAware, ImportBeanDefinitionRegistrar, ResourceLoaderAware {

    private Environment environment;
    private ResourceLoader resourceLoader;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {

        // Without EnableLicense attributes, the empty map makes the default prefix apply.
        Map<String, Object> attributes = Optional.ofNullable(metadata.getAnnotationAttributes(EnableLicense.class.getName())).orElse(Collections.emptyMap());
        // A trailing dot is trimmed, so the prefix msp.license. still yields the property
        // msp.license.key.
        String prefix = StringUtils.trimTrailingCharacter((String)attributes.getOrDefault("configurationPrefix", "msp.license"), '.');

        String key = environment.getProperty(prefix + ".key", String.class, "classpath:WEB-INF/config/license.key");
        String cert = environment.getProperty(prefix + ".cert", String.class, "classpath:WEB-INF/config/license.cer");

        LicenseLoader loader = new LicenseLoader(this.resourceLoader, key, cert);
        RootBeanDefinition definition = new RootBeanDefinition(LicenseManager.class);
        try {
            definition.getConstructorArgumentValues().addGenericArgumentValue(loader.load());
        } catch (LicenseExpirationException | InvalidLicenseException e) {
            // These two exception types pass through unchanged. Any other failure, such as an I/O
            // or parse error, is wrapped in InvalidLicenseException.
            throw e;
        } catch (Exception e) {
            throw new InvalidLicenseException("Failed to load license", e);
        }
        // The definition is registered under LicenseManager's fully qualified class name.
        registry.registerBeanDefinition(LicenseManager.class.getName(), definition);

    }

}
