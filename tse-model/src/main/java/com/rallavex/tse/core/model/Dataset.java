/*
 * Serializable dataset record holding a guid, JSON partition data, a kind from the nested Type
 * enum, a numeric id, and create and update times and operators; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.rallavex.tse.core.model;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据集表
 */
@Data
public class Dataset implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 4553799977036094008L;
    /**
     * 数据集信息
     */
    private String datasetGuid;

    /**
     * 分区数据，格式为json
     */
    private JSONObject partitionInfo;
    /**
     * 数据集类型
     */
    private Type type;

    /**
     * 数据集id
     */
    private Long id;

    /**
     * 数据更新时间
     */
    private Date gmtUpdate;

    /**
     * 数据创建时间
     */
    private Date gmtCreate;

    /**
     * 数据更新人
     */
    private String updateOperator;

    /**
     * 数据创建人
     */
    private String createOperator;

    public static enum Type {
        PDS,
        EDS,
        CAN_DATASET;
    }
}
