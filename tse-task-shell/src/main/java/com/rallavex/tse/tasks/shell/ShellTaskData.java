package com.rallavex.tse.tasks.shell;

import com.rallavex.tse.core.model.data.BaseTaskData;

import lombok.Data;

@Data
public class ShellTaskData extends BaseTaskData {

    private static final long serialVersionUID = 1L;

    /**
     * The server to run on: "localhost" or the name of a configured server.
     */
    private String name;

    /**
     * 脚本, one command a line; lines starting with # are comments.
     */
    private String shell;

    /**
     * 超时时间, in seconds.
     */
    private Integer timeout;
}
