/*
 * Exercises MorpheusStorageProtocolResolver against a plain DefaultResourceLoader. With an
 * absolute public URL, the resource's file lies under the storage path and its URI comes from that
 * URL, upgraded to https when forced. Locations with other schemes yield null. With a relative
 * URL, the URL prefix is stripped from the location and the request's context path is put in
 * front.
 */
package kr.ixdavex.framework.core.io;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class MorpheusStorageProtocolResolverTest {

    private final DefaultResourceLoader loader = new DefaultResourceLoader();

    @AfterEach
    void resetRequest() {
        // Clears the request bound to the thread, so the context path set by one test does not
        // leak into another.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void absoluteUrlGivesPublicUriAndForcesHttps() throws Exception {
        // The trailing slash in the location is dropped from both the file path and the URI.
        Resource resource = new MorpheusStorageProtocolResolver("/data", "http://cdn.example.com/files", true)
                .resolve("msp:img/a.png/", loader);

        assertThat(resource.getFile().getPath()).isEqualTo("/data/img/a.png");
        assertThat(resource.getURI()).hasToString("https://cdn.example.com/files/img/a.png");
        assertThat(resource.createRelative("b.png").getURL()).hasToString("https://cdn.example.com/files/img/a.png/b.png");
        assertThat(new MorpheusStorageProtocolResolver("/data", "/files", false).resolve("classpath:a.png", loader)).isNull();
    }

    @Test
    void relativeUrlIsStrippedFromLocationAndPrefixedWithContextPath() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/app");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        Resource resource = new MorpheusStorageProtocolResolver("/data", "/files", false).resolve("msp:/files/img/a.png", loader);

        assertThat(resource.getFile().getPath()).isEqualTo("/data/img/a.png");
        assertThat(resource.getURI()).hasToString("http://localhost/app/files/img/a.png");
    }
}
