/* Stand-in for the platform host: a bill view. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
