// Stand-in for the platform API: a form view that keeps what it was told, for the host to read as a person reads the screen.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;

public class FormView implements IFormView {

    private final DataModel model;

    private final Map<String, EntryGrid> grids = new HashMap<>();

    private final List<String> tips = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Boolean> enables = new HashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    /** Opens a new bill of the form. */
    public FormView(String entityName) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)));
    }

    /** Opens an existing bill. */
    public FormView(DynamicObject bill) {
        this.model = new DataModel(bill);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) grids.computeIfAbsent(key, entry -> {
            DynamicProperty property = model.getDataEntityType().findProperty(entry);
            return property != null && "treeentry".equals(property.getKind()) ? new TreeEntryGrid(entry, model) : new EntryGrid(entry, model);
        });
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** The view shows the model's data as it is, so there is nothing to redraw. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** What setEnable last said of the field on that row, null when nothing. */
    public Boolean getEnable(String key, int row) {
        return enables.get(key + "#" + row);
    }
}
