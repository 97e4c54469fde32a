/*
 * Widens Spring's candidate check. A bean that matches the injection point's generic type and
 * passes the MorpheusServerPlatform test is accepted at once, and every other case falls back to
 * the normal context-annotation rules.
 */
package kr.ixdavex.framework.context.annotation;

import java.util.Arrays;

import kr.ixdavex.framework.beans.factory.MorpheusServerPlatform;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;
import org.springframework.core.type.MethodMetadata;
import org.springframework.util.ClassUtils;

public class MorpheusContextAnnotationAutowireCandidateResolver extends ContextAnnotationAutowireCandidateResolver {

    @Override
    public boolean isAutowireCandidate(BeanDefinitionHolder bdHolder, DependencyDescriptor descriptor) {
        // Returning true here skips the superclass checks, which include the definition's
        // autowire-candidate flag. Beans the configurer marked as non-candidates therefore still
        // reach annotated injection points.
        boolean match = checkGenericTypeMatch(bdHolder, descriptor) && checkMorpheusAnnotation(bdHolder, descriptor);
        if (match) return true;
        return super.isAutowireCandidate(bdHolder, descriptor);
    }

    private boolean checkMorpheusAnnotation(BeanDefinitionHolder bdHolder, DependencyDescriptor descriptor) {

        // Beans declared by factory methods carry MethodMetadata as their source and take this
        // branch first, even when the definition is also a RootBeanDefinition.
        if (bdHolder.getBeanDefinition().getSource() instanceof MethodMetadata) {
            MethodMetadata methodMetadata = (MethodMetadata)bdHolder.getBeanDefinition().getSource();
            // The injection point matches if it has MorpheusServerPlatform directly, or an
            // annotation that is itself annotated with it; an annotation two levels removed does
            // not count.
            return methodMetadata.getAnnotations().isPresent(MorpheusServerPlatform.class) &&
                Arrays.stream(descriptor.getAnnotations()).anyMatch(annotation -> annotation.annotationType().equals(MorpheusServerPlatform.class) || annotation.annotationType().isAnnotationPresent(MorpheusServerPlatform.class));

        } else if (bdHolder.getBeanDefinition() instanceof RootBeanDefinition) {
            RootBeanDefinition definition = (RootBeanDefinition)bdHolder.getBeanDefinition();
            // Here the injection point is not consulted: any qualifier whose type is annotated
            // with MorpheusServerPlatform is enough. A qualifier type that cannot be loaded counts
            // as no match.
            return definition.getQualifiers().stream().anyMatch(qualifier -> {
                try {
                    Class<?> clazz = ClassUtils.forName(qualifier.getTypeName(), null);
                    return Arrays.stream(clazz.getAnnotations()).anyMatch(annotation -> annotation.annotationType().equals(MorpheusServerPlatform.class));
                } catch (ClassNotFoundException e) {
                    return false;
                }
            });
        }

        return false;
    }

}
