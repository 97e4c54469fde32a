/*
 * Exposes GET /me, which returns the caller's principal name as a one-entry JSON object under
 * "name".
 */
package kr.ixdavex.example;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    /**
     * The isAuthenticated() check only applies when method security is enabled, and the body
     * relies on it so that principal is present.
     */
    @GetMapping("/me")
    @PreAuthorize("isAuthenticated()")
    public Map<String, String> me(Principal principal) {
        return Collections.singletonMap("name", principal.getName());
    }

}
