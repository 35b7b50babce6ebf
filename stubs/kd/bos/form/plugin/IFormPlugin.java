// Stand-in for the platform API: a form plug-in, handed in by its caller.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
