/* Stand-in for the platform host: a form plug-in. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
