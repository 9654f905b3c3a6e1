/*
 * Address, port and role of a cluster node, either MASTER or WORKER, with both constructors
 * generated.
 */
package com.rallavex.tse.core.model.cluster;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeInfo {

    private String ip;

    private Integer port;

    private Type type;

    public enum Type {
        MASTER,
        WORKER
    }
}
