/*
 * Carries an integer error code alongside the message and optional cause, and maps the code to a
 * user-facing text through userMessage.
 */
package app.core;

public final class UpdateException extends Exception {
    public final int errorCode;

    public UpdateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public UpdateException(int errorCode, String message, Exception cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public final String userMessage() {
        // The switch is on ViewUtils.minusOne(errorCode), not on the raw code. A value of 8, or
        // any unlisted value, falls to the default, which returns the exception message or "安装失败"
        // when that message is null or empty.
        switch (ViewUtils.minusOne(this.errorCode)) {
            case 0:
                return "无法连接更新服务器，请检查网络后重试";
            case 1:
                return "更新服务器暂时不可用，请稍后再试";
            case 2:
                return "更新信息的签名校验未通过，已拒绝";
            case 3:
                return "更新信息格式无法识别";
            case 4:
                return "收到过期的更新信息，已忽略";
            case 5:
                return "安装包校验未通过，已丢弃";
            case 6:
                return "手机存储空间不足，请清理后重试";
            case 7:
                return "未允许安装未知应用";
            case 9:
                return "已取消";
            default: {
                String message = this.getMessage();
                return message == null || message.isEmpty() ? "安装失败" : message;
            }
        }
    }
}
