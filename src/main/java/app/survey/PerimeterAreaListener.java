/*
 * Callbacks a host implements to learn which of six perimeter/area modes was picked.
 */
package app.survey;

public interface PerimeterAreaListener {
    public void onDefaultModeSelected();
    public void onFirstModeSelected();
    public void onSecondModeSelected();
    public void onThirdModeSelected();
    public void onFourthModeSelected();
    public void onFifthModeSelected();
}
