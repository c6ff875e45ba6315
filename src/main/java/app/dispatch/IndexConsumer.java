package app.dispatch;

/** 收到一个被选中的序号。 */
public interface IndexConsumer {
    void accept(int index);
}
