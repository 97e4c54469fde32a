/*
 * Maps locations of the form msp:<path> to MorpheusStorageResource objects, each pairing a file
 * under a base directory with a public URI. Other locations return null, so the ResourceLoader
 * falls back to its own handling.
 */
package kr.ixdavex.framework.core.io;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ProtocolResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

public class MorpheusStorageProtocolResolver implements ProtocolResolver {

    private static final Log logger = LogFactory.getLog(MorpheusStorageProtocolResolver.class);

    private static final String MSP_PROTOCOL_PREFIX = "msp:";

    private final boolean forceHttps;
    private final String path;
    private final String url;

    public MorpheusStorageProtocolResolver(String path, String url, boolean forceHttps) {
        this.path = path;
        this.url = url;
        this.forceHttps = forceHttps;
    }

    @Override
    public Resource resolve(String location, @NonNull ResourceLoader resourceLoader) {

        if (!location.startsWith(MSP_PROTOCOL_PREFIX)) {
            return null;
        }
        // Example: with base path /data and url /files, the location msp:files/a.png/ becomes
        // /files/a.png. Cutting the url prefix then gives /a.png, and the file is /data/a.png.
        String locationUri = StringUtils.trimTrailingCharacter(location.substring(MSP_PROTOCOL_PREFIX.length()), '/');
        if (!locationUri.startsWith("/")) locationUri = "/" + locationUri;
        // The prefix is cut only for a relative url; an http or https url is kept whole for
        // building URIs.
        if (StringUtils.hasText(this.url) && !this.url.matches("(http|https):\\/\\/(.+)") && locationUri.startsWith(this.url)) locationUri = locationUri.substring(this.url.length());
        String path = String.format("%s%s", this.path, locationUri);

        return new MorpheusStorageResource(path, locationUri, this.url, this.forceHttps);
    }

}
