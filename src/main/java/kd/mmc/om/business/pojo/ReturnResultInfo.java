/*
 * Carries a push outcome: a success flag, the generated target bill ids and a message, all set
 * once by the constructor.
 */
package kd.mmc.om.business.pojo;

import java.util.List;

/**
 * 下推生成目标单的结果
 */
public class ReturnResultInfo {

    private final boolean success;

    private final List<Object> successList;

    private final String message;

    /**
     * @param success 是否成功
     * @param successList 生成的目标单id
     * @param message 结果信息
     */
    public ReturnResultInfo(boolean success, List<Object> successList, String message) {
        this.success = success;
        // The list is kept as given; BotpHelper passes either the operation's success ids or an
        // empty list.
        this.successList = successList;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    public String getMessage() {
        return message;
    }
}
