/* Stand-in for the platform host: what a click on a background task in the client's list runs. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public interface ITaskClick {
    void click(IFormView view, JobFormInfo jobFormInfo, String taskId);
}
