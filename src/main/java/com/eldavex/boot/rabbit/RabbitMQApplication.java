package com.eldavex.boot.rabbit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan({"com.eldavex.boot"})
public class RabbitMQApplication {

    // Scanning the whole com.eldavex.boot package picks up beans outside this module's own
    // package as well.
    public static void main(String[] args) {
        SpringApplication.run(RabbitMQApplication.class, args);
    }
}
