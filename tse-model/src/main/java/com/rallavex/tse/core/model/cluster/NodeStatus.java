package com.rallavex.tse.core.model.cluster;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 节点状态, as OsUtils reads it from this machine and this JVM.
 */
@Data
public class NodeStatus {

    private Map<String, Object> cpu;

    private Map<String, Object> memory;

    private Map<String, Object> jvm;

    private Map<String, Object> sys;

    private List<Map<String, Object>> fileSys;
}
