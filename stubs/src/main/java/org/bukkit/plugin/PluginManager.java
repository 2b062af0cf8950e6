// Stand-in for the Minecraft server's plug-in manager: it calls the registered event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.getKey().getAnnotation(EventHandler.class).priority()));
    }

    /** Calls every handler that takes this event, LOWEST priority first. */
    public void callEvent(Object event) {
        for (Map.Entry<Method, Listener> h : handlers) {
            if (h.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    h.getKey().invoke(h.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    // Rethrown here; Bukkit logs a handler's exception and goes on to the other
                    // handlers.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
