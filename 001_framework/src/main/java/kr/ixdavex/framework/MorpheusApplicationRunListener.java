/*
 * Hooks into Spring Boot startup at two points. `starting` swaps in MorpheusBanner.
 * `contextPrepared` registers MorpheusAutowireCandidateResolverConfigurer as a bean factory
 * post-processor and may add a property source that takes precedence over all others. The only
 * state the steps share is the stored SpringApplication.
 */
package kr.ixdavex.framework;

import java.util.HashMap;
import java.util.Map;

import kr.ixdavex.framework.context.annotation.MorpheusAutowireCandidateResolverConfigurer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.util.ClassUtils;

/**
 * Run listener that installs the framework banner at startup, registers the platform-bean autowire
 * configurer and, when Gson is on the classpath, makes Gson the preferred JSON mapper unless the
 * application already chose one.
 */
final class MorpheusApplicationRunListener implements SpringApplicationRunListener, Ordered {

    private static final Log logger = LogFactory.getLog(MorpheusApplicationRunListener.class);

    private final SpringApplication application;
    private final String[] args;

    /**
     * Spring Boot builds run listeners reflectively through this (SpringApplication, String[])
     * constructor, so the signature must stay as it is.
     */
    public MorpheusApplicationRunListener(SpringApplication application, String[] args) {
        this.application = application;
        this.args = args;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Runs after the environment, including the application's property files, has been prepared,
     * so `containsProperty` sees a value the application set itself. The Gson default is added
     * only when no source defines the key and the application's class loader can load Gson.
     */
    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
        context.addBeanFactoryPostProcessor(new MorpheusAutowireCandidateResolverConfigurer());
        ConfigurableEnvironment environment = context.getEnvironment();

        if (!environment.containsProperty("spring.mvc.converters.preferred-json-mapper") &&
            ClassUtils.isPresent("com.google.gson.Gson", this.application.getClassLoader()))
            configurePreferredJsonMapperToGson(environment);
    }

    /**
     * Spring Boot calls this before it prints its banner, so a banner set here replaces the
     * default one; setting it in `contextPrepared` would come too late.
     */
    @Override
    public void starting(ConfigurableBootstrapContext bootstrapContext) {
        configureBanner();
    }

    private void configureBanner() {
        this.application.setBanner(new MorpheusBanner());
    }

    private void configurePreferredJsonMapperToGson(ConfigurableEnvironment environment) {
        Map<String, Object> properties = new HashMap<>();

        if (logger.isTraceEnabled()) logger.trace("Gson is used as a JSON parser.");
        properties.put("spring.mvc.converters.preferred-json-mapper", "gson");

        MutablePropertySources propertySources = environment.getPropertySources();
        // `addFirst` gives this source precedence over every other. It cannot override a user's
        // choice, because the method only runs when the key is absent.
        propertySources.addFirst(new MapPropertySource("[MSP-FRAMEWORK-PROPERTIES]", properties));
    }

}
