/*
 * File-system resource that also knows the URI at which the same file is served. The path drives
 * file access through FileSystemResource, while locationUri and url drive `getURI`.
 * `createRelative` carries url and forceHttps into each child.
 */
package kr.ixdavex.framework.core.io;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

public class MorpheusStorageResource extends FileSystemResource {

    private final String url;
    private final String locationUri;
    private final boolean forceHttps;

    public MorpheusStorageResource(String path, String locationUri, String url, boolean forceHttps) {
        super(path);
        this.url = url;
        this.locationUri = locationUri;
        this.forceHttps = forceHttps;
    }

    @NonNull
    @Override
    public Resource createRelative(@NonNull String relativePath) {
        // Example: "/data/a" and "b" give "/data/a/b", and the location "/a" gives "/a/b".
        String pathToUse = String.format("%s/%s", getPath(), relativePath);
        return new MorpheusStorageResource(pathToUse, String.format("%s/%s", this.locationUri, relativePath), this.url, this.forceHttps);
    }

    @NonNull
    @Override
    public URI getURI() {
        // An absolute http or https url becomes the base. forceHttps replaces only the scheme, and
        // locationUri is appended as the path.
        if (this.url.matches("(http|https):\\/\\/(.+)")) {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(this.url);
            if (this.forceHttps) builder.scheme("https");
            builder.path(this.locationUri);
            return builder.build().toUri();
        } else {
            // A relative url is resolved against the current request's context path, which needs a
            // request bound to the thread. Example: context path /app, url /files and location
            // /a.png give the path /app/files/a.png.
            UriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentContextPath();
            if (this.forceHttps) builder.scheme("https");
            builder.path(this.url);
            builder.path(this.locationUri);
            return builder.build().toUri();
        }
    }

    @NonNull
    @Override
    public URL getURL() throws IOException {
        return getURI().toURL();
    }

}
