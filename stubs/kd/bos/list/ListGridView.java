/* Stand-in for the platform host: the grid of a list control. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }
}
