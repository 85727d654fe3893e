/*
 * Wraps one paint plan and its lease as an instance of an Angelica-supplied command interface,
 * built as a dynamic proxy. Calls named execute replay the plan through the bridge, and delete
 * releases the lease once; after that, execute fails.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.compat.FontHostOrderQueue;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/// Logical font display-list command exposed to Angelica through a dynamic
/// proxy; execute replays the paint plan and delete releases its lease.
final class DisplayListFontCommand implements InvocationHandler {
    private AngelicaBridge host;
    private PaintPlan plan;
    private AutoCloseable lease;

    DisplayListFontCommand(AngelicaBridge host, PaintPlan plan,
                                  AutoCloseable lease) {
        this.host = host;
        this.plan = plan;
        this.lease = lease;
    }

    /**
     * The proxy is defined in the interface's own class loader, so the instance is created against
     * the interface class exactly as Angelica loaded it.
     */
    Object proxy(Class<?> command) {
        return Proxy.newProxyInstance(command.getClassLoader(),
            new Class<?>[] {command}, this);
    }

    void execute() {
        if (lease == null) {
            throw new IllegalStateException("已delete的font列表command");
        }
        host.executeList(plan);
    }

    /**
     * Only the first call releases the lease, so repeated calls do nothing. Clearing plan and host
     * means a retained proxy no longer references them.
     */
    void delete() {
        if (lease != null) {
            AutoCloseable source = lease;
            lease = null;
            plan = null;
            host = null;
            FontHostOrderQueue.release(source);
        }
    }

    /**
     * Dispatch is by method name alone, so overloads sharing a name behave alike. hashCode and
     * equals use proxy identity, and any other method throws.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "execute":
                execute();
                return null;
            case "delete":
                delete();
                return null;
            case "toString":
                return "UILib logical font display-list command";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new IllegalStateException(
                    "Angelica DisplayListCommand ABI不匹配：" + method);
        }
    }
}
