/*
 * Binds a service with auto-create and posts a task to the main looper for each connect and each
 * disconnect callback. The client therefore receives binder changes as queued main-thread work, in
 * callback order. The connector itself is the ServiceConnection that the bind registers.
 */
package core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.dispatch.TaskRunnable;

/** 绑定一个服务，连上后在主线程把 binder 交给 client（TaskRunnable 24）。 */
public class ServiceConnector implements ServiceConnection {
    public interface Client {
        void onBinderReady(IBinder binder);
    }

    public final Client client;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ServiceConnector(Client client) {
        this.client = client;
    }

    /**
     * Returns the result of bindService; false means no binding was set up. This object is the
     * ServiceConnection to hand to unbindService later.
     */
    public boolean bind(Context ctx, Intent service) {
        return ctx.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        main.post(new TaskRunnable(24, this, binder));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // 断开时交一个 null，client 据此丢掉旧 binder
        main.post(new TaskRunnable(24, this, null));
    }
}
