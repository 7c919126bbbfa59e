package com.velsavan.core.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the SDK (ads, tracking). ZenApp finds the modules in the build, creates each through
 * its static getInstance(), which registers it, and runs the hooks below.
 */
public abstract class SDKModule {

    public enum ModuleType {
        ZENAd,
        ZENTracking
    }

    /**
     * The one module of that type, created and registered on first use.
     */
    public static <T extends SDKModule> T getOrCreateModuleByType(ModuleType type, Class<T> clazz) {
        return ZenApp.INSTANCE.getModuleManager().getOrCreateModule(type, clazz);
    }

    /**
     * The module's section in the SDK config.
     */
    public static String getModuleKey(ModuleType type) {
        return type.name();
    }

    public String getModuleName() {
        return getModuleKey(getModuleType());
    }

    public String dumpModuleStatus() {
        return "version: " + getModuleVersion() + ", ready: " + isReady();
    }

    public void initOnApplicationCreated(Application application) {
    }

    public void initOnActivityCreated(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract boolean isReady();

    public void showDebugView(Activity activity) {
    }

    public ZenModuleValidationResult validateModule() {
        return new ZenModuleValidationResult();
    }

    /**
     * The modules whose hooks must run before this one's.
     */
    public List<Class<? extends SDKModule>> getDependencies() {
        return new ArrayList<>();
    }

    public abstract ModuleType getModuleType();

    public abstract String getModuleVersion();
}
