/*
 * Starts the example app as a Spring Boot application, scanning this package for components such
 * as its controller.
 */
package kr.ixdavex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
