/*
 * Holds the settings of one Java task: which jar resource to run, its launch command, JVM and
 * program arguments, and the launch type.
 */
package com.rallavex.tse.tasks.java;

import com.rallavex.tse.core.model.data.BaseTaskData;

import lombok.Data;

@Data
public class JavaTaskData extends BaseTaskData {

    public enum JavaTaskType {
        JAR,
        JAVA
    }

    private String startCmd;

    private JavaTaskType type;

    private String javaParam;

    private String vmParam;

    private String resourceCode;

}
