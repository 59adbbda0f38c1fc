/* Stand-in for the platform host: the filter panel of a list. */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    public void refresh() {
    }

    public void bindData(Object e) {
    }
}
