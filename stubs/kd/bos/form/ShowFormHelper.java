/* Stand-in for the platform host: form helpers. */
package kd.bos.form;

public class ShowFormHelper {

    /** The app a form was opened under: its check-right app, else its app. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getCheckRightAppId() != null ? parameter.getCheckRightAppId() : parameter.getAppId();
    }
}
