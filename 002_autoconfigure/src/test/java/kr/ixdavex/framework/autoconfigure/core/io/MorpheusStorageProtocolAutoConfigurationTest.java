/*
 * Boots the test application with the morpheus security provider, storage URL /files and static
 * location /dir. Storage is a temporary folder holding dir/file.txt with the text "stored". The
 * test checks that msp: locations resolve into that folder through both the ResourceLoader and
 * @Value injection. It also checks that MockMvc serves the stored file under /files and returns
 * 404 for a missing one.
 */
package kr.ixdavex.framework.autoconfigure.core.io;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kr.ixdavex.framework.autoconfigure.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;

@SpringBootTest(classes = TestApplication.class, properties = {
    "msp.security.provider=morpheus",
    "msp.storage.url=/files",
    "msp.storage.static-locations=/dir"})
@AutoConfigureMockMvc
class MorpheusStorageProtocolAutoConfigurationTest {

  // Created in a static initializer, so the folder and file exist before @DynamicPropertySource
  // gives their path to the context.
  private static final Path STORAGE = storage();

  @DynamicPropertySource
  static void storagePath(DynamicPropertyRegistry registry) {
    // A supplier, so the path is read when the property is resolved; the temporary folder's name
    // differs on each run.
    registry.add("msp.storage.path", STORAGE::toString);
  }

  private static Path storage() {
    try {
      Path storage = Files.createTempDirectory("msp-storage");
      Files.createDirectories(storage.resolve("dir"));
      Files.write(storage.resolve("dir/file.txt"), "stored".getBytes(StandardCharsets.UTF_8));
      return storage;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Autowired
  private ResourceLoader resourceLoader;

  // Injecting a Resource from an msp: string needs the protocol resolver registered before this
  // test bean is populated.
  @Value("msp:dir/file.txt")
  private Resource valueResource;

  @Autowired
  private MockMvc mvc;

  @Test
  void mspLocationsReadFromStoragePath() throws Exception {
    Resource resource = resourceLoader.getResource("msp:dir/file.txt");
    assertThat(StreamUtils.copyToString(resource.getInputStream(), StandardCharsets.UTF_8)).isEqualTo("stored");
    assertThat(valueResource.getFile()).isEqualTo(STORAGE.resolve("dir/file.txt").toFile());
  }

  @Test
  void storedFilesAreServedUnderRelativeUrl() throws Exception {
    mvc.perform(get("/files/dir/file.txt")).andExpect(content().string("stored"));
    // A file absent from the storage folder gives 404 rather than a server error.
    mvc.perform(get("/files/dir/missing.txt")).andExpect(status().isNotFound());
  }
}
