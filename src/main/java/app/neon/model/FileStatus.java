/*
 * Lifecycle states of a file, each holding an integer code from 0 to 7 in declaration order;
 * toString turns that code into a lowercase phrase rather than the constant's name.
 */
package app.neon.model;

/**
 * State of a file in SDK
 */
public enum FileStatus {
    /**
     * 可用
     */
    AVAILABLE(0),
    /**
     * 正在部署
     */
    DEPLOY_IN_PROGRESS(1),
    /**
     * 已部署
     */
    DEPLOYED(2),
    /**
     * 移除进行中
     */
    REMOVE_IN_PROGRESS(3),
    /**
     * 已移除
     */
    REMOVED(4),
    /**
     * 请求添加
     */
    REQUEST_ADD(5),
    /**
     * 请求移除
     */
    REQUEST_REMOVE(6),
    /**
     * 拒绝
     */
    REJECTED(7);
    private int code;


    private FileStatus(int arg2) {
        this.code = arg2;
    }

    @Override
    public String toString() {
        // The text depends on the number given to each constant's constructor, not on the constant
        // itself; for example REQUEST_ADD holds 5 and prints "request add".
        switch (this.code) {
            case 0: {
                return "available";
            }

            case 5: {
                return "request add";
            }

            case 6: {
                return "request remove";
            }

            case 2: {
                return "deployed";
            }

            case 4: {
                return "removed";
            }

            case 3: {
                return "remove in progress";
            }

            case 1: {
                return "deploy in progress";
            }

            case 7: {
                return "rejected";
            }
        }

        // Reached only for a code outside 0 to 7, and no declared constant has one.
        return "unknown file status";
    }

}
