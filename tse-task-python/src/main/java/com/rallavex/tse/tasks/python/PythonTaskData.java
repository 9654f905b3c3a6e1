/*
 * Holds one Python task's settings: interpreter command, script source and space-separated
 * arguments, which PythonTaskProcessor turns into a script file and a command line.
 */
package com.rallavex.tse.tasks.python;

import com.rallavex.tse.core.model.data.BaseTaskData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class PythonTaskData extends BaseTaskData {
    private static final long serialVersionUID = -5026433879445596020L;

    /**
     * 开始命令
     */
    private String startCmd;

    /**
     * 执行代码
     */
    private String code;

    /**
     * Split on single spaces by the processor, and each piece is placeholder-replaced.
     */
    private String exeParams;

    @Override
    public String toString() {
        return "PythonTaskData(startCmd=" + this.getStartCmd() + ", code=" + this.getCode() + ", exeParams="
                + this.getExeParams() + ")";
    }
}
