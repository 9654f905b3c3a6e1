/*
 * Binds the task.shell.servers list from Spring Boot configuration; a shell task picks an entry by
 * name.
 */
package com.rallavex.tse.tasks.shell;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The servers a shell task can name, under task.shell.servers.
 */
@Data
@Component
@ConfigurationProperties(prefix = "task.shell")
public class ShellTaskServerProperties {

    private List<ServerConfig> servers = new ArrayList<>();

    @Data
    public static class ServerConfig {

        private String name;

        private String host;

        /**
         * Defaults to 22, the standard SSH port.
         */
        private int port = 22;

        private String user;

        private String password;
    }
}
