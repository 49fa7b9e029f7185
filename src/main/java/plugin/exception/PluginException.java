package plugin.exception;

import common.ErrorInfo;
import common.PluginBaseException;

/**
 * The {@code PluginException} is a class inherited from {@code PluginBaseException}
 * with additional constructor methods.
 */
public class PluginException extends PluginBaseException {
	/**
	 * Constructor
	 *
	 * @param errorInfo {@link ErrorInfo}
	 */
	public PluginException(ErrorInfo errorInfo) {
		super(errorInfo);
	}

	/**
	 * Constructor
	 * @param errorInfo {@link ErrorInfo}
	 * @param previous Previous {@link Throwable}
	 */
	public PluginException(ErrorInfo errorInfo, Throwable previous) {
		// Use this form when wrapping another failure, so the earlier Throwable travels along with
		// the ErrorInfo.
		super(errorInfo, previous);
	}
}
