package com.rallavex.tse.worker;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;

/**
 * Quartz auto-configuration is excluded, and scanning covers all of com.rallavex.tse, not just the
 * worker package.
 */
@SpringBootApplication(exclude = QuartzAutoConfiguration.class, scanBasePackages = {"com.rallavex.tse"})
public class TseWorkerApplication {

    public static void main(String[] args) {
        SpringApplication.run(TseWorkerApplication.class, args);
    }

}
