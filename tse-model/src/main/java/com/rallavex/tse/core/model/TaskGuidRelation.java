/*
 * Plain pair of two guid strings with Lombok accessors, and not Serializable.
 */
package com.rallavex.tse.core.model;

import lombok.Data;

@Data
public class TaskGuidRelation {
    private String preGuid;
    private String postGuid;
}
