/* Stand-in for the platform host: the grid of a list control, holding its columns. */
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {

    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }
}
