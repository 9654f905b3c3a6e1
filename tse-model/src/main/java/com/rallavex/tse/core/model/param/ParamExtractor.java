/*
 * Wraps an Aviator expression that is compiled once when the extractor is built and then evaluated
 * against a given result set on each extract call.
 */
package com.rallavex.tse.core.model.param;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.util.HashMap;
import java.util.Map;

/**
 * 参数取值器
 */
public class ParamExtractor {

    /**
     * 取值表达式
     */
    private final String evalExpr;

    /**
     * 编译后的表达式
     */
    private final Expression expression;

    public ParamExtractor(String evalExpr) {
        this.evalExpr = evalExpr;
        // Compiling here means a malformed expression fails at construction, not at extraction
        // time.
        this.expression = AviatorEvaluator.compile(evalExpr);
    }

    public String getEvalExpr() {
        return evalExpr;
    }

    /**
     * 提取参数值
     * @param rs 结果集
     * @return 参数值
     */
    public Object extract(Object rs) {
        Map<String, Object> context = new HashMap<>(1);
        // The expression can reach the result set only through the variable name rs.
        context.put("rs", rs);
        return expression.execute(context);
    }

}
