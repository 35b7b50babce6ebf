// Stand-in for the platform API: the ways a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
