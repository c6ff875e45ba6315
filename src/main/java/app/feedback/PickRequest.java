/*
 * Value holder for a file pick: the MIME type and extra types match the parameters of
 * FilePickIntents.build, and requestCode identifies the returning result.
 */
package app.feedback;

/** 要选一个什么文件：MIME 类型（可再加几种）和结果回到页面时的 requestCode。 */
public final class PickRequest {
    public final String mimeType;
    public final String[] extraTypes;
    public final int requestCode;

    public PickRequest(String mimeType, String[] extraTypes, int requestCode) {
        this.mimeType = mimeType;
        this.extraTypes = extraTypes;
        this.requestCode = requestCode;
    }
}
