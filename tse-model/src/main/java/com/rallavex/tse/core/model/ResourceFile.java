/*
 * Lombok data holder describing a stored resource file.
 */
package com.rallavex.tse.core.model;

import lombok.Data;

/**
 * 资源文件信息
 */
@Data
public class ResourceFile {

    private Long id;

    private String code;

    private String name;

    private Long versions;

    private Long fileSize;
}
