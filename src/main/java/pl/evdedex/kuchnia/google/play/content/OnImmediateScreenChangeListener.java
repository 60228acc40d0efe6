/*
 * Callback pair for content entering and leaving the immediate screen.
 */
package pl.evdedex.kuchnia.google.play.content;

public interface OnImmediateScreenChangeListener
{
    public void onImmediateScreenEnter();

    public void onImmediateScreenExit();
}
