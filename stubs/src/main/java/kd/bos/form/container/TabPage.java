// Stand-in for the platform's tab page.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
    }
}
