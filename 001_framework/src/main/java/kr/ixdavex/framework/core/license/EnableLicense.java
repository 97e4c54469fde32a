package kr.ixdavex.framework.core.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * {@link Configuration @Configuration} class annotation to apply license verification settings.
 *
 * <pre class="code">
 * &#064;Configuration
 * &#064;EnableLicense
 * public class LicenseConfiguration {}
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(LicenseConfigRegistrar.class)
public @interface EnableLicense {

    LicenseType type() default LicenseType.MORPHEUS_V2;

    /**
     * Root of the key and cert path properties. A trailing dot is dropped, so "msp.license." still
     * reads "msp.license.key".
     */
    String configurationPrefix() default "msp.license";

    public static enum LicenseType {
        MORPHEUS_V2
    };

}
