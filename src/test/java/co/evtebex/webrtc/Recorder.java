/*
 * Builds a dynamic proxy of any interface whose every call appends "name [args]" to the shared
 * calls list, answering false for boolean methods and null for all other return types.
 */
package co.evtebex.webrtc;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An interface's implementation that records each call as "name [args]". */
class Recorder {
    final List<String> calls = new ArrayList<>();

    <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
