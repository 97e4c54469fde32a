/*
 * Starts a non-web Spring application from a small configuration and checks two things. First, the
 * startup banner prints the framework name and version. Second, the @MorpheusServerPlatform
 * qualifier selects platform beans. Two StringBuilder beans share a type and only one is
 * qualified, while the single Locale bean is qualified. The injection points probe plain,
 * qualified, meta-qualified and unqualified injection.
 */
package kr.ixdavex.framework;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import kr.ixdavex.framework.beans.factory.MorpheusServerPlatform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@ExtendWith(OutputCaptureExtension.class)
class MorpheusApplicationTest {

    @Retention(RetentionPolicy.RUNTIME)
    @MorpheusServerPlatform
    @interface Platform {
    }

    static class InjectionPoints {
        /**
         * Expects appBuilder: with two StringBuilder candidates, plain injection has to skip the
         * qualified platform bean.
         */
        @Autowired
        StringBuilder plain;
        @Autowired
        @MorpheusServerPlatform
        StringBuilder platform;
        @Autowired
        @Platform
        StringBuilder metaAnnotated;
        /**
         * Only one Locale bean exists, so this unqualified point must still receive the qualified
         * platformLocale.
         */
        @Autowired
        Locale alone;
    }

    @Configuration
    @Import(InjectionPoints.class)
    static class PlatformConfiguration {
        @Bean
        @MorpheusServerPlatform
        StringBuilder platformBuilder() {
            return new StringBuilder("platform");
        }

        @Bean
        StringBuilder appBuilder() {
            return new StringBuilder("app");
        }

        @Bean
        @MorpheusServerPlatform
        Locale platformLocale() {
            return Locale.KOREA;
        }
    }

    @Test
    void startPrintsBannerAndInjectsPlatformBeansByQualifier(CapturedOutput output) {
        SpringApplication application = new SpringApplication(PlatformConfiguration.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        try (ConfigurableApplicationContext context = application.run()) {
            // OutputCaptureExtension has recorded everything printed during run(), including the
            // banner.
            assertThat(output).contains("Morpheus").contains("(v1.1.7-SNAPSHOT)");

            InjectionPoints points = context.getBean(InjectionPoints.class);
            assertThat(points.plain).hasToString("app");
            assertThat(points.platform).hasToString("platform");
            assertThat(points.metaAnnotated).hasToString("platform");
            assertThat(points.alone).isEqualTo(Locale.KOREA);
        }
    }
}
