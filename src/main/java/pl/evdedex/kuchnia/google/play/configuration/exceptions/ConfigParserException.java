/*
 * Checked exception that carries only a wrapped cause and has no message of its own.
 */
package pl.evdedex.kuchnia.google.play.configuration.exceptions;

public class ConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable e) {
		super(e);
	}
}
