package com.bbpos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A listener of any interface that records its calls; await takes the next call of a name. */
public final class Callbacks {
    /**
     * Calls in arrival order, each stored as {method name, arguments}; taking a call removes it.
     */
    private final List<Object[]> calls = new ArrayList<Object[]>();

    /** A listener of type that also implements the interfaces more. */
    @SuppressWarnings("unchecked")
    public <T> T listener(Class<T> type, Class<?>... more) {
        // The first interface is type, so the proxy can be cast to T.
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        // Proxy requires every interface to be visible from type's class loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, args) -> {
            // Listeners are called from worker threads while await reads the list.
            synchronized (calls) {
                calls.add(new Object[] {method.getName(), args == null ? new Object[0] : args});
            }
            // A proxy must not return null for a primitive return type, so boolean methods answer
            // false. Other methods get null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    /** The arguments of the first call of name, waiting up to 20 s while the main looper runs. */
    public Object[] await(String name) throws InterruptedException {
        return awaitCall(name, (Class<?>[]) null);
    }

    /** The same for listeners whose methods share names: the call of name with arguments of these types. */
    public Object[] awaitCall(String name, Class<?>... types) throws InterruptedException {
        // 2000 rounds of 10 ms give about 20 s.
        for (int i = 0; i < 2000; i++) {
            // Runs the main-thread tasks queued so far, so callbacks posted through a Handler are
            // delivered under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Object[] call : calls) {
                    Object[] args = (Object[]) call[1];
                    if (name.equals(call[0]) && (types == null || fits(types, args))) {
                        // Returning right after the removal keeps the iteration from going on over
                        // a changed list. Repeated awaits of one name therefore take successive
                        // calls.
                        calls.remove(call);
                        return (Object[]) call[1];
                    }
                }
            }
            Thread.sleep(10);
        }
        // The message lists the calls still waiting, with their arguments.
        throw new AssertionError("no " + name + " among " + names());
    }

    /** How many calls of name are recorded and not yet taken. */
    public int count(String name) {
        synchronized (calls) {
            return (int) calls.stream().filter(call -> name.equals(call[0])).count();
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        // A null argument fits any type; a different argument count never fits.
        for (int i = 0; i < args.length && types.length == args.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return types.length == args.length;
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<Object>();
        synchronized (calls) {
            for (Object[] call : calls) {
                names.add(call[0] + java.util.Arrays.toString((Object[]) call[1]));
            }
        }
        return names;
    }
}
