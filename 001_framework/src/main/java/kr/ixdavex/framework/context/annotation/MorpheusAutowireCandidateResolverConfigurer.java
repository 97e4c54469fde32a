/*
 * Installs MorpheusContextAnnotationAutowireCandidateResolver on the bean factory, then hides
 * beans marked with MorpheusServerPlatform from ordinary autowiring when another bean shares their
 * type. The resolver keeps such a bean reachable at injection points that carry the annotation.
 * Plain injection by type then resolves to the other bean instead of being ambiguous.
 */
package kr.ixdavex.framework.context.annotation;

import kr.ixdavex.framework.beans.factory.MorpheusServerPlatform;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.Ordered;

public class MorpheusAutowireCandidateResolverConfigurer implements BeanFactoryPostProcessor, Ordered {

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {

        // The resolver can only be set on a DefaultListableBeanFactory; any other factory aborts
        // startup with IllegalStateException.
        if (!(configurableListableBeanFactory instanceof DefaultListableBeanFactory))
            throw new IllegalStateException("MorpheusContextAutowireConfigurer needs to operate on a DefaultListableBeanFactory");
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory)configurableListableBeanFactory;

        beanFactory.setAutowireCandidateResolver(new MorpheusContextAnnotationAutowireCandidateResolver());

        String[] beanNames = beanFactory.getBeanNamesForAnnotation(MorpheusServerPlatform.class);
        for (String beanName : beanNames) {
            BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);
            // The count includes the bean itself. A type with two beans gives 2, so the flag is
            // cleared, while a sole bean keeps it; two annotated beans of the same type both lose
            // it.
            if (beanFactory.getBeanNamesForType(beanFactory.getType(beanName, false)).length > 1 && beanDefinition.isAutowireCandidate()) {
                beanDefinition.setAutowireCandidate(false);
                // Re-merges the changed definition; registering it again fails where overriding is off.
                beanFactory.clearMetadataCache();
            }
        }
    }
}
