/* Stand-in of the host platform: a toolbar; upload() plays files uploaded through it, clickItem() an item clicked on it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : uploadListeners) {
            l.afterUpload(e);
        }
    }

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** An item of the toolbar clicked: its listeners' beforeItemClick, then itemClick unless cancelled. */
    public boolean clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : itemClickListeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : itemClickListeners) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
