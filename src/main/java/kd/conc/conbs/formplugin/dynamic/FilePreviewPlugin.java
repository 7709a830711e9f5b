/*
 * Opens a document read-only in the "webofficeap" control, using the "url" and "filename" custom
 * parameters of the form. Toolbars, title bar and menu bar are hidden every time data binds. A
 * "confirm" operation returns "confirm" under key "data" to the parent and closes the view.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;

public class FilePreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.setToolbars(false);
        webOffice.setTitlebar(false);
        webOffice.setMenubar(false);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String url = (String)formShowParameter.getCustomParam("url");
        String filename = (String)formShowParameter.getCustomParam("filename");
        // Both parameters must be non-empty; otherwise the control stays unopened and no message
        // is shown.
        if(StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(filename)){
            // Read-only mode is set before open so the document is never editable in this preview.
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice,Boolean.TRUE);
            webOffice.open(url,filename);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evemt) {
        super.afterDoOperation(evemt);
        String operateKey = evemt.getOperateKey();
        // Only "confirm" is handled; any other operation key leaves the view as it is.
        switch (operateKey) {
            case "confirm":
                HashMap<String,Object> returnMap = new HashMap<>();
                returnMap.put("data","confirm");
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
        }
    }
}
