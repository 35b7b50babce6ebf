// Stand-in for the platform API: the view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    <T> T getControl(String key);

    void showTipNotification(String message);

    void updateView(String key);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    Map<String, String> getPageCache();
}
