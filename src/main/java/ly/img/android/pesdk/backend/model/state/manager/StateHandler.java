/*
 * Lazily creates and caches one instance per requested state or settings class through its
 * no-argument constructor, then binds the new instance to this handler so that it can send its
 * events back. Listeners register as objects: their zero-parameter OnEvent methods are gathered by
 * reflection over the class chain, and dispatchEvent invokes those whose annotation lists the
 * event name. findInViewContext finds the handler by walking a view's context chain. Each map is
 * guarded by synchronizing on the map itself, and dispatch works on a copy so that listeners may
 * register or unregister while it runs.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.pesdk.annotations.OnEvent;

/**
 * Holds one instance of each state and settings model of an editor and hands their events to the
 * methods of the registered listeners that are annotated with {@link OnEvent}.
 */
public class StateHandler {

    /**
     * Thrown when no {@link StateHandlerContext} is found for a view's context.
     */
    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException(String message) {
            super(message);
        }
    }

    private final Context context;

    /**
     * Keyed by the class that was requested, so each class maps to exactly one shared instance for
     * the life of this handler.
     */
    private final Map<Class<?>, StateObservable<?>> stateModels = new HashMap<>();

    /**
     * Keyed by the listener object's equals and hashCode, so registering the same listener again
     * replaces its method list instead of adding a second one.
     */
    private final Map<Object, List<Method>> listeners = new HashMap<>();

    public StateHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Finds the state handler of the first context, following the base contexts, that is a {@link StateHandlerContext}.
     */
    @NonNull
    public static StateHandler findInViewContext(Context context) throws StateHandlerNotFoundException {
        while (context != null) {
            if (context instanceof StateHandlerContext) {
                return ((StateHandlerContext) context).getStateHandler();
            }
            // Only ContextWrapper chains are followed; any other kind of context ends the walk,
            // and the method then throws.
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        throw new StateHandlerNotFoundException("No StateHandlerContext found in the view context");
    }

    @SuppressWarnings("unchecked")
    public <StateClass extends StateObservable> StateClass getStateModel(Class<StateClass> stateClass) {
        StateClass model;
        // Lookup and creation share one lock, so two threads asking for the same class at once get
        // the same instance.
        synchronized (stateModels) {
            model = (StateClass) stateModels.get(stateClass);
            if (model != null) {
                return model;
            }
            try {
                // The class needs a no-argument constructor; setAccessible lets a private one be
                // used, and any failure is rethrown unchecked with the class name.
                Constructor<StateClass> constructor = stateClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = constructor.newInstance();
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("State class " + stateClass.getName() + " can't be created", e);
            }
            stateModels.put(stateClass, model);
        }
        // Reached only for a freshly created model, because cached ones return above; the binding
        // runs outside the lock.
        model.onBind(this);
        return model;
    }

    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> settingsClass) {
        // Settings share the same cache as states, so asking for one class through either method
        // yields the same instance.
        return getStateModel(settingsClass);
    }

    /**
     * Registers each method of the listener's class and superclasses that is annotated with {@link OnEvent}.
     */
    public void registerSettingsEventListener(Object listener) {
        List<Method> methods = new ArrayList<>();
        // Walks from the listener's own class up to Object, so annotated methods of superclasses,
        // private ones included, are registered too.
        for (Class<?> clazz = listener.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Annotated methods that take parameters are skipped without an error, because
                // dispatch calls them with no arguments.
                if (method.isAnnotationPresent(OnEvent.class) && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        synchronized (listeners) {
            listeners.put(listener, methods);
        }
    }

    public void unregisterSettingsEventListener(Object listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Calls each registered method whose {@link OnEvent} names the event.
     */
    public void dispatchEvent(String event) {
        List<Map.Entry<Object, List<Method>>> registered;
        synchronized (listeners) {
            // Copying the entries under the lock means listener code runs without the lock held,
            // and a listener that registers or unregisters during dispatch cannot disturb the
            // loop.
            registered = new ArrayList<>(listeners.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : registered) {
            for (Method method : entry.getValue()) {
                // The annotation's value is an array of event names matched with equals; for
                // example, a method marked with "A" and "B" runs for "A" and for "B".
                if (Arrays.asList(method.getAnnotation(OnEvent.class).value()).contains(event)) {
                    try {
                        method.invoke(entry.getKey());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        // Unwraps the exception the listener threw, so a RuntimeException reaches
                        // the caller unchanged and anything else arrives wrapped once.
                        Throwable cause = e.getCause();
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    }
                }
            }
        }
    }
}
