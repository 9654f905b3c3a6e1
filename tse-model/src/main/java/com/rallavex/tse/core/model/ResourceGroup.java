/*
 * Serializable data holder for a tenant's resource group. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString for it and for its three nested config classes.
 */
package com.rallavex.tse.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Data
public class ResourceGroup implements Serializable {

    private static final long serialVersionUID = -1158971354002277623L;

    private Long   id;

    private String tenantId;

    private String name;

    private String description;

    private Integer matchPriority;

    /**
     * RuleConfig and ScheduleConfig are nested objects, so the generated equals and toString
     * recurse into them, and both must stay Serializable for a group to serialize.
     */
    private RuleConfig ruleConfig;

    private ScheduleConfig scheduleConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    private Date gmtDelete;

    private Boolean isDelete;

    /**
     * The generated all-args constructor takes name, then regex, in field order.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DataPropertyRegex implements Serializable{
        private static final long serialVersionUID = 7927000400472577650L;

        private String name;
        private String regex;
    }

    @Data
    public static class RuleConfig implements Serializable{
        private static final long serialVersionUID = -3313326793893940213L;

        private String ruleEvalExpr;
        private String workspaceRegex;
        private String guidRegex;
        private String taskType;
        /**
         * Each entry pairs a name with a regex, and the list itself must also be serializable at
         * runtime.
         */
        private List<DataPropertyRegex> dataPropertyRegexes;
    }

    @Data
    public static class ScheduleConfig implements Serializable {
        private static final long serialVersionUID = 956439445550743736L;

        private Integer rateLimit;
        /**
         * Values in customParam are written with the map, so each must be Serializable too.
         */
        private Map<String, Object> customParam;
    }
}
