package kr.ixdavex.framework.supports.io;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ProtocolResolver;
import org.springframework.core.io.ResourceLoader;
import org.springframework.lang.NonNull;

/**
 * Adds a {@link ProtocolResolver} to the application context's resource loader. As a bean factory
 * post-processor it is created before any other bean, so every later resource lookup sees it.
 */
public class MorpheusStorageProtocolResolverConfigurer implements BeanFactoryPostProcessor, ResourceLoaderAware {

    private final ProtocolResolver protocolResolver;

    public MorpheusStorageProtocolResolverConfigurer(ProtocolResolver protocolResolver) {
        this.protocolResolver = protocolResolver;
    }

    @Override
    public void setResourceLoader(@NonNull ResourceLoader resourceLoader) {
        if (resourceLoader instanceof DefaultResourceLoader)
            ((DefaultResourceLoader) resourceLoader).addProtocolResolver(this.protocolResolver);
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) {
    }

}
