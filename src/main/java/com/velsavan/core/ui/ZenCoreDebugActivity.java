/*
 * Builds the core debug menu as list rows. First comes one button per registered module, in
 * dependency order, that opens that module's debug view. Then config rows give the channel, the
 * user id and the config manager's items. The current logger's rows follow, with share, export and
 * upload buttons, and last come rows made from the user consent properties.
 */
package com.velsavan.core.ui;

import android.os.Bundle;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.util.AlertDialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The core debug menu: the modules with their own debug views, the SDK config, the loggers and the
 * user consent QA rows.
 */
public class ZenCoreDebugActivity extends ZenCommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started without a key, super.onCreate finds no list under 0 and shows an empty one; the
        // title and showItems below replace both.
        super.onCreate(savedInstanceState);
        setTitle("SDK " + ZenApp.getSdkVersion() + (ZenApp.INSTANCE.isProduction() ? " (production)" : " (debug)"));
        showItems(buildItems());
    }

    private List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new SectionItem("Modules"));
        for (SDKModule module : ZenApp.INSTANCE.getModuleManager().getSortedRegisteredModules()) {
            // The status text is read once, when the menu is built, so it does not change while
            // the screen stays open.
            items.add(new ButtonItem(module.getModuleName(), module.dumpModuleStatus(), "Open", (view, activity) -> {
                module.showDebugView(activity);
                return null;
            }, this));
        }
        items.add(new SectionItem("Config"));
        items.add(new BasicInfoItem("Channel", ZenApp.INSTANCE.getChannel()));
        items.add(new BasicInfoItem("User Id", ZenRuntimeProperties.getUserId()));
        items.addAll(ZenConfigManager.getInstance().getDebugItems(this));
        items.add(new SectionItem("Logger"));
        items.addAll(LogTool.getLogger().getDebugItems());
        items.add(new ButtonItem("Share Log", view -> LogTool.shareLog(this)));
        items.add(new ButtonItem("Export Log", view -> {
            File file = LogTool.exportLogFile();
            // A null file gets its own message instead of printing null.
            AlertDialogUtil.toastMessage(file == null ? "No log to export." : "Log exported to " + file, this);
        }));
        items.add(new ButtonItem("Upload Log", view -> ZenApp.INSTANCE.uploadLog()));
        items.add(new SectionItem("User Consent"));
        items.addAll(ListItem.createItemsFromProperties(ZenApp.INSTANCE.getUserConsent().getProperties(), this));
        return items;
    }
}
