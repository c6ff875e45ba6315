package app.debug.dump;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 进程输出流：关流时顺带结束该进程（停掉 logcat 读取）。 */
public final class ProcessInputStream extends FilterInputStream {
    public final Process process;

    public ProcessInputStream(InputStream in, Process process) {
        super(in);
        this.process = process;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            process.destroy();
        }
    }
}
