/*
 * Finds which SDK module classes are in the build by name and creates at most one module per
 * ModuleType through its no-argument constructor. Modules are kept in a concurrent map keyed by
 * type. getSortedRegisteredModules walks getDependencies depth first, so each module follows the
 * modules it needs. showDebugView opens the core debug activity, which reads that sorted list.
 */
package com.velsavan.core.modules;

import android.app.Activity;
import android.content.Intent;

import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCoreDebugActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKModuleManager {
    private static final String TAG = "tortanix";

    // The module classes the SDK knows; those not in this build are skipped.
    private static final String[] MODULE_CLASS_NAMES = {
            "com.velsavan.tracking.manager.TKManager",
            "com.velsavan.ad.AdManager",
    };

    private final Map<SDKModule.ModuleType, SDKModule> modules = new ConcurrentHashMap<>();

    public List<Class<? extends SDKModule>> findAllExistingModules() {
        List<Class<? extends SDKModule>> found = new ArrayList<>();
        for (String className : MODULE_CLASS_NAMES) {
            try {
                // Class.forName also initializes the class; a name that is not found is only
                // logged and left out.
                found.add(Class.forName(className).asSubclass(SDKModule.class));
            } catch (ClassNotFoundException e) {
                LogTool.d(TAG, "SDK module %s is not in this build.", className);
            }
        }
        return found;
    }

    /**
     * Synchronized, so two threads asking for one type get the same instance. The first class
     * given for a type decides the module, and a later call with another class fails in clazz.cast
     * with ClassCastException.
     */
    synchronized <T extends SDKModule> T getOrCreateModule(SDKModule.ModuleType type, Class<T> clazz) {
        SDKModule module = modules.get(type);
        if (module == null) {
            try {
                // A missing no-argument constructor, or an exception thrown inside it, becomes
                // IllegalStateException, and nothing is stored.
                module = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create SDK module " + clazz.getName(), e);
            }
            modules.put(type, module);
            LogTool.i(TAG, "SDK module %s registered.", module.getModuleName());
        }
        return clazz.cast(module);
    }

    public SDKModule getSDKModule(SDKModule.ModuleType type) {
        return modules.get(type);
    }

    public List<SDKModule> getRegisteredModules() {
        // A copy, so callers can change the list without touching the map.
        return new ArrayList<>(modules.values());
    }

    /**
     * The registered modules, each after the modules it depends on.
     */
    public List<SDKModule> getSortedRegisteredModules() {
        List<SDKModule> sorted = new ArrayList<>();
        for (SDKModule module : modules.values()) {
            addWithDependencies(module, sorted);
        }
        return sorted;
    }

    private void addWithDependencies(SDKModule module, List<SDKModule> sorted) {
        // Modules already placed are skipped, so a dependency shared by several modules is added
        // once. Example: TK depends on Ad, and the map yields TK first; TK places Ad, then itself,
        // giving [Ad, TK], and Ad is then skipped.
        if (sorted.contains(module)) {
            return;
        }
        for (Class<? extends SDKModule> dependency : module.getDependencies()) {
            // A dependency class matches every registered module that is an instance of it,
            // subclasses included; a dependency with no registered module is ignored.
            for (SDKModule candidate : modules.values()) {
                if (dependency.isInstance(candidate) && candidate != module) {
                    addWithDependencies(candidate, sorted);
                }
            }
        }
        sorted.add(module);
    }

    /**
     * Opens the core debug menu, which lists the modules.
     */
    public void showDebugView(Activity activity) {
        // runOnUiThread lets this be called from any thread.
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, ZenCoreDebugActivity.class)));
    }
}
