/*
 * Immutable value holding one report line: a status code, a title and the value text, all set once
 * by the constructor.
 */
package report;

/** 体检报告的一行：status 0 正常、1 注意、2 有问题、3 只是信息。 */
public final class ReportItem {
    public final int status;
    public final String title;
    public final String value;

    public ReportItem(int status, String title, String value) {
        this.status = status;
        this.title = title;
        this.value = value;
    }
}
