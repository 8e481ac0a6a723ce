package com.mivorio.dev626263.app690063;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The podcast screens' services joined as the system would join them (for the tests and StartApp):
 * binding AudioService or AudioCacheService hands out one real instance of each, and run() gives
 * every started intent to the service it names (an IntentService does its work at once).
 */
final class PodcastServices {
    static final String P = "com.mivorio.dev626263.app690063.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();

    PodcastServices() throws Exception {
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            Intent intent = new Intent(P + action).setClassName(app, P + (action.startsWith("audio") ? "AudioService" : "AudioCacheService"));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(intent.getComponent().getClassName()).onBind(intent));
        }
    }

    Service service(String className) throws Exception {
        if (!services.containsKey(className)) {
            services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get());
        }
        return services.get(className);
    }

    /** Hands every started intent to its service until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(i);
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent().destroy();
            } else {
                service(c.getName()).onStartCommand(i, 0, started.size());
            }
        }
    }

    void destroy() {
        for (Service s : services.values()) s.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
