package com.dallarix.dangdutpantura;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for the app's services under Robolectric, which only records starts and
 * binds: each recorded start is delivered to the service (created once, kept while it lives), a
 * bind gets that service's binder, an IntentService that stopped itself after its last request is
 * destroyed, and the main looper and the services' worker threads run until nothing is left.
 * AsyncTasks run their background part on the calling thread.
 */
final class ServiceRunner
{
    /**
     * Keyed by class name; an entry is removed on destroy, so a later start creates a fresh
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Compared with the id a service passed to stopSelf to tell whether its last request is done.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /** Robolectric records each bind among the started services too; those are not starts. */
    private final List<Object> bindsToSkip = new ArrayList<>();
    /**
     * One counter for all services: ids only grow, so a stopSelf(id) matches only the start it was
     * handed.
     */
    private int startId;

    ServiceRunner() throws Exception
    {
        // AsyncTask background work runs on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The broadcast manager outlives a test; a new one keeps earlier tests' screens deaf.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Robolectric looks up the binder for each bind's intent in this map when the bind is
        // delivered; answering every lookup with the named service's binder registers it for any bind.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field binders = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        binders.setAccessible(true);
        binders.set(instrumentation, new HashMap<Object, Object>()
        {
            @Override
            public Object getOrDefault(Object key, Object defaultValue)
            {
                // Each lookup stands for one bind, recorded so settle drops the start entry
                // Robolectric also records for it.
                bindsToSkip.add(key);
                // Only the first bind of an intent creates the service and its binder; later binds
                // reuse the entry.
                if (!super.containsKey(key))
                {
                    Intent intent = ((Intent.FilterComparison)key).getIntent();
                    Service service = service(intent.getComponent());
                    bound.add(intent.getComponent().getClassName());
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                            intent, intent.getComponent(), service.onBind(intent));
                }
                // The shadow call above fills this map, so this get returns the binder just
                // registered.
                return super.get(key);
            }
        });
    }

    /** The running instance of a service, or null. */
    <T extends Service> T get(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private Service service(ComponentName component)
    {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null)
        {
            try
            {
                Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    /** Runs every started service, worker thread and main-looper task that is due, until none is left. */
    void settle() throws Exception
    {
        // Capped so that work which keeps rescheduling itself fails the test instead of hanging
        // it.
        for (int round = 0; round < 1000; round++)
        {
            boolean worked = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                // Removes a single matching entry, one per bind.
                if (bindsToSkip.remove(new Intent.FilterComparison(intent)))
                    continue;
                String name = intent.getComponent().getClassName();
                service(intent.getComponent());
                services.get(name).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(name, startId);
                worked = true;
            }

            // Iterates over a copy because starting work can create services and add to the map.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
            {
                if (controller.get() instanceof IntentService)
                    shadowOf(workerLooper((IntentService)controller.get())).idle();
            }

            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                shadowOf(Looper.getMainLooper()).idle();
                worked = true;
            }

            for (String name : new ArrayList<>(services.keySet()))
            {
                Service service = services.get(name).get();
                // Bound services stay. Otherwise an IntentService goes once it stopped with its
                // latest start id, or with stopSelf() and no id.
                if (service instanceof IntentService && !bound.contains(name)
                        && (shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(name, -1) || shadowOf(service).isStoppedBySelf()))
                {
                    services.remove(name).destroy();
                    worked = true;
                }
            }

            // A round in which nothing ran means everything has settled.
            if (!worked)
                return;
        }
        throw new IllegalStateException("the app's services did not settle");
    }

    private static Looper workerLooper(IntentService service) throws Exception
    {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper)looper.get(service);
    }
}
